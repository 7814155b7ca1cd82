/*
 * Lets the user create a new room or edit an existing one, and shows the devices in that room. The
 * room arrives as the "room" intent extra; without it the screen starts in add mode with a blank
 * Room. The device list is fetched on a background pool. Device status callbacks update the
 * matching Device objects and then post a refresh message, which handleMessage turns into an
 * adapter update. Saving from the navigation button and deleting from the confirmation dialog both
 * finish with a result, so the caller can reload.
 */
package eldano.linkhome.iot.room

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.DeviceChangeListener
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.ExpanddListView
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.linkhome.model.Room
import eldano.linkhome.pair.control.DeviceStatusListener
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.SectionListAdapter
import eldano.sinde.baselibrary.base.components.ListViewLoadMore
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools

import org.json.JSONException
import org.json.JSONObject

class EditRoomActivity : AppNavigationActivity(), DeviceStatusListener {

    /**
     * Non-null once onCreate has run, because onCreate assigns either the extra or a fresh Room;
     * later methods rely on this through !!.
     */
    @AutoSaveInActivity
    var room: Room? = null
        /**
         * Only this class replaces the room; other code can only read it.
         */
        private set
    @AutoSaveInActivity
    var devices: List<Device>? = null

    /**
     * Added to AppApplication in onCreate and removed in onDestroy.
     */
    private val roomListener = object : DeviceChangeListener {
        override fun onEnterBackground() {

        }

        // Coming back to the foreground reloads the list from the server; going to the background
        // needs no action here.
        override fun onEnterForeground() {
            loadDevices()
        }
    }

