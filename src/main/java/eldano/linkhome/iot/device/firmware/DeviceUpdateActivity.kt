/*
 * Shows a device's firmware version and runs a firmware upgrade for it. Network calls run on a
 * task pool and hand their results to the UI through messages handled in handleMessage: 65537
 * carries version info, 400 is the upgrade timeout and 300 marks a finished upgrade. An upgrade
 * starts in onClick and arms a two-minute timeout. It ends when onUpgradeResult arrives for this
 * device, which cancels the timeout, or when the timeout fires, and both paths refetch the
 * version. The activity registers as an upgrade listener in onCreate and unregisters in onDestroy.
 */
package eldano.linkhome.iot.device.firmware

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.Version
import eldano.linkhome.pair.control.UpgradeListener
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * 设备更新
 */
class DeviceUpdateActivity : AppNavigationActivity(), UpgradeListener {

    @FindById(id = R.id.tv1)
    private var versionView: TextView? = null
    @FindById(id = eldano.linkhome.iot.R.id.dll1)
    private var updateLayout: LinearLayout? = null
    @FindById(id = R.id.tv2)
    private var noteView: TextView? = null
    @FindById(id = eldano.linkhome.iot.R.id.iconIV)
    private var iconView: ImageView? = null

    /**
     * Read from the "device" intent extra in onCreate; a missing extra fails the non-null cast, so
     * the screen needs it to start.
     */
    private var device: Device? = null

    /**
     * Fetches the version on each call; the result is posted as message 65537 only when
     * handleApiResult accepts it.
     */
    private fun getDataIfNeed() {
        ThreadPools.getTaskPool().execute(object : Runnable {
            override fun run() {
                val result = HomeService.getInstance(this@DeviceUpdateActivity).checkRomVersion(device?._id)
                if (handleApiResult(result)) {
                    sendMessage(obtainMessage(65537, result.data))
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_device_update)
        // Read before getDataIfNeed runs, since that call sends the device id.
        device = intent.getSerializableExtra("device") as Device
        ViewInjector.inject(this)
        getDataIfNeed()
        HomeService.getInstance(this).addListener(this)
        val iconName = DeviceUtils.getMetaData(this, "app_icon") as String?
        val paths = iconName!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Takes the last path segment of the app_icon meta-data, drops its last four characters
        // and looks that name up as a mipmap; for example "res/mipmap/ic_app.png" gives "ic_app".
        val resId = resources.getIdentifier(paths[paths.size - 1].substring(0, paths[paths.size - 1].length - 4), "mipmap", packageName)
        iconView!!.setImageResource(resId)
    }

    @OnClick(ids = intArrayOf(R.id.bt1))
    fun onClick(v: View) {
        // Shows the updating text right away, before the background call returns.
        sendMessage(obtainMessage(65538, resources.getString(eldano.linkhome.iot.R.string.updating)))
        // 升级超时
        handler.sendEmptyMessageDelayed(400, (60 * 2 * 1000).toLong())
        ThreadPools.getTaskPool().execute(object : Runnable {
            override fun run() {
                val result = HomeService.getInstance(this@DeviceUpdateActivity).upgradeFirmware(device?._id)
                if (handleApiResult(result)) {
                    sendMessage(obtainMessage(65538, resources.getString(eldano.linkhome.iot.R.string.updating)))
                } else {
                    // On failure the failure text and 65543 are posted at once; success waits for
                    // onUpgradeResult or the timeout.
                    sendMessage(obtainMessage(65539, getString(eldano.linkhome.iot.R.string.update_firmware_failed)))
                    handler.sendEmptyMessage(65543)
                }
            }
        })
    }

    override fun onUpgradeResult(deviceId: String, success: Boolean) {
        // Only this screen's device ends the wait.
        if (deviceId != device?._id) return
        // Cancels the pending 400 timeout so the wait is not ended a second time.
        handler.removeMessages(400)
        handler.sendEmptyMessage(300)
        getDataIfNeed()
        sendMessage(obtainMessage(65539,
                getString(if (success) eldano.linkhome.iot.R.string.update_firmware_success else eldano.linkhome.iot.R.string.update_firmware_failed)))
    }

    override fun onDestroy() {
        super.onDestroy()
        HomeService.getInstance(this).removeListener(this)
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(resources.getString(eldano.linkhome.iot.R.string.update_firmware))
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // 显示版本信息
            65537 -> {
                // With a newer version, the latest version and its note are shown along with the
                // update layout; otherwise the current version is shown and the layout is hidden.
                val version = msg.obj as Version
                if (version.hasNewVer) {
                    versionView!!.setText(eldano.linkhome.iot.R.string.latest_version)
                    if (version.latestVer != null) {
                        versionView!!.append(version.latestVer)
                    }
                    updateLayout!!.visibility = View.VISIBLE
                    noteView!!.setText(version.note)
                } else {
                    versionView!!.setText(eldano.linkhome.iot.R.string.has_latest_version)
                    versionView!!.append("\n")
                    if (version.currVer != null) {
                        versionView!!.append(version.currVer)
                    }
                    updateLayout!!.visibility = View.GONE
                }
            }
            // 升级超时
            400 -> {
                sendEmptyMessage(65543)
                // After a timeout the version is refetched so the screen shows what the device now
                // reports.
                getDataIfNeed()
            }
            // 升级结束
            300 -> {
                sendEmptyMessage(65543)
            }
        }
        // Every message, including those handled above, also goes to the base handler.
        return super.handleMessage(msg)
    }
}
