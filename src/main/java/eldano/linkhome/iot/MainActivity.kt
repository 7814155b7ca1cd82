/*
 * Hosts the four main tabs, swapping a cached fragment into one container whenever the tab bar
 * changes. During creation it also wires up background work. It registers a receiver that
 * re-enables HomeService on network changes, connects HomeService with the saved user's token, and
 * warns when the device timezone differs from the saved one. It then asks for location, or the
 * permission for it, and checks for a new app version off the UI thread. State in the companion
 * object persists across activity instances: the back-press time for the double-press exit and the
 * network-event throttle time.
 */
package eldano.linkhome.iot

import android.Manifest
import android.app.AlertDialog
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import eldano.linkhome.HomeService
import eldano.linkhome.iot.main.DevicesFragment
import eldano.linkhome.iot.main.HomeFragment
import eldano.linkhome.iot.main.IDevicesFragment
import eldano.linkhome.iot.main.IHomeFragment
import eldano.linkhome.iot.main.MineFragment
import eldano.linkhome.iot.main.SceneFragment
import eldano.sinde.baselibrary.base.HandleMessageDialog
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.LocationCallback
import eldano.sinde.baselibrary.utility.LocationHelper
import eldano.sinde.baselibrary.utility.ThreadPools
import org.json.JSONObject
import java.util.Calendar

class MainActivity : AppNavigationActivity() {

    private var currentTab = View.NO_ID

    /**
     * Network broadcasts can arrive in bursts. Any event within 800 ms of the last handled one is
     * dropped, and so is any event within 800 ms of class load, since lastNetworkEventTime starts at
     * that time.
     */
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the three actions added to the filter in onCreate are expected here. Anything
            // else falls to the else branch and is ignored.
            val action: String = intent!!.action!!

