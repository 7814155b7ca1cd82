package eldano.linkhome.iot.device.deviceinfo

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.task.DeviceTaskActivity
import eldano.linkhome.model.Device
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

import java.io.Serializable

class BedDengTimerFragment : AppSTFragment() {
    private var device: Device? = null

    @FindById(id = R.id.tv1)
    private var textView1: TextView? = null
    @FindById(id = R.id.tv2)
    private var textView2: TextView? = null
    @FindById(id = R.id.tv3)
    private var textView3: TextView? = null
    @FindById(id = R.id.rl1)
    private var relativeLayout1: RelativeLayout? = null
    @FindById(id = R.id.ll1)
    private var linearLayout1: LinearLayout? = null
    @FindById(id = eldano.linkhome.iot.R.id.ll2)
    private var linearLayout2: LinearLayout? = null
    @FindById(id = eldano.linkhome.iot.R.id.ll3)
    private var linearLayout3: LinearLayout? = null

    /**
     * Starts the task screen with request code 100; the node id extra is added only when it is
     * non-null.
     */
    private fun showMessage(nodeId: String?) {
        if (!device!!.online) {
            showOfflineMessage()
        }

        val intent = Intent(getHostActivity(), DeviceTaskActivity::class.java)
        intent.putExtra("device", device as Serializable?)
        if (nodeId != null) {
            intent.putExtra("nodeId", nodeId)
        }

        getHostActivity().startActivityForResult(intent, 100)
    }

    private fun loadDevice(): Device? {
        device = (activity as DeviceInfo2Activity).device

        return device
    }

    /**
     * Needs a non-null device with at least three children and injected views; indices 0 to 2 are
     * read directly.
     */
    private fun updateViews() {
        textView1!!.setText(device!!.getChildren()[0].title)
        textView2!!.setText(device!!.getChildren()[1].title)
        textView3!!.setText(device!!.getChildren()[2].title)

        // Waits 10 ms for a measure pass; while the first row is still zero wide, each retry sets
        // the titles again and posts another check.
        getHandler().postDelayed(object: Runnable {
            override fun run() {
                val w1 = getLinearLayout1()!!.measuredWidth
                val w2 = getLinearLayout2()!!.measuredWidth
                val w3 = getLinearLayout3()!!.measuredWidth

                // not laid out yet, try again
                if (w1 == 0) {
                    updateViews()
                    return
                }

                val w = Math.max(if (w1 > w2) w1 else w2, w3)
                // center the widest row; fall back to a fixed margin when the space is too small
                var space = ((getRelativeLayout1()!!.measuredWidth - w) / 2).toFloat()
                // For example, at density 2 with rows 200, 180 and 220 px wide, w is 220; a 600 px
                // container gives space 190, above the 30 px threshold, so the left margin is 190.
                // A 240 px container gives space 10, so the margin becomes 2 × 15 = 30 px.
                val scale: Float
                if (space < CommonUtils.getScreenDensity(activity) * 15) {
                    space = CommonUtils.getScreenDensity(activity)
                    scale = 15.0f
                } else {
                    scale = 1.0f
                }
                val leftMargin = (space * scale).toInt()
                // The right margin is always 10 dp, here 20 px at density 2.
                val rightMargin = (CommonUtils.getScreenDensity(activity) * 10).toInt()

                val lp1 = getLinearLayout1()!!.layoutParams as RelativeLayout.LayoutParams
                lp1.leftMargin = leftMargin
                lp1.rightMargin = rightMargin
                getLinearLayout1()!!.layoutParams = lp1
                val lp2 = getLinearLayout2()!!.layoutParams as RelativeLayout.LayoutParams
                lp2.leftMargin = leftMargin
                lp2.rightMargin = rightMargin
                getLinearLayout2()!!.layoutParams = lp2
                val lp3 = getLinearLayout3()!!.layoutParams as RelativeLayout.LayoutParams
                lp3.leftMargin = leftMargin
                lp3.rightMargin = rightMargin
                getLinearLayout3()!!.layoutParams = lp3
            }
        }, 10)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(eldano.linkhome.iot.R.layout.fragment_device_info2_deng_bed_timer, container, false)
        // Views must be injected before updateViews, which dereferences them.
        ViewInjector.inject(this, view)

        updateViews()

        return view
    }

    fun setDevice(device: Device?) {
        this.device = device
    }

    /**
     * The super result is returned, so handling 65537 here does not consume the message.
     */
    override fun interceptMessage(msg: Message): Boolean {
        if (msg.what == 65537) {
            loadDevice()
            updateViews()
        }

        return super.interceptMessage(msg)
    }

    fun getRelativeLayout1(): RelativeLayout? {
        return relativeLayout1
    }

    fun getLinearLayout1(): LinearLayout? {
        return linearLayout1
    }

    fun getLinearLayout2(): LinearLayout? {
        return linearLayout2
    }

    fun getLinearLayout3(): LinearLayout? {
        return linearLayout3
    }

    /**
     * Each row maps to the child at the same index: rl1 to 0, rl2 to 1, rl3 to 2.
     */
    @OnClick(ids = intArrayOf(R.id.rl1,R.id.rl2,R.id.rl3))
    fun onClick(view: View) {
        when (view.id) {
            R.id.rl1 -> showMessage(device!!.children[0].nodeId)
            R.id.rl2 -> showMessage(device!!.children[1].nodeId)
            R.id.rl3 -> showMessage(device!!.children[2].nodeId)
        }
    }
}
