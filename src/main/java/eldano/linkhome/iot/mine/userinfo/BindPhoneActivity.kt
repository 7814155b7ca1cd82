/*
 * Lets the user bind a phone number in two steps: requestVerificationCode asks the server for a
 * code, and bindPhone sends the number, country code and that code, then stores the number in the
 * saved user when there is one and finishes with RESULT_OK. The country code is set in
 * countryCodeText from CountrySelectActivity's result and sent without its leading character as
 * "ext". Message 11, handled in handleMessage, drives a one-second countdown on the get-code
 * label; it starts before each code request and is cut short by the three-argument callback.
 */
package eldano.linkhome.iot.mine.userinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.adapter.CountrySelectActivity
import eldano.linkhome.iot.adapter.model.Country
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

import org.json.JSONException
import org.json.JSONObject

class BindPhoneActivity : AppNavigationActivity() {
    /**
     * The four views are filled by ViewInjector.inject in onCreate and stay null before it.
     */
    @FindById(id = R.id.user_name)
    private var phoneEdit: EditText? = null
    @FindById(id = R.id.yzm_code)
    private var codeEdit: EditText? = null
    @FindById(id = R.id.countryTV)
    private var countryText: TextView? = null
    @FindById(id = R.id.countryCodeTV)
    private var countryCodeText: TextView? = null

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(eldano.linkhome.iot.R.string.bind_phone_number))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_bind_phone)
        ViewInjector.inject(this)
    }

    override fun handleMessage(msg: Message): Boolean {
        // 11 counts down the seconds until another code can be asked for; arg1 0 restores the label.
        if (msg.what == 11) {
            // When arg1 reaches 0 no further message is posted, which ends the countdown chain.
            if (msg.arg1 == 0)
                findViewById<TextView>(R.id.getyzmTV).setText(eldano.linkhome.iot.R.string.get_yzm_code)
            else {
                findViewById<TextView>(R.id.getyzmTV).text = String.format("%ss", msg.arg1)
                // Reposts itself one second later with arg1 one lower: started at 60, the label
                // reads 60s, 59s, down to 1s, and the 0 message restores it about 60 seconds after
                // the request.
                getHandler().sendMessageDelayed(getHandler().obtainMessage(11, msg.arg1 - 1, 0), 1000)
            }
        }
        // The base class still receives every message, including 11 and 65539.
        return super.handleMessage(msg)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 102 is the request code passed when onClick starts CountrySelectActivity.
            if (requestCode == 102) {
                val country = data?.getSerializableExtra("country") as Country
                // Destructures Country into its first two components; the code gets a "+" prefix
                // here, which requestVerificationCode and bindPhone strip again.
                val (name, code) = country
                countryText!!.text = name
                countryCodeText!!.text = "+" + code
            }
        }
    }

    /**
     * One handler serves all five listed views: rl1 submits the binding, getyzmTV asks for a code
     * and the two delete icons clear their fields.
     */
    @OnClick(ids = [R.id.getyzmTV, eldano.linkhome.iot.R.id.countryRL, R.id.rl1, R.id.phoneDeleteIV, R.id.codeDeleteIV])
    fun onClick(v: View) {
        when (v.id) {
            R.id.getyzmTV -> requestVerificationCode()
            eldano.linkhome.iot.R.id.countryRL -> {
                val CountryIntent = Intent(this, CountrySelectActivity::class.java)
                startActivityForResult(CountryIntent, 102)
            }
            R.id.phoneDeleteIV -> phoneEdit!!.setText("")
            R.id.rl1 -> bindPhone()
            R.id.codeDeleteIV -> codeEdit!!.setText("")
            else -> {
            }
        }
    }

    private fun requestVerificationCode() {
        val mobile = phoneEdit!!.text.toString()
        if (TextUtils.isEmpty(mobile)) {
            sendMessage(getHandler().obtainMessage(65539,
                    resources.getString(eldano.linkhome.iot.R.string.please_input_phone_number)))
            return
        }
        val params = JSONObject()
        // The countdown starts before the request is built, so the label changes even if the JSON
        // step or the request goes wrong afterwards.
        sendMessage(obtainMessage(11, 60, 0, null))
        try {
            params.put("mobile", mobile)
            params.put("type", 2)
            val str = countryCodeText!!.text.toString()
            // Drops the first character, so "+44" set by onActivityResult becomes "44".
            val ext = str.substring(1)
            params.put("ext", ext)
            // Of the three callbacks, the two-argument one posts a message 65539 with the success
            // text and the three-argument one stops the countdown.
            UserSession.getInstance().requestAuthorized(ApiPaths.v1Url(ApiPaths.vcodePath)!!, params.toString(), String::class.java, false, {
                AppApplication.getInstance().showToast(getString(eldano.linkhome.iot.R.string.get_yzm_code))
            }, { _, _ ->
                sendMessage(obtainMessage(65539, getString(eldano.linkhome.iot.R.string.get_vCode_success)))
            }, { _, _, _ ->
                getHandler().removeMessages(11)
                // removeMessages first drops the pending countdown step, so this 0 message is the
                // last one and the label returns to its text at once.
                sendMessage(obtainMessage(11, 0, 0, null))
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun bindPhone() {
        val mobile = phoneEdit!!.text.toString()
        val str = countryCodeText!!.text.toString()
        // Read before the field checks, so the prefix is stripped even when the method then stops
        // at an empty field.
        val ext = str.substring(1)
        val vCode = codeEdit!!.text.toString()
        // The phone number is checked before the code, and only the first empty field is reported.
        if (TextUtils.isEmpty(mobile)) {
            sendMessage(getHandler().obtainMessage(65539, resources
                    .getString(eldano.linkhome.iot.R.string.please_input_phone_number)))
        } else if (TextUtils.isEmpty(vCode)) {
            sendMessage(getHandler().obtainMessage(65539,
                    getString(eldano.linkhome.iot.R.string.input_yzm_code)))
        } else {
            try {
                val params = JSONObject()
                params.put("mobile", mobile)
                params.put("ext", ext)
                params.put("vCode", vCode)
                // The body carries the code asked for with requestVerificationCode.
                UserSession.getInstance().requestAuthorized(ApiPaths.v1Url(ApiPaths.bindMobilePath)!!, params.toString(), String::class.java, false, {
                    AppApplication.getInstance().showToast(getString(eldano.linkhome.iot.R.string.get_yzm_code))
                }, { _, _ ->
                    sendMessage(obtainMessage(65539, getString(eldano.linkhome.iot.R.string.get_vCode_success)))
                    // Writes the new number into the saved user so later reads of it through
                    // UserSession see the bound number.
                    val user = UserSession.getInstance().getSavedUser()
                    if (user != null) {
                        user.mobile = mobile
                    }
                    UserSession.getInstance().saveUser(user)
                    // RESULT_OK tells a caller that started this screen for a result that the
                    // binding went through.
                    setResult(Activity.RESULT_OK)
                    finish()
                }, { _, _, _ ->
                    getHandler().removeMessages(11)
                    // Same reset as in requestVerificationCode, so this callback also cancels any
                    // running countdown and restores the get-code label.
                    sendMessage(obtainMessage(11, 0, 0, null))
                })
            } catch (e: Exception) {
                // Catches any Exception, wider than the JSONException caught in
                // requestVerificationCode, and only prints its stack trace.
                e.printStackTrace()
            }

        }
    }

}
