/*
 * Shows the rooms of the saved house in one list and the devices of the selected room in an
 * expandable list, and sends on/off commands to devices and their nodes. Loading runs as a chain
 * of task-pool jobs: loadRooms fetches rooms and posts message 1, picks the first room and calls
 * refreshContent, which fetches that room's devices into deviceList and posts message 65537.
 * interceptMessage then builds or updates the room and device adapters from that state.
 * HomeService status callbacks, registered at view creation and removed in onDestroyView, change
 * the Device objects in deviceList in place and post the same 65537 message. Results from started
 * screens reload rooms for request code 101 and devices for REQUEST_CODE_UPDATE.
 */
package eldano.linkhome.iot.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import eldano.linkhome.HomeService
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.IRefreshListView
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.DeviceSelectActivity
import eldano.linkhome.iot.device.deviceinfo.barbecues.BarbecuesActivity
import eldano.linkhome.iot.house.HouseActivity
import eldano.linkhome.iot.room.DeviceMoveActivity
import eldano.linkhome.iot.room.EditRoomActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.linkhome.model.House
import eldano.linkhome.model.Room
import eldano.linkhome.pair.control.DeviceStatusListener
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.click.ThrottledItemClickListener
import eldano.sinde.baselibrary.base.HandleMessageDialog
import eldano.sinde.baselibrary.base.components.ExpandableFunctionAdapter
import eldano.sinde.baselibrary.base.components.ISwipeRefreshLayout
import eldano.sinde.baselibrary.base.components.ListItemView
import eldano.sinde.baselibrary.base.components.RefreshListView
import eldano.sinde.baselibrary.base.components.SlideItemAdapter
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools

import java.util.ArrayList
import java.util.Calendar

/**
 * Both pool jobs and message handling read and write deviceList and currentRoom, so every redraw
 * goes through message 65537 and reads deviceList at that moment rather than the message payload.
 */
class HomeFragment : IHomeFragment(), DeviceStatusListener {
    /**
     * Null until the first device load; the status callbacks skip their search while it is null.
     * The same list object is handed to DeviceMutilAdapter, so in-place changes to its devices
     * show on the next redraw.
     */
    private var deviceList: List<Device>? = null
    /**
     * When null, refreshContent loads rooms instead of devices. Every successful loadRooms resets
     * it to the first room, and room clicks set it directly.
     */
    var currentRoom: Room? = null
    private var lastUpdateTime: Long = 0

    /**
     * Reloads rooms only when the pulled list is the room list lv1 of the current view.
     */
    private val refreshListener = object : RefreshListView.OnRefreshListener {
        override fun onRefresh(refreshView: RefreshListView) {
            if (refreshView == view?.findViewById<IRefreshListView>(R.id.lv1)) {
                loadRooms()
            }
        }
    }

