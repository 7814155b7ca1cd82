/*
 * Offers a once timer and a cycle timer for the device passed in the intent, builds a prefilled
 * Timer from the chosen entry and opens DeviceTaskEditActivity with it for result. When any
 * activity started from here returns RESULT_OK, this screen passes RESULT_OK back and closes, so a
 * successful edit ends both screens. ViewInjector.inject must run before listView is touched,
 * because it assigns that field.
 */
package eldano.linkhome.iot.device.task

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.Timer
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.click.ThrottledItemClickListener
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ViewInjector

class DeviceTaskWayActivity : AppNavigationActivity() {

    /**
     * Request codes are not checked, so any RESULT_OK is forwarded. A cancel leaves this screen
     * open so another entry can be picked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_device_task_way)
        ViewInjector.inject(this)

        // The non-null cast throws when the "device" extra is missing.
        device = intent.getSerializableExtra("device") as Device
        nodeId = intent.getStringExtra("nodeId")
        getNavigationView().setTitle(device!!.title)

        // The click handler matches entries by this text, not by position.
        val title = arrayOf(getString(eldano.linkhome.iot.R.string.once_timer), getString(eldano.linkhome.iot.R.string.cycle_timer))
        listView!!.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, title) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView).setTextColor(resources.getColor(eldano.linkhome.iot.R.color.app_style1_normal_text))
                return view
            }
        }
        listView!!.onItemClickListener = object : ThrottledItemClickListener() {
            override fun onThrottledItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
                val s = parent.getItemAtPosition(i) as String
                val intent = Intent(this@DeviceTaskWayActivity, DeviceTaskEditActivity::class.java)
                val timer = Timer()
                timer.deviceId = device!!._id
                timer.deviceTitle = device!!.title
                timer.enable = true
                timer.action = 1
                // nodeId is copied only when multis is greater than 1. For other devices the Timer
                // keeps its own default nodeId.
                if (device!!.multis > 1) {
                    timer.nodeId = nodeId
                }
                // The comparison ignores case. Any entry other than cycle_timer, including
                // once_timer, falls through to type 0.
                if (s.equals(getString(eldano.linkhome.iot.R.string.cycle_timer), true)) {
                    timer.type = 1
                    timer.everyday = true
                } else {
                    timer.type = 0
                }
                intent.putExtra("timer", timer)
                startActivityForResult(intent, 100)
            }
        }
    }

    // injected by ViewInjector; the id comes from the app module's resources
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null
    private var device: Device? = null
    private var nodeId: String? = null
}
