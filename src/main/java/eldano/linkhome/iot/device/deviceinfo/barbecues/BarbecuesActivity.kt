/*
 * Shows one barbecue device: its battery level and charging state, plus a list of grill items, one
 * for each child node, with a three-digit temperature and a target range. The device comes from
 * the launching intent, and refreshDevice reloads it on a task pool. The status and light
 * callbacks change device.online or a node's "curr" entry in multiProps. Every path then posts
 * message 65537 (1 shl 16 or 1), and handleMessage rebuilds grillItems from multiProps, sorts them
 * and installs a fresh adapter. The companion converts between an internal temperature scale and
 * Celsius or Fahrenheit.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.linkhome.pair.control.DeviceStatusListener
import eldano.linkhome.pair.control.LightListener
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.BatteryView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools

class BarbecuesActivity : AppNavigationActivity(), DeviceStatusListener, LightListener {
    /**
     * Replaced by refreshDevice from a pool thread and changed in place by the listener callbacks;
     * handleMessage and the adapter read it with !!, so it must be set before the first redraw
     * message.
     */
    private var device: Device? = null
    /**
     * Cleared and refilled on every 65537 message; getView indexes this list directly rather than
     * the adapter's own items, which is the same instance.
     */
    private val grillItems = ArrayList<GrillItem>()

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.visibility = View.GONE
    }

    /**
     * Only reacts when shortNum matches the shown device; status 1 marks it online and any other
     * value offline, which greys out every item on the redraw.
     */
    override fun onDeviceStatus(key: String?, shortNum: Int, status: Int) {
        device?.let {
            if (shortNum == it.shortNum) {
                it.online = status == 1
                sendEmptyMessage(1 shl 16 or 1)
            }
        }
    }

    /**
     * Per-node status is not handled here; node values arrive through onLightStatus instead.
     */
    override fun onDeviceStatusWithNode(key: String?, shortNum: Int, nodeId: Int, status: Int, value: Int) {
    }

    override fun onLightStatus(key: String?, shortNum: Int, count: Int, type: Int, values: IntArray?) {
        // Only type 9 is handled, and values holds count pairs of nodeId and curr, e.g. count 2
        // with [1, 250, 2, 0] sets node "1" curr to 250 and node "2" curr to 0. The node map is
        // keyed by the string form of nodeId, and the cast fails if that entry is missing.
        if (type == 9 && shortNum == device?.shortNum) {
            for (i in 0 until count) {
                val nodeId = values!![2 * i]
                val curr = values[2 * i + 1]
                if (device!!.multiProps != null) {
                    (device!!.multiProps[nodeId.toString()] as MutableMap<String, Any>)["curr"] = curr
                }
            }

            // One redraw is posted after all pairs are written, not one per pair.
            sendEmptyMessage(1 shl 16 or 1)
        }
    }

    /**
     * Message 65537 rebuilds the whole list from the current device; any other code only reaches
     * super.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg!!.what) {
            1 shl 16 or 1 -> {
                grillItems.clear()
                device!!.let { dev ->
                    val multiProps = dev.multiProps
                    if (multiProps != null) {
                        // unit, power and charging must be stored as Int in multiProps, or these
                        // casts throw.
                        val unit = multiProps["unit"] as Int
                        val power = multiProps["power"] as Int
                        val charging = multiProps["charging"] as Int

                        findViewById<TextView>(R.id.electricityTV).text = "$power%"
                        findViewById<BatteryView>(R.id.batteryView).setBattery(power)
                        if (charging == 1)
                            findViewById<BatteryView>(R.id.batteryView).startCharging()
                        else
                            findViewById<BatteryView>(R.id.batteryView).stopCharging()

                        // Each child's nodeId is used as the key of its own map in multiProps;
                        // children without such a map get no list item. dTime may be deserialized
                        // as Int or Long, and anything else becomes 0.
                        dev.children.forEach { child ->
                            (multiProps[child.nodeId] as? Map<*, *>)?.let {
                                val dTime = when (val t = it["dTime"]) {
                                    is Int -> t.toLong()
                                    is Long -> t
                                    else -> 0L
                                }
                                // These fields must be Int; only fName may be missing or of
                                // another type, which leaves it null.
                                val fNo = it["fNo"] as Int
                                val fType = it["fType"] as Int
                                val fMax = it["fMax"] as Int
                                val fMin = it["fMin"] as Int
                                val curr = it["curr"] as Int
                                val fName = it["fName"] as? String
                                // nodeId must parse as an integer. It later picks the background
                                // and color at index nodeId - 1, so it must be 1 to 6.
                                grillItems.add(GrillItem(dTime, fNo, child.nodeId.toInt(), fType, fMax, fName, fMin, curr, unit))
                            }
                        }

                        sortItems()
                        // A new adapter is created on each redraw instead of notifying the old
                        // one.
                        findViewById<ListView>(R.id.lv1).adapter =
                                BarbecuesAdapter(this@BarbecuesActivity, grillItems)
                    }
                }
            }
        }
        return super.handleMessage(msg)
    }

    private fun sortItems() {
        CommonUtils.sortList(grillItems, ItemComparator())
    }

    /**
     * Returns only 0 or 1, never a negative value. It returns 0 when c1 has the lower nodeId and
     * is active (curr > 0), or when both are inactive; otherwise it returns 1. For example, node 1
     * with curr 250 against node 2 gives 0, and node 2 against node 1 gives 1.
     */
    internal class ItemComparator : Comparator<GrillItem> {
        override fun compare(c1: GrillItem, c2: GrillItem): Int {
            return when {
                c1.nodeId < c2.nodeId && c1.curr > 0 -> 0
                c1.nodeId < c2.nodeId && c1.curr == 0 && c2.curr == 0 -> 0
                else -> 1
            }
        }
    }

    /**
     * Does nothing while device is null. The load runs off the calling thread, and device is
     * replaced and a redraw posted only when handleApiResult accepts the result.
     */
    fun refreshDevice() {
        if (device != null) {
            ThreadPools.getTaskPool().execute(Runnable {
                val result: ApiResult<Device> = HomeService.getInstance(this@BarbecuesActivity)
                        .loadDeviceById(device?._id)
                if (handleApiResult(result)) {
                    device = result.data
                    sendEmptyMessage(1 shl 16 or 1)
                }
            })
        }
    }

    /**
     * Holds one node's values as read in handleMessage. A unit of 0 selects Celsius display in the
     * adapter, and dTime and dNote are not read in this class.
     */
    class GrillItem(private val dTime: Long = -1, val fNo: Int, val nodeId: Int,
                    val fType: Int, val fMax: Int, val fName: String?, val fMin: Int,
                    val curr: Int, val unit: Int, private val dNote: String = "")

    /**
     * Uses two row layouts, chosen by fNo == 0, and reads the activity's device for online state
     * and for the extras sent to child screens.
     */
    inner class BarbecuesAdapter(private var context: BarbecuesActivity,
                                 private var items: List<GrillItem>) : BaseAdapter() {
        /**
         * Both arrays are indexed by nodeId - 1, so only nodeIds 1 to 6 have an entry.
         */
        private val imageIds = IntArray(6)
        private val colorIds = IntArray(6)

        init {
            imageIds[0] = R.mipmap.img_grill_item_bg1
            imageIds[1] = R.mipmap.img_grill_item_bg2
            imageIds[2] = R.mipmap.img_grill_item_bg3
            imageIds[3] = R.mipmap.img_grill_item_bg4
            imageIds[4] = R.mipmap.img_grill_item_bg5
            imageIds[5] = R.mipmap.img_grill_item_bg6

            colorIds[0] = R.color.color_grill_bg1
            colorIds[1] = R.color.color_grill_bg2
            colorIds[2] = R.color.color_grill_bg3
            colorIds[3] = R.color.color_grill_bg4
            colorIds[4] = R.color.color_grill_bg5
            colorIds[5] = R.color.color_grill_bg6
        }

        /**
         * fNo 1 to 11 each get their own image; any other fNo in 1000..2000 gets one shared image,
         * and every remaining value gets the other.
         */
        private fun getTypeImage(fNo: Int): Int {
            when (fNo) {
                1 -> return R.mipmap.img_grill_daniu
                2 -> return R.mipmap.img_grill_xiaoniu
                3 -> return R.mipmap.img_grill_yang
                4 -> return R.mipmap.img_grill_zhu
                5 -> return R.mipmap.img_grill_ji
                6 -> return R.mipmap.img_grill_huoji
                7 -> return R.mipmap.img_grill_yu
                8 -> return R.mipmap.img_grill_hangbao
                9 -> return R.mipmap.img_grill_bbq
                10 -> return R.mipmap.img_grill_yan_hot
                11 -> return R.mipmap.img_grill_yan_cool
            }

            return if (fNo in 1000..2000) {
                R.mipmap.img_grill_customer_high
            } else {
                R.mipmap.img_grill_customer_high_and_low
            }
        }

        /**
         * A curr of 0 is shown as 000 without conversion; any other value is converted and split
         * into hundreds, tens and ones. Example: curr 250 in Celsius gives (250 - 100) / 2 = 75,
         * so the digits are 0, 7, 5; in Fahrenheit it gives 150 * 18 / 20 + 32 = 167, so 1, 6, 7.
         * fNo is not used.
         */
        private fun bindTemperature(fNo: Int, holder: ViewHolder, curr: Int, unit: Boolean) {
            var t = curr
            if (t != 0) {
                if (unit) {
                    t = internalToCelsius(t)
                } else {
                    t = internalToFahrenheit(t)
                }
            }

            val h = t / 100
            val m = t % 100
            val l = m / 10
            val r = m % 10

            // Digit1 holds the ones, digit2 the tens and digit3 the hundreds. A hundreds value of
            // 10 or more, or any negative digit, falls to the zero image.
            holder.tempDigit1View!!.setImageResource(getDigitImage(r))
            holder.tempDigit2View!!.setImageResource(getDigitImage(l))
            holder.tempDigit3View!!.setImageResource(getDigitImage(h))
            holder.tempTypeView!!.setImageResource(if (unit) {
                R.mipmap.img_grill_temperature_c
            } else {
                R.mipmap.img_grill_temperature_f
            })
        }

        /**
         * Any value outside 0..9 shows the zero image.
         */
        private fun getDigitImage(i: Int): Int {
            when (i) {
                0 -> return R.mipmap.img_grill_number_0
                1 -> return R.mipmap.img_grill_number_1
                2 -> return R.mipmap.img_grill_number_2
                3 -> return R.mipmap.img_grill_number_3
                4 -> return R.mipmap.img_grill_number_4
                5 -> return R.mipmap.img_grill_number_5
                6 -> return R.mipmap.img_grill_number_6
                7 -> return R.mipmap.img_grill_number_7
                8 -> return R.mipmap.img_grill_number_8
                9 -> return R.mipmap.img_grill_number_9
            }

            return R.mipmap.img_grill_number_0
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): Any {
            return items[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * fNo 0 gives view type 0, which inflates the type1 layout, and any other fNo gives view
         * type 1 and the type0 layout.
         */
        override fun getItemViewType(position: Int): Int {
            if (items[position].fNo == 0) {
                return 0
            }

            return 1
        }

        /**
         * Must match the two values from getItemViewType, so a recycled convertView always has the
         * layout and holder fields for its type.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val itemViewType = getItemViewType(position)
            // Creating the ViewHolder stores it as the view's tag, and a recycled view already
            // carries its tag, so the cast below holds on both paths.
            val v = convertView ?: LayoutInflater.from(context).inflate(if (itemViewType == 0) {
                R.layout.adapter_barbecues_type1
            } else {
                R.layout.adapter_barbecues_type0
            }, null).also {
                ViewHolder(it, itemViewType)
            }

            val viewHolder = v.tag as ViewHolder
            val item = grillItems[position]
            viewHolder.tipView!!.text = item.nodeId.toString()
            viewHolder.tipView!!.setTextColor(context.resources.getColor(colorIds[item.nodeId - 1]))
            viewHolder.backgroundView!!.setImageResource(imageIds[item.nodeId - 1])
            // An inactive probe (curr 0) or an offline device replaces the node's background with
            // the shared bg7 image.
            if (item.curr == 0 || !device!!.online) {
                viewHolder.backgroundView!!.setImageResource(R.mipmap.img_grill_item_bg7)
            }

            this.bindTemperature(item.fNo, viewHolder, item.curr, item.unit == 0)

            if (itemViewType == 1) {
                var subString: String
                // fType 0 shows only the converted fMax; any other fType shows "min - max".
                // Example: unit 0, fMin 130 and fMax 250 gives "15 - 75".
                if (item.fType == 0) {
                    subString = ((if (item.unit == 0) internalToCelsius(item.fMax) else internalToFahrenheit(item.fMax))).toString()
                } else {
                    subString = (if (item.unit == 0) internalToCelsius(item.fMin) else internalToFahrenheit(item.fMin)).toString()
                    subString += " - " + if (item.unit == 0) internalToCelsius(item.fMax) else internalToFahrenheit(item.fMax)
                }

                viewHolder.typeSubView!!.text = subString
                viewHolder.typeView!!.text = item.fName
                viewHolder.iconView!!.setImageResource(getTypeImage(item.fNo))
            }

            // The listeners are set again on each bind so they capture the row's current item.
            // They only open a screen while the probe is active and the device online.
            viewHolder.alarmLayout!!.setOnClickListener {
                if (item.curr != 0 && device!!.online) {
                    val intent = Intent(this@BarbecuesActivity, EditTimerActivity::class.java)
                    intent.putExtra("device", device)
                    intent.putExtra("nodeId", item.nodeId.toString())
                    startActivityForResult(intent, 106)
                }
            }

            viewHolder.temperatureLayout!!.setOnClickListener {
                if (item.curr != 0 && device!!.online) {
                    val intent = Intent(this@BarbecuesActivity, SelectTemperatureAlarmActivity::class.java)
                    intent.putExtra("device", device)
                    intent.putExtra("nodeId", item.nodeId.toString())
                    startActivityForResult(intent, 105)
                }
            }

            return v
        }

        /**
         * The icon, type and sub-type views are looked up only for view type 1 and stay null for
         * type 0; getView only touches them when the type is 1.
         */
        inner class ViewHolder(private val v: View, private val viewType: Int) {
            internal var tipView: TextView? = null
            internal var backgroundView: ImageView? = null
            internal var typeView: TextView? = null
            internal var iconView: ImageView? = null
            internal var typeSubView: TextView? = null
            internal var tempTypeView: ImageView? = null
            internal var tempDigit1View: ImageView? = null
            internal var tempDigit2View: ImageView? = null
            internal var tempDigit3View: ImageView? = null
            internal var alarmLayout: LinearLayout? = null
            internal var temperatureLayout: LinearLayout? = null

            init {
                tipView = v.findViewById<TextView>(R.id.tipTV)
                backgroundView = v.findViewById<ImageView>(R.id.backgroundIV)

                if (viewType == 1) {
                    iconView = v.findViewById<ImageView>(R.id.iconIV)
                    typeView = v.findViewById<TextView>(R.id.typeTV)
                    typeSubView = v.findViewById<TextView>(R.id.typeSubTV)
                }

                tempTypeView = v.findViewById<ImageView>(R.id.temperatureType)
                tempDigit1View = v.findViewById<ImageView>(R.id.temperatureIV1)
                tempDigit2View = v.findViewById<ImageView>(R.id.temperatureIV2)
                tempDigit3View = v.findViewById<ImageView>(R.id.temperatureIV3)
                alarmLayout = v.findViewById<LinearLayout>(R.id.AlarmLL)
                temperatureLayout = v.findViewById<LinearLayout>(R.id.temperatureLL)
                v.tag = this
            }
        }
    }

    /**
     * Reloads after any child screen returns, whatever the request code or result, including a
     * cancel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        refreshDevice()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barbecues)
        // The extra must be a Device, or this cast throws. It is assigned before the first redraw
        // message because handleMessage dereferences device with !!.
        device = intent.getSerializableExtra("device") as Device

        findViewById<LinearLayout>(R.id.backLL).setOnClickListener {
            handleBackPressed()
        }

        findViewById<ImageView>(R.id.settingIV).setOnClickListener {
            val intent = Intent(this@BarbecuesActivity, EditGrillActivity::class.java)
            intent.putExtra("device", device)
            startActivityForResult(intent, 100)
        }

        findViewById<ImageView>(R.id.chatIV).setOnClickListener {
            val intent = Intent(this@BarbecuesActivity, TemperatureChatActivity::class.java)
            intent.putExtra("device", device)
            startActivity(intent)
        }

        // The charging animation starts before any data is shown; the first redraw stops it unless
        // the cached device reports charging 1.
        findViewById<BatteryView>(R.id.batteryView).startCharging()
        // The first redraw renders the device passed in the intent, and refreshDevice then reloads
        // it.
        sendEmptyMessage(1 shl 16 or 1)
        refreshDevice()

        // The activity is registered twice, once for each listener interface, so it gets both
        // status and light callbacks.
        HomeService.getInstance(this@BarbecuesActivity).addListener(this@BarbecuesActivity as DeviceStatusListener)
        HomeService.getInstance(this@BarbecuesActivity).addListener(this@BarbecuesActivity as LightListener)
    }

    /**
     * The internal scale is 2 * Celsius + 100, e.g. 75 °C is 250. Fahrenheit goes through (t -
     * 100) * 9 / 10 + 32 in integer steps, so odd values truncate: internal 251 gives 167 °F, and
     * fahrenheitToInternal(167) gives back 250.
     */
    companion object converter {
        fun internalToFahrenheit(t: Int): Int {
            return (t - 100) * 18 / 20 + 32
        }

        fun internalToCelsius(t: Int): Int {
            return (t - 100) / 2
        }

        fun celsiusToInternal(t: Int): Int {
            return t * 2 + 100
        }

        fun fahrenheitToInternal(t: Int): Int {
            return (t - 32) * 20 / 18 + 100
        }
    }
}
