/*
 * Lets the user move one device into a room, optionally picking a different house first. onCreate
 * reads the device from the "device" extra and loads the rooms of the session's saved house into
 * the list, and tapping a room sends the move request. The right navigation button loads the
 * houses into a dialog, and picking one reloads the room list for that house. Each service call
 * runs on the ThreadPools task pool, and list and dialog updates are posted back with
 * runOnUiThread. The device field is the only state shared between setup and the room click.
 */
package eldano.linkhome.iot.room

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.DeviceListDialog
import eldano.linkhome.model.Device
import eldano.linkhome.model.House
import eldano.linkhome.model.Room
import eldano.sinde.baselibrary.base.HSListViewAdapter
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.click.ThrottledItemClickListener
import eldano.sinde.baselibrary.utility.ThreadPools

class DeviceMoveActivity : AppNavigationActivity() {
    /**
     * Stays null when the intent has no "device" extra, and the move then sends a null device id.
     */
    private var device: Device? = null

    override fun setupNavigation(navigation: NavigationView?) {
        super.setupNavigation(navigation)
        navigation!!.setTitle(getString(R.string.moving_device))
        // The button gets an image and no text; its clicks arrive in onRightButtonClick.
        navigation.setRightButton(null, BitmapFactory.decodeResource(resources, R.mipmap.img_house_select))
    }

    /**
     * The house-select button fetches the houses and shows the picker.
     */
    override fun onRightButtonClick() {
        super.onRightButtonClick()
        loadHouses()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_move)
        val extra = getIntent().getSerializableExtra("device") as Device?
        if (extra != null)
            this.device = extra
        // The room list fills in asynchronously, so it can show up after the click listener below
        // is attached.
        getRooms(UserSession.getInstance().getSavedHouse())
        val listView = findViewById<ListView>(R.id.lv1)
        listView.onItemClickListener = object : ThrottledItemClickListener() {
            override fun onThrottledItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Items are Room objects because RoomAdapter backs this list.
                val room = adapterView?.getItemAtPosition(i) as Room
                ThreadPools.getTaskPool().execute(object : Runnable {
                    override fun run() {
                        // move the device into the chosen room
                        val apiResult = HomeService.getInstance(this@DeviceMoveActivity).moveDevice(room._id, device?._id)
                        // When handleApiResult returns false the activity stays open, so the user
                        // can pick another room.
                        if (!handleApiResult(apiResult)) return
                        // RESULT_OK, so the caller sees a completed move.
                        setResult(RESULT_OK)
                        finish()
                    }
                })
            }
        }
    }

    private fun loadHouses() {
        // show the loading indicator
        sendMessage(obtainMessage(65538, getString(R.string.loading)))
        // The house request runs off the UI thread, and only the dialog is built back on it.
        ThreadPools.getTaskPool().execute(object : Runnable {
            override fun run() {
                val apiResult = HomeService.getInstance(this@DeviceMoveActivity).loadHouse()
                if (handleApiResult(apiResult))
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            showHouse(apiResult.items)
                        }
                    })
                // Runs whether the request succeeded or not, unlike showHouse.
                sendEmptyMessage(65543)
            }
        })
    }

    private fun getRooms(house: House?) {
        ThreadPools.getTaskPool().execute(object : Runnable {
            override fun run() {
                // With no saved house, listRooms receives a null house id.
                val apiResult = HomeService.getInstance(this@DeviceMoveActivity).listRooms(if (house == null) null else house._id)
                if (!handleApiResult(apiResult)) return
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val listView = findViewById<ListView>(R.id.lv1)
                        // Each call replaces the adapter, so choosing a house swaps out the
                        // earlier room list.
                        listView.adapter = RoomAdapter(this@DeviceMoveActivity, apiResult.items)
                    }
                })
            }
        })
    }

    private fun showHouse(houses: List<House>) {
        val context = this@DeviceMoveActivity as Context
        val dialog = DeviceListDialog(context)
        val view = View.inflate(context, R.layout.dialog_devices, null)
        // The list id comes from eldano.msales.smarthome.R, not from the app's own R used for the
        // layout.
        val listView = view.findViewById<View>(eldano.msales.smarthome.R.id.lv1) as ListView
        listView.adapter = object : ArrayAdapter<House>(context, android.R.layout.simple_list_item_1, android.R.id.text1, houses) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView = view as TextView
                // Shows the house title in place of the adapter's default toString text.
                textView.text = getItem(position)!!.title
                textView.setTextColor(this@DeviceMoveActivity.resources.getColor(R.color.colorPrimary))
                textView.gravity = Gravity.CENTER
                return view
            }
        }
        dialog.setContentView(view)
        dialog.show()
        listView.onItemClickListener = object : ThrottledItemClickListener() {
            override fun onThrottledItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
                // Reloads only the room list; the house saved in UserSession is left unchanged.
                getRooms(parent.getItemAtPosition(i) as House)
                dialog.dismiss()
            }
        }
    }

    private inner class RoomAdapter(c: Context, data: List<Room>) : HSListViewAdapter<Room, Any>(c, data) {

        override fun getItemView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            var view = view
            if (view == null) {
                // Inflation happens only when there is no recycled view, and recycled views
                // already carry their Holder tag.
                view = inflater.inflate(R.layout.adapter_home_room, null)
                // the holder attaches itself to the view as its tag
                HSListViewAdapter.Holder(view)
            }
            (view!!.tag as HSListViewAdapter.Holder).text1.text = (getItem(i) as Room).title
            return view
        }
    }
}
