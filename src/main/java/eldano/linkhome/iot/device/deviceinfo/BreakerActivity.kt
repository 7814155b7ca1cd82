/*
 * Drives the breaker's device-info screen. It shows the breaker's state and four bottom buttons:
 * ll1 asks for status 1, ll2 opens the timer, ll3 opens linkage and ldibLL asks for status 0. The
 * instance registers with HomeService for breaker reports. Each switch command records
 * targetStatus, so a later report can be checked against it and an error message sent when they
 * disagree. The stored breakerStatus is updated and the views are redrawn through setDevice on the
 * activity's handler.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import eldano.linkhome.HomeService
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.linkhome.pair.control.BreakerListener
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.HandleMessageDialog
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * Acts both as the screen holder and as the BreakerListener that receives breaker status reports.
 */
class BreakerActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceInfoHolder(activity, contentView), BreakerListener {

    @FindById(id=R.id.civ1)
    private var breakerIcon: ImageView? = null

    @FindById(id=R.id.ctv1)
    private var breakerText: TextView? = null
    // status requested by the last switch command, -1 before any
    private var targetStatus: Int = -1

    init {
        ViewInjector.inject(this, contentView, 100L, true)
        bottomLayout = contentView.findViewById(R.id.bottomLL)
        bottomLayout1 = bottomLayout?.findViewById(R.id.device_info_bottom_ll1)
        bottomLayout2 = bottomLayout?.findViewById(R.id.device_info_bottom_ll2)
        bottomLayout3 = bottomLayout?.findViewById(R.id.device_info_bottom_ll3)
        ldibLayout = bottomLayout?.findViewById(R.id.ldibLL)

        // Looks up views from the bottom bar that belong to the holder. breakerIcon and
        // breakerText are then assigned directly, so they are set whatever the injection above
        // bound.
        val bottomLayout = contentView.findViewById<LinearLayout>(R.id.bottomLL)
        firstIcon = bottomLayout.findViewById<ImageView?>(R.id.iv1)
        timerIcon = bottomLayout.findViewById<ImageView?>(R.id.iv2)
        thirdIcon = bottomLayout.findViewById<ImageView?>(R.id.iv3)
        fourthIcon = bottomLayout.findViewById<ImageView?>(R.id.iv4)

        titleText = bottomLayout.findViewById<TextView?>(R.id.tv1)
        secondText = bottomLayout.findViewById<TextView?>(R.id.tv2)
        thirdText = bottomLayout.findViewById<TextView?>(R.id.tv3)
        fourthText = bottomLayout.findViewById<TextView?>(R.id.tv4)

        breakerIcon = contentView.findViewById<ImageView>(R.id.civ1)
        breakerText = contentView.findViewById<TextView>(R.id.ctv1)

        onClick(null)
        // Registering here means onBreakerStatus can run as soon as construction ends, while
        // device may still be unset.
        HomeService.getInstance(activity).addListener(this)
    }

    /**
     * Button images follow status. Status 1 gives one image pair for the first and fourth icons,
     * and any other value swaps the pair. ll3, the linkage container, is always hidden here.
     */
    override fun refreshView() {
        super.refreshView()
        if(device!!.status == 1) {
            firstIcon!!.setImageResource(R.mipmap.img_hezha_opened)
            fourthIcon!!.setImageResource(R.mipmap.img_kaizha_open)
        } else {
            firstIcon!!.setImageResource(R.mipmap.img_hezha_open)
            fourthIcon!!.setImageResource(R.mipmap.img_kaizha_opened)
        }
        thirdIcon!!.setImageResource(R.mipmap.img_duokong_close)

        titleText!!.setText(R.string.breaker_open)
        fourthText!!.setText(R.string.breaker_close)
        bottomLayout3!!.visibility = View.GONE
    }


    /**
     * breakerStatus picks the icon and text first, and status then takes precedence. For example,
     * status 0 with breakerStatus 1 still ends with the closed icon and text in the closed colour.
     */
    override fun setDevice(device: Device) {
        super.setDevice(device)
        if(device!!.breakerStatus == 1) {
            breakerIcon!!.setImageResource(R.mipmap.img_duanluqi_open)
            breakerText!!.setText(R.string.breaker_opened)
        } else {
            breakerIcon!!.setImageResource(R.mipmap.img_duanluqi_close)
            breakerText!!.setText(R.string.breaker_closed)
        }
        if(device!!.status == 1) {
            breakerText!!.setTextColor(getColorRes(R.color.app_style1_device_info_opened_text_color))
        } else {
            breakerText!!.setTextColor(getColorRes(R.color.app_style1_device_info_closed_text_color))
            breakerIcon!!.setImageResource(R.mipmap.img_duanluqi_close)
            breakerText!!.setText(R.string.breaker_closed)
        }
    }

