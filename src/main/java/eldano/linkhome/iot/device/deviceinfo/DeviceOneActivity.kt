/*
 * Drives the detail view of a single-channel device inside a DeviceInfo2Activity, binding the
 * bottom action bar and the big switch button from the given content view. A tap on the switch
 * posts a delayed progress indicator, then toggles either the first child or the device itself on
 * the task pool. The timer, linkage and power rows open other screens. refreshView and setDevice
 * repaint icons, labels and colors from the device status, where 1 means opened.
 * onDeviceStatusWithNode ends the wait by hiding the progress and cancelling both pending
 * runnables, so the two runnable fields are shared between the click path and the status callback.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.sinde.baselibrary.base.components.STProcessBar
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * 一路设备
 */

open class DeviceOneActivity : DeviceInfoHolder {

    /**
     * These are held as fields because removeCallbacks in onDeviceStatusWithNode matches the exact Runnable
     * instances that were posted.
     */
    private val hideProgressRunnable = Runnable { hideProgress() }
    private val showProgressRunnable = Runnable { showProgress() }

    constructor(activity: DeviceInfo2Activity, contentView: View) : super(activity, contentView) {
        ViewInjector.inject(this, DeviceOneActivity::class.java, contentView, 100, true)
        // The bottom bar views are looked up by hand under bottomLL and stored in inherited fields
        // that refreshView later reads; any may stay null if the layout lacks that id.
        bottomLayout = contentView.findViewById(R.id.bottomLL) as LinearLayout?
        bottomLayout1 = bottomLayout?.findViewById(R.id.device_info_bottom_ll1) as LinearLayout?
        bottomLayout2 = bottomLayout?.findViewById(R.id.device_info_bottom_ll2) as LinearLayout?
        bottomLayout3 = bottomLayout?.findViewById(R.id.device_info_bottom_ll3) as LinearLayout?
        ldibLayout = bottomLayout?.findViewById(R.id.ldibLL) as LinearLayout?
        firstIcon = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.iv1) as ImageView?
        timerIcon = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.iv2) as ImageView?
        thirdIcon = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.iv3) as ImageView?
        fourthIcon = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.iv4) as ImageView?
        titleText = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.tv1) as TextView?
        secondText = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.tv2) as TextView?
        thirdText = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.tv3) as TextView?
        fourthText = contentView.findViewById<View>(R.id.bottomLL).findViewById(R.id.tv4) as TextView?
        onClick(null)
    }

    @OnClick(ids = intArrayOf(R.id.device_info_bottom_ll1, R.id.device_info_bottom_ll2, R.id.device_info_bottom_ll3, R.id.civ1, R.id.ldibLL))
    fun onClick(v: View?) {
        if (v == null)
            return
        // Every action needs the device to be online; an offline device only shows the offline
        // notice, whatever row was tapped.
        if (device?.online!!) {
            val id = v.id
            when (id) {
                R.id.device_info_bottom_ll2 -> {
                    jumpToTimer(null)
                }
                R.id.device_info_bottom_ll3 -> {
                    var childType: DeviceChild? = null
                    if (device != null && device!!.children != null) {
                        // Only the first child is used. A device without children opens nothing.
                        childType = device!!.children!!.firstOrNull()
                    }
                    childType?.let { jumpToLinkage(it) }
                }
                R.id.device_info_bottom_ll1 -> {
                    // The progress bar appears after 100 ms and is hidden after 4000 ms if no
                    // reply comes. onDeviceStatusWithNode cancels both once the reply arrives.
                    ThreadPools.getTaskPool().execute {
                        activity.getHandler().postDelayed(showProgressRunnable, 100)
                        activity.getHandler().postDelayed(hideProgressRunnable, 4000)
                        var childType: DeviceChild? = null
                        // With children, only the first child is toggled; without them the device
                        // itself is switched.
                        if (device!!.hasChildren()!!) {
                            if (device != null && device!!.children != null) {
                                childType = device!!.children!![0]
                            }
                            toggleChild(childType)
                        } else {
                            // The switch target is the opposite state, e.g. status 1 gives 0 (turn
                            // off), and status 0 or any other value gives 1 (turn on).
                            val isOpened = if (device != null && device!!.status == 1) 0 else 1
                            switchDevice(isOpened)
                        }
                    }

                }
                // The big button runs the same toggle path as the first bottom row, with the same
                // 100 ms show and 4000 ms hide timers.
                R.id.civ1 -> {
                    ThreadPools.getTaskPool().execute {
                        activity.getHandler().postDelayed(showProgressRunnable, 100)
                        activity.getHandler().postDelayed(hideProgressRunnable, 4000)
                        var childType: DeviceChild? = null
                        if (device!!.hasChildren()!!) {
                            if (device != null && device!!.children != null) {
                                childType = device!!.children!![0]
                            }
                            toggleChild(childType)
                        } else {
                            val isOpened = if (device != null && device!!.status == 1) 0 else 1
                            switchDevice(isOpened)
                        }
                    }
                }
                R.id.ldibLL ->{
                    // The power row is shown only when refreshView finds isPowerStat set.
                    openPowerActivity()
                }
            }
        } else {
            showOffline()
        }
    }


    /**
     * While waiting, both the big button and the first bottom row are disabled so the switch
     * cannot be sent again; hideProgress re-enables the same two.
     */
    private fun showProgress() {
        (contentView.findViewById(R.id.pb1) as STProcessBar).visibility = View.VISIBLE
        (contentView.findViewById(R.id.civ1) as ImageView).isEnabled = false
        val bottom= bottomLayout1
        if (bottom!=null)
        bottomLayout1!!.isEnabled = false
    }

    private fun hideProgress() {
        (contentView.findViewById(R.id.pb1) as STProcessBar).visibility = View.GONE
        (contentView.findViewById(R.id.civ1) as ImageView).isEnabled = true
        val bottom= bottomLayout1
        if (bottom!=null)
            bottomLayout1!!.isEnabled = true
    }

    override fun refreshView() {
        super.refreshView()
        // The power row is visible only for devices reporting power; when opened, its label and
        // the title take the opened color, and otherwise the power icon gets the closed image.
        if(device?.isPowerStat!!){
            if (ldibLayout != null) {
                ldibLayout!!.visibility = View.VISIBLE
            }
            if (fourthText != null) {
                fourthText!!.setText(R.string.power)
            }
            if(device!=null&&device!!.status==1){
                if(titleText!=null){
                    titleText!!.setTextColor(activity.resources.getColor(R.color.app_style1_device_info_opened_text_color))
                }
                if (fourthText != null) {
                    fourthText!!.setTextColor(activity.resources.getColor(R.color.app_style1_device_info_opened_text_color))
                }
            }else{
                if (fourthIcon != null) {
                    fourthIcon!!.setImageResource(R.mipmap.img_dianliang_close)
                }
            }
            if (fourthText != null) {
                fourthText!!.setText(R.string.power)
            }
        }else{
            if (ldibLayout != null) {
                ldibLayout!!.visibility = View.GONE
            }
        }


        // Status 1 alone selects the opened icon, label and colors; status 0 or any other value
        // falls to the closed branch.
        if (device != null && device!!.status == 1) {
            if (firstIcon != null) {
                firstIcon!!.setImageResource(R.mipmap.img_yiguanbi_open)
            }
            if (titleText != null) {
                titleText!!.setText(getResString(R.string.opened))
            }
            if (secondText != null) {
                secondText!!.setTextColor(activity.resources.getColor(R.color.app_style1_device_info_opened_text_color))
            }
            if (thirdText != null) {
                thirdText!!.setTextColor(activity.resources.getColor(R.color.app_style1_device_info_opened_text_color))
            }

        } else {
            if (firstIcon != null) {
                firstIcon!!.setImageResource(R.mipmap.img_yiguanbi_close)
            }
            if (titleText != null) {
                titleText!!.setText(R.string.closed)
            }
            if (secondText != null) {
                secondText!!.setTextColor(activity.resources.getColor(R.color.app_style1_device_info_closed_text_color))
            }
            if (thirdText != null) {
                thirdText!!.setTextColor(activity.resources.getColor(R.color.app_style1_device_info_closed_text_color))
            }
        }
        // The timer and multi-control labels and the multi-control icon are set the same way for
        // every status.
        if (secondText != null) {
            secondText!!.setText(R.string.timer)
        }

        if (thirdText != null) {
            thirdText!!.setText(R.string.mutable_controller)
        }

        if (thirdIcon != null) {
            thirdIcon!!.setImageResource(R.mipmap.img_duokong_close)
        }
    }

    override fun setDevice(device2: Device) {
        super.setDevice(device2)
        // The name text is filled for every device type except 3.
        if (device == null || device!!.type != 3)
            (contentView.findViewById(R.id.ctv1) as TextView)!!.text = device?.title//名称
        // The big button and name color are repainted only for type 0, type 12, or type 1 with
        // exactly one child; other devices keep them unchanged.
        if (!(device != null && device!!.type == 0 || device?.type == 12 || device?.type == 1 && (device != null && (device!!.children != null && device!!.children!!.size == 1)))){
            return
        }
        (contentView.findViewById(R.id.civ1) as ImageView).setImageResource(if (device == null || device!!.status != 0) if (device == null || device!!.status != 1) R.mipmap.img_big_button_yiguanbi_close else R.mipmap.img_big_button_yikaiqi_open else R.mipmap.img_big_button_yiguanbi_close)//开关
        // The button image chosen above follows the same rule as the name color here: only status
        // 1 gives the open image and opened color, so status 0, 2 or a missing device all get the
        // closed ones.
        if (device != null && device!!.status == 1)
            (contentView.findViewById(R.id.ctv1) as TextView).setTextColor(activity.resources.getColor(R.color.app_style1_device_info_opened_text_color))
        else
            (contentView.findViewById(R.id.ctv1) as TextView).setTextColor(activity.resources.getColor(R.color.app_style1_device_info_closed_text_color))
    }

    override fun onDeviceStatusWithNode(deviceId: String?, shortId: Int, status: Int, nodeId: Int, nodeStatus: Int) {
        super.onDeviceStatusWithNode(deviceId, shortId, status, nodeId, nodeStatus)
        // hideProgress touches views, so it is posted to the UI thread, since this callback's
        // thread is not set here.
        activity.runOnUiThread(Runnable {
            hideProgress()
        })
        // Removing both runnables stops a show still pending at 100 ms from popping up after the
        // reply, and stops the 4000 ms hide from firing late on a newer wait.
        activity.getHandler().removeCallbacks(showProgressRunnable)
        activity.getHandler().removeCallbacks(hideProgressRunnable)
    }
}
