/*
 * Lets the user pick an unassigned device for a room passed in the intent and assign it to that
 * room. onCreate posts the header setup, loads the devices on a background pool and registers with
 * HomeService for status pushes, which onDestroy removes. Status callbacks change matching Device
 * objects and post LIST_REFRESH_MSG so that handleMessage redraws the list. Tapping an online
 * device stamps it with the room's title and id and sends the update in the background; on success
 * the screen finishes with RESULT_OK. The add buttons open DeviceAddActivity for the same room.
 */
package eldano.linkhome.iot.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.Room
import eldano.linkhome.pair.control.DeviceStatusListener
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.SectionListAdapter
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

class DeviceSelectActivity : AppNavigationActivity(), DeviceStatusListener {
    @FindById(id = R.id.lv1)
    var listView: ListView? = null

    @FindById(id = R.id.empty_rl)
    var emptyLayout: RelativeLayout? = null

    @FindById(id = R.id.iv1)
    private var iconView: ImageView? = null

    @FindById(id = R.id.tv1)
    private var titleView: TextView? = null

    private var type: Int = 0
    private var room: Room? = null
    /**
     * Filled by loadDevices and read by the status callbacks and handleMessage; it is null until
     * the first load succeeds, which the callbacks cover with orEmpty.
     */
    private var devices: List<Device>? = null

    private fun loadDevices() {
        // The request runs on the task pool to keep it off the UI thread; only the adapter and the
        // empty-state view are touched back on the UI thread.
        ThreadPools.getTaskPool().execute(Runnable {
            val result = HomeService.getInstance(this).listUnassignedDevices(room!!._id)
            // When handleApiResult rejects the result nothing changes on screen and devices keeps
            // its previous value; a null items list counts as no devices, which shows the empty
            // layout.
            if (handleApiResult(result)) {
                devices = result.items ?: ArrayList()

                runOnUiThread(Runnable {
                    listView!!.adapter = DeviceAdapter(this, devices!!)
                    emptyLayout!!.visibility = if (devices!!.isEmpty()) View.VISIBLE else View.GONE
                })
            }
        })
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(resources.getString(R.string.device_select))
        view.setRightButton(
                null,
                BitmapFactory.decodeResource(resources, R.mipmap.img_add_big))
    }

    /**
     * A push names a device by id, or by shortNum when deviceId is null; only the first match is
     * changed, and online becomes true just for the value 1, so 0 or 2 both mark it offline.
     */
    override fun onDeviceStatus(deviceId: String?, shortNum: Int, online: Int) {
        var refreshList = false
        if (deviceId != null) {
            loop@ for (device in devices.orEmpty()) {
                if (device._id!!.contentEquals(deviceId)) {
                    device.online = online == 1
                    refreshList = true
                    break@loop
                }
            }
        } else {
            loop@ for (device in devices.orEmpty()) {
                if (device.shortNum == shortNum) {
                    device.online = online == 1
                    refreshList = true
                    break@loop
                }
            }
        }

        // No message is sent when no device matched, so unrelated pushes cause no redraw.
        if (refreshList) {
            sendEmptyMessage(LIST_REFRESH_MSG)
        }
    }

    /**
     * Sets the matched device's status, then its children: a single child gets childStatus when
     * its nodeId equals node as text (node 2 matches "2") and otherwise takes the parent's status;
     * with several children only the first child whose nodeId matches gets childStatus.
     */
    override fun onDeviceStatusWithNode(deviceId: String?, shortNum: Int, status: Int, node: Int, childStatus: Int) {
        var refreshList = false

        if (deviceId != null) {
            loop1@ for (df in devices.orEmpty()) {
                if (df._id!!.contentEquals(deviceId)) {
                    df.status = status
                    refreshList = true
                    val children = df.children
                    if (children != null && children.size > 0) {
                        if (children.size == 1) {
                            val child = children[0]
                            if (child.nodeId!!.contentEquals(node.toString())) {
                                child.status = childStatus
                            } else {
                                child.status = status
                            }
                        } else {
                            for (dc in children) {
                                if (dc.nodeId.contentEquals(node.toString())) {
                                    dc.status = childStatus
                                    break@loop1
                                }
                            }
                        }
                    }
                    // Leaves the outer loop after the first matching device, whether or not a
                    // child matched.
                    break@loop1
                }
            }
        } else {
            // Same update as above, with the device chosen by shortNum because the push carries no
            // id.
            loop1@ for (df in devices.orEmpty()) {
                if (df.shortNum == shortNum) {
                    df.status = status
                    refreshList = true
                    val children = df.children
                    if (children != null && children.size > 0) {
                        if (children.size == 1) {
                            val child = children[0]
                            if (child.nodeId!!.contentEquals(node.toString())) {
                                child.status = childStatus
                            } else {
                                child.status = status
                            }
                        } else {
                            for (dc in children) {
                                if (dc.nodeId.contentEquals(node.toString())) {
                                    dc.status = childStatus
                                    break@loop1
                                }
                            }
                        }
                    }
                    break@loop1
                }
            }
        }

        if (refreshList) {
            sendEmptyMessage(LIST_REFRESH_MSG)
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            LIST_INIT_MSG -> {
                // The English icon variant is used whenever DeviceUtils.isChinese is false.
                iconView!!.setImageResource(if (DeviceUtils.isChinese(this)) R.mipmap.img_my_equipment else R.mipmap.img_my_equipment_en)
                titleView!!.setText(R.string.add_device)
            }

            LIST_REFRESH_MSG -> {
                // With an adapter already set it is only told to redraw; otherwise one is built
                // from devices.
                if (listView!!.adapter != null) {
                    (listView!!.adapter as DeviceAdapter).notifyDataSetChanged()
                } else {
                    listView!!.adapter = DeviceAdapter(this, devices!!)
                }
            }
        }

        return super.handleMessage(msg)
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()

        val intent = Intent(this, DeviceAddActivity::class.java)
        intent.putExtra("room", room)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 105 together with RESULT_OK triggers a reload of the unassigned list.
        if (resultCode == Activity.RESULT_OK && requestCode == 105) {
            loadDevices()
        }
    }

