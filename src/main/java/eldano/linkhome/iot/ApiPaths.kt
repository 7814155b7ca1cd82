/*
 * Names the server API endpoints and builds full HTTPS URLs for them. The host and port come from
 * UserSession's API server record. Paths are relative, so they are joined to a versioned prefix
 * through v1Url or v2Url.
 */
package eldano.linkhome.iot

class ApiPaths {

    companion object {

        val vcodePath = "sec/vcode"
        val regPath = "sec/reg"
        val resetPwdPath = "sec/chgpwd"
        val loginPath = "sec/login"
        private const val exLoginPath = "sec/exlogin"

        val chgUserIdPath = "sec/chg/userid"
        val chgNicknamePath = "sec/chg/nickname"
        val chgPwdPath = "sec/chg/pwd"
        val bindMobilePath = "sec/bind/mobile"
        var appSupportPath = "app/appSupport"

        fun v1Url(api: String) : String? {
            return buildUrl("v1.0", api)
        }

        fun v2Url(api: String) : String? {
            return buildUrl("v2.0", api)
        }

        private fun buildUrl(version: String, api: String) : String? {
            return UserSession.getInstance().getApiServer()?.let { "https://" + UserSession.getInstance().getApiServer()?.deviceName + ":" + UserSession.getInstance().getApiServer()?.port + "/api/${version}/${api}" }
        }
    }
}
