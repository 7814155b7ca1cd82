/*
 * Generic wrapper for an HTTP reply: status, code, message and payload.
 */
package eldano.linkhome.iot

data class IHttpMessage<T>(
    var status: Boolean = false,
    var code: Int = 0,
    var msg: String? = null,
    var data: T? = null
)
