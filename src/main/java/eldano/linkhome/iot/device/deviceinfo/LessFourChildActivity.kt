/*
 * Shows every channel in a ListView fed by ChildAdapter, which reads the holder's current device
 * on each call. Row taps and bottom-bar taps both pass the online check first. Channel actions go
 * to toggleChild, jumpToTimer and jumpToLinkage. Bar actions go to switchAll, jumpToTimer and
 * openPowerActivity. The class is open so that MoreThirdChildActivity can reuse the list and bar
 * unchanged.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * 多路设备 (2-3 channels): one row per channel (switch, timer, multi-control) and a bottom bar
 * with all on, timer, all off and power.
 */
open class LessFourChildActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceInfoHolder(activity, contentView) {

    private val childAdapter = ChildAdapter()

    init {
        // The adapter reads device lazily, so it can be attached before any device is set.
        ViewInjector.inject(this, contentView, 100L, true)
        contentView.findViewById<ListView>(R.id.lv1).adapter = childAdapter
    }

    @OnClick(ids = intArrayOf(R.id.device_info_bottom_ll1, R.id.device_info_bottom_ll2, R.id.device_info_bottom_ll3, R.id.ldibLL))
    fun onClick(v: View?) {
        if (v == null)
            return
        if (!device!!.online) {
            showOffline()
            return
        }
        when (v.id) {
            R.id.device_info_bottom_ll1 -> switchAll(1, true)
            R.id.device_info_bottom_ll2 -> jumpToTimer(null)
            R.id.device_info_bottom_ll3 -> switchAll(0, true)
            R.id.ldibLL -> openPowerActivity()
        }
    }

    override fun refreshView() {
        super.refreshView()
        firstIcon!!.setImageResource(R.mipmap.img_yiguanbi_open)
        thirdIcon!!.setImageResource(R.mipmap.img_yiguanbi_close)
        titleText!!.setText(R.string.all_open)
        secondText!!.setText(R.string.timer)
        thirdText!!.setText(R.string.all_close)
        fourthText!!.setText(R.string.power)
        fourthIcon!!.setImageResource(R.mipmap.img_dianliang_close)
        // Unlike the fixed bar texts above, the power entry depends on the device and is decided
        // again on every refresh.
        ldibLayout!!.visibility = if (device!!.isPowerStat) View.VISIBLE else View.GONE
    }

    override fun setDevice(device: Device) {
        super.setDevice(device)
        // The adapter reads children from whatever device is now held, so notifying it is all the
        // rows need in order to redraw.
        childAdapter.notifyDataSetChanged()
    }

    /**
     * Shared by the row, the timer icon and the multi-control icon. The view id picks the action,
     * and any id other than iv2 or iv3 (that is, the row itself) toggles the channel.
     */
    private fun onChildClick(v: View, child: DeviceChild) {
        if (!device!!.online) {
            showOffline()
            return
        }
        when (v.id) {
            // The timer opens for this channel's node and title, unlike the bottom bar, which
            // opens it with null.
            R.id.iv2 -> jumpToTimer(child.nodeId, child.title)
            R.id.iv3 -> jumpToLinkage(child)
            else -> toggleChild(child)
        }
    }

    private inner class ChildAdapter : BaseAdapter() {
        /**
         * A null device gives an empty list instead of failing, since the list is attached before
         * setDevice.
         */
        override fun getCount(): Int = device?.children?.size ?: 0

        override fun getItem(position: Int): DeviceChild = device!!.children[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled row views are reused. Every image, text, colour and listener is set again
            // below, so nothing from a previous channel remains.
            val view = convertView ?: View.inflate(activity, R.layout.adapter_device_info2_child, null)
            val child = getItem(position)
            val opened = child.status == 1
            val color = getColorRes(if (opened) R.color.app_style1_device_info_opened_text_color else R.color.app_style1_device_info_closed_text_color)
            view.findViewById<ImageView>(R.id.iv1).setImageResource(if (opened) R.mipmap.img_yiguanbi_open else R.mipmap.img_yiguanbi_close)
            val title = view.findViewById<TextView>(R.id.tv1)
            title.text = child.title
            title.setTextColor(color)
            view.findViewById<ImageView>(R.id.iv2).setImageResource(if (child.hasTimer) R.mipmap.img_dingshi_open else R.mipmap.img_dingshi_close)
            view.findViewById<ImageView>(R.id.iv3).setImageResource(R.mipmap.img_duokong_close)
            // One listener serves all three targets. It is built on each bind so it captures this
            // position's child, and rebinding a recycled view replaces the old listeners.
            val listener = View.OnClickListener { onChildClick(it, child) }
            view.setOnClickListener(listener)
            view.findViewById<View>(R.id.iv2).setOnClickListener(listener)
            view.findViewById<View>(R.id.iv3).setOnClickListener(listener)
            return view
        }
    }
}
