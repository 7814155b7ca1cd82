/*
 * Lets the user create or edit a scene, which is a named list of devices with an on/off action for
 * each, and then save or delete it on the server. onCreate takes the scene from the "scene" intent
 * extra, or makes an empty one, and getDataIfNeed then reloads an existing scene on a pool thread
 * before building the list adapter. SceneAdapter shows the scene's devices plus a trailing "add"
 * row, and that row calls fetchDevices, which hands the allowed devices to addDevice on the UI
 * thread. Devices are added, removed and toggled only in local lists and Device objects, and the
 * server sees them only when the save button calls saveScene. Network calls run on ThreadPools,
 * while adapter and dialog work is moved back to the UI thread.
 */
package eldano.linkhome.iot.scene

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.DeviceListDialog
import eldano.linkhome.model.Device
import eldano.linkhome.model.Scene
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.ItemListAdapter
import eldano.sinde.baselibrary.base.components.ListViewLoadMore
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.click.ThrottledItemClickListener
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.PerformAfterOnCreate
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * 场景编辑页面。当新建场景时，scene对象中没有任何数据；当编辑场景时，将scene对象内容初始化到界面，
 * 并从服务器端获取场景信息（其中包含设备信息）后显示。
 * 在添加设备或删除设备的时候在本地操作好列表，完成编辑按下保存按钮时，再更新服务器端对应数据
 */
class EditSceneActivity : AppNavigationActivity() {
    /**
     * Restored across recreation by the AutoSaveInActivity annotation, and set in onCreate before
     * any other method dereferences it with !!.
     */
    @AutoSaveInActivity
    var scene: Scene? = null

    @FindById(id = eldano.msales.smarthome.R.id.et1)
    private var nameEditText: EditText? = null

    @FindById(id = eldano.msales.smarthome.R.id.lv1)
    var deviceListView: ListViewLoadMore? = null

    @FindById(id = eldano.msales.smarthome.R.id.tv1)
    private var emptyView: TextView? = null

    /**
     * Wraps the scene's device list and adds one trailing row for adding a device; swipe buttons
     * delete device rows.
     */
    internal inner class SceneAdapter(context: Context, data: List<Device>) :
        ItemListAdapter<Device>(context, data) {

        // 最后多出一行用于“添加设备”
        override fun getCount(): Int {
            return super.getCount() + 1
        }

        /**
         * Rows before the device count are type 0 (device), and the one extra row is type 1 (add),
         * e.g. 3 devices give positions 0–2 as type 0 and position 3 as type 1.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position < super.getCount()) {
                0
            } else {
                1
            }
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val viewType = getItemViewType(position)
            val holder: Holder
            // Each view type inflates its own layout, so a recycled convertView always matches its
            // type and its Holder can be read back from the tag.
            if (convertView == null) {
                if (viewType == 0) {
                    val item =
                        inflater.inflate(R.layout.adapter_scene_device, null)!!
                    convertView = item
                } else {
                    val item =
                        inflater.inflate(R.layout.adapter_add_new, null)!!
                    convertView = item
                }
                holder = Holder(convertView)
            } else {
                holder = convertView.getTag() as Holder
            }

            if (viewType == 0) {
                val device = getItem(position) as Device
                val ivt = holder.titleView
                ivt?.setText(device.showTitle)

                var swv = holder.switchView
                // The switch shows on when the device's action is 1; the listener is rebound on
                // every call because recycled rows may hold a different device.
                swv?.setState(device.action == 1)
                swv = holder.switchView
                swv?.setOnChangeListener(DeviceSwitchListener(device))
            } else {
                val ivi = holder.iconView
                // Tapping the add row's icon starts the same device fetch as tapping the row
                // itself in onCreate.
                ivi?.setOnClickListener(object : ThrottledClickListener() {
                    override fun onThrottledClick(v: View) {
                        fetchDevices()
                    }
                })
            }
            return convertView
        }

        /**
         * Action 0 is the only handled action: it removes the device at that position and
         * refreshes the list.
         */
        override fun onFunctionStart(group: Int, position: Int, action: Int) {
            val device = items[position] as Device
            if (action == 0) {
                items.remove(device)
                notifyDataSetChanged()
            }
        }

        override fun getLeftButtonWidth(group: Int, position: Int): Int {
            return 70
        }

        override fun getRightFunctionTextSize(group: Int, position: Int): Float {
            return 16F
        }

        /**
         * Only device rows get the delete text, and the add row returns null so it gets no
         * right-side function.
         */
        override fun getRightFunctionTexts(group: Int, position: Int): Array<String>? {
            if (getItemViewType(position) == 0) {
                return arrayOf(this@EditSceneActivity.getString(R.string.delete))
            } else {
                return null
            }
        }

        /**
         * Finds the three child views once and stores itself as the view's tag; each view lookup
         * is nullable because the two layouts may not hold every id.
         */
        private inner class Holder(v: View) {
            var titleView: TextView? = v.findViewById(eldano.msales.smarthome.R.id.tv1)
            var switchView: STSwitch? = v.findViewById(eldano.msales.smarthome.R.id.sw1)
            var iconView: ImageView? = v.findViewById(eldano.msales.smarthome.R.id.iv1)

            init {
                v.tag = this
            }
        }
    }

