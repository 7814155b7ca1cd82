/*
 * Abstract base for the panels that show and control one device inside DeviceInfo2Activity.
 * setDevice stores the device and calls refreshView, which recolours the bound views from the
 * device's children and timer flag. Switch commands run on the shared task pool through
 * HomeService. Status text goes back to the activity as Messages: code 0x10002 while switching,
 * 0x10006 when offline, and 0x10007 after a switch of all nodes. Helper methods open the power,
 * linkage and timer screens for the device that is currently held.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.content.Intent
import android.graphics.Color
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import eldano.linkhome.HomeService
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.linkage.LinkageEditActivity
import eldano.linkhome.iot.device.power.PowerActivity
import eldano.linkhome.iot.device.task.DeviceTaskActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.linkhome.model.Linkage
import eldano.linkhome.model.LoadSum
import eldano.linkhome.model.MutilControl
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ThreadPools

import java.io.Serializable

abstract class DeviceInfoHolder(protected val activity: DeviceInfo2Activity,
                                protected val contentView: View) {

    @FindById(id = R.id.iv1)
    var firstIcon: ImageView? = null
    @FindById(id = R.id.iv2)
    var timerIcon: ImageView? = null
    @FindById(id = R.id.iv3)
    var thirdIcon: ImageView? = null
    @FindById(id = R.id.iv4)
    var fourthIcon: ImageView? = null
    @FindById(id = R.id.tv1)
    var titleText: TextView? = null
    @FindById(id = R.id.tv2)
    var secondText: TextView? = null
    @FindById(id = R.id.tv3)
    var thirdText: TextView? = null
    @FindById(id = R.id.tv4)
    var fourthText: TextView? = null
    @FindById(id = R.id.ldibLL)
    var ldibLayout: LinearLayout? = null
    @FindById(id = R.id.device_info_bottom_ll3)
    var bottomLayout3: LinearLayout? = null
    @FindById(id = R.id.device_info_bottom_ll2)
    var bottomLayout2: LinearLayout? = null
    @FindById(id = R.id.device_info_bottom_ll1)
    var bottomLayout1: LinearLayout? = null
    @FindById(id = R.id.bottomLL)
    var bottomLayout: LinearLayout? = null
    @JvmField
    protected var device: Device? = null
    /**
     * startTime is never assigned after it is set to 0. The elapsed value logged in
     * onDeviceStatusWithNode is therefore the raw current epoch time in milliseconds.
     */
    private val startTime: Long = 0

    protected fun getColorRes(i: Int): Int {
        return activity.resources.getColor(i)
    }

    fun obtainMessage(what: Int, obj: Any?): Message {
        return activity.obtainMessage(what, obj)
    }

    fun getResString(id: Int): String {
        return activity.getString(id)
    }

    fun sendMessage(msg: Message) {
        activity.sendMessage(msg)
    }

    open fun onDeviceStatusWithNode(deviceId: String?, shortId: Int, status: Int, nodeId: Int, nodeStatus: Int) {
        val elapsed = System.currentTimeMillis() - startTime
        CommonUtils.logError(javaClass, deviceId + " time distance:" + elapsed)
    }

    open fun setDevice(device: Device) {
        this.device = device
        refreshView()
    }

    /**
     * Requires both device and its children list to be non-null. For example, children with
     * statuses [0, 1] give the opened colours on a translucent black bar (alpha 55). An empty
     * list, or all statuses 0, gives the closed colours on a fully transparent bar.
     */
    open fun refreshView() {
        var anyOpen = false
        if (device?.children!!.any { it.status == 1 }) {
            anyOpen = true
        }
        val resId: Int
        if (anyOpen) {
            bottomLayout!!.setBackgroundColor(Color.argb(55, 0, 0, 0))
            resId = eldano.linkhome.iot.R.color.app_style1_device_info_opened_text_color
            titleText!!.setTextColor(getColorRes(eldano.linkhome.iot.R.color.app_style1_device_info_opened_text_color))
            secondText!!.setTextColor(getColorRes(eldano.linkhome.iot.R.color.app_style1_device_info_opened_text_color))
            thirdText!!.setTextColor(getColorRes(eldano.linkhome.iot.R.color.app_style1_device_info_opened_text_color))
        } else {
            bottomLayout!!.setBackgroundColor(Color.argb(0, 0, 0, 0))
            resId = eldano.linkhome.iot.R.color.app_style1_device_info_closed_text_color
            titleText!!.setTextColor(getColorRes(eldano.linkhome.iot.R.color.app_style1_device_info_closed_text_color))
            secondText!!.setTextColor(getColorRes(eldano.linkhome.iot.R.color.app_style1_device_info_closed_text_color))
            thirdText!!.setTextColor(getColorRes(eldano.linkhome.iot.R.color.app_style1_device_info_closed_text_color))
        }
        // fourthText takes the same colour as the other texts through resId, which was chosen in
        // the branch above.
        fourthText!!.setTextColor(getColorRes(resId))
        // The timer icon depends only on hasTimer, whatever the open state is.
        timerIcon!!.setImageResource(if (device!!.hasTimer) eldano.linkhome.iot.R.mipmap.img_dingshi_open else eldano.linkhome.iot.R.mipmap.img_dingshi_close)
    }

    /**
     * On type 2 devices a child is required, and the !! throws if it is null. If that child
     * already reports status 1, nothing is sent, whatever the requested state.
     */
    private fun sendSwitch(child: DeviceChild?, state: Int, showToast: Boolean) {
        val dev = device
        if (dev != null && dev.type == 2) {
            val child1 = child!!
            if (child1.status == 1) {
                return
            }
        }
        // Only states 0 and 1 produce a status text. Any other value is sent silently.
        if (showToast) {
            if (state == 0) {
                sendMessage(obtainMessage(0x10002, getResString(eldano.linkhome.iot.R.string.closing)))
            } else if (state == 1) {
                sendMessage(obtainMessage(0x10002, getResString(eldano.linkhome.iot.R.string.opening)))
            }
        }
        // The lambda reads device when it runs, not when it was queued. If setDevice is called in
        // between, the command goes to the newer device.
        ThreadPools.getTaskPool().execute(Runnable {
            // A null child is sent as node 0. The nodeId string must parse as an integer,
            // otherwise the exception is thrown on the worker thread.
            val nodeId = Integer.parseInt(if (child == null) "0" else child.nodeId!!)
            HomeService.getInstance(activity).sendState(device!!.type, device!!.shortNum!!, nodeId, state)
        })
    }

    fun switchAll(state: Int, show: Boolean) {
        if (show) {
            // State 0 selects the all-closing text, and any other value selects all-opening.
            val textId = if (state == 0) eldano.linkhome.iot.R.string.all_closing else eldano.linkhome.iot.R.string.all_opening
            sendMessage(obtainMessage(0x10002, getResString(textId)))
        }
        ThreadPools.getTaskPool().execute(Runnable {
            HomeService.getInstance(activity).updateStatus(device?._id, state)
            // The 0x10007 message is posted only after updateStatus returns on the worker thread.
            sendMessage(obtainMessage(0x10007, null))
        })
    }

    protected fun switchAllSilently(state: Int) {
        switchAll(state, false)
    }

    /**
     * Passes no child, so the command targets node 0. Because sendSwitch needs a child on type 2
     * devices, this path is only usable for other types.
     */
    protected fun switchDevice(state: Int) {
        sendSwitch(null, state, false)
    }

    fun toggleChild(child: DeviceChild?) {
        // Inverts the current status. For example, status 1 requests 0, while status 0 or any
        // other value requests 1. With no child, the device's own status is used.
        val state = if (1 == if (child == null) device!!.status!! else child.status) 0 else 1
        sendSwitch(child, state, false)
    }

    /**
     * Subclasses override this to report that their panel can expand.
     */
    open fun isExpandable(): Boolean {
        return false
    }

    protected fun openPowerActivity() {
        val intent = Intent(activity, PowerActivity::class.java)
        val loadSum = LoadSum()
        loadSum.deviceId = device?._id
        // The LoadSum carries only the device id, which is also sent separately under "deviceId".
        intent.putExtra("loadSum", loadSum as Serializable)
        intent.putExtra("deviceId", device?._id)
        activity.startActivity(intent)
    }

    protected fun showOffline() {
        sendMessage(obtainMessage(0x10006, getResString(eldano.linkhome.iot.R.string.show_device_off_line)))
    }

    /**
     * Unlike setDevice, this does not call refreshView, so the views keep their old state until a
     * refresh runs.
     */
    protected fun assignDevice(device: Device?) {
        this.device = device
    }

    /**
     * Throws if device is null. When the device is offline it posts the offline text and still
     * opens the editor.
     */
    protected fun jumpToLinkage(child: DeviceChild) {
        val dev = device
        if (!dev?.online!!) showOffline()
        val intent = Intent(activity, LinkageEditActivity::class.java)
        val objKey: String
        val obj: Serializable
        // Type 2 devices get a Linkage under "linkage". Every other type gets a MutilControl under
        // "mutilControl".
        if (dev != null && dev.type == 2) {
            val linkage = Linkage()
            linkage.mDevId = device?._id
            linkage.mNodeId = child.nodeId
            linkage.mDevTitle = device?.title
            linkage.mNodeTitle = child.title
            obj = linkage
            objKey = "linkage"
        } else {
            val mutilControl = MutilControl()
            mutilControl.deviceId = device?._id
            mutilControl.title = device?.title
            // whole-device controls (type 0) carry no node
            if (dev == null || dev.type != 0) {
                mutilControl.nodeId = child.nodeId
                mutilControl.nodeTitle = child.title
            }
            obj = mutilControl
            objKey = "mutilControl"
        }
        intent.putExtra(objKey, obj)
        activity.startActivity(intent)
    }

    /**
     * Like jumpToLinkage, this warns but still navigates when the device is offline. The nodeId
     * and title extras are added only when given. The result returns to the activity under request
     * code 0x64.
     */
    protected fun jumpToTimer(nodeId: String?, title: String? = null) {
        if (!device?.online!!) showOffline()
        val intent = Intent(activity, DeviceTaskActivity::class.java)
        intent.putExtra("device", device)
        if (nodeId != null) intent.putExtra("nodeId", nodeId)
        if (title != null) intent.putExtra("title", title)
        activity.startActivityForResult(intent, 0x64)
    }

}
