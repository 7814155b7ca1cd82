/*
 * Acts as a base login screen whose subclasses supply isSmsLogin and buildLoginParams. login sends
 * those params without a token to the login path. On success it copies the password, timezone and
 * chosen country into the returned User, saves it, sets the log file head to the user's mobile and
 * opens MainActivity; on error it shows the returned text. When registration returns OK for
 * request 100, the same log setup and navigation run with the user already saved.
 */
package eldano.linkhome.iot.login

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.adapter.model.Country
import eldano.linkhome.iot.mine.model.User
import eldano.linkhome.iot.register.RegisterActivity
import eldano.sinde.baselibrary.logger.LogConfig
import eldano.sinde.baselibrary.logger.LogManager
import org.json.JSONException
import org.json.JSONObject

open class ILoginActivity : AppNavigationActivity() {

    /**
     * Its code and name are copied into the user on successful login; it starts as a default
     * Country().
     */
    protected var country: Country = Country()

    /**
     * Defaults to false, so login does nothing unless a subclass overrides this.
     */
    open fun isSmsLogin(): Boolean {
        return false
    }

    open fun buildLoginParams(): JSONObject {
        return JSONObject()
    }

    /**
     * Flag 0 uses request code 100; any other flag uses 101, which onActivityResult here does not
     * act on.
     */
    protected open fun openRegister(flag: Int) {
        val intent = Intent(this, RegisterActivity::class.java)
        intent.putExtra("flag", flag)
        startActivityForResult(intent, if(flag == 0) 100 else 101)
    }

    open fun login() {
        if (isSmsLogin()) {
            // The params are built once and read again in the success callback, so the password
            // and timezone stored are the ones that were sent.
            val params = buildLoginParams()
            UserSession.getInstance()
                    .requestWithoutToken(ApiPaths.v1Url(ApiPaths.loginPath)!!,
                            params.toString(), User::class.java, false, {
                        sendMessage(obtainMessage(65538, getString(R.string.logining)))
                    }, { o: Any?, json: String ->
                        val user = o as User
                        // If a key is missing, the JSONException skips the fields after it, but
                        // the user is still saved and navigation continues.
                        try {
                            user.password = params.getString("password")
                            user.countryCode = country.code;
                            user.countryName = country.name;

                            user.timezone = params.getString("timezone")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        sendEmptyMessage(65543)
                        UserSession.getInstance().saveUser(user)
                        // Log file names start with the user's mobile followed by "-".
                        LogManager.getInstance().config.set(LogConfig.Config.logFileName_head, user.mobile + "-")
                        startActivity(Intent(this@ILoginActivity, MainActivity::class.java))
                        finish()
                    }, { code: Int?, json: String?, url: String? ->
                        sendEmptyMessage(65543)
                        showMessage(json.toString())
                    })
        }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // With no saved user the safe call yields null, giving the head "null-".
            LogManager.getInstance().config.set(LogConfig.Config.logFileName_head, UserSession.getInstance().getSavedUser()?.mobile + "-")
            startActivity(Intent(this@ILoginActivity, MainActivity::class.java))
            finish()
        }
    }

    protected inner class ClearButtonWatcher(private val deleteButton: ImageView) : TextWatcher {

        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Empty text hides the button with GONE so it takes no space; any character shows it.
            val visible: Int = if (TextUtils.isEmpty(s.toString())) View.GONE else View.VISIBLE
            deleteButton.setVisibility(visible)
        }
    }
}
