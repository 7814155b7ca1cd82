package eldano.linkhome.iot

/**
 * Told by AppApplication when the app goes to the background or comes back to the foreground.
 */
interface DeviceChangeListener {
    fun onEnterBackground()
    fun onEnterForeground()
}
