/*
 * Runs the phone-number login screen: it checks the account and password fields, builds the JSON
 * login request, and keeps a selected country in sync with two text views. The parent class calls
 * the isSmsLogin and buildLoginParams hooks. The country starts from a saved user or from the time
 * zone in onCreate, and can be replaced later through onActivityResult. Its dialing code is stored
 * in countryCodeTV as "+code", and buildLoginParams reads it back from there.
 */
package eldano.linkhome.iot.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.adapter.CountrySelectActivity
import eldano.linkhome.iot.adapter.model.Country
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_login_by_phone.*
import org.json.JSONObject

class LoginByPhoneActivity : ILoginActivity() {

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView?.setTitle(getString(R.string.login))
        navigationView?.setBackgroundResource(R.mipmap.img_navigation_bg)
        navigationView?.setBackVisibility(View.GONE)
    }

    override fun isNavigationHidden(): Boolean {
        return false
    }

    override fun isSmsLogin(): Boolean {
        // The trim predicate strips spaces and control characters from both ends, so input made
        // only of blanks counts as empty.
        val account = user_name.text.toString().trim { it <= ' ' }
        val password = psw.text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(account)) {
            // A blank field gets a prompt message and returns false. The account is checked first,
            // so only one prompt shows at a time.
            sendMessage(obtainMessage(65539, getString(R.string.input_account)))
            return false
        }
        if (TextUtils.isEmpty(password)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_password)))
            return false
        }

        return true
    }

    override fun buildLoginParams(): JSONObject {
        val jsonObject = JSONObject()
        try {
            val account = user_name.text.toString().trim { it <= ' ' }
            val password = psw.text.toString().trim { it <= ' ' }
            val calendar = java.util.Calendar.getInstance()
            calendar.setTimeInMillis(System.currentTimeMillis())
            // This is the device's default zone, so the ID is a region name such as
            // "Africa/Johannesburg" rather than an offset.
            val dd = calendar.getTimeZone()
            val timeZoneID = dd.getID()
            jsonObject.put("mobile", account)
            jsonObject.put("password", password)
            jsonObject.put("platform", 2)
            jsonObject.put("timezone", timeZoneID)
            jsonObject.put("deviceId", CommonUtils.getDeviceId(this))
            jsonObject.put("ver", DeviceUtils.getAppVersion(this))
            // Drops the leading "+" set in onCreate and onActivityResult, so "+27" becomes "27".
            // If the text were empty, substring would throw, and the catch would return the object
            // without "ext".
            jsonObject.put("ext", countryCodeTV.text.toString().substring(1))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonObject
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so any successful result that carries data updates the
        // country.
        if (resultCode == Activity.RESULT_OK && data != null) {
            country = data.getSerializableExtra("country") as Country
            countryCodeTV.text = "+" + country.code
            countryTV.text = country.name
        }
    }

    @OnClick(ids = [2131230977, 2131231032, 2131230912, 2131230853, 2131231011, 2131230967, 2131230968, 2131230969,
            2131230970, 2131230971, 2131230972, 2131230858])
    fun onClick(v: View) {
        val id = v.id
        // Clicks from ids without a branch here fall into the empty else and do nothing.
        when (id) {
            R.id.countryTV -> startActivityForResult(Intent(this, CountrySelectActivity::class.java), 102)
            R.id.registerID -> openRegister(0)
            R.id.forgotPasswordID -> openRegister(1)
            R.id.loginBtn -> login()
            R.id.content_delete_IV -> user_name.setText(null)
            R.id.password_delete_IV -> psw.setText(null)
            else -> {
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_phone)

        registerID.setOnClickListener { openRegister(0) }

        forgotPasswordID.setOnClickListener { openRegister(1) }

        ViewInjector.inject(this)

        // Each watcher is handed the clear icon for its own field.
        user_name.addTextChangedListener(ClearButtonWatcher(content_delete_IV))
        psw.addTextChangedListener(ClearButtonWatcher(password_delete_IV))

        val user = UserSession.getInstance().getSavedUser()
        var visibility = View.VISIBLE
        // A saved user pre-fills the mobile number and country. Only this path leaves the account
        // clear icon visible, because the field is not empty.
        if (user != null) {
            val use_name = String.format("%s", user.mobile)
            user_name.setText(use_name)
            country.name = user.countryName
            country.code = user.countryCode
        } else {
            // Guess the default country from the time zone offset
            try {
                val zone = TimeZone.getDefault()
                val str = zone.getDisplayName(false, TimeZone.SHORT)
                if (!TextUtils.isEmpty(str)) {
                    val num: String
                    // Takes three characters after the prefix of the short zone name. For example,
                    // "GMT+02:00" gives "+02", which parses to 2. A name shorter than six
                    // characters, such as "CST", throws and lands in the catch.
                    num = str.substring(3, 6)
                    // Offsets 1 to 3 pick code 27. Every other offset, including 0 and negative
                    // values, picks code 86.
                    if (Integer.parseInt(num) > 0 && Integer.parseInt(num) < 4) {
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
            visibility = View.GONE
        }
        content_delete_IV.visibility = visibility
        countryCodeTV.text = "+" + country.code
        countryTV.text = country.name
        // The password field is cleared on every create, even when a saved user filled the
        // account.
        psw.setText("")
    }
}
