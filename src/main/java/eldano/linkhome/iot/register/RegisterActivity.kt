/*
 * One screen serves both account creation and password reset, chosen by the "flag" extra. onCreate
 * wires the clear buttons, picks a default country from the time zone or the saved user, and fills
 * the country views; the country picker can replace that choice later. Clicks request codes, clear
 * fields or submit, and submitting needs READ_PHONE_STATE before register or resetPassword runs.
 * It gives the base class its form check and request JSON, reading the country code back from its
 * text view, and draws the countdown messages on the code button.
 */
package eldano.linkhome.iot.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.adapter.CountrySelectActivity
import eldano.linkhome.iot.adapter.model.Country
import eldano.linkhome.iot.mine.model.User
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

class RegisterActivity : IRegisterActivity() {

    @OnClick(ids = [R.id.getyzmTV, R.id.rl1, R.id.passwordDeleteIV, R.id.codeDeleteIV, R.id.phoneDeleteIV, R.id.countryRL])
    fun onClick(view: View) {
        when (view.id) {
            R.id.getyzmTV -> {
                val phone = (findViewById<View>(R.id.user_name) as EditText).text.toString()
                requestVerificationCode(phone)
                return
            }
            R.id.phoneDeleteIV -> {
                (findViewById<View>(R.id.user_name) as EditText).setText("")
                return
            }
            R.id.codeDeleteIV -> {
                (findViewById<View>(R.id.yzm_code) as EditText).setText("")
                return
            }
            R.id.passwordDeleteIV -> {
                (findViewById<View>(R.id.psw) as EditText).setText("")
                return
            }
            R.id.countryRL -> {
                val intent = Intent(this, CountrySelectActivity::class.java)
                // onActivityResult checks only resultCode, not this 102, so any OK result is read
                // as a country pick.
                startActivityForResult(intent, 102)
                return
            }
            // Without READ_PHONE_STATE a tap only requests it; with it, accountType 0 registers
            // and any other value resets the password.
            R.id.rl1 ->
                if (DeviceUtils.checkPermission(Manifest.permission.READ_PHONE_STATE, this)) {
                    if (accountType == 0) {
                        register()
                    } else {
                        resetPassword()
                    }
                } else
                    DeviceUtils.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //判断注册 还是重设密码
        accountType = intent.getIntExtra("flag", 0)
        setContentView(R.layout.activity_register)
        ViewInjector.inject(this)

        val phoneNumberET = findViewById<View>(R.id.user_name) as EditText
        val phoneDeleteIV = findViewById<View>(R.id.phoneDeleteIV) as ImageView
        phoneNumberET.addTextChangedListener(DeleteButtonWatcher(phoneDeleteIV))

        val codeET = findViewById<View>(R.id.yzm_code) as EditText
        val codeDeleteIV = findViewById<View>(R.id.codeDeleteIV) as ImageView
        codeET.addTextChangedListener(DeleteButtonWatcher(codeDeleteIV))

        val passwordET = findViewById<View>(R.id.psw) as EditText
        val passwordDeleteIV = findViewById<View>(R.id.passwordDeleteIV) as ImageView
        passwordET.addTextChangedListener(DeleteButtonWatcher(passwordDeleteIV))

        //默认国家是中国
        try {
            // Example: a short name "GMT+02:00" gives substring "+02", and Integer.valueOf reads
            // 2, which falls in 1..3 and picks code 27 with the south_africa name; "GMT+08:00"
            // gives 8 and falls to 86. A name shorter than six characters, or with non-numeric
            // text there, throws, and the catch also sets 86.
            val displayName: String = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            if (!TextUtils.isEmpty(displayName)) {
                val timezoneHour: String = displayName.substring(3, 6)
                val timeHour = Integer.valueOf(timezoneHour)
                if (timeHour in 1..3) {
                    country.code = 27
                    country.name = getString(R.string.south_africa)
                } else {
                    country.code = 86
                    country.name = getString(R.string.china)
                }
            } else {
                country.code = 86
                country.name = getString(R.string.china)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            country.code = 86
            country.name = getString(R.string.china)
        }

        // In reset mode a saved user overrides the time-zone country and prefills the phone
        // number.
        if (accountType == 0) {
            getNavigationView().setTitle(getString(R.string.register_account))
            (findViewById<View>(R.id.tv1) as TextView).text = getString(R.string.create_account)
        } else {
            getNavigationView().setTitle(getString(R.string.reset_password))
            (findViewById<View>(R.id.tv1) as TextView).text = getString(R.string.reset_password)
            val user: User? = UserSession.getInstance().getSavedUser()
            if (user != null) {
                (findViewById<View>(R.id.user_name) as EditText).setText(user.mobile)
                country.name = user.countryName
                country.code = user.countryCode
            }
        }

        (findViewById<View>(R.id.countryTV) as TextView).text = country.name
        (findViewById<View>(R.id.countryCodeTV) as TextView).text = "+ ${country.code}"
    }

    /**
     * Phone, code and password are checked in that order, and only the first empty one gets a
     * prompt; nothing is trimmed, so spaces alone count as input.
     */
    override fun isInputValid(): Boolean {
        val et1 = findViewById<View>(R.id.user_name) as EditText
        if (TextUtils.isEmpty(et1.text.toString())) {
            sendMessage(getHandler().obtainMessage(65539, getString(R.string.input_account)))
            return false
        } else {
            val et2 = findViewById<View>(R.id.yzm_code) as EditText
            if (TextUtils.isEmpty(et2.text.toString())) {
                sendMessage(getHandler().obtainMessage(65539, getString(R.string.input_yzm_code)))
                return false
            } else {
                val et3 = findViewById<View>(R.id.psw) as EditText
                if (TextUtils.isEmpty(et3.text.toString())) {
                    sendMessage(getHandler().obtainMessage(65539, getString(R.string.input_password)))
                    return false
                } else {
                    return true
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Throws if data is null or lacks a Country under "country"; the code view is written
            // here without the space that onCreate uses.
            country = data!!.getSerializableExtra("country") as Country
            (findViewById<View>(R.id.countryCodeTV) as TextView).text = "+${country.code}"
            (findViewById<View>(R.id.countryTV) as TextView).text = country.name
        }
    }

    /**
     * Builds the body from the form plus platform 2, the device id and the calendar's time-zone
     * id; register later copies password and timezone from it onto the saved user.
     */
    override fun buildRegisterParams(): JSONObject {
        val jsonParam = JSONObject()
        try {
            val phone = (findViewById<View>(R.id.user_name) as EditText).text.toString().trim()
            val yzm = (findViewById<View>(R.id.yzm_code) as EditText).text.toString().trim()
            val pwd = (findViewById<View>(R.id.psw) as EditText).text.toString()

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val zone = calendar.timeZone
            // A zone id such as "Asia/Shanghai", not the short display name parsed in onCreate.
            val timeZone= zone.id

            jsonParam.put("mobile", phone)
            jsonParam.put("vCode", yzm)
            jsonParam.put("password", pwd)
            jsonParam.put("platform", 2)
            jsonParam.put("deviceId", CommonUtils.getDeviceId(this))
            jsonParam.put("timezone", timeZone)
            val ext = (findViewById<View>(R.id.countryCodeTV) as TextView).text.trim().toString()

            // ext不要区号前的+
            val finalExt = ext.substring(1)
            // The text is "+ 86" from onCreate or "+86" after a pick; substring(1) drops the plus
            // and trim removes the space, giving "86" either way. An empty text throws here, and
            // the params already put are returned without ext.
            jsonParam.put("ext", finalExt.trim())

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonParam
    }

    /**
     * For message 11, arg1 60 shows "60s" and schedules arg1 59 one second later, down to arg1 0,
     * which restores the get_yzm_code text and stops. Other messages are ignored here, and false
     * is always returned.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            11 ->
                if (msg.arg1 == 0)
                    (findViewById<View>(R.id.getyzmTV) as TextView).setText(R.string.get_yzm_code)
                else {
                    val text = String.format("%ss", msg.arg1)
                    (findViewById<View>(R.id.getyzmTV) as TextView).text = text

                    // Each tick queues the next; removeMessages(11) in the base error callback is
                    // what cuts this chain short.
                    getHandler().sendMessageDelayed(getHandler().obtainMessage(11, msg.arg1 - 1, 0), 1000)
                }
        }
        return false
    }

    override fun interceptBackPressed(): Boolean {
        return false
    }
}