    override fun createContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        var rootView = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_home, container, false)

        rootView.findViewById<IRefreshListView>(R.id.lv1).setDivider(resources.getDrawable(R.color.app_style1_line))
        rootView.findViewById<IRefreshListView>(R.id.lv1).setOnRefreshListener(refreshListener)

        // A null indicator removes the default expand arrow from the device groups.
        rootView.findViewById<ExpandableListView>(R.id.eplv1).setGroupIndicator(null)

        // A swipe reloads the devices of the current room, or the rooms when none is selected yet.
        rootView.findViewById<ISwipeRefreshLayout>(R.id.sw1).setOnRefreshListener {
            refreshContent()
        }

        // Starts the async load chain before the status listener is added. Callbacks that arrive
        // before deviceList is set find nothing and post no message.
        loadRooms()
        HomeService.getInstance(activity).addListener(this)


        rootView.findViewById<IRefreshListView>(R.id.lv1).setOnItemClickListener(object : ThrottledItemClickListener() {
            override fun onThrottledItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Positions below the parent's count minus two select a room; the rest open
                // EditRoomActivity. For example, with a parent count of 5, positions 0 to 2 select
                // a room and 3 or 4 open the editor.
                if (position < parent.count - 2) {
                    currentRoom = parent.getItemAtPosition(position) as Room
                    // The device list is reloaded for the new room, then the room adapter is
                    // notified so createItemView moves the highlight to it.
                    refreshContent()
                    ((requireView().findViewById(R.id.lv1) as IRefreshListView)
                        .getAdapter() as RoomAdapter).notifyDataSetChanged()
                } else {
                    val intent = Intent()
                    intent.setClass(hostActivity, EditRoomActivity::class.java)
                    // Request code 101 makes an OK result reload the rooms in onActivityResult.
                    startActivityForResult(intent, 101)
                }

            }
        })

        // 设置点击事件监听器，处理点击事件
        rootView.findViewById<ExpandableListView>(R.id.eplv1).setOnChildClickListener(object :
            ExpandableListView.OnChildClickListener {
            // Toggles one node of a multi-node device. A node can only be toggled while its parent
            // device is online; for an offline device a toast is shown and nothing is sent.
            override fun onChildClick(parent: ExpandableListView?, earlyView: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                val adapter: DeviceMutilAdapter = parent?.expandableListAdapter as DeviceMutilAdapter
                val deviceChild: DeviceChild = adapter.getChild(groupPosition, childPosition) as DeviceChild
                val device: Device = adapter.getGroup(groupPosition) as Device
                if (device.online) {
                    // The row's itemView carries the IHolder that buildChildView created and
                    // stored as its tag.
                    val holder: DeviceMutilAdapter.IHolder? =
                        (earlyView as ListItemView).itemView!!.getTag() as DeviceMutilAdapter.IHolder

                    // The spinner shows until the next redraw, because buildChildView hides it
                    // again.
                    if(holder!!.progressBar != null) {
                        holder!!.progressBar!!.visibility = View.VISIBLE
                    }
                    // For device type 2, a node whose status is 1 is left alone and no command is
                    // sent.
                    if (device.type == 2 && deviceChild.status == 1) {
                        return false
                    }
                    // The command goes out on the task pool. The new state is 0 when the node is
                    // at 1, and 1 for any other value, so an unknown status of 2 sends 1. nodeId
                    // must be non-null and numeric, or the job throws.
                    ThreadPools.getTaskPool().execute(object : Runnable {
                        override fun run() {
                            val status: Int
                            status = if (deviceChild.status == 1) {
                                0
                            } else {
                                1
                            }
                            HomeService.getInstance(activity).sendState(
                                device.type, device.shortNum,
                                deviceChild.nodeId!!.toInt(), status
                            )
                        }
                    })
                    lastUpdateTime = System.currentTimeMillis()
                    CommonUtils.logError(this@HomeFragment.javaClass, "id:" + device._id)
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.device_is_outline), Toast.LENGTH_LONG).show()
                }
                // Returning false lets the list go on with its default child-click handling.
                return false
            }
        })


        // The house screen also uses request code 101, so choosing a house reloads the rooms.
        rootView.findViewById<ImageView>(R.id.iv2).setOnClickListener {
            val intent = Intent(hostActivity, HouseActivity::class.java)
            startActivityForResult(intent, 101)
        }

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        // AM_PM is 0 before noon, giving the morning text; from noon onward the afternoon text is
        // shown. The greeting is chosen once, when the view is created.
        if (calendar.get(Calendar.AM_PM) == 0) {
            rootView.findViewById<TextView>(R.id.tv1).setText(getString(R.string.morning))
        } else {
            rootView.findViewById<TextView>(R.id.tv1).setText(getString(R.string.good_afternoon))
        }
        return rootView
    }

    /**
     * Finds the first device whose shortNum matches when deviceId is null, or whose _id matches
     * otherwise. It then sets online to true only for status 1, so a status of 0 marks the device
     * offline. Only the first match changes, and a redraw is posted only when a match is found.
     */
    override fun onDeviceStatus(deviceId: String?, shortNum: Int, status: Int) {

        var sendMsg: Boolean = false
        if (deviceList != null) {
            val iterator = deviceList!!.iterator()
            while (iterator.hasNext()) {
                val device = iterator.next()
                var hasFound = false
                if (deviceId == null) {
                    hasFound = device.shortNum == shortNum
                } else {
                    // Every device in the list must have a non-null _id when a deviceId is given.
                    hasFound = device._id!!.contentEquals(deviceId)
                }
                if (hasFound) {
                    device.online = status == 1
                    sendMsg = true
                    break
                }
            }
        }
        if (sendMsg) {
            sendEmptyMessage(65537)
        }
    }

    /**
     * Stores deviceStatus on the matched device, then updates its nodes; the online flag is left
     * unchanged. A device with one node gets nodeStatus when that node's id equals node as text,
     * and deviceStatus otherwise. With several nodes, only the node whose id matches changes. For
     * example, node 3 against node ids "1" and "3" updates only "3".
     */
    override fun onDeviceStatusWithNode(
        deviceId: String?,
        shortNum: Int,
        deviceStatus: Int,
        node: Int,
        nodeStatus: Int
    ) {
        var sendMsg: Boolean = false
        if (deviceList != null) {
            for (device in deviceList!!) {
                var hasFound = false
                if (deviceId != null) {
                    hasFound = device._id!!.contentEquals(deviceId)
                } else hasFound = device.shortNum == shortNum
                if (hasFound) {
                    device.status = deviceStatus
                    if (device.children != null && device.children!!.size > 0) {
                        if (device.children!!.size == 1) {
                            if (device.children!![0].nodeId!!.contentEquals(node.toString())) {
                                device.children!![0].status = nodeStatus
                            } else {
                                device.children!![0].status = deviceStatus
                            }
                        } else {
                            for (deviceChild in device.children!!) {
                                if (deviceChild.nodeId.contentEquals(node.toString())) {
                                    deviceChild.status = nodeStatus
                                    break
                                }
                            }
                        }
                    }
                    sendMsg = true
                    break
                }
            }
        }

        if (sendMsg) {
            sendEmptyMessage(65537)
        }
    }



    /**
     * On success, a null item list becomes an empty list, so deviceList is non-null before 65537
     * is posted. Nothing is posted when handleApiResult rejects the result.
     */
    override fun refreshContent() {
        if (currentRoom == null) {
            loadRooms()
        } else {
            object : Runnable {
                override fun run() {
                    var rp: ApiResult<Device> = HomeService.getInstance(
                        activity
                    ).listRoomDevices(UserSession.getInstance().getSavedHouse()?._id, currentRoom?._id)
                    if (handleApiResult(rp)) {
                        deviceList = if (rp.items == null) ArrayList<Device>() else rp.items
                        sendMessage(obtainMessage(65537, rp.items))
                    }
                }
            }.let { ThreadPools.getTaskPool().execute(it) }
        }

    }

    /**
     * Runs on the task pool. Without a saved house it falls back to loadHomeData. With rooms, it
     * posts them as message 1, stamps each room with the house id that the room delete passes to
     * deleteRoom, then selects the first room and loads its devices. Every reload, including after
     * a 101 result, therefore selects the first room again.
     */
    fun loadRooms() {
        object : Runnable {
            override fun run() {
                val currentHouse = UserSession.getInstance().getSavedHouse()
                if (currentHouse != null) {
                    val rp: ApiResult<Room> =
                        HomeService.getInstance(activity).listRooms(currentHouse._id)
                    if (handleApiResult(rp)) {
                        sendMessage(obtainMessage(1, rp.items))
                        if (rp.getItems()!!.size > 0) {
                            val i: Iterator<Room> = rp.getItems()!!.iterator()
                            while (i.hasNext()) {
                                i.next().houseId = currentHouse._id
                            }
                            currentRoom = rp.getItems()!![0]
                            refreshContent()
                        } else {
                            // With no rooms, deviceList becomes empty and message 2 is posted.
                            // interceptMessage does not handle that code and passes it to the base
                            // class.
                            deviceList = ArrayList<Device>()
                            sendMessage(obtainMessage(2, deviceList))
                        }
                    }
                } else {
                    loadHomeData()
                }
            }
        }.let { ThreadPools.getTaskPool().execute(it) }
    }

    /**
     * Fetches the houses when none is saved, saves the first one and reloads rooms. If the server
     * returns no house, the chain stops there.
     */
    private fun loadHomeData() {
        if (UserSession.getInstance().getSavedHouse() == null) {
            object : Runnable {
                override fun run() {
                    val rp: ApiResult<House> = HomeService.getInstance(activity).loadHouse()
                    // The size check runs only after handleApiResult accepts the result, so
                    // getItems is not dereferenced on a failed call.
                    if (handleApiResult(rp) && rp.getItems()!!.size > 0) {
                        UserSession.getInstance().saveHouse(rp.getItems()!![0])
                        loadRooms()
                    }
                }
            }.let { ThreadPools.getTaskPool().execute(it) }
        } else {
            loadRooms()
        }
    }

    /**
     * Every branch yields false, so the base class also receives each message after this handling.
     */
    override fun interceptMessage(msg: Message?): Boolean {
        val intercept = when (msg?.what) {
            1 -> {
                // Message 1 replaces the room adapter with a new one on every room load and ends
                // the pull-to-refresh spinner.
                requireView().findViewById<IRefreshListView>(R.id.lv1).setAdapter(
                    RoomAdapter(
                        requireActivity(), msg!!.obj as List<Room>
                    )
                )
                requireView().findViewById<IRefreshListView>(R.id.lv1).setRefreshing(
                    false
                )

                false
            }

            // An existing device adapter is given the current deviceList and notified; otherwise
            // one is created. deviceList is non-null here because every post of 65537 happens only
            // after it has been set.
            65537 -> {
                requireView().findViewById<ISwipeRefreshLayout>(R.id.sw1).setRefreshing(false)
                var deviceMutilAdapter: DeviceMutilAdapter?;
                if (requireView().findViewById<ExpandableListView>(R.id.eplv1).getExpandableListAdapter() != null
                ) {
                    deviceMutilAdapter = requireView().findViewById<ExpandableListView>(R.id.eplv1)
                        .getExpandableListAdapter()!! as DeviceMutilAdapter
                    deviceMutilAdapter.updateData(deviceList!!)
                    deviceMutilAdapter.notifyDataSetChanged()
                } else {
                    deviceMutilAdapter = DeviceMutilAdapter(requireActivity(), deviceList)
                    requireView().findViewById<ExpandableListView>(R.id.eplv1)
                        .setAdapter(deviceMutilAdapter)
                }
                // Groups are expanded again after each redraw so multi-node children stay visible.
                deviceMutilAdapter.expandAllGroups()
                false
            }

            else -> {
                false
            }
        }
        return if (!intercept) {
            super.interceptMessage(msg)
        } else {
            intercept
        }
    }

    /**
     * Shows one group per device plus a trailing group for adding a device. For example, 3 devices
     * give groupCount 4, and group 3 is the add row with type 1.
     */
    private inner class DeviceMutilAdapter(context: Context, private var deviceList: List<Device>?) : ExpandableFunctionAdapter(context) {

        override fun getDrawColor(): Int {
            return resources.getColor(R.color.app_style1_line)
        }

        override fun getRightColors(groupPosition: Int, childPosition: Int): IntArray? {
            return intArrayOf(Color.GRAY, Color.RED)
        }

        override fun getGroupTypeCount(): Int {
            return 2
        }

        override fun getGroupType(groupPosition: Int): Int {
            // A position equal to the list size is the extra add group, type 1; all device rows
            // are type 0.
            return if (deviceList!!.size == groupPosition) 1 else 0
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // Children are shown only when multi-device mode is on, the group is a device, the
            // device has more than one node and its type is neither 14 nor 15. The count is then
            // multis, so getChild requires the children list to hold at least that many entries.
            return if (UserSession.getInstance().isMultiDeviceEnabled() && getGroupType(groupPosition) == 0 ) {
                if (deviceList!![groupPosition].multis > 1
                    && deviceList!![groupPosition].type != 14
                    && deviceList!![groupPosition].type != 15
                ) deviceList!![groupPosition].multis else 0
            } else 0
        }

        override fun getGroup(groupPosition: Int): Any {
            return deviceList!![groupPosition]
        }

        override fun getGroupCount(): Int {
            return deviceList!!.size + 1
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return deviceList!![groupPosition].getChildren()!![childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Hides the spinner the child click may have shown, then picks the icon from the node
         * status: 0 closed, 1 open, 2 unknown. Every node of an offline device shows the unknown
         * icon.
         */
        override fun buildChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View? {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_device_child_list, null
                )
                // The IHolder constructor stores itself as the view's tag, which the getTag cast
                // below relies on.
                IHolder(convertView!!)
            }
            val holder = convertView!!.getTag() as IHolder
            holder.progressBar?.setVisibility(View.GONE)
            val child = deviceList!![groupPosition].getChildren()!![childPosition]
            val device = getGroup(groupPosition) as Device
            if (device.online) {
                if (child.status == 0) {
                    if (holder.iconView != null) holder.iconView!!.setImageResource(R.mipmap.img_chazuo_close)
                } else if (child.status == 1) {
                    if (holder.iconView != null) holder.iconView!!.setImageResource(R.mipmap.img_chazuo_open)
                } else if (child.status == 2) {
                    if (holder.iconView != null) holder.iconView!!.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            } else {
                if (holder.iconView != null) holder.iconView!!.setImageResource(R.mipmap.img_chazuo_unknow)
            }
            holder.titleView?.setText(child.title)
            return convertView
        }

        /**
         * Inflates a device row or an add row by group type. The two group types keep recycled
         * views of different layouts apart.
         */
        override fun buildGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View? {
            val groupType = getGroupType(groupPosition)
            var convertView: View? = convertView
            if (convertView == null) {
                if (groupType == 0) {
                    convertView = LayoutInflater.from(context).inflate(
                        R.layout.adapter_home_device, null
                    )

                } else {
                    convertView = LayoutInflater.from(context).inflate(
                        R.layout.adapter_add_new, null
                    )
                }
                IHolder(convertView!!)
            }
            val holder = convertView!!.getTag() as IHolder
            if (groupType == 0) {
                val device = getGroup(groupPosition) as Device
                holder.titleView?.setText(device.title)
                updateDeviceIcon(device, holder.iconView!!, holder.arrowView!!, holder.statusView!!)
                // Only a device with exactly one node gets a direct toggle on its action area;
                // other devices just hide the spinner.
                if (device.getChildren()!!.size == 1) {
                    holder.actionLayout?.isEnabled = true
                    holder.progressBar?.visibility = View.GONE
                    if (device.online) {
                        // The click re-checks online because status callbacks can change the same
                        // Device object after binding. It sends the opposite of device.status: 1
                        // becomes 0, and any other value becomes 1. The node id comes from the
                        // first child, or is 0 when there are no children.
                        holder.actionLayout?.setOnClickListener(object : ThrottledClickListener(100) {
                            override fun onThrottledClick(v: View) {
                                if (device.online) {
                                    if (device.hasChildren()) {
                                        HomeService.getInstance(activity).sendState(
                                            device.type,
                                            device.shortNum,
                                            device.children!![0].nodeId!!.toInt(),
                                            if (device.status == 1) 0 else 1
                                        )
                                    } else {
                                        HomeService.getInstance(activity).sendState(
                                            device.type,
                                            device.shortNum,
                                            0,
                                            if (device.status == 1) 0 else 1
                                        )
                                    }
                                    holder.progressBar?.visibility = View.VISIBLE
                                }
                            }
                        })
                    } else {
                        // Clears any listener left on a recycled view, so an offline device's row
                        // does nothing when tapped.
                        holder.actionLayout?.setOnClickListener(null)
                    }
                } else {
                    holder.progressBar?.visibility = View.GONE
                }
            } else {
                // The add row opens DeviceSelectActivity for the current room; an OK result
                // reloads that room's devices.
                convertView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent()
                        intent.setClass(hostActivity, DeviceSelectActivity::class.java)
                        intent.putExtra("type", 1)
                        intent.putExtra("room", currentRoom)
                        startActivityForResult(intent, REQUEST_CODE_UPDATE)
                    }
                })
            }
            return convertView
        }

        /**
         * Function index 0 moves an online device to another room, and any other index asks to
         * delete it.
         */
        override fun onFunctionStart(groupPosition: Int, childPosition: Int, functionIndex: Int) {
            val device = getGroup(groupPosition) as Device
            if (functionIndex == 0) {
                //move device
                if (device.online) {
                    val intent = Intent(requireActivity(), DeviceMoveActivity::class.java)
                    intent.putExtra("device", device)
                    startActivityForResult(intent, REQUEST_CODE_UPDATE)
                } else {
                    (hostActivity as AppNavigationActivity).showDeviceOffline()
                }
            } else {
                showDeleteDeviceDialog(device)
            }
        }

        /**
         * Opens the detail screen of an online device; type 16 opens BarbecuesActivity instead. An
         * OK result reloads the room's devices.
         */
        override fun onViewUpdated(groupPosition: Int, groupItem: View) {
            val device = deviceList!![groupPosition]
            if (device.online) {
                val intent = Intent(requireActivity(), DeviceInfo2Activity::class.java)
                if (device.type == 16) {
                    intent.setClass(requireActivity(), BarbecuesActivity::class.java)
                }
                intent.putExtra("device", device)
                startActivityForResult(intent, REQUEST_CODE_UPDATE)
            } else {
                (hostActivity as AppNavigationActivity).showDeviceOffline()
            }
        }

        /**
         * Swaps only the reference; callers must notify the adapter afterward.
         */
        fun updateData(deviceList: List<Device>) {
            this.deviceList = deviceList
        }

        /**
         * Only device group rows, passed with childPosition -1, get the move and delete actions;
         * node rows and the add row get none.
         */
        override fun getRightTexts(groupPosition: Int, childPosition: Int): Array<String?>? {
            return if (getGroupType(groupPosition) == 0 && childPosition == -1) arrayOf(
                getString(R.string.move), getString(R.string.delete)
            ) else null
        }

        /**
         * The dialog closes as soon as the job is queued, without waiting for the server. On
         * success the device is removed from the held list, which is also the fragment's
         * deviceList; this requires that list to be mutable at runtime.
         */
        private fun showDeleteDeviceDialog(device: Device) {
            val deletePopWinow: HandleMessageDialog = HandleMessageDialog(requireActivity())
            deletePopWinow.setMessage(getString(R.string.delete_device))
            deletePopWinow.setCancelButton(
                getString(R.string.cancel),
                null
            )
            deletePopWinow.setSureButton(
                getString(R.string.sure),
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        object : Runnable {
                            override fun run() {
                                val rp = HomeService.getInstance(activity).deleteSecDevice(device._id)
                                if (handleApiResult(rp)) {
                                    // The server call runs on the pool, and the list change and
                                    // notify run back on the UI thread through post.
                                    post(object : Runnable {
                                        override fun run() {
                                            val list = deviceList as MutableList<Device>
                                            list.remove(device)
                                            deviceList = list
                                            notifyDataSetChanged()
                                        }
                                    })
                                }
                            }
                        }.let { ThreadPools.getTaskPool().execute(it) }
                        deletePopWinow.dismiss()
                    }
                })
            deletePopWinow.show()
        }

        fun expandAllGroups() {
            // Stops one short of groupCount so the trailing add group is not expanded. With 3
            // devices, groups 0 to 2 are expanded.
            for (i in 0 until groupCount - 1) {
                requireView().findViewById<ExpandableListView>(R.id.eplv1).expandGroup(i)
            }
        }

        /**
         * All fields are nullable because the device, child and add layouts do not all contain
         * every view. The holder tags the view with itself for later getTag lookups.
         */
        inner class IHolder(v: View) {
            var titleView: TextView?
            var iconView: ImageView?
            var statusView: ImageView?
            var actionLayout: LinearLayout?
            var progressBar: ProgressBar?
            var arrowView: ImageView?

            init {
                titleView = v.findViewById<TextView>(eldano.msales.smarthome.R.id.tv1)
                iconView = v.findViewById<ImageView>(eldano.msales.smarthome.R.id.iv1)
                statusView = v.findViewById<ImageView>(eldano.msales.smarthome.R.id.iv2)
                arrowView = v.findViewById<ImageView>(eldano.msales.smarthome.R.id.iv3)
                actionLayout = v.findViewById<LinearLayout>(eldano.msales.smarthome.R.id.ll1)
                progressBar = v.findViewById<ProgressBar>(eldano.msales.smarthome.R.id.pb1)
                v.tag = this
            }
        }
    }


    /**
     * Lists the rooms plus one trailing row for adding a room. With 2 rooms, getCount is 3 and
     * position 2 has view type 1.
     */
    private inner class RoomAdapter(context: Context, data: List<Room>) : SlideItemAdapter<Any>(context, data) {

        /**
         * Index 0 confirms, then deletes the room on the task pool and reloads rooms on success.
         * Index 1 edits the room with request code 101.
         */
        override fun onFunctionStart(groupIndex: Int, position: Int, functionIndex: Int) {
            val room = getItem(position) as Room
            if (functionIndex == 0) {
                val deletePopWinow: HandleMessageDialog = HandleMessageDialog(requireActivity())
                deletePopWinow.setMessage(getString(R.string.delete_room))
                deletePopWinow.setCancelButton(
                    getString(R.string.cancel),
                    null
                )
                deletePopWinow.setSureButton(
                    getString(R.string.sure),
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val runnable: Runnable = object : Runnable {
                                override fun run() {
                                    val rp =
                                        HomeService.getInstance(activity).deleteRoom(room.houseId, room._id)
                                    if (handleApiResult(rp)) {
                                        loadRooms()
                                    }
                                }
                            }
                            ThreadPools.getTaskPool().execute(runnable)
                            deletePopWinow.dismiss()
                        }
                    })
                deletePopWinow.show()
            } else if (functionIndex == 1) {
                val intent = Intent(hostActivity, EditRoomActivity::class.java)
                intent.putExtra("room", room)
                startActivityForResult(intent, 101)
            }
        }

        /**
         * The texts are in the same order as the indices handled in onFunctionStart: delete at 0,
         * edit at 1. The add row has none.
         */
        override fun getRightFunctionTexts(groupIndex: Int, position: Int): Array<String?>? {
            return if (getItemViewType(position) == 0) {
                arrayOf<String?>(
                    getString(R.string.delete),
                    getString(R.string.edit)
                )
            } else {
                null
            }
        }

        override fun getCount(): Int {
            return super.getCount() + 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position < super.getCount()) 0 else 1
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val type = getItemViewType(position)
            if (convertView == null) {
                if (type == 0) {
                    convertView = inflater.inflate(R.layout.adapter_home_room, null)
                } else {
                    convertView = inflater.inflate(R.layout.adapter_add_new, null)
                }
                // The getTag cast below relies on Holder's constructor storing itself as the
                // view's tag.
                SlideItemAdapter.Holder(convertView)
            }
            val holder = convertView!!.getTag() as SlideItemAdapter.Holder
            if (type == 0) {
                val room = getItem(position) as Room
                holder.text1.setText(room.title)
                // Highlights the room equal to currentRoom, or the first row while no room is
                // selected.
                convertView.setBackgroundResource(
                    if ((currentRoom == null && position == 0) || currentRoom == room) R.color.half_black_22 else R.color.transparent
                )
            } else {
                // The listener is set again on every bind of the add row.
                holder.image1.setOnClickListener(object : ThrottledClickListener() {
                    override fun onThrottledClick(v: View) {
                        val intent = Intent(hostActivity, EditRoomActivity::class.java)
                        startActivityForResult(intent, 101)
                    }
                })
            }
            return convertView
        }
    }

    /**
     * Non-OK results are ignored. Code 101, from room and house screens, reloads the rooms and
     * reselects the first one; REQUEST_CODE_UPDATE reloads only the current room's devices.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK != resultCode) {
            return
        }
        when (requestCode) {
            101 -> {
                loadRooms()
            }
            REQUEST_CODE_UPDATE -> {
                refreshContent()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with addListener in createContentView so status callbacks stop once the view is
        // gone.
        HomeService.getInstance(activity).removeListener(this)
    }

    companion object {
        /**
         * Shared by the add-device, move-device and device-detail screens.
         */
        private const val REQUEST_CODE_UPDATE = 105
    }
}
