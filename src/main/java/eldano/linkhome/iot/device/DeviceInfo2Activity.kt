/*
 * Shows the detail screen for one smart-home device passed in the "device" intent extra. onCreate
 * picks a layout and a DeviceInfoHolder presenter from the device type, then registers for app
 * foreground events and device status pushes. Status callbacks and background reloads change the
 * shared device field and post MESSAGE_UPDATE_UI. handleMessage then redraws the background, hands
 * the device to the presenter, shows or hides the offline overlay and resets the title. The edit
 * button opens an edit screen for request 102, and a successful result from it ends this screen.
 */
package eldano.linkhome.iot.device

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.DeviceChangeListener
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.deviceinfo.AromatherapyActivity
import eldano.linkhome.iot.device.deviceinfo.BedDengActivity
import eldano.linkhome.iot.device.deviceinfo.BreakerActivity
import eldano.linkhome.iot.device.deviceinfo.CeilingLightActivity
import eldano.linkhome.iot.device.deviceinfo.DeviceDengActivity
import eldano.linkhome.iot.device.deviceinfo.DeviceEditActivity
import eldano.linkhome.iot.device.deviceinfo.DeviceInfoHolder
import eldano.linkhome.iot.device.deviceinfo.DeviceOneActivity
import eldano.linkhome.iot.device.deviceinfo.FourColorDengActivity
import eldano.linkhome.iot.device.deviceinfo.LessFourChildActivity
import eldano.linkhome.iot.device.deviceinfo.MoreThirdChildActivity
import eldano.linkhome.iot.device.deviceinfo.PatLightActivity
import eldano.linkhome.model.Device
import eldano.linkhome.pair.control.DeviceStatusListener
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.ThreadPools
import java.io.Serializable

class DeviceInfo2Activity : AppNavigationActivity(), DeviceStatusListener {

    /**
     * Registered in onCreate and removed in onDestroy. Going to the background does nothing.
     */
    private val deviceListener: DeviceChangeListener = object : DeviceChangeListener {
        override fun onEnterBackground() {}

        // When the app comes back to the foreground, the device is fetched again.
        override fun onEnterForeground() {
            refreshDevice()
        }
    }

    /**
     * Runs on every UI update, so the presenter always gets the current device object, including
     * one replaced by refreshDevice.
     */
    private fun bindPresenterDevice() {
        presenter!!.setDevice(device!!)
    }

    /**
     * Inflates the overlay once and reuses it afterwards. Hiding detaches it but keeps the
     * reference, so later calls only re-attach it.
     */
    private fun showOfflineView() {
        if (offlineView == null) {
            offlineView = View.inflate(this, R.layout.layout_device_offline, null)
            // MATCH_PARENT both ways, so the overlay covers the whole content.
            offlineView!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            offlineView!!.setOnClickListener(OfflineClickListener.instance)

            // 关闭
            offlineView!!.findViewById<TextView>(R.id.backTV).setOnClickListener { finish() }
        }

        // Attaches only when it is not already attached, so repeated offline updates add it at
        // most once.
        if (offlineView!!.parent == null) {
            addView(offlineView!!)
        }
    }

    /**
     * Does nothing if the overlay was never built or is already detached.
     */
    private fun hideOfflineView() {
        if (offlineView != null) {
            if (offlineView!!.parent != null) {
                removeView(offlineView!!)
            }
        }
    }

    private var offlineView: View? = null
    var device: Device? = null
    private var presenter: DeviceInfoHolder? = null

