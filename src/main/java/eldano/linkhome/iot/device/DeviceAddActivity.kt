/*
 * Lets the user choose a device type to bind, either by tapping an entry in a list fetched in the
 * background or by scanning a code. onCreate reads an optional room from the launching intent,
 * injects the views and then calls loadDevices, which fills the list with DeviceListAdapter on the
 * UI thread. A tapped row and a successful scan both open BindDeviceActivity with a "deviceType"
 * extra. The same "room" extra is passed along when one was supplied. The scan path runs from
 * onRightButtonClick through onActivityResult to getDeviceModel, which looks the type up by the
 * scanned code.
 */
package eldano.linkhome.iot.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.codescan.MipcaActivityCapture
import eldano.linkhome.iot.device.adapter.SwitchAdapter
import eldano.linkhome.model.DeviceType
import eldano.linkhome.model.Room
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

class DeviceAddActivity : AppNavigationActivity() {
    /**
     * Filled by ViewInjector.inject in onCreate and null before then, so loadDevices can only be
     * called after injection.
     */
    @FindById(id = eldano.msales.smarthome.R.id.lv1)
    var listView: ListView? = null
        private set

    /**
     * Stays null when the launching intent carries no "room" extra; otherwise it is forwarded
     * unchanged to BindDeviceActivity.
     */
    private var room: Room? = null

    /**
     * Looks up the scanned code on the task pool. BindDeviceActivity is opened with the result's
     * data as deviceType only when handleApiResult returns true.
     */
    private fun getDeviceModel(code: String) {
        ThreadPools.getTaskPool().execute {
            val result = HomeService.getInstance(this@DeviceAddActivity).loadDeviceTypeById(code)
            if (handleApiResult(result)) {
                val intent = Intent(this@DeviceAddActivity, BindDeviceActivity::class.java)
                intent.putExtra("deviceType", result.getData())
                if (room != null) {
                    intent.putExtra("room", room)
                }
                startActivity(intent)
            }
        }
    }

    private fun loadDevices() {
        ThreadPools.getTaskPool().execute {
            val result = HomeService.getInstance(this@DeviceAddActivity).loadDeviceTypes()
            if (handleApiResult(result)) {
                // The fetch runs on a pool thread, so the adapter is posted back to the UI thread
                // before being set on the list.
                runOnUiThread(Runnable { listView!!.adapter = DeviceListAdapter(this@DeviceAddActivity, result.items) })
            }
        }
    }


    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.choose_device_type))
        view.setRightButton(

            null, BitmapFactory.decodeResource(resources, R.mipmap.img_scan))
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        // The scanner is started for a result, so the scanned text arrives later in
        // onActivityResult.
        startActivityForResult(Intent(this, MipcaActivityCapture::class.java), 210)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            // The scanned text comes back in the "result" extra and is logged before
            // getDeviceModel looks it up.
            val code = data?.getStringExtra("result")
            CommonUtils.logError(javaClass, "code:$code")
            getDeviceModel(code!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_add)
        // Injection has to come before loadDevices, whose callback dereferences listView with !!.
        ViewInjector.inject(this)
        val obj = intent.getSerializableExtra("room")
        // The cast assumes any "room" extra present is a Room.
        if (obj != null) room = obj as Room
        loadDevices()
    }

    @OnItemClick(ids = [eldano.msales.smarthome.R.id.lv1])
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Rows hold the DeviceType items that loadDevices gave to DeviceListAdapter, so the cast
        // matches the adapter's data.
        val deviceType = parent.getItemAtPosition(position) as DeviceType
        val intent = Intent(this, BindDeviceActivity::class.java)
        intent.putExtra("deviceType", deviceType)
        if (room != null) {
            intent.putExtra("room", room)
        }
        startActivity(intent)
    }

    /**
     * Reuses the SwitchAdapter row, showing only the title and an icon: the switch is hidden and
     * the icon is resized.
     */
    private inner class DeviceListAdapter(context: Context, data: List<DeviceType>) : SwitchAdapter<DeviceType>(context, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            // The holder is read only after super.getView has run for this position.
            val holder = getHolder()
            val deviceType = getItem(position)
            holder!!.textView!!.text = deviceType!!.title
            holder!!.switchView.visibility = View.GONE
            val params = holder!!.iconView.layoutParams as RelativeLayout.LayoutParams
            // 26 dp are turned into pixels for both sides; at density 2.0 that gives (26 *
            // 2.0).toInt() = 52 px.
            params.height = (26 * resources.displayMetrics.density).toInt()
            params.width = (26 * resources.displayMetrics.density).toInt()
            holder!!.iconView.layoutParams = params
            //mipmap/icon_list_zhinengchazuo  mipmap/icon_list_kaiguan    mipmap/icon_list_chuangtoudeng   mipmap/icon_list_qingjingmianban        mipmap/icon_list_zhinengdeng    mipmap/icon_list_chuanglian mipmap/icon_list_jingshuiqi     mipmap/icon_list_kongqijinghuaqi    mipmap/icon_list_jiashiqi          mipmap/icon_list_dianfengshan       mipmap/icon_list_dianretan     mipmap/icon_list_qita
            if (deviceType._id.equals("m1", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_zhinengchazuo)
            } else if (deviceType._id.equals("m2", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_kaiguan)
            } else if (deviceType._id.equals("m3", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_chuangtoudeng)
            } else if (deviceType._id.equals("m5", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_zhinengdeng)
            } else if (deviceType._id.equals("m6", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_chuanglian)
            } else if (deviceType._id.equals("m7", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_jingshuiqi)
            } else if (deviceType._id.equals("m8", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_kongqijinghuaqi)
            } else if (deviceType._id.equals("m9", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_jiashiqi)
            } else if (deviceType._id.equals("m10", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_dianfengshan)
            } else if (deviceType._id.equals("m11", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_dianretan)
            } else if (deviceType._id.equals("m4", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_qingjingmianban)
            } else if (deviceType._id.equals("m99", ignoreCase = true)) {
                holder!!.iconView.setImageResource(R.mipmap.icon_list_qita)
            }
            return view
        }
    }


}
