package eldano.linkhome.iot

/**
 * Callback for a device change that carries no result data in either case.
 */
interface DeviceChangeListener {
    fun onSuccess()
    fun onError()
}
