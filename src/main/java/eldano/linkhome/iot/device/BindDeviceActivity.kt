/*
 * Collects Wi-Fi credentials for the phone's current network and hands them to
 * BindDeviceAnimationActivity, which does the pairing. If pairing succeeds, this screen builds a
 * Device record and opens the next screen. onCreate reads the device type, an optional room and
 * the agent from the intent. onResume refills the SSID and any remembered password, and a tap on
 * tv2 checks the input and starts pairing. onActivityResult takes the returned MAC and posts
 * openSelectRoom. The password field is set before pairing starts and is read back in
 * openSelectRoom, so that method depends on startBindAnimation having run first.
 */
package eldano.linkhome.iot.device

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.UserSession
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceType
import eldano.linkhome.model.Room
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.NetworkUtils
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

class BindDeviceActivity : AppNavigationActivity() {


    private var deviceMac: String? = null
    private var agent: String? = null
    private var deviceType: DeviceType? = null

    private var room: Room? = null

    /**
     * Null means the phone was not on Wi-Fi at the last onResume, and startBindAnimation refuses
     * to continue in that case.
     */
    @AutoSaveInActivity
    private var wifiSsid: String? = null

    /**
     * Set only by startBindAnimation, and only to a non-empty trimmed value. openSelectRoom
     * dereferences it with !!.
     */
    private var password: String? = null

    @FindById(id = R.id.tv1)
    private var ssidText: TextView? = null

    @FindById(id = R.id.tv3)
    private var helpView: TextView? = null

    @FindById(id = R.id.et1)
    private var passwordInput: EditText? = null

