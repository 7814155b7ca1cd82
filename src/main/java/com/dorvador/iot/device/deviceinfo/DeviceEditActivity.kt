/*
 * Presents a settings list for one device and routes each row tap to a screen or action for that
 * device. onCreate reads the Device from the launching Intent and builds rows whose `function`
 * code onItemClick uses to pick what happens. The same `device` field feeds every launched screen,
 * the delete request and the reload. Screens started with request code 100 lead onActivityResult
 * to pass RESULT_OK to this screen's caller and reload the device in the background.
 */
package com.dorvador.iot.device.deviceinfo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.device.ContactUsActivity
import eldano.linkhome.iot.device.DeviceInfoMoreActivity
import eldano.linkhome.iot.device.adapter.SimpleOneLineAdapter
import eldano.linkhome.iot.device.firmware.DeviceUpdateActivity
import eldano.linkhome.iot.device.task.DeviceTaskActivity
import eldano.linkhome.iot.room.DeviceMoveActivity
import eldano.linkhome.model.Device
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class DeviceEditActivity : AppNavigationActivity() {

    /**
     * Set from the "device" extra in onCreate. Replaced only when refreshDevice gets a result that
     * handleApiResult accepts.
     */
    private var device: Device? = null
    /**
     * Created on first use by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View>? = null
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    /**
     * Uses two view types so the ListView recycles spacer rows and titled rows separately.
     */
    private class DeviceEditAdapter(context: Context?, data: List<DeviceEditActivity.DeviceEditItem>) : SimpleOneLineAdapter(context, data) {

        override fun getViewTypeCount(): Int = 2

        override fun getItemViewType(position: Int): Int {
            val item = items.get(position) as DeviceEditActivity.DeviceEditItem
            // Rows with an empty title are rendered as spacers
            return if (item.title.equals("", ignoreCase = true)) {
                1
            } else {
                0
            }
        }

        /**
         * A recycled spacer view is reused as is, because type counts keep the two kinds apart.
         * Titled rows come from super.getItemView, and then their title is written through
         * viewHolder.
         */
        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val type = getItemViewType(position)
            if (type == 1) {
                if (convertView == null) {
                    convertView = inflater.inflate(eldano.linkhome.iot.R.layout.layout_empty_row, null)
                }

            } else {
                convertView = super.getItemView(position, convertView, parent)
            }

            if (type == 0) {
                val item = getItem(position) as DeviceEditActivity.DeviceEditItem
                viewHolder.text1.setText(item.title)
            }
            return convertView!!
        }

    }

    /**
     * `function` selects the action in onItemClick. Spacers use -1, which falls through to the
     * plain return and does nothing.
     */
    private class DeviceEditItem(val title: String, val function: Int)


    /**
     * Confirming runs the request on the task pool. The screen reports RESULT_OK and closes only
     * when handleApiResult accepts the result. The neutral button has no listener, so it just
     * dismisses.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(eldano.linkhome.iot.R.string.notice)
        builder.setMessage(eldano.linkhome.iot.R.string.delete_device)
        builder.setNegativeButton(eldano.linkhome.iot.R.string.sure, DialogInterface.OnClickListener { dialog, which ->
            ThreadPools.getTaskPool().execute(object : Runnable {

                override fun run() {
                    val service = HomeService.getInstance(this@DeviceEditActivity)
                    val result = service.deleteSecDevice(device?._id)

                    // This runs on the pool thread, so the result is set and the screen finished
                    // from there, and only after the server call returns.
                    if (handleApiResult(result)) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            })
        }).setNeutralButton(eldano.linkhome.iot.R.string.cancel, null)
        val alert = builder.create()
        alert.show()
    }

    /**
     * Does nothing while device is null. On failure the old device object stays in place.
     */
    private fun refreshDevice() {
        if (device != null) {
            ThreadPools.getTaskPool().execute(object : Runnable {

                override fun run() {
                    val service = HomeService.getInstance(this@DeviceEditActivity)
                    val result = service.loadDeviceById(device?._id)

                    if (handleApiResult(result)) {
                        device = result.data
                    }
                }
            })
        }
    }

    /**
     * Uses request code 100, so an OK result from the task screen triggers refreshDevice through
     * onActivityResult.
     */
    private fun jumpToTimer(nodeId: String?) {
        if (!device!!.online) {
            showDeviceOffline()
        }
        val intent = Intent(this, DeviceTaskActivity::class.java)
        intent.putExtra("device", device as Serializable)
        if (nodeId != null) {
            intent.putExtra("nodeId", nodeId)
        }
        startActivityForResult(intent, 100)
    }

    /**
     * Misses are looked up and stored. For example, an id with no view stores null, so the next
     * call sees null and runs findViewById again.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]

        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle((getString(eldano.linkhome.iot.R.string.edit_device)))
    }

    /**
     * Only code 100, used by the edit screen and the timer screen, is handled here. Code 101 from
     * the move screen is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK)
            refreshDevice()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_device_edit)

        // Must come after setContentView, so lv1 exists when listView is filled in for use at the
        // end of onCreate.
        ViewInjector.inject(this)

        // The non-null cast fails if the launching Intent has no "device" extra.
        device = intent.getSerializableExtra("device") as Device

        // Spacer rows split the list into sections. For example, position 3 holds the timer row
        // (function 4), and position 4 is a spacer.
        val data = ArrayList<DeviceEditActivity.DeviceEditItem>()
        data.add(DeviceEditActivity.DeviceEditItem("", -1))
        var text = getString(eldano.linkhome.iot.R.string.device_info)
        data.add(DeviceEditActivity.DeviceEditItem(text, 6))
        data.add(DeviceEditActivity.DeviceEditItem("", -1))
        text = getString(eldano.linkhome.iot.R.string.timer_task)
        data.add(DeviceEditActivity.DeviceEditItem(text, 4))
        data.add(DeviceEditActivity.DeviceEditItem("", -1))
        text = getString(eldano.linkhome.iot.R.string.move_device)
        data.add(DeviceEditActivity.DeviceEditItem(text, 0))
        text = getString(eldano.linkhome.iot.R.string.edit_device)
        data.add(DeviceEditActivity.DeviceEditItem(text, 1))
        text = getString(eldano.linkhome.iot.R.string.delete_device)
        data.add(DeviceEditActivity.DeviceEditItem(text, 2))
        text = getString(eldano.linkhome.iot.R.string.update_firmware)
        data.add(DeviceEditActivity.DeviceEditItem(text, 3))
        data.add(DeviceEditActivity.DeviceEditItem("", -1))
        text = getString(eldano.linkhome.iot.R.string.contact_us)
        data.add(DeviceEditActivity.DeviceEditItem(text, 5))

        listView!!.adapter = DeviceEditActivity.DeviceEditAdapter(this, data)
    }

    /**
     * requestCode stays 0 for screens whose result is not needed, and 0 selects plain
     * startActivity below.
     */
    @OnItemClick(ids = intArrayOf(R.id.lv1))
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position) as DeviceEditActivity.DeviceEditItem
        var intent: Intent? = null
        var requestCode = 0

        if (item.function == 0) {
            intent = Intent(this, DeviceMoveActivity::class.java)
            intent!!.putExtra("device", device as Serializable?)
            requestCode = 101
        } else if (item.function == 1) {
            intent = Intent(this, eldano.linkhome.iot.device.DeviceUpdateActivity::class.java)
            intent!!.putExtra("device", device as Serializable?)
            requestCode = 100
        } else if (item.function == 2) {
            showDeleteDialog()
            return
        } else if (item.function == 3) {
            intent = Intent(this, DeviceUpdateActivity::class.java)
            intent!!.putExtra("device", device as Serializable?)
        } else if (item.function == 4) {
            // Uses the nodeId of the first child and fails if the device has no children.
            jumpToTimer(device!!.children[0].nodeId)
            return
        } else if (item.function == 5) {
            intent = Intent(this, ContactUsActivity::class.java)
            intent!!.putExtra("device", device as Serializable?)
        } else if (item.function == 6) {
            intent = Intent(this, DeviceInfoMoreActivity::class.java)
            // Passed without the Serializable cast the other branches use, so it goes through
            // Kotlin's overload resolution for a Device value.
            intent!!.putExtra("device", device!!)
        } else {
            return
        }

        if (requestCode == 0) {
            startActivity(intent)
        } else {
            startActivityForResult(intent, requestCode)
        }
    }
}
