/*
 * Lets the user pick a room for a device that the launching screen passes in, then hands the
 * device and its agent string on to RenameDeviceActivity. Rooms of the saved house are fetched on
 * a worker thread and shown through RoomAdapter. Three actions all lead to addDeviceToRoom:
 * tapping a list row, tapping tv1 (no room), or creating a room through the navigation add button.
 * The device and agent fields are filled in onCreate, before any of these actions can run.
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
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.ExpanddListView
import eldano.linkhome.iot.room.EditRoomActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.Room
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.HSListViewAdapter
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.ListViewLoadMore
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.PerformAfterOnCreate
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

class SelectRoomActivity : AppNavigationActivity() {
    @FindById(id = R.id.lv1)
    val listView: ExpanddListView? = null


    /**
     * Read from the launching intent, given a room id and title by addDeviceToRoom, then forwarded
     * to the rename screen.
     */
    private var device: Device? = null
    /**
     * Passed through unchanged to RenameDeviceActivity.
     */
    private var agent: String? = null

    @PerformAfterOnCreate
    private fun getDataIfNeed() {
        // The house is read on the calling thread; only the network call runs on the pool.
        val house = UserSession.getInstance().getSavedHouse()
        ThreadPools.getTaskPool().execute {
            val result = HomeService.getInstance(this@SelectRoomActivity).listRooms(house?._id)
            // The adapter is replaced on the UI thread, and only when handleApiResult returns true
            // for the result.
            if (handleApiResult(result)) runOnUiThread { listView!!.adapter = RoomAdapter(this@SelectRoomActivity, result.items) }
        }
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.choose_room))
        view.setRightButton(null, BitmapFactory.decodeResource(resources, R.mipmap.img_add_big))
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        // Request code 100 is the one onActivityResult checks, so a newly created room goes
        // straight to the rename step.
        startActivityForResult(Intent(this, EditRoomActivity::class.java), 100)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // The returned "room" extra is cast to a non-null Room, so this path expects
        // EditRoomActivity to put one in the result.
        if (requestCode == 100) {
            val room = data?.getSerializableExtra("room") as Room
            addDeviceToRoom(room)
        }
    }

    private fun addDeviceToRoom(room: Room?) {
        val intent = Intent(this, RenameDeviceActivity::class.java)
        // A null room leaves the device's existing room id and title as they were.
        if (room != null) {
            device?.roomId = room._id
            device?.roomTitle = room.title
        }
        intent.putExtra("agent", agent)
        intent.putExtra("device", device)
        startActivity(intent)
    }

    @OnClick(ids = intArrayOf(R.id.tv1))
    fun onClick(v: View) {
        when(v.id){
            R.id.tv1->{
                addDeviceToRoom(null)
            }
        }
    }

    @OnItemClick(ids = intArrayOf(R.id.lv1))
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val room = parent.getItemAtPosition(position) as Room
        addDeviceToRoom(room)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_room)
        ViewInjector.inject(this)
        // The non-null cast means the launching intent must carry a "device" extra.
        device = intent.getSerializableExtra("device") as Device
        agent = intent.getStringExtra("agent")
        // The whole room list arrives in one call, so load-more only ends the loading state.
        listView!!.setOnLoadingListener(object : ListViewLoadMore.OnLoadingListener {
            override fun onLoadMore(listView: ListViewLoadMore) {
                this@SelectRoomActivity.listView!!.finishLoading()
            }
        })
    }

    private inner class RoomAdapter(context: Context, data: List<Room>) : HSListViewAdapter<Room, Any>(context, data) {

        override fun getItemView(i: Int, view: View?, group: ViewGroup?): View {
            var convertView = view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_roomlist, null)
                // The holder attaches itself to the view as its tag
                Holder(convertView!!)
            }

            // Recycled and new rows both carry a holder in their tag.
            val holder = convertView!!.tag as Holder
            val room = getItem(i) as Room

            holder.text1.text = room.title

            return convertView
        }
    }
}
