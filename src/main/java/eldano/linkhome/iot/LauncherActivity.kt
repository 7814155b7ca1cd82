/*
 * Decides where the app opens: it shows a language-dependent launcher image, asks for phone-state
 * and storage permissions one group at a time, and moves to login, main or second-password
 * screens. Navigation needs two things, both permissions granted and an API server saved in
 * UserSession. Whichever path supplies the last of these calls goToNextScreen: the pairing
 * callback, onCreate or onRequestPermissionsResult. The started flag makes sure only the first of
 * those calls navigates.
 */
package eldano.linkhome.iot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.iot.login.secondpassword.SecondPasswordActivity
import eldano.linkhome.pair.link.DeviceInfo
import eldano.linkhome.pair.link.PairListener
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils

class LauncherActivity : BaseActivity() {

    /**
     * Set once by goToNextScreen and never cleared, so this activity starts at most one next
     * screen.
     */
    private var started: Boolean = false

    /**
     * Routing example: a saved user with a password and an empty twoLevel goes to MainActivity. A
     * user with no password, or no user at all, goes to LoginActivity.
     */
    private fun goToNextScreen() {
        // The pairing callback and the permission and create paths can each reach here, so the
        // check and the set of started happen under one lock.
        synchronized(this@LauncherActivity) {
            if (started) {
                return
            }
            started = true

            val user = UserSession.getInstance().getSavedUser()

            val intent = Intent()

            val c = if (user == null || TextUtils.isEmpty(user.password)) {
                LoginActivity::class.java
            } else if (TextUtils.isEmpty(user.twoLevel)) {
                MainActivity::class.java
            } else {
                SecondPasswordActivity::class.java
            }

            intent.setClass(this@LauncherActivity, c)
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        HomeService.getInstance(this, object : PairListener {
            // Saving the server first lets the later permission-result path find getApiServer()
            // non-null and finish navigation, even if this callback returns early below.
            override fun onPaired(deviceInfo: DeviceInfo?) {
                UserSession.getInstance().saveApiServer(deviceInfo)

                CommonUtils.logError(javaClass, "api:${deviceInfo!!.deviceName}:${deviceInfo.port}");

                // When a permission is still missing, onRequestPermissionsResult takes over
                // navigation once the user grants it.
                if (!DeviceUtils.checkPermission(Manifest.permission.READ_PHONE_STATE, this@LauncherActivity)
                        || !DeviceUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this@LauncherActivity)) {
                    return
                }

                goToNextScreen()
            }

            override fun onError(errorCode: Int, message: String?) {

            }
        })

        var imgParts: Array<String>? = null
        val img = DeviceUtils.getConfigValue(this, "app_launcher_img") as String?
        val imgEn = DeviceUtils.getConfigValue(this, "app_launcher_img_en") as String?
        imgParts = if (DeviceUtils.isChinese(this)) {
            // Empty trailing segments are dropped, so "img/launcher.png/" yields ["img",
            // "launcher.png"].
            img!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        } else {
            imgEn!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }

        val imgNameAndFormat = imgParts[imgParts.size - 1]
        // Assumes a four-character extension: "launcher.png" has length 12, giving 8 and the
        // resource name "launcher".
        val nameLength = imgNameAndFormat.length - 4

        val imgId = resources.getIdentifier(imgNameAndFormat.substring(0, nameLength), "mipmap", packageName)
        (findViewById<View>(R.id.launcherIV) as ImageView).setImageResource(imgId)

        if (!DeviceUtils.checkPermission(Manifest.permission.READ_PHONE_STATE, this)) {
            // Returning here leaves the storage request and navigation to
            // onRequestPermissionsResult.
            DeviceUtils.requestPermissions(arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE), this)
            return
        }

        if (!DeviceUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
            DeviceUtils.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), this)
            return
        }

        // Without a saved server, navigation waits for onPaired.
        if (UserSession.getInstance().getApiServer() != null) {
            goToNextScreen()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults == null || grantResults.isEmpty()) {
            return
        }

        // Any denial in the group closes the launcher.
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            finish()
            return
        }

        if (permissions == null) {
            return
        }

        // Each grant result chains to the request still outstanding, so the two permission groups
        // are asked for one after the other.
        if (permissions.contains(Manifest.permission.READ_PHONE_STATE)) {
            if (!DeviceUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                DeviceUtils.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), this)
                return
            }

            if (UserSession.getInstance().getApiServer() == null) {
                return
            }
        } else if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!DeviceUtils.checkPermission(Manifest.permission.READ_PHONE_STATE, this)) {
                DeviceUtils.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), this)
                return
            }

            if (UserSession.getInstance().getApiServer() == null) {
                return
            }
        } else {
            // Results for any other request never lead to navigation.
            return
        }

        goToNextScreen()
    }
}
