/*
 * Lets the user name a device and then submits the device to the server through bindSecDevice. The
 * device, an optional agent string and an optional room arrive as intent extras in onCreate, and
 * the current title becomes the input's hint. Tapping tv1 runs submitRename, which copies the
 * typed name and the saved house id onto the device, rejects an empty name, and posts the device's
 * JSON with extra fields on a worker thread. After a successful call the renamed flag is set and
 * Back is triggered, and handleBackPressed then starts MainActivity before the normal back
 * handling.
 */
package eldano.linkhome.iot.device

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import eldano.linkhome.iot.AppNavigationActivity
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONObject

class RenameDeviceActivity : AppNavigationActivity() {
    private var room: eldano.linkhome.model.Room? = null
    private lateinit var device: eldano.linkhome.model.Device
    private var renamed = false

    @FindById(id = R.id.et1)
    private var nameInput: EditText? = null

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.rename_device))
    }

    /**
     * Returns whatever the base handling returns; once a rename has succeeded, MainActivity is
     * started first.
     */
    override fun handleBackPressed(): Boolean {
        if (renamed) {
            val intent = Intent(this, eldano.linkhome.iot.MainActivity::class.java)
            startActivity(intent)
        }
        return super.handleBackPressed()
    }

    private fun submitRename() {

        // The device object is changed before validation, so even a rejected empty name stays on
        // it; with no saved house, houseId becomes null.
        device.title = nameInput!!.text.toString()
        val house = eldano.linkhome.iot.UserSession.getInstance().getSavedHouse()
        device.houseId = house?._id
        if (TextUtils.isEmpty(device.title)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_device_name)))
            return
        }

        ThreadPools.getTaskPool().execute {

            // The body is the device as serialised by CommonUtils.toJson, plus the id from
            // CommonUtils.getDeviceId under "ver", the first two GPS location entries as latitude
            // and longitude, and the agent only when one was passed.
            var jo = JSONObject(CommonUtils.toJson(device))
            jo.put("ver", CommonUtils.getDeviceId(this@RenameDeviceActivity))
            jo.put("lat", eldano.linkhome.iot.UserSession.getInstance().getGpsLocation().get(0))
            jo.put("lon", eldano.linkhome.iot.UserSession.getInstance().getGpsLocation().get(1))

            if (agent != null)
                jo.put("agent", agent)
            var ret = eldano.linkhome.HomeService.getInstance(this@RenameDeviceActivity).bindSecDevice(jo.toString())
            if (handleApiResult(ret)) {
                // This is set before onBackPressed runs on the UI thread, so handleBackPressed opens MainActivity.
                renamed = true
                runOnUiThread { onBackPressed() }
            }
        }
    }

    private var agent: String? = null

    @OnClick(ids = intArrayOf(R.id.tv1))
    fun onClick(v: View) {
        when (v.id) {
            R.id.tv1 -> submitRename()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rename_device)

        device = intent.getSerializableExtra("device") as eldano.linkhome.model.Device
        agent = intent.getStringExtra("agent")
        if (intent.getSerializableExtra("room") != null) {
            room = intent.getSerializableExtra("room") as eldano.linkhome.model.Room
        }

        ViewInjector.inject(this)

        // The current title is only a hint, so leaving the field untouched submits an empty name,
        // which submitRename rejects.
        nameInput!!.hint = device.title
    }
}