    /**
     * 去掉场景中已有的设备，然后弹出设备列表，用户选择的设备会添加到场景中并显示在列表里
     * @param devices 可添加的设备列表内容
     */
    private fun addDevice(devices: MutableList<Device>) {
        // Checked twice, once for an empty server list and again after filtering, because
        // filtering can empty a non-empty list.
        if (devices.size == 0) {
            sendMessage(obtainMessage(65539, resources.getString(R.string.has_no_allow_device)))
            return
        }

        // Drops devices already in the scene using equals, e.g. offered [A, B, C] with scene [B]
        // leaves [A, C]; the iterator allows removal while looping.
        val itor = devices.iterator()
        while (itor.hasNext()) {
            val device = itor.next()
            var removed = false
            for (got in scene!!.devices) {
                if (got == device) {
                    removed = true
                }
            }
            if (removed) {
                itor.remove()
            }
        }

        if (devices.size == 0) {
            sendMessage(obtainMessage(65539, resources.getString(R.string.has_no_allow_device)))
            return
        }

        val dialog = DeviceListDialog(this)
        val dialogView = View.inflate(this, R.layout.dialog_devices, null)
        val listView = dialogView.findViewById<View>(eldano.msales.smarthome.R.id.lv1) as ListView
        // Each dialog row shows the device's showTitle centred in the primary colour, in place of
        // the default text.
        listView.adapter = object : ArrayAdapter<Device>(
            this, android.R.layout.simple_list_item_1,
            android.R.id.text1, devices
        ) {
            public override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val v = super.getView(position, convertView, parent)
                val tv = v as TextView
                val d = getItem(position)!!
                tv.text = d.showTitle
                tv.setTextColor(resources.getColor(R.color.colorPrimary))
                tv.gravity = Gravity.CENTER
                return v
            }
        }
        dialog.setContentView(dialogView)

        dialog.show()
        listView.setOnItemClickListener(object : ThrottledItemClickListener() {
            public override fun onThrottledItemClick(parent: AdapterView<*>, clickedView: View, position: Int, id: Long) {
                val item = parent.getItemAtPosition(position)
                val selectedDevice = item as Device
                // The code expects ListViewLoadMore to wrap the adapter in a
                // HeaderViewListAdapter, so it unwraps it to reach the SceneAdapter.
                val sceneAdapter =
                    (deviceListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as SceneAdapter

                // The plus operator builds a new list with the picked device at the end, and the
                // adapter and the scene are then both pointed at that list.
                val devices = sceneAdapter.getItems() + selectedDevice
                sceneAdapter.setItems(devices)
                scene?.devices = devices
                sceneAdapter.notifyDataSetChanged()

                dialog.dismiss()
            }
        })
    }

