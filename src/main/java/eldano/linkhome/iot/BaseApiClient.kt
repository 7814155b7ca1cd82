/*
 * Sends JSON requests to a backend on a background pool and keeps the saved user, current house,
 * GPS fix, API server, Wi-Fi passwords and an alarm setting in one private SharedPreferences file
 * named by AppApplication.SHARED_NAME. requestAuthorized and requestWithoutToken differ only in
 * the token they pass to requestJson. requestJson unwraps the server's code/status/msg/data
 * envelope, decodes data into the requested class and reports through onSuccess or onError, with
 * error text shaped by buildErrorMessage. requestAuthorized reads the token that saveUser stored,
 * so a user must be saved first for requests to carry it. Wi-Fi entries share one string built by
 * saveWifiConfig and read by getWifiPassword, both relying on escapeComma and splitIgnoreCase.
 */
package eldano.linkhome.iot

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Base64
import eldano.linkhome.iot.mine.model.User
import eldano.linkhome.model.House
import eldano.linkhome.pair.link.DeviceInfo
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.HttpClient
import eldano.sinde.baselibrary.utility.HttpExecutor
import eldano.sinde.baselibrary.utility.NetworkUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import org.json.JSONArray
import org.json.JSONObject

/**
 * 网络
 */
abstract class BaseApiClient {

    /**
     * Used as both the connect timeout and the read timeout of every request.
     */
    val timeout = 30000
    /**
     * Passed to HttpExecutor.create each time a request task runs, so a change applies to the next
     * request.
     */
    var baseUrl: String? = null

    /**
     * Sent unchanged as the appKey header on every request.
     */
    var appKey: String? = null

    /**
     * Must be set before use: most methods dereference it with !!, while the Wi-Fi methods use ?.
     * and store or find nothing when it is null.
     */
    protected var appContext: AppApplication? = null

    var appDir: String? = null
    var photoDir: String? = null
    var externalDir: String? = null
    var logDir: String? = null
    var appModel = -1
    var appModule = 1
    var retryCount = 1

    /**
     * Checks run in order, so a null msg gives the unknown-error text even when code is -1.
     * Otherwise code -1 gives the network-error text, and a msg over 80 characters is replaced by
     * the server-error text inside error_msg. A msg holding an ASCII or full-width colon is
     * returned as is, and any other msg is placed into error_msg. For example, code 1000 with
     * "java.net.SocketTimeoutException: timeout" has a colon and 40 characters, so it comes back
     * unchanged.
     */
    private fun buildErrorMessage(code: Int, msg: String?): String {
        return if (msg == null) appContext!!.getString(R.string.unknown_error)
        else if (code == -1) String.format("%s", appContext?.getString(R.string.error_network))
        else if(msg.length > 80) String.format(appContext!!.getString(R.string.error_msg), appContext!!.getString(R.string.server_error))
        else if(msg.contains(":")||msg.contains("：")) msg
        else String.format(appContext!!.getString(R.string.error_msg), msg)
    }

    // Commas in the SSID are replaced by "$@" so that "," can separate SSID and password
    private fun escapeComma(ssid: String): String {
        // Regex.escapeReplacement keeps "$" literal, since a bare "$" in a replacement string is
        // not read as plain text. For example, "a,b" becomes "a$@b".
        return Regex(",").replace(ssid, Regex.escapeReplacement("$@"))
    }

    /**
     * Splits at the first comma, so later commas stay in the second part: "net,a,b" gives "net"
     * and "a,b". The input must contain a comma, because indexOf returns -1 otherwise and the
     * substring call throws.
     */
    private fun splitAtComma(s: String): Array<String> {
        val index = s.indexOf(",")
        val s1 = s.substring(0, index)
        val s2: String
        if (s.length > index + 2) {
            s2 = s.substring(index + 1)
        } else {
            s2 = ""
        }
        return arrayOf(s1, s2)
    }

