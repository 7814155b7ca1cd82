/*
 * Builds the colour lamp page on DeviceInfoHolder. The colour wheel and brightness bar write into
 * the held Device and then send both values together. LightListener callbacks write reported
 * values into the same Device and redraw through setDevice, so a send carries the latest values
 * known from either side.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.R
import eldano.linkhome.iot.component.CircleColorSelectorView
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.linkhome.pair.control.LightListener
import eldano.sinde.baselibrary.base.components.STSeekBar
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * 四色灯 (types 10, 17): on/off, colour wheel and brightness. Colour and brightness go out together
 * (HomeService.sendRgb); the lamp's colour reports come back through LightListener.
 */
class FourColorDengActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceInfoHolder(activity, contentView), LightListener {

    @FindById(id = R.id.civ1)
    private var powerIcon: ImageView? = null
    @FindById(id = R.id.ctv1)
    private var nameText: TextView? = null
    @FindById(id = R.id.colorView)
    private var colorView: CircleColorSelectorView? = null
    @FindById(id = R.id.brightnessSB)
    private var brightnessBar: STSeekBar? = null

    init {
        // Injection must run first, because the listener setup below dereferences the injected
        // views.
        ViewInjector.inject(this, contentView, 100L, true)
        colorView!!.setColorSelectListener { color ->
            device!!.rgb = color
            sendColor()
        }
        // Brightness below 5 cannot be chosen, and a value is sent only when a drag ends, not
        // while it moves.
        brightnessBar!!.setMinProcess(5f)
        brightnessBar!!.setListener(object : STSeekBar.SeekBarListener {
            override fun onProgressMoved(seekBar: STSeekBar?, process: Float) {}

            override fun onProgressFinished(seekBar: STSeekBar?, process: Float) {
                device!!.cBrightness = process.toInt()
                sendColor()
            }
        })
        // Registered here so that lamp reports reach onLightStatus.
        HomeService.getInstance(activity).addListener(this)
    }

    /** The lamp's node: its first child, or 0 for a device without node ids. */
    private fun nodeId(): Int = device!!.children.firstOrNull()?.nodeId?.toIntOrNull() ?: 0

    private fun sendColor() {
        if (!device!!.online) {
            showOffline()
            return
        }
        // Capturing dev keeps the pool task on this Device object even if device is replaced
        // before the task runs.
        val dev = device!!
        ThreadPools.getTaskPool().execute {
            HomeService.getInstance(activity).sendRgb(dev.type, dev.shortNum, nodeId(), dev.rgb, dev.cBrightness, 0, 0)
        }
    }

    @OnClick(ids = intArrayOf(R.id.civ1, R.id.device_info_bottom_ll1, R.id.device_info_bottom_ll2, R.id.device_info_bottom_ll3))
    fun onClick(v: View?) {
        if (v == null)
            return
        if (!device!!.online) {
            showOffline()
            return
        }
        when (v.id) {
            R.id.civ1, R.id.device_info_bottom_ll1 -> {
                // A device with nodes switches its first node. One without nodes is switched to
                // the opposite of its status: status 1 sends 0, and any other value sends 1.
                if (device!!.hasChildren()) toggleChild(device!!.children.firstOrNull())
                else switchDevice(if (device!!.status == 1) 0 else 1)
            }
            R.id.device_info_bottom_ll2 -> jumpToTimer(null)
            // Multi-control needs a node, so a device without children ignores this tap.
            R.id.device_info_bottom_ll3 -> device!!.children.firstOrNull()?.let { jumpToLinkage(it) }
        }
    }

    override fun refreshView() {
        super.refreshView()
        val opened = device!!.status == 1
        // These are set after the base refresh, so they are what the page finally shows.
        firstIcon!!.setImageResource(if (opened) R.mipmap.img_yiguanbi_open else R.mipmap.img_yiguanbi_close)
        titleText!!.setText(if (opened) R.string.opened else R.string.closed)
        secondText!!.setText(R.string.timer)
        thirdIcon!!.setImageResource(R.mipmap.img_duokong_close)
        thirdText!!.setText(R.string.mutable_controller)
        ldibLayout!!.visibility = View.GONE
        powerIcon!!.setImageResource(if (opened) R.mipmap.img_deng_open else R.mipmap.img_deng_close)
        nameText!!.text = device!!.title
        nameText!!.setTextColor(getColorRes(if (opened) R.color.app_style1_device_info_opened_text_color else R.color.app_style1_device_info_closed_text_color))
        // An rgb of 0 is not pushed to the wheel, which then keeps its current colour.
        if (device!!.rgb != 0) colorView!!.setColor(device!!.rgb)
        brightnessBar!!.setProcess(device!!.cBrightness.toFloat())
    }

    /**
     * /device/color/set reports [colour, brightness] with the device id; the lamp's own frames
     * (by short number) report brightness (action 1) or
     * scene, colour and speed (action 4).
     */
    override fun onLightStatus(deviceId: String?, serverNumber: Int, nodeIndex: Int, actionIndex: Int, values: IntArray?) {
        val dev = device ?: return
        if (values == null || values.isEmpty())
            return
        if (deviceId != null) {
            // Device-id reports need both values. The id is matched ignoring case, so "ABC" equals
            // "abc".
            if (!deviceId.equals(dev._id, true) || values.size < 2)
                return
            dev.rgb = values[0]
            dev.cBrightness = values[1]
        } else if (serverNumber == dev.shortNum) {
            if (actionIndex == 1) dev.cBrightness = values[0]
            else if (actionIndex == 4 && values.size > 1) dev.rgb = values[1]
            else return
        } else {
            return
        }
        // The redraw is posted to the UI thread and given the same object that was just changed.
        activity.runOnUiThread { setDevice(dev) }
    }
}