    /**
     * Skips reports for other devices, comparing ids case-insensitively. A report that differs
     * from the requested state triggers an error message. For example, targetStatus 1 with a
     * report of 0 sends breaker_open_error1. While targetStatus is -1, no error is possible.
     */
    override fun onBreakerStatus(deviceId: String?, timestamp: Int, breakerStatus: Int) {
        if(deviceId.equals(device!!._id, true)) {
            if(targetStatus == 1 && breakerStatus == 0) {
                activity.getHandler().sendMessage(obtainMessage(65542,
                    getResString(R.string.breaker_open_error1)))
            } else if(targetStatus == 0 && breakerStatus == 1) {
                activity.getHandler().sendMessage(obtainMessage(65542,
                    getResString(R.string.breaker_close_error1)))
            }
            device!!.breakerStatus = breakerStatus
            // setDevice touches views, so it is posted through the activity's handler instead of
            // being run in this callback.
            activity.getHandler().post{
                setDevice(device!!)
            }
        }
    }

    @OnClick(ids=intArrayOf(R.id.device_info_bottom_ll1,
        R.id.device_info_bottom_ll2, R.id.device_info_bottom_ll3,
        R.id.ldibLL))
    fun onClick(v: View?) {
        if(v == null) {
            return
        }
        // Every button, timer and linkage included, is blocked while the device is offline.
        if (!device!!.online) {
            showOffline()
            return
        }

        when (v.id) {
            // Four combinations of status and breakerStatus are handled. Both 1 does nothing.
            // Status 0 with breaker 1 sets status optimistically and redraws at once. Both 0 sends
            // the command and waits for a report. Status 1 with breaker 0 first asks for
            // confirmation. Any other values do nothing.
            R.id.device_info_bottom_ll1 -> {
                if (device!!.status == 1 && device!!.breakerStatus == 1) {
                    return
                }
                if (device!!.status == 0 && device!!.breakerStatus == 1) {
                    targetStatus = 1
                    device!!.status = 1
                    switchDevice(1)
                    setDevice(device!!)
                    return
                }
                if (device!!.status == 0 && device!!.breakerStatus == 0) {
                    targetStatus = 1
                    switchDevice(1)
                    return
                }
                if (device!!.status == 1 && device!!.breakerStatus == 0) {
                    HandleMessageDialog(activity).let { dialog -> dialog
                        .setMessage(getResString(R.string.breaker_open_error2))
                        .setCancelButton(getResString(R.string.cancel), null)
                        .setSureButton(getResString(R.string.sure)) {
                            dialog.dismiss()
                            targetStatus = 1
                            switchDevice(1)
                        }.show() }
                }
            }

            R.id.device_info_bottom_ll2 -> jumpToTimer(device!!._id)
            // Requires at least one child, because an empty children list throws here.
            R.id.device_info_bottom_ll3 -> jumpToLinkage(device!!.children[0])
            // Mirrors the ll1 branch with target 0. Both 0 does nothing, status 1 with breaker 0
            // is updated optimistically, both 1 waits for a report, and status 0 with breaker 1
            // needs confirmation.
            R.id.ldibLL -> {
                if (device!!.status == 0 && device!!.breakerStatus == 0) {
                    return
                }
                if (device!!.status == 1 && device!!.breakerStatus == 0) {
                    targetStatus = 0
                    device!!.status = 0
                    switchDevice(0)
                    setDevice(device!!)
                    return
                }
                if (device!!.status == 1 && device!!.breakerStatus == 1) {
                    targetStatus = 0
                    switchDevice(0)
                    return
                }
                if (device!!.status == 0 && device!!.breakerStatus == 1) {
                    HandleMessageDialog(activity).let { dialog -> dialog
                        .setMessage(getResString(R.string.breaker_close_error2))
                        .setCancelButton(getResString(R.string.cancel), null)
                        .setSureButton(getResString(R.string.sure)) {
                            dialog.dismiss()
                            targetStatus = 0
                            switchDevice(0)
                        }.show() }
                }
            }
        }
    }
}