    /**
     * Reads the same "device" extra as onCreate. The cast throws if the extra is missing or is not
     * a Device.
     */
    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        device = intent.getSerializableExtra("device") as Device
        navigationView.setTitle(device!!.title)
        navigationView.setRightButton(getString(R.string.edit), null)
        navigationView.setBackgroundResource(R.color.transparent)
    }

    /**
     * Matches the event to this device by _id when deviceId is given, otherwise by shortNum. Only
     * status 1 counts as online, so 0 or any other value marks it offline. Events for other
     * devices are ignored. The screen is redrawn through the posted message, not here.
     */
    override fun onDeviceStatus(deviceId: String?, shortId: Int, status: Int) {
        if (deviceId != null && device != null && device?._id!!.contentEquals(deviceId)) {
            device!!.online = status == 1
            sendEmptyMessage(MESSAGE_UPDATE_UI)
        } else if (deviceId == null && device != null && shortId == device!!.shortNum) {
            device!!.online = status == 1
            sendEmptyMessage(MESSAGE_UPDATE_UI)
        }
    }

    /**
     * Two branches with the same body: the first matches by _id, the second by shortNum when
     * deviceId is null. The device-level status is always stored before the children are updated.
     */
    override fun onDeviceStatusWithNode(deviceId: String?, shortId: Int, status: Int, nodeId: Int, nodeStatus: Int) {
        if (deviceId != null && device?._id!!.contentEquals(deviceId)) {
            device?.status = status
            val children = device?.children
            if (children != null && children.size > 0) {
                // With several children, only the first child whose nodeId text equals nodeId in
                // decimal gets nodeStatus. For example, nodeId 2 matches "2". If none matches, no
                // child changes.
                if (children.size != 1) {
                    children
                            .firstOrNull { it.nodeId.contentEquals(nodeId.toString()) }
                            ?.status = nodeStatus
                } else {
                    // A lone child takes nodeStatus when its node matches; otherwise it takes the
                    // whole device's status.
                    val child = children[0]
                    if (!child.nodeId!!.contentEquals(nodeId.toString())) {
                        child.status = status
                    } else {
                        child.status = nodeStatus
                    }
                }
            }

            // The presenter gets the raw event as well as the updated model, before the redraw is
            // queued.
            presenter?.onDeviceStatusWithNode(deviceId, shortId, status, nodeId, nodeStatus)
            sendEmptyMessage(MESSAGE_UPDATE_UI)
        } else if (deviceId == null && device != null && device!!.shortNum == shortId) {
            device?.status = status
            val children = device?.children
            if (children != null && children.size > 0) {
                if (children.size != 1) {
                    children
                            .firstOrNull { it.nodeId.contentEquals(nodeId.toString()) }
                            ?.status = nodeStatus
                } else {
                    val child = children[0]
                    if (!child.nodeId!!.contentEquals(nodeId.toString())) {
                        child.status = status
                    } else {
                        child.status = nodeStatus
                    }
                }

            }
            presenter?.onDeviceStatusWithNode(deviceId, shortId, status, nodeId, nodeStatus)
            sendEmptyMessage(MESSAGE_UPDATE_UI)
        }
    }

    /**
     * Every message is still passed to the superclass after the UI update runs.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MESSAGE_UPDATE_UI) {
            // 更换背景
            if (presenter != null && !presenter!!.isExpandable()) {
                // The open background needs the device online and at least one child with status
                // 1. A device with no children always gets the closed background. Expandable
                // presenters keep whatever background they set.
                if (device!!.online && device!!.children.any { it.status == 1 }) {
                    backgroundView?.setImageResource(R.mipmap.img_device_info_open_bg)
                } else {
                    backgroundView?.setImageResource(R.mipmap.img_device_info_close_bg)
                }
            }

            bindPresenterDevice()
            // 判断设备是否在线，不在线的话，显示离线
            if (!device!!.online) {
                showOfflineView()
            } else {
                hideOfflineView()
            }
            // Resets the title because refreshDevice or an edit can change the device's name.
            navigationView.setTitle(device!!.title)
        }

        return super.handleMessage(msg)
    }

    /**
     * 设置背景图片
     */
    fun setBackgroundImage(resId: Int) {
        backgroundView?.setImageResource(resId)
    }

    /**
     * The edit button is hidden only for the aromatherapy presenter.
     */
    override fun hasRightAction(): Boolean {
        return presenter !is AromatherapyActivity
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        // An offline device shows the inherited offline notice instead of the editor.
        if (!device!!.online) {
            showDeviceOffline()
            return
        }

        val intent = Intent(this, DeviceEditActivity::class.java)
        // Type 13 opens a DeviceEditActivity from a different package. Every other type uses the
        // one imported here.
        if (device != null && device!!.type == 13) {
            intent.setClass(this, com.dorvador.iot.device.deviceinfo.DeviceEditActivity::class.java)
        }
        intent.putExtra("device", device as Serializable?)
        // The request code 102 is checked again in onActivityResult.
        startActivityForResult(intent, 102)
    }

    /**
     * Does nothing when no device is set. The device is loaded by _id on the shared task pool.
     * Only when handleApiResult accepts the result is the field replaced and a redraw posted; on
     * failure the old device stays.
     */
    fun refreshDevice() {
        if (device != null) {
            ThreadPools.getTaskPool().execute(Runnable {
                val service = HomeService.getInstance(this@DeviceInfo2Activity)
                val result = service.loadDeviceById(device?._id)
                if (handleApiResult(result)) {
                    device = result.data
                    sendEmptyMessage(MESSAGE_UPDATE_UI)
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any RESULT_OK is passed on to this screen's caller. Request 102 (the edit screen, e.g.
        // after a delete) closes this screen; other requests fetch the device again.
        if (resultCode == Activity.RESULT_OK) {
            this.setResult(Activity.RESULT_OK)
            if (requestCode == 102) {
                // 请求码102成功返回时直接关闭本界面
                this.finish()
                return
            }
            // A RESULT_OK from any other request code reloads the device so this screen shows the
            // changes.
            refreshDevice()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device type decides both the layout and the presenter class. Any type not listed
        // falls back to the single-child layout.
        device = intent.getSerializableExtra("device") as Device
        when (device?.type) {
            0, 1, 2 -> {
                val nums = device?.children?.size
                // Child count picks the variant. For example, 3 children gives
                // activity_device_info2_3 with LessFourChildActivity. A count of 0, 4 or more, or
                // no children list at all, goes to MoreThirdChildActivity.
                presenter = when (nums) {
                    1 -> {
                        setContentView(R.layout.activity_device_info2)
                        DeviceOneActivity(this, contentView)
                    }
                    2, 3 -> {
                        setContentView(R.layout.activity_device_info2_3)
                        LessFourChildActivity(this, contentView)
                    }
                    else -> {
                        setContentView(R.layout.activity_device_info2_4)
                        MoreThirdChildActivity(this, contentView)
                    }
                }
            }

            3 -> {
                setContentView(R.layout.activity_device_info2_deng)
                presenter = DeviceDengActivity(this, contentView)
            }

            4 // 开关
            -> {
                setContentView(R.layout.activity_device_info2_breaker)
                presenter = BreakerActivity(this, contentView)
            }

            5 // 床头灯
            -> {
                setContentView(R.layout.activity_device_info2_deng_bed)
                presenter = BedDengActivity(this, contentView)
            }

            9 -> {
                setContentView(R.layout.activity_device_info2_ceiling_deng)
                presenter = CeilingLightActivity(this, contentView)
            }

            10, 17 // 四色灯
            -> {
                setContentView(R.layout.activity_device_info2_four_color_deng)
                presenter = FourColorDengActivity(this, contentView)
            }
            12 -> {
                setContentView(R.layout.activity_device_info2)
                presenter = DeviceOneActivity(this, contentView)
            }
            13, 18 // 灯
            -> {
                setContentView(R.layout.activity_pat_light)
                presenter = PatLightActivity(this, contentView)
            }
            14 -> {
                setContentView(R.layout.activity_device_info2_aromatherapy)
                presenter = AromatherapyActivity(this, contentView)
            }
            else -> {
                setContentView(R.layout.activity_device_info2)
                presenter = DeviceOneActivity(this, contentView)
            }
        }

        // Both registrations are undone in onDestroy.
        AppApplication.getInstance().addCallback(deviceListener)
        HomeService.getInstance(this).addListener(this)

        // The first redraw uses the intent's copy right away. refreshDevice then replaces it with
        // server data when the load succeeds.
        sendEmptyMessage(MESSAGE_UPDATE_UI)
        refreshDevice()
    }

    /**
     * While the offline overlay is attached, releasing any key closes the screen and the event is
     * consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (offlineView != null) {
            if (offlineView!!.parent != null) {
                finish()

                return true
            }
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppApplication.getInstance().removeCallback(deviceListener)
        HomeService.getInstance(this).removeListener(this)
    }

    // 空点击事件，拦截离线遮罩上的点击
    private class OfflineClickListener private constructor() : View.OnClickListener {

        override fun onClick(v: View) {

        }

        companion object {
            /**
             * The private constructor makes this the only instance. The same no-op listener is
             * shared by every overlay.
             */
            val instance = OfflineClickListener()
        }
    }

    companion object {
        /**
         * shl and or have the same precedence and group left to right, so the value is (1 shl 16)
         * or 1 = 65536 + 1 = 65537.
         */
        private val MESSAGE_UPDATE_UI = 1 shl 16 or 1
    }
}
