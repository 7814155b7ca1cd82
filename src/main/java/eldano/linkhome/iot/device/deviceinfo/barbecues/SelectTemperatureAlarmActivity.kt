/*
 * Lets the user pick a grill temperature alarm preset for one device node and save it. onCreate
 * reads the device, nodeId, display unit and current fNo from the intent. It then wires the list
 * and the two save buttons and calls loadModels. loadModels fetches the presets on a worker
 * thread, marks the current one, appends an add-new row and attaches IAdapter on the UI thread.
 * The selection lives both in selectedModel and in each Model's selected flag, and list clicks
 * keep the two in step. A RESULT_OK from the create or edit screen triggers a reload, and a
 * successful save finishes this screen with RESULT_OK.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import org.json.JSONObject

class SelectTemperatureAlarmActivity : AppNavigationActivity() {
    private var device: Device? = null
    private var nodeId: String? = null
    /**
     * fNo currently set on the device for nodeId, read once in onCreate; it stays 0 when the
     * device has no entry for that node.
     */
    private var selectedFNo: Int = 0
    /**
     * Current choice; each reload swaps it for the matching instance in the fresh list, so its
     * selected flag is the one the adapter draws.
     */
    private var selectedModel: Model? = null
    /**
     * 0 shows temperatures in Celsius and any other value in Fahrenheit (see IAdapter.getView).
     */
    private var unit: Int = 0
    /**
     * Server presets followed by one sentinel Model with fNo -1; the adapter reads this same list.
     */
    private val models: ArrayList<Model> = ArrayList()

    /**
     * Runs on the task pool; a failed listTemperaturePred leaves the list and the adapter
     * untouched.
     */
    private fun loadModels() {
        ThreadPools.getTaskPool().execute {
            var result = HomeService.getInstance(this@SelectTemperatureAlarmActivity).listTemperaturePred()
            if (handleApiResult(result)) {
                val models = CommonUtils.fromJsonArray(result.data, Model::class.java)
                this@SelectTemperatureAlarmActivity.models.clear()
                this@SelectTemperatureAlarmActivity.models.addAll(models)
                // Marks at most one preset: the first whose fNo matches the current selection or,
                // before any selection, the device's selectedFNo. For example, selectedFNo 3 with
                // no selection flags the first fNo 3 row and makes it selectedModel; with no match
                // nothing is selected.
                for (model in this@SelectTemperatureAlarmActivity.models) {
                    var selectedModel = getSelectedModel()
                    if (selectedModel != null) {
                        if (selectedModel!!.fNo != model.fNo) continue
                    } else {
                        if (selectedFNo != model.fNo) continue
                    }
                    model.selected = true
                    setSelectedModel(model)
                    break
                }

                // trailing entry (fNo -1) opens the "add new" row
                this@SelectTemperatureAlarmActivity.models.add(Model(-1, 1, "", 1, 1, false))

                // A new adapter is built on each load and must be set on the UI thread.
                this@SelectTemperatureAlarmActivity.runOnUiThread {
                    var lv1 = this@SelectTemperatureAlarmActivity.findViewById<ListView>(R.id.lv1)
                    lv1.adapter = IAdapter(this@SelectTemperatureAlarmActivity, this@SelectTemperatureAlarmActivity.models)
                }
            }
        }
    }

    /**
     * Sends the selected preset's fields to setTemperatureTmp; fMin must be non-null, or the
     * worker throws at the fMin line.
     */
    private fun saveCustomModel() {
        var progressDialog = obtainMessage(65538, resources.getString(R.string.loading))
        sendMessage(progressDialog)
        ThreadPools.getTaskPool().execute {
            var jobj = JSONObject()
            jobj.put("shortNum", getDevice()!!.shortNum)
            jobj.put("nodeId", getNodeId())
            // Requires a selected model; the save button calls this only with one.
            var selectedModel = getSelectedModel()!!
            jobj.put("fNo", selectedModel.fNo)
            jobj.put("fName", selectedModel.name)
            jobj.put("fType", selectedModel.fType)
            jobj.put("fMax", selectedModel.fMax)
            jobj.put("fMin", selectedModel.fMin!!)
            val result = HomeService.getInstance(this@SelectTemperatureAlarmActivity).setTemperatureTmp(jobj.toString())
            // Sent once the call returns and before the result is checked, so it follows the
            // progress message on success and failure alike.
            sendEmptyMessage(65543)
            if (handleApiResult(result)) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Calls deleteTemperatureTmp with the fNo read from the device in onCreate and the fType of
     * the current selection.
     */
    private fun saveModel() {
        var progressDialog = obtainMessage(65538, resources.getString(R.string.loading))
        sendMessage(progressDialog)
        ThreadPools.getTaskPool().execute {
            var jobj = JSONObject()
            jobj.put("shortNum", getDevice()!!.shortNum)
            jobj.put("nodeId", getNodeId())
            jobj.put("fNo", getSelectedFNo())
            var selectedModel = getSelectedModel()!!
            jobj.put("fType", selectedModel.fType)
            val result = HomeService.getInstance(this@SelectTemperatureAlarmActivity).deleteTemperatureTmp(jobj.toString())
            sendEmptyMessage(65543)
            if (handleApiResult(result)) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    fun setSelectedModel(model: Model?) {
        selectedModel = model
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(resources.getString(R.string.grill_temperature_alarm))
        var bar = BitmapFactory.decodeResource(resources, R.mipmap.img_grill_edit)
        // The right button shows an image and no text; clicking it opens the editor.
        view.setRightButton(null, bar)
    }

    /**
     * Does nothing until a preset is selected; request code 100 comes back through
     * onActivityResult.
     */
    override fun onRightButtonClick() {
        super.onRightButtonClick()

        var model = selectedModel
        if (model != null) {
            val intent = Intent(this, TemperatureAlarmEditActivity::class.java)
            intent.putExtra("model", model)
            intent.putExtra("unit", unit)
            startActivityForResult(intent, 100)
        }
    }

    fun getModels(): ArrayList<Model> {
        return models;
    }

    fun getDevice(): Device? {
        return device
    }

    fun getNodeId(): String? {
        return nodeId;
    }
    fun getSelectedFNo(): Int {
        return selectedFNo;
    }

    fun getSelectedModel(): Model? {
        return selectedModel
    }

    fun getUnit() : Int{
        return unit;
    }
    /**
     * Any request, 100 from the editor or 101 from the creator, reloads the list when it ends with
     * RESULT_OK; other results change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) loadModels()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_select_temperature_alarm)
        // The device extra is required, and the cast fails if it is missing.
        device = intent.getSerializableExtra("device") as Device
        nodeId = intent.getStringExtra("nodeId")

        // When multiProps exists it must hold an Int under "unit", or the cast throws.
        if (device!!.multiProps != null) {
            this.unit = device!!.multiProps["unit"] as Int
        }

        // Per-node settings are a map keyed by nodeId; a missing or non-map entry leaves
        // selectedFNo at 0, and a present map must hold an Int fNo.
        var bbqMap = device!!.multiProps?.get(nodeId) as? Map<*, *>
        if (bbqMap != null) {
            selectedFNo = bbqMap["fNo"] as Int
        }


        var lv1 = findViewById<ListView>(R.id.lv1)
        lv1.setOnItemClickListener { _, _, position, _ ->
            run {
                var clickedModel = lv1.getItemAtPosition(position) as Model
                // The sentinel row opens the creator with type 0 and the display unit, using
                // request code 101.
                if (clickedModel.fNo == -1) {
                    // add temperature alarm
                    val intent = Intent(this, TemperatureAlarmCreateActivity::class.java)
                    intent.putExtra("type", 0)
                    intent.putExtra("unit", getUnit())
                    startActivityForResult(intent, 101)
                } else {
                    setSelectedModel(clickedModel)
                    // update select model
                    for (model in models) {
                        model.selected = false
                    }
                    getSelectedModel()!!.selected = true
                    var adapter = lv1.adapter as IAdapter
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // save model
        var txv1 = findViewById<TextView>(R.id.tv2)
        // Both buttons do nothing until a preset is selected.
        txv1.setOnClickListener { if (getSelectedModel() != null) saveModel() }

        // save custom
        var txv2 = findViewById<TextView>(R.id.tv3)
        txv2.setOnClickListener { if (getSelectedModel() != null) saveCustomModel() }


        // Loads last, after the click listeners are attached.
        loadModels()
    }


    /**
     * Draws preset rows (type 1) and the trailing add-new row (type 2) from the activity's list.
     */
    inner class IAdapter(private val _activity: SelectTemperatureAlarmActivity, private val items: List<Model>) : BaseAdapter() {

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // Ids are list positions; after a load the sentinel is always the last id.
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return if (item.fNo == -1) 2 else 1
        }

        /**
         * Maps built-in fNo 1 to 11 to fixed images; fNo 1000 to 2000 inclusive gets one custom
         * image, and anything else, such as 2001, gets another.
         */
        private fun getIconRes(fNo: Int): Int {
            if (fNo == 1) return R.mipmap.img_grill_list_daniu
            if (fNo == 2) return R.mipmap.img_grill_list_xiaoniu
            if (fNo == 3) return R.mipmap.img_grill_list_yang
            if (fNo == 4) return R.mipmap.img_grill_list_zhu
            if (fNo == 5) return R.mipmap.img_grill_list_ji
            if (fNo == 6) return R.mipmap.img_grill_list_huoji
            if (fNo == 7) return R.mipmap.img_grill_list_yu
            if (fNo == 8) return R.mipmap.img_grill_list_hangbao
            if (fNo == 9) return R.mipmap.img_grill_list_bbq
            if (fNo == 10) return R.mipmap.img_grill_list_yan_hot
            if (fNo == 11) return R.mipmap.img_grill_list_yan_cool
            if (fNo in 1000..2000) return R.mipmap.img_grill_list_customer_high
            return R.mipmap.img_grill_list_customer_high_and_low
        }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView

            val type = getItemViewType(position)
            // A recycled view has the same view type, so its tag already holds a matching holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(_activity).inflate(if (type == 1) R.layout.adapter_grill_temperature_alarm else R.layout.adapter_add_new, null)
                // the holder stores itself as the view's tag
                IHolder(convertView, type)
            }

            // The tag was set by IHolder's init, either just now or when the view was first
            // inflated.
            val holder = convertView!!.tag as IHolder
            val item = items[position]

            // Only preset rows are bound; the add-new row is returned as inflated.
            if (type == 1) {
                holder.iconView!!.setImageResource(if (item.selected) R.mipmap.img_grill_list_checked else R.mipmap.img_grill_list_unchecked)
                holder.thumbView!!.setImageResource(getIconRes(item.fNo))
                holder.titleView!!.text = item.name
                // fType 0 shows "Done " followed by fMax; any other fType shows the range
                // fMin°~fMax° and needs a non-null fMin. Each value goes through
                // BarbecuesActivity.converter in the unit's scale; for example, unit 0 with fType
                // 1 gives min°~max° in Celsius.
                holder.detailView!!.text = "" + StringBuilder().apply {
                    if (item.fType == 0) {
                        append("Done ")
                        if (getUnit() != 0) {
                            append(BarbecuesActivity.converter.internalToFahrenheit(item.fMax))
                        } else {
                            append(BarbecuesActivity.converter.internalToCelsius(item.fMax))
                        }
                    } else {
                        if (getUnit() == 0) {
                            append(BarbecuesActivity.converter.internalToCelsius(item.fMin!!))
                        } else {
                            append(BarbecuesActivity.converter.internalToFahrenheit(item.fMin!!))
                        }
                        append("°~")
                        if (getUnit() != 0) {
                            append(BarbecuesActivity.converter.internalToFahrenheit(item.fMax))
                        } else {
                            append(BarbecuesActivity.converter.internalToCelsius(item.fMax))
                        }
                    }
                    append("°")
                }
            }
            return convertView
        }

        // view types are 1 and 2, so the count must exceed 2
        override fun getViewTypeCount(): Int {
            return 3
        }

        /**
         * Caches the row's child views and attaches itself to the row as its tag.
         */
        inner class IHolder(private val itemView: View?, private val _itemType: Int) {
            internal var iconView: ImageView? = null
            internal var thumbView: ImageView? = null
            internal var titleView: TextView? = null
            internal var detailView: TextView? = null

            init {
                this.iconView = itemView!!.findViewById(eldano.msales.smarthome.R.id.iv1)
                // getView passes only 1 or 2, never INVALID_POSITION, so every row looks up all
                // four views.
                if (_itemType != ListView.INVALID_POSITION) {
                    this.thumbView = itemView!!.findViewById(eldano.msales.smarthome.R.id.iv2)
                    this.titleView = itemView!!.findViewById(eldano.msales.smarthome.R.id.tv1)
                    this.detailView = itemView!!.findViewById(eldano.msales.smarthome.R.id.tv2)
                }
                itemView!!.tag = this
            }
        }
    }
}