    /**
     * The confirm action is attached to the negative button labelled "sure"; the neutral cancel
     * button has a null listener and only dismisses.
     */
    private fun showDeleteDialog(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.notice)
        builder.setMessage(R.string.delete_room)
        builder.setNegativeButton(R.string.sure) { dialog, which ->
                // 65538: show the loading notice
                sendMessage(obtainMessage(65538, getString(R.string.deleting)))
                // The request runs off the UI thread. On success the activity returns RESULT_OK
                // and closes; the loading notice is hidden whether or not the call succeeded.
                ThreadPools.getTaskPool().execute {
                    val service = HomeService.getInstance(this@EditRoomActivity)
                    val house = UserSession.getInstance().getSavedHouse()
                    // If no house is saved, a null house id is passed on to the service.
                    val result = service.deleteRoom(house?._id, room?._id)
                    if (handleApiResult(result)) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    // 65543: hide the loading notice
                    sendEmptyMessage(65543)
                }
            }.setNeutralButton(R.string.cancel, null).create().show()

    }

    /**
     * Does nothing while the room has no id, i.e. a room that has not been saved yet. Called from
     * onCreate in edit mode, after a child screen returns OK, and on return to the foreground.
     */
    private fun loadDevices(){
        if (!TextUtils.isEmpty(room!!._id)) {
            ThreadPools.getTaskPool().execute {
                val service = HomeService.getInstance(this@EditRoomActivity)
                val house = UserSession.getInstance().getSavedHouse()
                val result = service.listRoomDevices(house?._id, room?._id)
                if (handleApiResult(result)) {
                    // The list is replaced on the worker thread, but the adapter is built on the
                    // UI thread, and each load installs a new DeviceAdapter.
                    devices = result.items
                    // Registered once a list exists, so status reports (which clear an inline
                    // toggle's spinner) find the devices they name.
                    service.removeListener(this@EditRoomActivity)
                    service.addListener(this@EditRoomActivity)
                    runOnUiThread {
                        findViewById<ExpanddListView>(R.id.lv1).adapter =
                                DeviceAdapter(this@EditRoomActivity, devices!!)
                    }
                }
            }
        }
    }

    /**
     * Returns true once a save request has been dispatched, not once it has succeeded; the outcome
     * is handled inside the background task. It returns false after posting a validation message,
     * e.g. an empty title sets resId to input_room_name.
     */
    private fun saveRoom():Boolean{
        val title = findViewById<EditText>(R.id.et1).text.toString()
        val desc = findViewById<EditText>(R.id.et2).text.toString()
        var resId = 0
        when {
            TextUtils.isEmpty(title) -> resId = R.string.input_room_name
            else -> {
                // A room can only be saved against a saved house; otherwise the user is asked to
                // select one.
                val house = UserSession.getInstance().getSavedHouse()
                if (house==null){
                    resId = R.string.select_house
                }else{
                    // The edited fields are written into room before it is serialized, so the JSON
                    // carries them.
                    room!!.title = title
                    room!!.desc = desc
                    sendMessage(obtainMessage(65538, getString(R.string.saving)))
                    // An empty id means the room is new and must be added; an id means it must be
                    // updated.
                    if (TextUtils.isEmpty(room!!._id)) {
                        // houseId is set only for new rooms; an update sends the room's existing
                        // houseId.
                        room!!.houseId = UserSession.getInstance().getSavedHouse()?._id
                        ThreadPools.getTaskPool().execute {
                            val result = HomeService.getInstance(this@EditRoomActivity)
                                    .addRoom(CommonUtils.toJson(room))
                            // The loading notice is hidden before the result is checked, so it
                            // also disappears on failure.
                            sendEmptyMessage(65543)
                            if (handleApiResult(result)) {
                                try {
                                    // The new id is read from the "_id" field of the response data
                                    // and returned with the room in the "room" extra. If parsing
                                    // fails, the stack trace is printed and the activity stays
                                    // open.
                                    val json = JSONObject(result.data)
                                    room!!._id = json.getString("_id")
                                    val intent = Intent()
                                    intent.putExtra("room", room)
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }else{
                        ThreadPools.getTaskPool().execute {
                            val result = HomeService.getInstance(this@EditRoomActivity)
                                    .updateRoom(CommonUtils.toJson(room))
                            sendEmptyMessage(65543)
                            if (handleApiResult(result)) {
                                // An update returns only RESULT_OK, with no extra.
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }
                    }
                    return true
                }
            }
        }
        // 65539: show the failure notice
        sendMessage(obtainMessage(65539, getString(resId)))
        return false
    }

    /**
     * Adds the save button, whose taps arrive in onRightButtonClick.
     */
    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setRightButton(getString(R.string.save), null)
    }

    /**
     * Finds the device by id when one is given, otherwise by shortNum, taking the first match.
     * online == 1 means online and any other value means offline. Unknown devices are ignored.
     */
    override fun onDeviceStatus(deviceId: String?, shortNum: Int, online: Int) {
        val isOnline = online == 1
        var currentDevice:Device? = null
        if(deviceId!=null){
            for (device in devices!!) {
                if(device._id!!.contentEquals(deviceId)){
                    currentDevice = device
                    break
                }
            }
        }else{
            for (device in devices!!) {
                if(device.shortNum==shortNum){
                    currentDevice = device
                    break
                }
            }
        }
        if(currentDevice==null)return
        currentDevice?.online = isOnline
        // 65537: refresh the device list
        sendEmptyMessage(65537)
    }

    /**
     * Looks up the device as onDeviceStatus does and stores the device status. The node number is
     * compared as text with each child's nodeId. With one child, a mismatch copies the parent
     * status: node 2 against nodeId "1" gives the child the device status. With several children,
     * only a matching child changes.
     */
    override fun onDeviceStatusWithNode(deviceId: String?, shortNum: Int, status: Int, node: Int, nodeStatus: Int) {
        var currentDevice:Device? = null
        if(deviceId!=null){
            for (device in devices!!) {
                if(device._id!!.contentEquals(deviceId)){
                    currentDevice = device
                    break
                }
            }
        }else{
            for (device in devices!!) {
                if(device.shortNum==shortNum){
                    currentDevice = device
                    break
                }
            }
        }
        if(currentDevice==null)return
        currentDevice?.status = status
        if(currentDevice?.children?.isNotEmpty() == true){
            val nodeId = node.toString()
            val child = currentDevice?.children!!
            if(child.size==1){
                if(child[0].nodeId!!.contentEquals(nodeId)){
                    child[0].status = nodeStatus
                }else{
                    child[0].status = status
                }
            }else{
                for (item in child) {
                    if(item.nodeId.contentEquals(nodeId)){
                        item.status = nodeStatus
                        break
                    }
                }
            }
        }
        sendEmptyMessage(65537)
    }

    /**
     * Views are only touched here, never from the status callbacks. The list wraps its adapter in
     * a HeaderViewListAdapter, so the DeviceAdapter is reached through wrappedAdapter. When no
     * adapter is set yet, a new one is built from devices. Every message, including the refresh,
     * is also passed to super.
     */
    override fun handleMessage(msg: Message): Boolean {
        if(msg.what== 65537){
            if(findViewById<ExpanddListView>(R.id.lv1)?.adapter!=null
                    && (findViewById<ExpanddListView>(R.id.lv1)
                            ?.adapter as HeaderViewListAdapter)
                            .wrappedAdapter != null){
                ((findViewById<ExpanddListView>(R.id.lv1)
                        ?.adapter as HeaderViewListAdapter)
                        .wrappedAdapter as DeviceAdapter).notifyDataSetChanged()
            }else{
                findViewById<ExpanddListView>(R.id.lv1)?.adapter = DeviceAdapter(this, devices!!)
            }
        }
        return super.handleMessage(msg)
    }

    /**
     * The save button is disabled to block repeat taps and enabled again only when validation
     * fails.
     */
    override fun onRightButtonClick() {
        super.onRightButtonClick()
        navigationView.setActionEnabled(false)
        if (!saveRoom()) {
            navigationView.setActionEnabled(true)
        }
    }

    /**
     * Any child screen that returns OK (move request 100 or info request 105) also marks this
     * screen's result OK and reloads the devices.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(RESULT_OK==resultCode){
            setResult(Activity.RESULT_OK)
            loadDevices()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_room)
        // A missing "room" extra means add mode.
        val serializableExtra = intent.getSerializableExtra("room")
        if (serializableExtra != null) {
            room = serializableExtra as Room
        }
        if (room == null) {
            navigationView.setTitle(getString(R.string.add_room))
            // The delete link is hidden for a room that does not exist yet.
            findViewById<TextView>(R.id.tv2).visibility = View.GONE
            room = Room()
        } else {
            navigationView.setTitle(getString(R.string.edit_room))
            findViewById<TextView>(R.id.tv2).visibility = View.VISIBLE
            findViewById<EditText>(R.id.et1).setText(room!!.title)
            if(!TextUtils.isEmpty(room!!.desc)){
                findViewById<EditText>(R.id.et2).setText(room!!.desc)
            }
            loadDevices()
        }
        // All devices come from one request, so a load-more request is finished at once.
        findViewById<ExpanddListView>(R.id.lv1).setOnLoadingListener(LoadMoreTrigger)
        findViewById<TextView>(R.id.tv2).setOnClickListener {
            showDeleteDialog()
        }

        // Type 0 devices are toggled in place: status 1 sends 0, and any other status sends 1.
        // Other types show the offline notice when offline but still open the info screen.
        findViewById<ExpanddListView>(R.id.lv1).setOnItemClickListener { parent, view, position, id ->
            val device = parent.getItemAtPosition(position) as Device
            if(device.type== 0){
                if(device.online){
                    // toggle the relay
                    val operate = if(device.status == 1) 0 else 1
                    HomeService.getInstance(this).sendState(
                            device.type, device.shortNum, 0, operate)
                }else{
                    showDeviceOffline()
                }
            }else{
                if(!device.online) showDeviceOffline()
                val intent = Intent(this, DeviceInfo2Activity::class.java)
                intent.putExtra("device", device)
                startActivityForResult(intent, 105)
            }
        }
        AppApplication.getInstance().addCallback(roomListener)
    }

    /**
     * Both listeners are removed here, so no callbacks reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppApplication.getInstance().removeCallback(roomListener)
        HomeService.getInstance(this).removeListener(this)
    }

    private object LoadMoreTrigger : ListViewLoadMore.OnLoadingListener {
        override fun onLoadMore(v: ListViewLoadMore) {
            v.finishLoading()
        }
    }

    /**
     * Declared inner so that rows can start activities for results on this activity.
     */
    private inner class DeviceAdapter(context: Context, data: List<Device>) : SectionListAdapter<Any, Any>(context, data) {

        /**
         * Records the row whose inline toggle was last tapped.
         */
        private var position: Int = 0

        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled, so every listener and visibility below is set again on each bind.
            // New views get a DeviceHolder, which is read back from the view's tag.
            val v = convertView ?: inflater.inflate(R.layout.adapter_room_devices, null).also { DeviceHolder(it) }
            val holder = v.tag as DeviceHolder
            val device = getItem(position) as Device
            holder.text1.text = device.title
            updateDeviceIcon(device, holder.image1, holder.image3, holder.image2)
            // Opens DeviceMoveActivity with request 100 for this row's device.
            holder.text3.setOnClickListener(object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    val intent = Intent(this@EditRoomActivity, DeviceMoveActivity::class.java)
                    intent.putExtra("device", device)
                    startActivityForResult(intent, 100)
                }
            })
            holder.image1.apply {
                // Each bind re-enables the icon and hides the spinner. A refresh after a status
                // report therefore ends the waiting state that a tap started.
                if(device.type==0){
                    holder.image1.isEnabled = true
                    holder.progressBar.visibility = View.GONE
                    if(device.online){
                        holder.image1.setOnClickListener(object : ThrottledClickListener(){
                            override fun onThrottledClick(v: View) {
                                // The icon is disabled and the spinner shown until the next bind,
                                // so repeated taps cannot send a second toggle.
                                holder.image1.isEnabled = false
                                holder.progressBar.visibility = View.VISIBLE
                                this@DeviceAdapter.setPosition(position)
                                val operate = if(device.status == 1) 0 else 1
                                HomeService.getInstance(this@EditRoomActivity).sendState(
                                        device.type, device.shortNum, 0, operate)
                            }
                        })
                    }else{
                        setOnClickListener { showDeviceOffline() }
                    }

                }else{
                    // Non-toggle devices show no spinner or third icon. Tapping opens the info
                    // screen only when the device is online.
                    holder.image3.visibility = View.GONE
                    holder.progressBar.visibility = View.GONE
                    setOnClickListener(object : ThrottledClickListener(){
                        override fun onThrottledClick(v: View) {
                            if(!device.online){
                                showDeviceOffline()
                                return
                            }
                            val intent = Intent(this@EditRoomActivity, DeviceInfo2Activity::class.java)
                            intent.putExtra("device", device)
                            startActivityForResult(intent, 105)
                        }
                    })
                }
            }

            return v
        }

        fun setPosition(position: Int) {
            this.position = position
        }

        /**
         * Only progressBar is exposed to the adapter; the other holder views are reached through
         * the base holder.
         */
        private inner class DeviceHolder(view: View) : SectionListAdapter.ViewHolder(view) {
            private val statusIcon = view.findViewById<ImageView>(R.id.iv4)
            private val actionIcon = view.findViewById<ImageView>(R.id.iv5)
            val progressBar: ProgressBar = view.findViewById<ProgressBar>(R.id.pb1)

        }
    }
}