            when (action) {
                connectivityAction -> {
                    val now = System.currentTimeMillis()
                    if (now - lastNetworkEventTime <= 800)
                        return
                    lastNetworkEventTime = now
                }
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    val now = System.currentTimeMillis()
                    if (now - lastNetworkEventTime <= 800)
                        return
                    lastNetworkEventTime = now
                }
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    val now = System.currentTimeMillis()
                    if (now - lastNetworkEventTime <= 800)
                        return
                    lastNetworkEventTime = now
                }
                else -> return
            }

            // Reached only for an event that passed the throttle.
            HomeService.getInstance(this@MainActivity).setEnabled(true);
        }
    }

    /**
     * Fragments are looked up by the tab id as a string, the same tag the tab listener passes to
     * switchFragment, so a fragment already added is reused. An id that is not one of the four
     * tabs returns null.
     */
    private fun findOrCreateFragment(tabId: Int): Fragment? {
        var fh = fragmentManager.findFragmentByTag("" + tabId)

        if (fh != null) {
            return fh
        }

        try {
            when (tabId) {
                R.id.tab_button_home -> fh = HomeFragment()
                R.id.tab_button_devices -> fh = DevicesFragment()
                R.id.tab_button_scene -> fh = SceneFragment()
                R.id.tab_button_my -> fh = MineFragment()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return fh
    }

    private fun checkTimezone() {
        val c = Calendar.getInstance()
        c.timeInMillis = System.currentTimeMillis()
        val zone = c.timeZone

        val zoneName = zone.id
        val u = UserSession.getInstance().getSavedUser()
        val h = u?.timezone

        // Compared case-insensitively. When the saved timezone is missing or empty, no dialog is
        // shown. Example: a saved "Asia/Shanghai" against a device zone of "Europe/Berlin" shows
        // the relogin prompt.
        if (!h.isNullOrEmpty() && !h.equals(zoneName, true)) {
            AlertDialog.Builder(this).run {
                setTitle(R.string.notice).setMessage(R.string.timezone_change_waring)
                        .setNeutralButton(R.string.relogin, LogoutListener)
                setNegativeButton(R.string.cancel, null)
                create().show()
            }
        }
    }

    private fun checkForUpdate() {
        val c = Calendar.getInstance()

        // Built on the UI thread. Only the request itself runs on the task pool.
        val param = JSONObject().apply {
            put("ver", DeviceUtils.getAppVersion(this@MainActivity))
            put("appType", "Android")
            put("locale", c.timeZone.id)
            put("packageName", packageName)
        }

        ThreadPools.getTaskPool().execute {
            val responses = HomeService.getInstance(this@MainActivity).checkAppVersion(param.toString())
            // Parsing and the dialog happen only when handleApiResult accepts the response.
            if (handleApiResult(responses)) {
                val data = responses.data
                val result = CommonUtils.fromJson(data, AppVersion::class.java)

                if (result.hasNewVer) {
                    // The dialog has to be created on the UI thread, since this block runs on a
                    // pool thread.
                    runOnUiThread(Runnable {
                        HandleMessageDialog(this).run {
                            setMessage(getString(R.string.find_new_version))
                            setSureButton(getString(R.string.update_now), View.OnClickListener {
                                dismiss()
                                val uri = Uri.parse(result.appUrl)
                                val downloadAppIntent = Intent().apply {
                                    action = Intent.ACTION_VIEW
                                    this.data = uri
                                }
                                // If no installed app can open the download URL, a notice is
                                // posted with the same message code the exit hint uses, instead of
                                // starting an activity that would fail.
                                if (packageManager.resolveActivity(downloadAppIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    startActivity(downloadAppIntent)
                                } else {
                                    sendMessage(obtainMessage(65539, getString(R.string.check_app_version_notice)))
                                }
                            })

                            show()
                        }
                    })
                }
            }
        }
    }

    private fun requestLocation() {
        LocationHelper.getInstance(this).run {
            addListener(object : LocationCallback {
                override fun onLocation(lat: Double, lng: Double, address: String?) {
                    UserSession.getInstance().saveGpsLocation(lat, lng)
                    val i = lat.toInt()
                    val i1 = lng.toInt()

                    // Updates keep coming until both coordinates truncate to something other than
                    // -1. For example, lat 31.2 and lng 121.5 give 31 and 121, which stops
                    // location. A latitude of -1.4 truncates to -1 and keeps listening.
                    if (i == -1 || i1 == -1) {
                        return
                    }

                    LocationHelper.getInstance(this@MainActivity).stopLocation()
                }
            })

            startLocation(false, 1)
        }
    }

    override fun handleBackPressed(): Boolean {
        val now = System.currentTimeMillis()
        // lastBackPressTime starts at 0, so the first press always shows the hint. A second press
        // within 2000 ms ends the app and process.
        if (now - lastBackPressTime > exitIntervalMs) {
            lastBackPressTime = now
            sendMessage(obtainMessage(65539, getString(R.string.exit_system)))
        } else {
            AppApplication.getInstance().terminate()
            HomeService.getInstance(this).release()
            System.exit(0)
        }

        // Always reports the back press as handled, so the base class does not also act on it.
        return true
    }

    override fun isSlidingEnabled(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Registered before tab.check below, so checking the home tab already runs this listener
        // and shows the home fragment.
        findViewById<RadioGroup>(R.id.tab_bar).setOnCheckedChangeListener { _, checkedId ->
            if (currentTab == checkedId) {
                return@setOnCheckedChangeListener
            }

            val fh: Fragment?
            val tag: String

            when (checkedId) {
                R.id.tab_button_home -> {
                    fh = findOrCreateFragment(R.id.tab_button_home)
                    tag = "" + R.id.tab_button_home

                    switchFragment(fh, R.id.content_main_layoutID, tag)
                }
                R.id.tab_button_devices -> {
                    fh = findOrCreateFragment(R.id.tab_button_devices)
                    tag = "" + R.id.tab_button_devices

                    switchFragment(fh, R.id.content_main_layoutID, tag)
                }
                R.id.tab_button_scene -> {
                    fh = findOrCreateFragment(R.id.tab_button_scene)
                    tag = "" + R.id.tab_button_scene

                    switchFragment(fh, R.id.content_main_layoutID, tag)
                }
                R.id.tab_button_my -> {
                    fh = findOrCreateFragment(R.id.tab_button_my)
                    tag = "" + R.id.tab_button_my

                    switchFragment(fh, R.id.content_main_layoutID, tag)
                }
            }

        }

        val tab = findViewById<RadioGroup>(R.id.tab_bar)

        tab.check(R.id.tab_button_home)

        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(connectivityAction)
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wifiReceiver, filter)

        try {
            val user = UserSession.getInstance().getSavedUser()

            // With no saved user, null is passed as the token. Any exception from connect is
            // logged and creation continues.
            HomeService.getInstance(this).connect(user?.token)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        checkTimezone()

        if (DeviceUtils.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, this) &&
                DeviceUtils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, this)) {
            requestLocation()
        } else {
            // The grant result arrives in onRequestPermissionsResult, which starts location.
            DeviceUtils.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), this)
        }

        checkForUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(wifiReceiver)
        LocationHelper.getInstance(this).stopLocation()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults == null || grantResults.isEmpty()) {
            return
        }

        // Only the first result, coarse location, is checked before starting location.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }

        requestLocation()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent!!.getBooleanExtra("isLoginOut", false)) {
            // 此次是登出返回
            findViewById<RadioGroup>(R.id.tab_bar).check(R.id.tab_button_home)
        }

        // After the tab reset above, this refreshes whichever fragment is now showing. Other
        // fragment types are left as they are.
        if (currentFragment() is IHomeFragment) {
            (currentFragment() as IHomeFragment).refreshContent()
        } else if (currentFragment() is IDevicesFragment) {
            (currentFragment() as IDevicesFragment).refresh(false)
        }
    }

    private object LogoutListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            // The relogin dialog is only built when a saved user with a timezone exists, which
            // this !! relies on.
            val u = UserSession.getInstance().getSavedUser()!!
            u.password = null
            UserSession.getInstance().saveUser(u)
            UserSession.getInstance().saveHouse(null)
            AppApplication.getInstance().terminate()
        }
    }

    companion object {
        /**
         * Shared by the intent filter and the receiver's when branch, so the two stay in step.
         */
        val connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE"
        private const val exitIntervalMs: Int = 2000
        private var lastBackPressTime: Long = 0
        /**
         * Starts at class load rather than 0, so network events in the first 800 ms are dropped
         * too. It is shared by every MainActivity instance.
         */
        var lastNetworkEventTime: Long = System.currentTimeMillis()
    }
}
