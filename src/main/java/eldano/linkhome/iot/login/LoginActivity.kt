/*
 * Runs a phone-number login screen on top of ILoginActivity. onCreate fills the account and the
 * inherited country from the saved user or, failing that, from the device time zone, shows the
 * country as "+code" and a name, and wires the clear icons and the register and forgot-password
 * links. isSmsLogin checks that both inputs are filled, and buildLoginParams packs them with
 * device and time zone data into JSON. The country chosen in CountrySelectActivity comes back
 * through onActivityResult, which rewrites the same two labels that buildLoginParams later reads.
 */
package eldano.linkhome.iot.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.adapter.CountrySelectActivity
import eldano.linkhome.iot.adapter.model.Country
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

class LoginActivity : ILoginActivity() {
    companion object {
        private const val TAG = "LoginActivity"
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView?.setTitle(getString(R.string.login))
        navigationView?.setBackgroundResource(R.mipmap.img_navigation_bg)
        navigationView?.setBackVisibility(View.GONE)
    }

    override fun hasBackButton(): Boolean {
        return false
    }

    /**
     * Checks the account before the password, so an empty account shows only its own prompt
     * through message 0x10003. It returns true only when both trimmed fields are non-empty.
     */
    override fun isSmsLogin(): Boolean {
        val name = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
        val psw =  findViewById<EditText>(R.id.psw).text.toString().trim { it <= ' ' }
        return when {
            TextUtils.isEmpty(name) -> {
                sendMessage(obtainMessage(0x10003, getString(R.string.input_account)))
                return false
            }
            TextUtils.isEmpty(psw) -> {
                sendMessage(obtainMessage(0x10003, getString(R.string.input_password)))
                return false
            }
            else -> return true
        }
    }

    /**
     * Any exception in the block is printed, and the object is returned with whatever keys were
     * already put, so callers can get a JSON without "ext".
     */
    override fun buildLoginParams(): JSONObject {
        val jObj = JSONObject()
        try {
            val name = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
            val psw = findViewById<EditText>(R.id.psw).text.toString().trim { it <= ' ' }
            val timezone = Calendar.getInstance()
            timezone.timeInMillis = System.currentTimeMillis()
            val zone = timezone.timeZone.id

            jObj.put("mobile", name)
            jObj.put("password", psw)
            jObj.put("platform", 2)
            jObj.put("timezone", zone)
            jObj.put("deviceId", CommonUtils.getDeviceId(this))
            jObj.put("ver", DeviceUtils.getAppVersion(this))
            // Drops the leading "+" that onCreate and onActivityResult write, so "+27" gives "27".
            // An empty label makes substring throw, and the catch below handles it.
            val countryCode = findViewById<TextView>(R.id.countryCodeTV).text.toString().substring(1)
            jObj.put("ext", countryCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jObj
    }

    /**
     * The request code is not checked, so any OK result that carries data is read as a Country
     * extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            country = data.getSerializableExtra("country") as Country
            val countryCode = findViewById<TextView>(R.id.countryCodeTV)
            countryCode.text = "+${country.code}"
            val countryName = findViewById<TextView>(R.id.countryTV)
            countryName.text = country.name
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_phone)

        findViewById<TextView>(R.id.registerID).setOnClickListener {
            openRegister(0)
        }
        findViewById<TextView>(R.id.forgotPasswordID).setOnClickListener {
            openRegister(1)
        }
        ViewInjector.inject(this)
        findViewById<EditText>(R.id.user_name).addTextChangedListener(ClearButtonWatcher(findViewById(R.id.content_delete_IV)))
        findViewById<EditText>(R.id.psw).addTextChangedListener(ClearButtonWatcher(findViewById(R.id.password_delete_IV)))

        // A saved user restores the mobile number and country and shows the clear icon. Otherwise
        // the country is guessed from the time zone and the icon stays hidden.
        val user = UserSession.getInstance().getSavedUser()
        if (user != null) {
            val strUserName = java.lang.String.format("%s", user.mobile)
            findViewById<EditText>(R.id.user_name).setText(strUserName)
            country.name = user.countryName
            country.code = user.countryCode

            findViewById<ImageView>(R.id.content_delete_IV)
                    .visibility = View.VISIBLE
        }else {
            try {
                val tz = TimeZone.getDefault()
                var name: String
                val id = tz.getDisplayName(false, TimeZone.SHORT)
                if (!TextUtils.isEmpty(id)) {
                    // Hour offset from a display name such as "GMT+02:00"
                    val s = id.substring(3, 6).toInt()
                    // "GMT+02:00" gives 2, which falls in range and selects code 27. "GMT-05:00"
                    // gives -5, and an empty name skips to the else branch, so both select 86. A
                    // name too short for substring(3, 6) throws and lands in the catch, which also
                    // selects 86.
                    if (s in 1..3) {
                        country.code = 27
                        name = getString(R.string.south_africa)
                    } else {
                        country.code = 86
                        name = getString(R.string.china)
                    }
                } else {
                    country.code = 86
                    name = getString(R.string.china)
                }
                country.name = name
            } catch (e: Exception) {
                e.printStackTrace()
                country.code = 86
                country.name = getString(R.string.china)
            }

            findViewById<ImageView>(R.id.content_delete_IV)
                    .visibility = View.GONE
        }
        // Both branches end here, so the labels always show the current country. The password is
        // cleared whether or not a user was saved.
        findViewById<TextView>(R.id.countryCodeTV).text = "+${country.code}"
        findViewById<TextView>(R.id.countryTV).text = country.name
        findViewById<EditText>(R.id.psw).setText("")
    }

    @OnClick(ids = [R.id.content_delete_IV, R.id.countryTV, R.id.registerID, R.id.loginBtn, R.id.forgotPasswordID,
            R.id.password_delete_IV, 2131230967, 2131230968, 2131230969, 2131230970,
            2131230971, 2131230972])

    fun onClick(v: View) {

        when (v.id) {
            R.id.loginBtn -> login()
            R.id.registerID -> openRegister(0)
            R.id.content_delete_IV -> findViewById<EditText>(R.id.user_name).setText(null)
            R.id.password_delete_IV -> findViewById<EditText>(R.id.psw).setText(null)
            R.id.forgotPasswordID -> openRegister(1)
            R.id.countryTV -> {
                val intent = Intent(this, CountrySelectActivity::class.java)
                // Opens the country picker; its result comes back through onActivityResult above.
                startActivityForResult(intent, 102)
            }
            else -> {
            }
        }

    }
}
