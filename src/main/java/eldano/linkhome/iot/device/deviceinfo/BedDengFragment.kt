/*
 * Draws the host DeviceInfo2Activity's device into three fixed rows and hands row taps to the
 * BedDengActivity given through setActivity. The Device is read from the host when the view is
 * built and again whenever message 65537 arrives, so the rows follow the host's current object.
 * setActivity must be called before taps do anything, because they go through the nullable holder.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * Lamp page of the bed lamp: one row per lamp node (the first three children), tapping a row
 * switches that node through the holder.
 */
class BedDengFragment : AppSTFragment() {
    private var holder: BedDengActivity? = null
    private var device: Device? = null
    /**
     * The three id arrays are parallel: index i of each names the row, icon and title of child i.
     */
    private val rowIds = intArrayOf(R.id.ll1, R.id.ll2, R.id.ll3)
    private val iconIds = intArrayOf(R.id.iv1, R.id.iv2, R.id.iv3)
    private val titleIds = intArrayOf(R.id.tv1, R.id.tv2, R.id.tv3)

    fun setActivity(holder: BedDengActivity) {
        this.holder = holder
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_device_info2_deng_bed, container, false)
        ViewInjector.inject(this, view)
        device = (activity as DeviceInfo2Activity).device
        updateViews(view)
        return view
    }

    private fun updateViews(view: View) {
        val children = device!!.children
        for (i in rowIds.indices) {
            val row = view.findViewById<View>(rowIds[i])
            // Rows past the last child are hidden. For example, with two children only ll1 and ll2
            // stay visible. Shown rows are set VISIBLE again in case an earlier redraw hid them.
            if (i >= children.size) {
                row.visibility = View.GONE
                continue
            }
            row.visibility = View.VISIBLE
            val opened = children[i].status == 1
            view.findViewById<ImageView>(iconIds[i]).setImageResource(if (opened) R.mipmap.img_deng_open else R.mipmap.img_deng_close)
            val title = view.findViewById<TextView>(titleIds[i])
            title.text = children[i].title
            title.setTextColor(resources.getColor(if (opened) R.color.app_style1_device_info_opened_text_color else R.color.app_style1_device_info_closed_text_color))
        }
    }

    @OnClick(ids = intArrayOf(R.id.ll1, R.id.ll2, R.id.ll3))
    fun onClick(v: View) {
        if (!device!!.online) {
            showOfflineMessage()
            return
        }
        // Hidden rows take no taps, so the index matches a child that was drawn in the last
        // update.
        val index = rowIds.indexOf(v.id)
        // With no holder set, the tap is ignored.
        holder?.toggleChild(device!!.children[index])
    }

    override fun interceptMessage(msg: Message): Boolean {
        // 65537: the device changed; reload it from the host and redraw
        if (msg.what == 65537 && view != null) {
            device = (activity as DeviceInfo2Activity).device
            updateViews(view!!)
        }
        // The message is passed on to the base class whether or not it was handled here.
        return super.interceptMessage(msg)
    }
}