    @FindById(id = R.id.iv1)
    private var deviceImage: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_bind_device)
        // The annotated view fields are used just below, so injection has to come after
        // setContentView and before those uses.
        ViewInjector.inject(this)

        DeviceUtils.requestPermissions(arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE), this)
        val intent = intent
        deviceType = intent.getSerializableExtra("deviceType") as DeviceType
        val oRoom = intent.getSerializableExtra("room")
        agent = intent.getStringExtra("agent")
        // The room extra is optional. When it is present, openSelectRoom goes to
        // RenameDeviceActivity instead of SelectRoomActivity.
        if (oRoom != null) {
            room = oRoom as Room
        }
        // The image is chosen by a case-insensitive match on the model id. Only m3 also hides the
        // tv3 help link, and any id not listed gets the last image.
        if (deviceType?._id.equals("m1", ignoreCase = true)) {
            deviceImage!!.setImageResource(eldano.linkhome.iot.R.mipmap.img_chuantongjijie)
        } else if (deviceType?._id.equals("m4", ignoreCase = true)) {
            deviceImage!!.setImageResource(eldano.linkhome.iot.R.mipmap.img_zhinengdeng)
        } else if (deviceType?._id.equals("m3", ignoreCase = true)) {
            deviceImage!!.setImageResource(eldano.linkhome.iot.R.mipmap.pic_pic)
            helpView!!.visibility = View.GONE
        } else {
            deviceImage!!.setImageResource(eldano.linkhome.iot.R.mipmap.img_hongwaichukong)
        }
    }

    override fun onResume() {
        super.onResume()
        // The SSID and the stored password are filled in only when the network type string equals
        // "Wi-Fi". Any other network clears wifiSsid, which blocks binding until the next resume.
        val type = NetworkUtils.getNetworkType(this)
        if (type.equals("Wi-Fi", ignoreCase = true)) {
            val ssid = NetworkUtils.getSsid(this)
            ssidText!!.text = ssid
            wifiSsid = NetworkUtils.getSsid(this)
            val session = UserSession.getInstance()
            // The password is looked up by the current SSID through the same session object that
            // openSelectRoom saves the SSID/password pair to.
            val oPassword = session.getWifiPassword(ssid)
            passwordInput!!.setText(oPassword)
        } else {
            wifiSsid = null
        }
    }

    private fun startBindAnimation() {
        // Without Wi-Fi, a prompt to connect is sent as a message and nothing is launched.
        if (wifiSsid == null) {
            this.sendMessage(this.obtainMessage(65542, getString(eldano.linkhome.iot.R.string.please_connect_wifi_first)))
            return
        }
        this.hideKeyboard()
        var ssid = ssidText!!.text.toString()
        val pwd = passwordInput!!.text.toString()
        // Trimming with it <= ' ' strips leading and trailing spaces and control characters, so "
        // Home " becomes "Home". The trimmed password is the one that is checked, stored and sent.
        ssid = ssid.trim { it <= ' ' }
        val oPassword = pwd.trim { it <= ' ' }
        if (TextUtils.isEmpty(oPassword)) {
            this.sendMessage(this.obtainMessage(65542, getString(eldano.linkhome.iot.R.string.input_password)))
        } else {
            password = oPassword
            val animationIntent = Intent(this, BindDeviceAnimationActivity::class.java)
            animationIntent.putExtra("ssid", ssid)
            animationIntent.putExtra("password", oPassword)
            // The result comes back to onActivityResult, which branches on the result code only.
            startActivityForResult(animationIntent, REQUEST_ANIMATION)
        }
    }

    override fun consumeEvent(isLeftEvent: Boolean, itemId: Int, eventId: Int): Boolean {
        return false
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(eldano.linkhome.iot.R.string.setting_wifi))
    }

    @OnClick(ids = intArrayOf(R.id.tv2, R.id.tv3, R.id.rl1))
    fun onClick(v: View) {

        when (v.id) {
            // tv2 starts pairing, tv3 opens the help screen with the current device type, and rl1
            // is matched but does nothing.
            R.id.tv2 -> this@BindDeviceActivity.startBindAnimation()
            R.id.tv3 -> {

                val intent = Intent()
                intent.setClass(this, HelpBindActivity::class.java)
                intent.putExtra("deviceType", deviceType)
                startActivity(intent)

                return
            }
            R.id.rl1 -> {
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK carries the MAC under "mac". The codes -3 and -4 are the cancel and failure
        // results set by BindDeviceAnimationActivity; any other code is ignored.
        if (resultCode == RESULT_OK) {
            deviceMac = data?.getStringExtra("mac")
            // A delay of 0 still defers openSelectRoom to a later pass of the handler, after
            // onActivityResult has returned.
            getHandler().postDelayed({ this@BindDeviceActivity.openSelectRoom() }, 0)
        } else if (resultCode == -3) {
            // binding was cancelled in BindDeviceAnimationActivity
            AppApplication.getInstance().showToast(getString(eldano.linkhome.iot.R.string.device_bind_cancel))
        } else if (resultCode == -4) {
            // pairing reported a failure
            AppApplication.getInstance().showToast(getString(eldano.linkhome.iot.R.string.bind_failed))
        }
    }

     @Synchronized private fun openSelectRoom() {
        val ssid = ssidText!!.text.toString().trim { it <= ' ' }
        val client = UserSession.getInstance()
        // Saves the pair as the SSID currently shown plus the password captured at launch time.
        client.saveWifiConfig(ssid, password!!)

        val device = Device()
        device.deviceId = deviceMac
        device.title = deviceType?.title
        device.modelId = deviceType?._id

        if (room != null) {
            device.roomId = room!!._id
            device.roomTitle = room!!.title
        }
        var routerId = NetworkUtils.getRouterMac(this)
        // Dashes are removed from the router MAC, so "AA-BB-CC" becomes "AABBCC".
        device.routerMac = routerId!!.replace("-","")
        device.houseId = UserSession.getInstance().getSavedHouse()?._id
        device.houseTitle = UserSession.getInstance().getSavedHouse()?.title

        val intent = Intent(this, SelectRoomActivity::class.java)
        // When a room is known, the intent is redirected to RenameDeviceActivity and also gets the
        // agent and room. Both targets are started with SELECT_ROOM.
        if (room != null) {

            device.roomId = room!!._id
            device.roomTitle = room!!.title
            intent.setClass(this@BindDeviceActivity,RenameDeviceActivity::class.java)
            intent.putExtra("agent", this@BindDeviceActivity.agent)
            intent.putExtra("room", room)
        }
        intent.putExtra("device", device)
        this@BindDeviceActivity.startActivityForResult(intent, SELECT_ROOM)
    }

    companion object {

        /**
         * These are the request codes for the pairing screen and the room/rename screen.
         */
        private val REQUEST_ANIMATION = 200
        private val SELECT_ROOM = 105
    }
}