    /**
     * Slides a window of the delimiter's length across source and compares case-insensitively,
     * cutting at each match and resuming after it. For example, "a$^b" with "$^" matches at index
     * 1, adds "a" and sets start to 3; the tail "b" is then appended, giving ["a", "b"].
     */
    fun splitIgnoreCase(source: String, delimiter: String): List<String> {
        val l = delimiter.length
        val parts = ArrayList<String>()
        val l1 = source.length - l + 1
        var start = 0
        for (i in 0 until l1) {
            if (source.substring(i, i + l).equals(delimiter, true)) {
                parts.add(source.substring(start, i))
                start = i + l
            }
        }
        if (start + l != source.length - 1) {
            parts.add(source.substring(start, source.length ))
        }
        return parts
    }

    /**
     * Uses the token of the user stored by saveUser. With no saved user the token is null and the
     * request goes out without the ws_auth_token header, just as requestWithoutToken would send
     * it.
     */
    fun <T> requestAuthorized(url: String, extraInfo: String?, clazz: Class<T>, isList: Boolean,
        onFinish: (() -> Unit)?, onSuccess: ((Any?, String) -> Unit)?,
        onError: ((Int?, String?, String?) -> Unit)?) {
        val user = this.getSavedUser()
        this.requestJson(url, user?.token, extraInfo,
            clazz, isList, onFinish, onSuccess, onError)
    }

    /**
     * Coordinates are stored as floats, so only about seven significant digits survive;
     * getGpsLocation widens them back to doubles.
     */
    fun saveGpsLocation(lat: Double, lon: Double) {
        val prefes = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        val editor = prefes.edit()
        editor.putFloat("gps_lat", lat.toFloat()).putFloat("gps_lon", lon.toFloat()).apply()
    }

