/*
 * Shared base for the account screens: it holds the chosen account type and country, sends the
 * verification-code request, and posts register or reset-password requests through UserSession.
 * Subclasses supply the form check through isInputValid and the request JSON through
 * buildRegisterParams; register and resetPassword call them in that order and send nothing when
 * the check fails. All UI feedback goes out as handler messages: 65539 and 65538 carry a text,
 * 65543 is sent when a reply arrives, and message 11 carries the code-button countdown in arg1.
 */
package eldano.linkhome.iot.register

import android.app.Activity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.adapter.model.Country
import eldano.linkhome.iot.mine.model.User
import org.json.JSONObject

open class IRegisterActivity : AppNavigationActivity() {
    /**
     * Sent as "type" with the code request; the subclass click handler treats 0 as register and
     * any other value as password reset.
     */
    var accountType: Int = 0
    /**
     * Its code goes out as "ext" in the code request and is copied onto the saved user after a
     * successful registration; subclasses replace it.
     */
    var country: Country = Country()

    /**
     * Shows the given clear button only while the watched text is non-empty: typing "1" makes it
     * visible, and deleting back to "" sets it GONE so it takes no space.
     */
    protected inner class DeleteButtonWatcher(private val deleteButton: ImageView) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            deleteButton.visibility = if (TextUtils.isEmpty(charSequence.toString())) View.GONE else View.VISIBLE
        }

        override fun afterTextChanged(editable: Editable) {

        }
    }

    /**
     * Only an empty number is rejected, with a prompt posted as message 65539; the format is not
     * checked.
     */
    private fun checkPhoneNumber(phoneNumber: String): Boolean {
        var retVal = true
        if (TextUtils.isEmpty(phoneNumber)) {
            sendMessage(getHandler().obtainMessage(65539, resources.getString(R.string.please_input_phone_number)))
            retVal = false
        }
        return retVal
    }

    /**
     * 构建注册或重置密码的请求参数
     */
    open fun buildRegisterParams(): JSONObject {
        return JSONObject()
    }

    /**
     * A JSON error is only printed, and the partly filled object is still returned and sent.
     */
    private fun buildRequestBody(phoneNumber: String): JSONObject {
        val jsonParam = JSONObject()

        try {
            jsonParam.put("mobile", phoneNumber)
            jsonParam.put("type", accountType)
            jsonParam.put("ext", country.code)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonParam
    }

    /**
     * The server text is appended to register_fail, except a certificate path error, which is
     * replaced by the check_app_permission text; a null s prints as "null".
     */
    private fun showRegisterError(i: Int?, s: String?) {
        var tip: String? = s
        if (s != null && s.contentEquals("java.security.cert.CertPathValidatorException")) {
            tip = getString(R.string.check_app_permission)
        }
        showMessage(getString(R.string.register_fail) + " " + tip)
    }

    /**
     * An empty number stops here; otherwise the countdown starts from 60 before the request goes
     * out, so the button counts while the reply is pending.
     */
    fun requestVerificationCode(number: String) {
        if (checkPhoneNumber(number)) {
            val jsonParam = buildRequestBody(number)
            // 消息 11 驱动验证码按钮的 60 秒倒计时
            sendMessage(obtainMessage(11, 60, 0, null))
            UserSession.getInstance().requestAuthorized(
                    ApiPaths.v1Url(ApiPaths.vcodePath)!!,
                    jsonParam.toString(),
                    String::class.java,
                    false, null,
                    { o, s -> sendMessage(obtainMessage(65539, getString(R.string.get_vCode_success))) },
                    { i, s, url ->
                        showRegisterError(i, s)
                        // The pending tick is dropped before arg1 0 is sent, so the button goes
                        // back to its idle text instead of counting on.
                        getHandler().removeMessages(11)
                        sendMessage(obtainMessage(11, 0, 0, null))
                    })
        }
    }

    open fun isInputValid(): Boolean {
        return false
    }

    /**
     * With valid input it posts the subclass params without a token; on success it saves the
     * returned user and closes with RESULT_OK, and on failure it shows the error.
     */
    open fun register() {
        if (isInputValid()) {
            val jsonParam = buildRegisterParams()
            UserSession.getInstance().requestWithoutToken(
                    ApiPaths.v1Url(ApiPaths.regPath)!!,
                    jsonParam.toString(),
                    User::class.java,
                    false,
                    { sendMessage(obtainMessage(65538, getString(R.string.register_now))) },
                    { o, s ->
                        sendEmptyMessage(65543)
                        // Password and timezone come from the params that were sent; a missing key
                        // only prints the error, and the user is still saved.
                        val user = o as User
                        try {
                            user.password = jsonParam.getString("password")
                            user.timezone = jsonParam.getString("timezone")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        user.countryCode = country.code
                        user.countryName = country.name

                        UserSession.getInstance().saveUser(user)
                        setResult(Activity.RESULT_OK)
                        finish()

                    },
                    { i, s, url ->
                        sendEmptyMessage(65543)
                        showRegisterError(i, s)
                    })
        }
    }

    /**
     * 重置密码
     */
    open fun resetPassword() {
        // Same flow as register against the reset path, but the returned object is ignored and no
        // user is saved.
        if (isInputValid()) {
            val jsonParam = buildRegisterParams()
            UserSession.getInstance().requestWithoutToken(
                    ApiPaths.v1Url(ApiPaths.resetPwdPath)!!,
                    jsonParam.toString(),
                    User::class.java,
                    false,
                    { sendMessage(obtainMessage(65538, getString(R.string.reset_password_now))) },
                    { o, s ->
                        sendEmptyMessage(65543)
                        sendMessage(obtainMessage(65539, getString(R.string.reset_success)))
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    { i, s, url ->
                        sendEmptyMessage(65543)
                        showRegisterError(i, s)
                    })
        }
    }
}
