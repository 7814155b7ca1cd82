/*
 * Result of an app update check, with an optional download URL.
 */
package eldano.linkhome.iot

data class AppVersion (
    val hasNewVer: Boolean = false,
    val appUrl: String? = null
)
