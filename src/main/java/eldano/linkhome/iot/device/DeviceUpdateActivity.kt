/*
 * Lets the user edit the names of a device and its child devices, then sends all of them to the
 * server in one request. onCreate builds a list whose first row is the device itself, followed by
 * its children unless the device type or child count rules them out, and gives it to an
 * EditDeviceNameAdapter. Tapping save runs saveChildren, which reads the rows back from that
 * adapter, checks them, builds a JSON payload and calls updateDeviceTitle on a worker thread. A
 * successful reply sets RESULT_OK and closes the activity after a short delay; a failure is shown
 * as a toast through handleResult.
 */
package eldano.linkhome.iot.device

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import eldano.linkhome.HomeService
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.device.adapter.EditDeviceNameAdapter
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.ProcessDialog
import eldano.sinde.baselibrary.base.components.ListViewLoadMore
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONArray
import org.json.JSONObject

class DeviceUpdateActivity : Activity() {

    @FindById(id = R.id.lv1)
    private var listView: ListViewLoadMore? = null
    private lateinit var device: Device

    private fun saveChildren() {
        // The cast relies on onCreate having set an EditDeviceNameAdapter as the list's adapter.
        val adapter = listView!!.wrappedAdapter as EditDeviceNameAdapter<DeviceChild>
        val devices = adapter.items

        // Entry 0 is the device itself, the others are its children
        val linkNames = ArrayList<String>()
        // Validation stops at the first problem: an empty title anywhere, or a child title that
        // matches an earlier child's title, shows a toast and ends the save before any request is
        // made. The device's own name is never added to linkNames, so a child may share it.
        for (i in devices.indices) {
            val device = devices[i]
            if (TextUtils.isEmpty(device.title)) {
                val m: String
                if (i != 0) {
                    // Children are numbered as the rows label them, so list entry 1 is child 1.
                    m = String.format(getString(R.string.device_child_name_not_null), i.toString())
                } else {
                    m = getString(R.string.device_name_not_null)
                }
                Toast.makeText(this, m, Toast.LENGTH_LONG).show()
                return
            }
            if (i != 0) {
                for (dn in linkNames) {
                    // The comparison ignores case, so children titled "Lamp" and "lamp" count as
                    // duplicates.
                    if (dn.toLowerCase().equals(device.title!!.toLowerCase(), ignoreCase = true)) {
                        val m = getString(R.string.device_child_name_do_not_same)
                        Toast.makeText(this, m, Toast.LENGTH_LONG).show()
                        return
                    }
                }
                linkNames.add(device.title!!)
            }
        }

        // The device's id and title go at the top level, and entries 1 onward become nodeId/title
        // pairs in an array; with no children the devices array is empty.
        val params = JSONObject()
        params.put("deviceId", devices[0].nodeId)
        params.put("title", devices[0].title)
        val ldevices = JSONArray()
        for (i in 1 until devices.size) {
            val d = JSONObject()
            d.put("nodeId", devices[i].nodeId)
            d.put("title", devices[i].title)
            ldevices.put(d)
        }
        params.put("devices", ldevices)
        val dialog = ProcessDialog(this)
        dialog.setMessageText(resources.getString(R.string.saving))
        dialog.show()
        // The network call runs off the main thread, and the dialog is dismissed once the call
        // returns, whatever its result.
        ThreadPools.getTaskPool().execute {
            val ret = HomeService.getInstance(this@DeviceUpdateActivity).updateDeviceTitle(params.toString())
            dialog.dismiss()
            if (handleResult(ret)) {
                // Closing is posted to the main looper with a 300 ms delay, so setResult and
                // finish run on the UI thread rather than on the pool thread.
                Handler(mainLooper).postDelayed(Runnable {
                    setResult(RESULT_OK)
                    finish()
                }, 300)
            }
        }
    }

    fun showMessage(msg: String) {
        val app = AppApplication.getInstance()
        app.showToast(msg)
    }

    /**
     * Returns the result's success flag and, on failure, shows its message as an application-wide
     * toast.
     */
    fun <T> handleResult(result: ApiResult<T>): Boolean {
        if (!result.success) {
            showMessage(result.message)
        }
        return result.success
    }

    /**
     * tv1 saves the names; tv2 closes without setting a result, so the caller sees the default
     * cancelled result.
     */
    @OnClick(ids = intArrayOf(R.id.tv1, R.id.tv2))
    fun onClick(v: View) {
        if (v.id == R.id.tv1) {
            saveChildren()
        } else if (v.id == R.id.tv2) {
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_update2)
        ViewInjector.inject(this)
        // The caller must pass a serializable Device under the "device" extra; if it is missing,
        // this cast fails.
        device = intent.getSerializableExtra("device") as Device

        val linkDevices = ArrayList<DeviceChild>()
        // The device is wrapped as a DeviceChild so it can share the list and adapter with its
        // children, using its _id as nodeId; saveChildren sends that value back as deviceId.
        val d = DeviceChild()
        d.title = device.title
        d.nodeId = device._id
        linkDevices.add(d)

        // Types 14 and 15 and single-child devices list only the device itself
        if (device.type != 14 && device.type != 15) {
            if (device.children.size != 1)
                linkDevices.addAll(device.children)
        }

        listView!!.adapter = EditDeviceNameAdapter(this, linkDevices)
        // Load-more requests are finished at once, because the whole list is supplied up front.
        listView!!.setOnLoadingListener(object : ListViewLoadMore.OnLoadingListener {
            override fun onLoadMore(vm: ListViewLoadMore) {
                vm.finishLoading()
            }
        })
        // Touching outside the window will not finish the activity, so leaving goes through the
        // buttons or Back.
        setFinishOnTouchOutside(false)
    }
}