    @OnClick(ids = [R.id.cw1])
    fun onClick(v: View) {
        val intent = Intent(this@DeviceSelectActivity, DeviceAddActivity::class.java)
        intent.putExtra("room", room)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_select)
        ViewInjector.inject(this)

        sendEmptyMessage(LIST_INIT_MSG)

        type = intent.getIntExtra("type", 0)
        // room must be read before loadDevices, which uses room!!._id on the pool thread.
        room = intent.getSerializableExtra("room") as Room
        loadDevices()

        // Registered here and removed in onDestroy, so status pushes reach this screen for its
        // whole lifetime.
        HomeService.getInstance(this).addListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        HomeService.getInstance(this).removeListener(this)
    }

    @OnItemClick(ids = [R.id.lv1])
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.getItemAtPosition(position) as Device
        // Offline devices cannot be assigned; the user only sees the offline notice.
        if (!item.online) {
            showDeviceOffline()

            return
        }

        // The room fields are written onto the Device itself before it is turned into JSON for
        // updateSecDevice.
        item.roomTitle = room!!.title
        item.roomId = room!!._id

        // SELECT_DEVICE_MSG carries the saving text as its object; 65543 is sent once the response
        // arrives, whatever its outcome.
        sendMessage(obtainMessage(SELECT_DEVICE_MSG, resources.getString(R.string.saving)))
        ThreadPools.getTaskPool().execute(Runnable {
            val response = HomeService.getInstance(this).updateSecDevice(CommonUtils.toJson(item))
            sendEmptyMessage(65543)
            // Only a result accepted by handleApiResult sets RESULT_OK and closes the screen;
            // otherwise the user stays on the list.
            if (handleApiResult(response)) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private inner class DeviceAdapter(context: Context, data: List<Device>) : SectionListAdapter<Device, Any>(context, data) {
        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var v = convertView
            if (v == null) {
                v = inflater.inflate(R.layout.adapter_home_device, null)
                // The result of this call is not kept here; the view's tag read just below is
                // expected to hold the holder.
                DeviceViewHolder(v!!)
            }

            val vh = v!!.tag as DeviceViewHolder
            val item = getItem(position) as Device
            vh.text1.text = item.title
            updateDeviceIcon(item, vh.image1, vh.image3, vh.image2)

            // Only type 0 rows get a tap-to-toggle on layout1, and only while the device is
            // online.
            if (item.type == 0) {
                vh.layout1.isEnabled = true
                if (vh.progressBar != null)
                    vh.progressBar!!.visibility = View.GONE
                if (item.online) {
                    vh.layout1.setOnClickListener(object : ThrottledClickListener() {
                        override fun onThrottledClick(v: View) {
                            // The target is the opposite of the current status: 1 sends 0, and any
                            // other value, 0 or 2 for example, sends 1.
                            val toState = if (item.status == 1) 0 else 1
                            ThreadPools.getTaskPool().execute(Runnable {
                                HomeService.getInstance(this@DeviceSelectActivity).sendState(item.type, item.shortNum, 0, toState)
                            })
                        }
                    })
                } else {
                    // The listener is cleared so a recycled row does not keep another device's
                    // toggle; a tap on the row shows the offline notice (onItemClick).
                    vh.layout1.setOnClickListener(null)
                }
            } else {
                if (vh.progressBar != null)
                    vh.progressBar!!.visibility = View.GONE
                // Other types have no toggle, so a recycled row keeps none either.
                vh.layout1.setOnClickListener(null)
            }

            return v
        }

        private inner class DeviceViewHolder internal constructor(view: View) : ViewHolder(view) {
            /**
             * Each view is looked up with a safe cast, so a layout without that id or with another
             * view class yields null; that is why getItemView null-checks progressBar.
             */
            private val icon: ImageView? = view.findViewById<View>(R.id.iv4) as? ImageView
            private val secondIcon: ImageView? = view.findViewById<View>(R.id.iv5) as? ImageView
            private val switchView: STSwitch? = view.findViewById<View>(R.id.sw1) as? STSwitch
            val progressBar: ProgressBar? = view.findViewById<View>(R.id.pb1) as? ProgressBar
        }
    }

    companion object {
        /**
         * Message codes for handleMessage: LIST_INIT_MSG fills the header and LIST_REFRESH_MSG
         * redraws the list.
         */
        private const val LIST_INIT_MSG = 0x10000
        private const val LIST_REFRESH_MSG = 0x10001
        private const val SELECT_DEVICE_MSG = 0x10002
    }
}
