/*
 * Lets a signed-in user change their password. onCreate binds the views, hooks text watchers to
 * the clear icons and posts message 65536 so that handleMessage can show or hide the old-password
 * row based on the saved user. onClick sends each tap to one of three actions: clear a field, post
 * 65537 to switch password visibility, or call updatePassword. updatePassword checks the fields,
 * posts the new password as JSON through UserSession and, on success, stores it in the saved user
 * and closes the screen.
 */
package eldano.linkhome.iot.mine.userinfo

import android.app.Activity
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.mine.model.User
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

import org.json.JSONObject

class UpdatePasswordActivity : AppNavigationActivity() {

    /**
     * ViewInjector.inject in onCreate fills each annotated view field from its id. Until that call
     * runs, all of these fields are null, and every use below depends on it having run.
     */
    @FindById(id = eldano.msales.smarthome.R.id.et1)
    private var oldPasswordEdit: EditText? = null
    @FindById(id = eldano.msales.smarthome.R.id.et2)
    private var newPasswordEdit: EditText? = null
    @FindById(id = eldano.msales.smarthome.R.id.iv1)
    var oldPasswordClear: ImageView? = null
    @FindById(id = eldano.msales.smarthome.R.id.iv2)
    var newPasswordClear: ImageView? = null
    @FindById(id = eldano.msales.smarthome.R.id.iv3)
    private var visibilityToggle: ImageView? = null
    @FindById(id = R.id.oldPasswordLL1)
    private var oldPasswordLayout: LinearLayout? = null

    /**
     * Starts false, and only the 65537 branch of handleMessage flips it, so each rl1 tap switches
     * both fields between plain and hidden input.
     */
    private var passwordVisible = false

    /**
     * Checks the fields and, if either required one is empty, posts an error message and stops
     * before any request. Otherwise it sends the change request; the three lambdas then do
     * nothing, save the password and close, or show an error toast.
     */
    private fun updatePassword() {
        val originalPassword = oldPasswordEdit!!.text.toString()
        val newPassword = newPasswordEdit!!.text.toString()

        // 65539: message carrying an error text to show
        if (TextUtils.isEmpty(originalPassword) && (oldPasswordLayout != null && oldPasswordLayout!!.visibility == View.VISIBLE)) {
            // The old password is only required while its row is visible. When the 65536 branch
            // has hidden the row, an empty old password gets past this check.
            sendMessage(obtainMessage(65539, getString(R.string.input_old_password)))
            return
        }
        if (TextUtils.isEmpty(newPassword)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_new_password)))
            return
        }

        val jsonParams = JSONObject()
        // An empty old password can only reach this point when its row is hidden, and it is left
        // out of the JSON rather than sent as an empty string.
        if (!TextUtils.isEmpty(originalPassword)) {
            jsonParams.put("oldPwd", originalPassword)
        }
        // pwd1 and pwd2 carry the same value because the screen has only one new-password input.
        jsonParams.put("pwd1", newPassword)
        jsonParams.put("pwd2", newPassword)

        UserSession.getInstance().requestAuthorized(
            ApiPaths.v1Url(ApiPaths.chgPwdPath)!!,
            jsonParams.toString(),
            String::class.java,
            false,
            {},
            { _, _ ->
                val user = UserSession.getInstance().getSavedUser()
                // Keeping the saved password in step means the next 65536 check reads the new
                // value. For example, a third-party user who sets "abc123" no longer matches
                // "thirdPlatform," and will see the old-password row next time.
                user?.password = newPassword
                UserSession.getInstance().saveUser(user)
                finish()
            },
            { _, message, _ ->
                AppApplication.getInstance().showToast(String.format(getString(R.string.error_msg), message))
            }
        )
    }

    override fun setupNavigation(navigationBar: NavigationView?) {
        super.setupNavigation(navigationBar)
        navigationBar!!.setTitle(getString(R.string.update_password))
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // Third-party accounts have no old password to enter
            65536 -> {
                val password = UserSession.getInstance().getSavedUser()?.password!!
                if (password.contains("thirdPlatform,")) {
                    oldPasswordLayout!!.visibility = View.GONE
                } else {
                    oldPasswordLayout!!.visibility = View.VISIBLE
                }
            }
            // Toggle plain-text / hidden password input
            65537 -> {
                passwordVisible = !passwordVisible
                if (passwordVisible) {
                    visibilityToggle!!.setImageResource(R.mipmap.img_choiced)
                    oldPasswordEdit!!.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    newPasswordEdit!!.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    visibilityToggle!!.setImageResource(R.mipmap.img_unchoice)
                    oldPasswordEdit!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    newPasswordEdit!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
        }
        // Both handled codes, and any other message, are still passed on to the base class.
        return super.handleMessage(msg)
    }

    @OnClick(ids = [eldano.msales.smarthome.R.id.iv1, eldano.msales.smarthome.R.id.iv2, eldano.msales.smarthome.R.id.tv3, eldano.msales.smarthome.R.id.rl1])
    fun onClick(view: View) {
        when (view.id) {
            eldano.msales.smarthome.R.id.iv1 -> {
                // setText("") also fires the watcher added in onCreate, which hides the icon again
                // for an empty field, so both paths leave it hidden.
                oldPasswordClear!!.visibility = View.GONE
                oldPasswordEdit!!.setText("")
            }
            eldano.msales.smarthome.R.id.iv2 -> {
                newPasswordClear!!.visibility = View.GONE
                newPasswordEdit!!.setText("")
            }
            eldano.msales.smarthome.R.id.rl1 -> sendEmptyMessage(65537)
            eldano.msales.smarthome.R.id.tv3 -> updatePassword()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)
        ViewInjector.inject(this as Activity)

        // Posted only after inject, so the 65536 branch finds oldPasswordLayout already bound.
        sendEmptyMessage(65536)

        oldPasswordEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon tracks whether the field is empty: typing one character shows it,
                // and deleting back to zero characters hides it.
                oldPasswordClear!!.visibility = if (s.length > 0) View.VISIBLE else View.GONE
            }
            override fun afterTextChanged(s: Editable) {}
        })

        newPasswordEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                newPasswordClear!!.visibility = if (s.length > 0) View.VISIBLE else View.GONE
            }
            override fun afterTextChanged(s: Editable) {}
        })
    }
}