    /**
     * A null user changes nothing. userId and mobile are written on every save, and getSavedUser
     * treats the presence of userId as a saved user.
     */
    fun saveUser(user: User?) {
        if (user != null) {
            val prefes = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
            val editor = prefes.edit()
            editor.putString("userId", user.userId)
            // An empty twoLevel or familyId removes the stored key instead of writing an empty
            // value.
            if (TextUtils.isEmpty(user.twoLevel)) {
                editor.remove("twoLevel")
            } else {
                editor.putString("twoLevel", user.twoLevel)
            }
            if (TextUtils.isEmpty(user.familyId)) {
                editor.remove("familyId")
            } else {
                editor.putString("familyId", user.familyId)
            }
            editor.putString("mobile", user.mobile)
            val password = user.password
            // Only a save that carries a password writes the token and the rest of the profile.
            // email_verified must then be non-null, because it is unwrapped with !!.
            if (!TextUtils.isEmpty(password)) {
                editor.putString("mobile", user.mobile)
                // The password is gzip-compressed and then Base64-encoded without line breaks;
                // getSavedUser undoes these steps in reverse order.
                editor.putString("password", Base64.encode(CommonUtils.gzip(password), Base64.NO_WRAP).toString(charset = Charsets.UTF_8))
                editor.putString("avator", user.avator)
                editor.putString("token", user.token)
                editor.putString("nickName", user.nickName)
                editor.putString("familyId", user.familyId)
                editor.putInt("countryCode", user.countryCode)
                editor.putString("countryName", user.countryName)
                editor.putString("twoLevel", user.twoLevel)
                editor.putString("timezone", user.timezone)
                editor.putString("email", user.email)
                editor.putBoolean("wrapMutilDevices", user.wrapMutilDevices)
                editor.putBoolean("email_verified", user.email_verified!!)
            } else {
                // Without a password the token and profile keys are removed, so later
                // requestAuthorized calls send no token header.
                editor.remove("password")
                editor.remove("avator")
                editor.remove("token")
                editor.remove("nickName")
                editor.remove("familyId")
                editor.remove("twoLevel")
                editor.remove("wrapMutilDevices")
                editor.remove("timezone")
                editor.remove("email_verified")
                editor.remove("email")
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so getSavedUser sees the new values immediately.
            editor.apply()
        }
    }

    /**
     * A null house clears all four house keys; otherwise each key is overwritten. getSavedHouse
     * decides on house_id alone whether a house exists.
     */
    fun saveHouse(house: House?) {
        val editor: SharedPreferences.Editor
        if (house == null) {
            editor = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE).edit()
            editor.remove("house_id").remove("house_title").remove("house_desc").remove("house_img")
        } else {
            editor = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE).edit()
            editor.putString("house_id", house._id)
            editor.putString("house_title", house.title)
            editor.putString("house_desc", house.desc)
            editor.putString("house_img", house.houseImg)
        }
        editor.apply()
    }

    /**
     * Stores the device name under apiServer together with its port. A null server leaves any
     * earlier value in place.
     */
    fun saveApiServer(server: DeviceInfo?) {
        if (server != null) {
            val editor = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE).edit()
            editor.putString("apiServer", server.deviceName).putInt("apiPort", server.port).apply()
        }
    }

    /**
     * On status true, data is decoded into clazz, into a list of clazz when isList is set, or
     * passed raw when clazz is String.
     */
    fun <T> requestJson(url: String, token: String?, extraInfo: String?, clazz: Class<T>, isList: Boolean,
        onFinish: (() -> Unit)?, onSuccess: ((Any?, String) -> Unit)?,
        onError: ((Int?, String?, String?) -> Unit)?) {

        // Without a network connection onError gets code 400 on the calling thread, and neither
        // onFinish nor the request runs.
        if(!NetworkUtils.isConnected(appContext)){
            onError?.invoke(400, buildErrorMessage(400, appContext?.getString(R.string.please_check_network)), url)
            return
        }
        // onFinish runs on the calling thread before the request is queued, not after it
        // completes.
        onFinish?.invoke()
        // Every callback below runs on this pool thread rather than on the caller's thread.
        ThreadPools.getTaskPool().execute {
            val client = HttpExecutor.create(baseUrl)
            try {
                val request = HttpClient(url)
                request.setHeader("Content-type", "application/json; charset=UTF-8")
                // The token header is only sent when a non-empty token is given.
                if (!TextUtils.isEmpty(token)) {
                    request.setHeader("ws_auth_token", token)
                }
                // Language and country come from the app's current locale configuration.
                request.setHeader("language", appContext!!.getResources().getConfiguration().locale.language)
                request.setHeader("country", appContext!!.getResources().getConfiguration().locale.country)
                request.setHeader("appKey", appKey)
                request.connectTimeout = timeout
                request.readTimeout = timeout
                request.extraInfo = extraInfo
                request.hostnameVerifier = HttpClient.HostVerifier("jini")

                val response = client.execute(request)
                // Only HTTP 200 bodies are parsed. Any other status reports the HTTP code and the
                // response message through onError.
                if (response.code == 200) {
                    // getInt, getBoolean and getString throw when a field is missing; the catch
                    // block then reports code 1000.
                    val json = JSONObject(response.body)
                    val apiResponse = IHttpMessage<Any>()
                    apiResponse.code = json.getInt("code")
                    apiResponse.status = json.getBoolean("status")
                    apiResponse.msg = json.getString("msg")
                    val data = json.getString("data")
                    if (apiResponse.status) {
                        if (data != null) {
                            // Each array element is read as a string and decoded on its own, so a
                            // data array of two objects yields a two-item list.
                            if (isList) {
                                val array = JSONArray(data)
                                val list = ArrayList<Any?>()
                                for (i in 0..array.length() - 1) {
                                    list.add(CommonUtils.fromJson(array.getString(i), clazz))
                                }
                                onSuccess?.invoke(list, url)
                            } else {
                                // String results skip JSON decoding, so the raw data text reaches
                                // onSuccess.
                                if(clazz != String::class.java){
                                    onSuccess?.invoke(CommonUtils.fromJson(data, clazz), url)
                                }else{
                                    onSuccess?.invoke(data, url)
                                }
                            }
                        } else {
                            onSuccess?.invoke("", url)
                        }
                        // Leaves the task after success, so the onError call below runs only when
                        // status is false.
                        return@execute
                    }
                    // Reports the envelope's own code and msg, so the server's message goes
                    // through the rules in buildErrorMessage.
                    onError?.invoke(apiResponse.code, buildErrorMessage(apiResponse.code, apiResponse.msg), request.url)
                } else {
                    onError?.invoke(response.code, buildErrorMessage(response.code, response.message), request.url)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Connection, parse and decode failures all map to code 1000, with the exception's
                // text as the message.
                onError?.invoke(1000, buildErrorMessage(1000, e.toString()), url)
            }
        }
    }

    // wifi_config holds "ssid,password" entries joined by "$^"
    fun saveWifiConfig(ssid: String, password: String) {
        // Without a context prefs is null, nothing is read and the final write is skipped.
        val prefs = appContext?.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        var confs = prefs?.getString("wifi_config", null)
        var result: String? = null
        if (TextUtils.isEmpty(confs)) {
            // The first entry has no leading "$^" separator. For example, saving ("a,b", "x")
            // stores "a$@b,x".
            result = String.format("%s,%s", escapeComma(ssid), password)
        } else {
            // When an entry's SSID field is the escaped SSID, every entry is rebuilt in order, and
            // only entries whose SSID field equals it, ignoring case, get the new password. For
            // example, "home,1" saved again with "2" becomes "home,2".
            if (splitIgnoreCase(confs!!, "$^").any { it.substringBefore(",") == escapeComma(ssid) }) {
                val list = splitIgnoreCase(confs,"$^")
                list.forEach {
                    var sub = it
                    // Splitting on commas works because the SSID was escaped, so parts[0] is the
                    // whole stored SSID field.
                    val parts = sub.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.isNotEmpty() && parts[0].equals(escapeComma(ssid), true)) {
                        // A null result means this is the first entry, so no separator goes before
                        // it.
                        if (result == null) {
                            sub = String.format("%s,%s", escapeComma(ssid), password)
                        } else {
                            sub = String.format("%s$^%s,%s", result, escapeComma(ssid), password)
                        }
                    } else {
                        if (result != null) {
                            sub = String.format("%s$^%s", result, sub)
                        }
                    }
                    result = sub
                }
            } else {
                // An unknown SSID is appended: "home,1" plus ("a,b", "x") becomes
                // "home,1$^a$@b,x".
                result = String.format("%s$^%s,%s", confs, escapeComma(ssid), password)
            }
        }
        prefs?.edit()?.putString("wifi_config", result)?.apply()
    }

    fun getWifiPassword(ssid: String): String {
        val prefs = appContext?.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        val confs = prefs?.getString("wifi_config", null)
        if (!TextUtils.isEmpty(confs)) {
            // Returns the part after the first comma of the first entry whose SSID field is the
            // escaped SSID, so a password may itself hold commas. Returns "" when nothing matches
            // or nothing is stored.
            val array = splitIgnoreCase(confs!!, "$^")
            // The lookup uses the escaped form, matching how saveWifiConfig stored it. Unlike the
            // split on "$^", this comparison is case-sensitive.
            val item = escapeComma(ssid)
            array.forEach {
                if (it.substringBefore(",") == item){
                    val data = splitAtComma(it)
                    if (data.size > 1) return data[1]
                }
            }
        }
        return ""
    }

    /**
     * Returns [lat, lon] widened from the stored floats, or -1.0 for each value when nothing was
     * saved.
     */
    fun getGpsLocation(): Array<Double> {
        val prefes = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        return arrayOf(prefes.getFloat("gps_lat", -1F).toDouble(), prefes.getFloat("gps_lon", -1F).toDouble())
    }

    /**
     * Returns null until saveUser has stored a userId. Missing keys fall back to defaults: country
     * code 86, the R.string.china country name, multi-device on and email unverified.
     */
    fun getSavedUser(): User? {
        val prefes = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        if (prefes.contains("userId")) {
            val user = User()
            user.mobile = prefes.getString("mobile", null)
            var password = prefes.getString("password", null)
            if (!TextUtils.isEmpty(password)) {
                // Undoes saveUser's encoding: Base64 decoding first, then gunzip.
                password = CommonUtils.gunzip(Base64.decode(password, Base64.NO_WRAP))
                user.password = password
            }
            user.avator = prefes.getString("avator", null)
            user.token = prefes.getString("token", null)
            user.nickName = prefes.getString("nickName", null)
            user.familyId = prefes.getString("familyId", null)
            user.twoLevel = prefes.getString("twoLevel", null)
            user.countryCode = prefes.getInt("countryCode", 86)
            user.countryName = prefes.getString("countryName", appContext!!.getString(R.string.china))
            user.timezone = prefes.getString("timezone", null)
            user.userId = prefes.getString("userId", null)
            user.wrapMutilDevices = prefes.getBoolean("wrapMutilDevices", true)
            user.email_verified = prefes.getBoolean("email_verified", false)
            user.email = prefes.getString("email", null)
            return user
        }
        return null
    }

    /**
     * Returns null unless a non-empty house_id is stored. A missing title or description becomes
     * "", and a missing image stays null.
     */
    fun getSavedHouse(): House? {
        val prefes = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        val id = prefes.getString("house_id", null)
        if (!TextUtils.isEmpty(id)) {
            val house = House()
            house._id = id
            house.title = prefes.getString("house_title", "")
            house.desc = prefes.getString("house_desc", "")
            house.houseImg = prefes.getString("house_img", null)
            return house
        }
        return null
    }

    /**
     * Returns null when no apiServer is stored; a missing port reads as 0.
     */
    fun getApiServer(): DeviceInfo? {
        val prefes = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        val apiServer = prefes.getString("apiServer", null)
        val apiPort = prefes.getInt("apiPort", 0)
        if (!TextUtils.isEmpty(apiServer)) {
            return DeviceInfo(apiServer, apiPort)
        }
        return null
    }

    /**
     * Same path as requestAuthorized, but always passes a null token, so ws_auth_token is never
     * sent.
     */
    fun <T> requestWithoutToken(url: String, extraInfo: String?, clazz: Class<T>, isList: Boolean,
        onFinish: (() -> Unit)?, onSuccess: ((Any?, String) -> Unit)?,
        onError: ((Int?, String?, String?) -> Unit)?) {
        this.requestJson(url, null, extraInfo,
            clazz, isList, onFinish, onSuccess, onError)
    }

    /**
     * 是否管理多设备
     * true：多设备
     * false：单设备
     */
    fun isMultiDeviceEnabled():Boolean{
        // Returns the saved user's wrapMutilDevices flag, which getSavedUser defaults to true when
        // the key is absent. With no saved user the answer is false.
        if(getSavedUser()!=null){
            val user = getSavedUser()
            return user?.wrapMutilDevices!!
        }
        return false
    }

    /**
     * Returns 0 when setAlarmRepeatTime has never been called.
     */
    fun getAlarmRepeatTime():Int{

        return appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
            .getInt("grill_alarmRepeatTime", 0)

    }

    /**
     * Writes the key that getAlarmRepeatTime reads. The value is stored as given, with no range
     * check.
     */
    fun setAlarmRepeatTime(alarmRepeatTime:Int){
        val prefes = appContext!!.getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        val editor = prefes.edit()
        editor.putInt("grill_alarmRepeatTime", alarmRepeatTime).apply()
    }

}