    /**
     * 场景已存在时，先从服务器端获取当前house下的场景信息，再显示场景设备列表；
     * 新建场景时，直接显示本地场景的设备列表
     */
    @PerformAfterOnCreate
    private fun getDataIfNeed() {
        // A non-empty _id means the scene already exists on the server, so its full data is loaded
        // for the saved house.
        if (!TextUtils.isEmpty(scene!!._id)) {
            ThreadPools.getTaskPool().execute(Runnable {
                val response = HomeService.getInstance(this).loadScene(UserSession.getInstance().getSavedHouse()?._id, scene?._id)
                if (handleApiResult(response)) {
                    // The loaded scene replaces the intent copy; message 65537 then refills the
                    // name field, and the adapter is built on the UI thread from the new device
                    // list.
                    scene = response.data
                    sendEmptyMessage(65537)
                    runOnUiThread(Runnable {
                        deviceListView!!.adapter = SceneAdapter(this@EditSceneActivity, scene!!.devices)
                    })
                }
            })
        } else {
            // A new scene starts with the empty mutable list that onCreate created.
            deviceListView!!.adapter = SceneAdapter(this, scene!!.devices)
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        // 65537：把场景名称显示到输入框
        if (msg.what == 65537) {
            nameEditText!!.setText(scene!!.title)
        }
        return super.handleMessage(msg)
    }

    /**
     * 编辑页面右上角是保存按钮，按下时保存场景
     */
    override fun onRightButtonClick() {
        // The save button is the right navigation button, which setupNavigation labels.
        super.onRightButtonClick()
        saveScene()
    }

    private fun saveScene() {
        val nameView = nameEditText
        // An empty title or a missing saved house stops the save before any scene field is
        // changed.
        val title = nameView!!.text.toString()
        if (TextUtils.isEmpty(title)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_scene_name)))
            return
        }
        val session = UserSession.getInstance()
        val house = session.getSavedHouse()
        if (house == null) {
            sendMessage(obtainMessage(65539, getString(R.string.select_house)))
            return
        }
        scene!!.title = title
        scene!!.houseId = house._id
        sendMessage(obtainMessage(65538, getString(R.string.saving)))
        // 没有_id是新建场景，否则是更新已有场景
        val service = if (TextUtils.isEmpty(scene!!._id)) {
            Runnable {
                val homeService = HomeService.getInstance(this@EditSceneActivity)
                val response = homeService.addScene(CommonUtils.toJson(scene))
                // Sent after the call returns, whatever the result, so it is posted on both
                // success and failure.
                sendEmptyMessage(65543)
                if (handleApiResult(response)) {
                    //更新数据成功后，关闭本页
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        } else {
            Runnable {
                val homeService = HomeService.getInstance(this@EditSceneActivity)
                val response = homeService.updateScene(CommonUtils.toJson(scene))
                sendEmptyMessage(65543)
                if (handleApiResult(response)) {
                    //更新数据成功后，关闭本页
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
        ThreadPools.getTaskPool().execute(service)
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setRightButton(getString(R.string.save), null)
    }

    /**
     * 调用服务器端接口，获取当前house下可加入场景的设备列表，并弹出设备列表，
     * 用户可以选择对应的设备，并将设备添加到场景中，显示到列表中来
     */
    private fun fetchDevices() {
        // Message 65543 is sent after the call whether or not it succeeds, and addDevice runs on
        // the UI thread because it builds and shows a dialog.
        sendMessage(obtainMessage(65538, getString(R.string.loading)))
        ThreadPools.getTaskPool().execute {
            val response = HomeService.getInstance(this@EditSceneActivity).listSceneDevices(
                UserSession.getInstance().getSavedHouse()?._id, scene?._id)
            if (handleApiResult(response)) {
                runOnUiThread(Runnable { addDevice(response.getItems()) })
            }
            sendEmptyMessage(65543)
        }
    }

    @OnClick(ids = intArrayOf(eldano.msales.smarthome.R.id.btn1))
    fun onClick(v: View) {
        deleteScene()
    }

    private fun deleteScene() {
        // Uses the same message, result and finish pattern as saveScene, but sends only the scene
        // id.
        sendMessage(obtainMessage(65538, getString(R.string.deleting)))
        ThreadPools.getTaskPool().execute(Runnable {
            val response = HomeService.getInstance(this@EditSceneActivity).deleteScene(scene?._id)
            sendEmptyMessage(65543)
            if (handleApiResult(response)) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene)
        ViewInjector.inject(this)
        // With no extra, scene stays null and the page goes into create mode below.
        val serializableExtra = intent.getSerializableExtra("scene")
        if (serializableExtra != null) {
            scene = serializableExtra as Scene
        }
        if (scene == null) {
            getNavigationView().setTitle(getString(R.string.add_scenes))
            // A new scene gets an empty mutable device list so that the adapter and addDevice can
            // use scene.devices without a null check.
            scene = Scene()
            scene!!.devices = mutableListOf<Device>()
            // The empty view is hidden for new scenes and shown for existing ones.
            emptyView!!.visibility = View.GONE
        } else {
            getNavigationView().setTitle(getString(R.string.edit_scenes))
            sendEmptyMessage(65537)
            emptyView!!.visibility = View.VISIBLE
        }

        var listView = deviceListView
        // Every load-more request is ended at once, since the whole list is held locally.
        listView!!.setOnLoadingListener(LoadMoreListener)

        listView = deviceListView
        listView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The position equal to the device count is the trailing add row, e.g. with 2
                // devices position 2 opens the device picker.
                if (position == scene!!.devices.size) {
                    fetchDevices()
                }
            }
        })
    }

    /**
     * Writes the switch state to the device as action 1 or 0 before the toggle, so the next save
     * sends it; the return value is false.
     */
    private class DeviceSwitchListener(private val device: Device) : STSwitch.OnSwitchChangeListener {

        override fun onBeforeToggle(view: View, state: Boolean): Boolean {
            device.action = if (state) 1 else 0
            return false
        }
    }

    private object LoadMoreListener : ListViewLoadMore.OnLoadingListener {
        override fun onLoadMore(listView: ListViewLoadMore) {
            listView.finishLoading()
        }
    }
}
