/*
 * Shows a device's edit menu as a list of titled rows and turns each row tap into a screen launch
 * or a delete request. onCreate reads the Device from the intent and fills ModelAdapter with Model
 * rows. In those rows an empty title makes a spacer and the function code picks the action in
 * onItemClick. The same device field is passed to every screen opened from the list, and
 * reloadDevice refreshes it in the background when the edit screen returns success. Deleting goes
 * through a confirm dialog, and both a successful delete and a successful edit set RESULT_OK for
 * the caller.
 */
package eldano.linkhome.iot.device.deviceinfo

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
import eldano.linkhome.iot.device.DeviceInfoMoreActivity
import eldano.linkhome.iot.device.adapter.SimpleOneLineAdapter
import eldano.linkhome.iot.device.firmware.DeviceUpdateActivity
import eldano.linkhome.iot.room.DeviceMoveActivity
import eldano.linkhome.model.Device
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import java.io.Serializable

class DeviceEditActivity : AppNavigationActivity() {

    private var device: Device? = null
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    override fun setupNavigation(navigation: NavigationView?) {
        super.setupNavigation(navigation)
        // The bar title is the same edit-device string that labels the edit row in the list.
        navigation!!.setTitle(getString(eldano.linkhome.iot.R.string.edit_device))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 100 (the function 1 screen) reloads the device and passes success up to
        // the caller.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                setResult(RESULT_OK)
                reloadDevice()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_device_edit)
        ViewInjector.inject(this)
        // The caller must put the Device under the "device" extra; this field is what every
        // launched screen and the delete and reload calls read.
        device = intent.getSerializableExtra("device") as Device
        // Row order sets the list positions: 0 spacer, 1 device info (6), 2 spacer, 3 move (0), 4
        // edit (1), 5 delete (2), 6 firmware (3).
        val  data = ArrayList<Model>()
        val empty = Model("",  -1)
        data.add(empty)
        val title = Model(getString(eldano.linkhome.iot.R.string.device_info),  6)
        data.add(title)
        data.add(Model("",  -1))
        val one = Model(getString(eldano.linkhome.iot.R.string.move_device),  0)
        data.add(one)
        val two = Model(getString(eldano.linkhome.iot.R.string.edit_device),  1)
        data.add(two)
        val three = Model(getString(eldano.linkhome.iot.R.string.delete_device),  2)
        data.add(three)
        val four = Model(getString(eldano.linkhome.iot.R.string.update_firmware),  3)
        data.add(four)
        val ad =ModelAdapter(this, data)
        listView!!.adapter = ad
    }

    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(eldano.linkhome.iot.R.string.notice)
        builder.setMessage(eldano.linkhome.iot.R.string.delete_device)
        // The confirming action sits on the negative button, and the neutral cancel button has no
        // listener, so it only dismisses the dialog.
        builder.setNegativeButton(eldano.linkhome.iot.R.string.sure, DialogInterface.OnClickListener { dialog, which ->
            ThreadPools.getTaskPool().execute{
                val service = HomeService.getInstance(this)
                val result = service.deleteSecDevice(device?._id)
                if (handleApiResult(result)) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }).setNeutralButton(eldano.linkhome.iot.R.string.cancel, null)
        builder.create().show()
    }


    @OnItemClick(ids = intArrayOf(2131230981))
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A spacer row has function -1, which matches no branch, so intent stays null and a tap on
        // it starts nothing.
        val model = parent.getItemAtPosition(position) as Model
        // 100 is kept only for the edit row; the move row switches to 101, which onActivityResult
        // ignores, so returning from a move neither reloads nor sets a result.
        var requestCode = 100
        var intent: Intent? = null
        if (model.function == 0) {
            intent = Intent(this,DeviceMoveActivity::class.java)
            requestCode = 101
            intent.putExtra("device", device as Serializable?)
        } else if (model.function == 1) {
            intent = Intent(this,eldano.linkhome.iot.device.DeviceUpdateActivity::class.java)
            intent.putExtra("device", device as Serializable?)
        } else if (model.function == 2) {
           showDeleteDialog()
            return
        }else if (model.function == 3) {
            intent = Intent(this,DeviceUpdateActivity::class.java)
            intent.putExtra("device", device as Serializable?)
            // Firmware and info screens are started without a request code, so their outcome never
            // reaches onActivityResult.
            startActivity(intent)
            return
        }else if(model.function==6){
            intent = Intent(this,DeviceInfoMoreActivity::class.java)
            intent.putExtra("device", device as Serializable?)
            startActivity(intent)
            return
        }
        if (intent != null) {
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * The fresh device replaces the field only when handleApiResult passes. Otherwise the old copy
     * stays.
     */
    private fun reloadDevice() {
        if (device != null) {
            // The load runs on the task pool, and the field is swapped there, so a tap made before
            // the reply still forwards the old device.
            ThreadPools.getTaskPool().execute {
                val service = HomeService.getInstance(this)
                val result = service.loadDeviceById(device?._id)
                if (handleApiResult(result)) {
                    device = result.getData()
                }
            }
        }
    }

    // A row of the list; an empty title marks a spacer row, function is the action code handled in onItemClick
    private class Model internal constructor(internal val title: String, internal val function: Int)

    /**
     * Two view types keep ListView recycling separate, so a recycled view for a spacer is always
     * an empty row and never a text row.
     */
    private class ModelAdapter(context: Context?, data: MutableList<Model>) : SimpleOneLineAdapter(context, data) {
        override fun getItemView(position: Int, view: View?, parent: ViewGroup?): View {
            var view = view
            val type = getItemViewType(position)
            if (type == 1) {
                // A recycled spacer view is reused as is; a new empty row is inflated only when
                // none is given.
                if (view == null) {
                    view = inflater.inflate(eldano.linkhome.iot.R.layout.layout_empty_row, null)
                }
            } else {
                view = super.getItemView(position, view, parent)
            }
            // For text rows the base adapter first supplies the view, then text1 gets the model's
            // title.
            if (type == 0) {
                val model = getItem(position) as Model
                val tv1 = viewHolder.text1
                tv1.text = model.title
            }
            return view!!
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getItemViewType(position: Int): Int {
            val model = items[position] as Model
            // Only an exact empty string gives type 1, e.g. position 0 returns 1 and position 1
            // ("device info") returns 0.
            if (model.title.equals("", ignoreCase = true)) {
                return 1
            }
            return 0
        }
    }
}
