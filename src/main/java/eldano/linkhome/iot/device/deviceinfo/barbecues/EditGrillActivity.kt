/*
 * Builds a settings list for a grill thermometer device, with one ListView whose rows come from
 * Model entries: each entry's type picks one of five row layouts and its action picks what a click
 * does. onCreate reads the device from the "device" intent extra, takes the temperature unit from
 * its multiProps, and fills the rows from string resources, shared preferences and the user
 * session. A click opens the interval dialog, starts another screen with the device attached, or
 * asks to confirm a delete. Unit changes and deletes call HomeService on a task pool thread, and
 * on success set RESULT_OK; a unit change, or an OK result for request 100, also reloads the
 * device through loadGrill.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.device.ContactUsActivity
import eldano.linkhome.iot.device.DeviceInfoMoreActivity
import eldano.linkhome.iot.device.DeviceUpdateActivity
import eldano.linkhome.iot.room.DeviceMoveActivity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.STSegmentedControl
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.ThreadPools
import kotlinx.android.synthetic.main.activity_edit_grill.*
import org.json.JSONObject

class EditGrillActivity:AppNavigationActivity() {
    /**
     * Set from the intent in onCreate and replaced by loadGrill; the adapter reads it through
     * activity.device to get shortNum.
     */
    private var device:Device?=null
    /**
     * Stays 1 when the device has no multiProps; the unit row shows segment 1 only when this is 0.
     */
    private var temperatureUnit = 1

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(resources.getString(R.string.edit))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_grill)
        // The cast throws if the extra is missing or is not a Device, so the caller must always
        // pass one.
        device = intent.getSerializableExtra("device") as Device
        val multiProps = device!!.multiProps
        if(multiProps != null){
            // The cast to Int throws when multiProps holds no "unit" key or holds another type.
            temperatureUnit = multiProps["unit"] as Int
        }
        // the switch rows keep their state in the session preferences, read by GrillAlarmDialog
        val prefs = getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        // Rows appear in the order they are added; the type 3 rows, empty or carrying a notice,
        // have action -1, so clicking them does nothing.
        val data = ArrayList<Model>().apply {
            val name = resources.getString(R.string.app_name)
            add(Model(0,-1,R.mipmap.ic_launcher,name,"烤肉温度计V1.01",false))
            add(Model(3,-1,-1,"",null,false))
            var title = resources.getString(R.string.grill_temperature_unit)
            // For example, unit 0 gives status true and segment index 1, while unit 1 gives status
            // false and index 0.
            add(Model(1,-1,R.mipmap.img_grill_edit_temperature_unit,title,null,temperatureUnit == 0))
            title = resources.getString(R.string.grill_connected_notice)
            // The key passed here is the same preference name SwitchListener writes, so a toggle
            // survives the next visit; this row defaults to off and the ringtone and vibration
            // rows default to on.
            add(Model(2,-1,R.mipmap.img_grill_edit_connected,title,null,prefs.getBoolean("grill_connected_notice", false),"grill_connected_notice"))
            title = resources.getString(R.string.grill_edit_notice1)
            add(Model(3,-1,-1,title,null,false))
            // The session keeps the interval in seconds. The subtitle uses integer division, so
            // 300 shows as "5" minutes, 90 shows as "1", and 0 shows an empty subtitle.
            var interval = UserSession.getInstance().getAlarmRepeatTime()
            title = resources.getString(R.string.grill_alarm_interval)
            var subTitle:String? = if(interval == 0) "" else  "${interval/60} ${resources.getString(R.string.grill_minute)}"
            add(Model(4,1,R.mipmap.img_grill_edit_interval,title,subTitle,false))
            title = resources.getString(R.string.grill_triggered_alarm)
            add(Model(4,2,R.mipmap.img_grill_edit_triggered,title,"",false))
            title = resources.getString(R.string.grill_edit_notice2)
            add(Model(3,-1,-1,title,null,false))
            title = resources.getString(R.string.grill_alarm_ringtone)
            add(Model(2,-1,R.mipmap.img_grill_edit_ringtone,title,null,prefs.getBoolean("grill_alarm_ringtone", true),"grill_alarm_ringtone"))
            title = resources.getString(R.string.grill_alarm_vibration)
            add(Model(2,-1,R.mipmap.img_grill_edit_vibration,title,null,prefs.getBoolean("grill_alarm_vibration", true),"grill_alarm_vibration"))
            title = resources.getString(R.string.grill_edit_notice3)
            add(Model(3,-1,-1,title,null,false))
            title = resources.getString(R.string.device_info)
            add(Model(4,3,R.mipmap.img_grill_edit_device_info,title,"",false))
            title = resources.getString(R.string.move_device)
            add(Model(4,4,R.mipmap.img_grill_edit_edit,title,"",false))
            title = resources.getString(R.string.edit_device)
            add(Model(4,5,R.mipmap.img_grill_edit_delete,title,"",false))
            title = resources.getString(R.string.delete_device)
            add(Model(4,6,R.mipmap.img_grill_edit_delete,title,"",false))
            title = resources.getString(R.string.update_firmware)
            add(Model(4,7,R.mipmap.img_grill_edit_fireware,title,"",false))
            add(Model(3,-1,-1,"",null,false))
            title = resources.getString(R.string.contact_us)
            add(Model(4,8,R.mipmap.img_grill_edit_contact,title,"",false))
            add(Model(3,-1,-1,"",null,false))
        }
        lv1.adapter = IAdapter(this, data)
        lv1.setOnItemClickListener { parent, _, i, _ ->
            var intent:Intent? = null
            val model = parent.getItemAtPosition(i) as Model
            when(model.action){
                1 -> {
                    // The dialog reports minutes, which are stored times 60 so they match the
                    // division above. For example, 10 is saved as 600.
                    val dialog = AlarmIntervalDialog(this)
                    dialog.setListener(object:AlarmIntervalDialog.OnIntervalSelectedListener{
                        override fun onIntervalSelected(number: Int) {
                            // The subtitle is changed on the shared model in place, and
                            // notifyDataSetChanged then rebinds the row to show it.
                            model.subTitle = if(number == 0) "" else "$number ${resources.getString(R.string.grill_minute)}"
                            val session = UserSession.getInstance()
                            session.setAlarmRepeatTime(number * 60)
                            (lv1.adapter as IAdapter).notifyDataSetChanged()
                        }
                    })
                    dialog.show()
                }
                2 -> intent = Intent(this, GrillMessageActivity::class.java)
                3 -> intent = Intent(this, DeviceInfoMoreActivity::class.java)
                4 -> {
                    val moveIntent = Intent(this, DeviceMoveActivity::class.java)
                    moveIntent.putExtra("device", device)
                    startActivityForResult(moveIntent, 101)
                }
                5 -> {
                    val updateIntent = Intent(this, DeviceUpdateActivity::class.java)
                    updateIntent.putExtra("device", device)
                    startActivityForResult(updateIntent, 100)
                }
                6 -> openDeleteDialog()
                7 -> intent = Intent(this, eldano.linkhome.iot.device.firmware.DeviceUpdateActivity::class.java)
                8 -> intent = Intent(this,ContactUsActivity::class.java)
            }
            // Set only for actions 2, 3, 7 and 8. Actions 4 and 5 start their own intents for a
            // result, so they are not started twice. Rows with action -1 start nothing.
            if(intent != null){
                intent.putExtra("device", device)
                startActivity(intent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 100 is acted on. The result is passed up to this screen's
        // caller before the device is reloaded.
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                100 -> {
                    setResult(Activity.RESULT_OK)
                    loadGrill()
                }
            }
        }
    }

    /**
     * Fetches the device again by its id on a task pool thread and replaces the device field only
     * when handleApiResult accepts the response. Nothing happens when device is null.
     */
    private fun loadGrill() {
        if(device != null){
            ThreadPools.getTaskPool().execute(){
                val service = HomeService.getInstance(this)
                val res = service.loadDeviceById(device?._id)
                if(handleApiResult(res)){
                    device = res.data
                }
            }
        }
    }

    /**
     * Asks for confirmation before deleting. Confirming calls deleteSecDevice on a task pool
     * thread, and on success reports RESULT_OK and closes this screen. Cancel only dismisses the
     * dialog.
     */
    private fun openDeleteDialog(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.notice)
        builder.setMessage(R.string.delete_device)
        builder.setNegativeButton(R.string.sure) { _, _ ->
            ThreadPools.getTaskPool().execute(){
                val service = HomeService.getInstance(this)
                val res = service.deleteSecDevice(device?._id)
                if(handleApiResult(res)){
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
        builder.setNeutralButton(R.string.cancel,null)
        builder.create().show()
    }

    /**
     * type picks the row layout (0 to 4). action picks the click handling, and -1 means none.
     * key names the preference a switch row is saved under.
     */
    private class Model(val type:Int,val action:Int,val icon:Int,val title:String, var subTitle:String?, var status:Boolean, val key:String? = null)

    /**
     * Adapter over the fixed row list built in onCreate. It holds the activity so the unit row can
     * reach the device, the service and loadGrill.
     */
    private class IAdapter(activity: EditGrillActivity,data: ArrayList<Model>):BaseAdapter(){
        private val activity = activity
        private val data = data

        override fun getViewTypeCount(): Int {
            // ListView requires every getItemViewType value to be in 0 to 4, which holds for the
            // Model types used in onCreate.
            return 5
        }

        override fun getItemViewType(position: Int): Int {
            return data[position].type
        }

        override fun getCount(): Int {
            return data.size
        }

        override fun getItem(position: Int): Any {
            return data[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            val viewType = getItemViewType(position)
            // A recycled convertView always comes from the same view type, so its tag already
            // holds a matching IHolder. A type outside 0 to 4 leaves view null, and the !! below
            // throws.
            if(view == null){
                val layoutResId = when(viewType){
                    0 -> R.layout.adapter_edit_grill_head
                    1 -> R.layout.adapter_grill_style1
                    2 -> R.layout.adapter_grill_style2
                    3 -> R.layout.adapter_grill_style3
                    4 -> R.layout.adapter_grill_style4
                    else -> null
                }
                if(layoutResId != null){
                    view = LayoutInflater.from(activity).inflate(layoutResId,null)
                }
                // The holder's init stores itself as the view's tag, so the instance returned here
                // is not kept.
                IHolder(viewType , view!!)
            }
            val holder = view.tag as IHolder
            val model = data[position]
            holder.titleView!!.text = model.title
            // Type 3 rows have only a title, so their other holder fields stay null.
            if(viewType != 3){
                holder.iconView!!.setImageResource(model.icon)
                if(viewType == 1){
                    holder.segmentedControl!!.setSelectIndex(if(model.status) 1 else 0)
                    // The listener is replaced on every bind, so a recycled row always acts on the
                    // model and holder it is showing now.
                    holder.segmentedControl!!.setOnCheckedListener(){ _, index ->
                        ThreadPools.getTaskPool().execute(){
                            // index 0 selects unit 1, index 1 selects unit 0
                            val json = JSONObject()
                            json.put("unit", if(index == 0) 1 else 0)
                            json.put("shortNum",activity.device!!.shortNum)
                            val service = HomeService.getInstance(activity)
                            val res = service.setTemperatureUnit(json.toString())
                            if(activity.handleApiResult(res)){
                                // The model changes only after the server accepts the change. For
                                // example, index 1 sends unit 0 and stores status true, which
                                // matches the mapping used in onCreate.
                                model.status = index == 1
                                activity.setResult(Activity.RESULT_OK)
                                activity.loadGrill()
                            }else{
                                // restore the previous selection when the change was rejected
                                activity.runOnUiThread {
                                    holder.segmentedControl!!.setSelectIndex(if(index == 0) 1 else 0)
                                }
                            }
                        }
                    }
                }else if(viewType == 2){
                    holder.switchView!!.setState(model.status)
                    // A new listener is made on each bind and tied to this row's model, so a
                    // recycled switch never writes to the preference of the row it showed before.
                    holder.switchView!!.setOnChangeListener(SwitchListener(model))
                }else if(viewType == 0 || viewType == 4){
                    holder.subTitleView!!.text = model.subTitle
                }
            }

            return view
        }

        /**
         * Looks up only the child views that its layout type has and leaves the other fields null;
         * getView uses !! only on the fields filled for that type.
         */
        private class IHolder(type:Int,rootView:View){
            private val rootView = rootView
            private val viewType = type
            var titleView:TextView?
            var subTitleView:TextView? = null
            var iconView:ImageView? = null
            var switchView:STSwitch? = null
            var segmentedControl:STSegmentedControl? = null

            init {
                titleView = rootView.findViewById(eldano.msales.smarthome.R.id.tv1)
                if(viewType == 0){
                    iconView = rootView.findViewById(eldano.msales.smarthome.R.id.iv1)
                    subTitleView = rootView.findViewById(eldano.msales.smarthome.R.id.tv2)
                }else if(viewType == 1){
                    iconView = rootView.findViewById(eldano.msales.smarthome.R.id.iv1)
                    segmentedControl = rootView.findViewById(R.id.rg1)
                }else if(viewType == 2){
                    iconView = rootView.findViewById(eldano.msales.smarthome.R.id.iv1)
                    switchView = rootView.findViewById(eldano.msales.smarthome.R.id.sw1)
                }else if(viewType == 4){
                    iconView = rootView.findViewById(eldano.msales.smarthome.R.id.iv1)
                    subTitleView = rootView.findViewById(eldano.msales.smarthome.R.id.tv2)
                }
                // Storing the holder as the root view's tag is what lets getView read it back from
                // recycled views.
                rootView.tag = this
            }
        }

        private class SwitchListener(model: Model): STSwitch.OnSwitchChangeListener {
            private val model = model

            override fun onBeforeToggle(v: View?, isOpen: Boolean): Boolean {
                // Keeping the requested state in the model lets a later rebind show it through
                // setState; the preference keeps it for the next visit and for the alarm.
                model.status = isOpen
                // Every type 2 row built in onCreate passes a key, so model.key is set whenever
                // this listener runs.
                AppApplication.getInstance().getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean(model.key, isOpen).apply()
                return false
            }

        }
    }
}
