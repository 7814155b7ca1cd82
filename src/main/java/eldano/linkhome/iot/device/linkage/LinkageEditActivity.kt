/*
 * Edits one device's linkage or multi-control group. The screen reads a Linkage or MutilControl
 * from serializable intent extras, fetches a fresh copy on a background pool, and lists its
 * devices with an extra last row for adding more. mType decides which of the two objects each
 * method reads and writes. Background tasks report back through numeric handler codes handled in
 * handleMessage, or through runOnUiThread when views must be built. Saving sends the edited object
 * as JSON and deleting sends its ids; each closes the screen once the result is accepted.
 */
package eldano.linkhome.iot.device.linkage

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.DeviceListDialog
import eldano.linkhome.iot.component.ExpanddListView
import eldano.linkhome.iot.device.adapter.SwitchAdapter
import eldano.linkhome.model.LinkageDevice
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.ListViewLoadMore
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.click.ThrottledItemClickListener
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools

/**
 * Holds only one edited object at a time in practice, selected by mType, and rebinds the list
 * whenever that object's device list is replaced.
 */
class LinkageEditActivity : AppNavigationActivity() {
    // 0 = editing a MutilControl, 1 = editing a Linkage
    private var mType: Int = 0
    private var mLinkage: eldano.linkhome.model.Linkage? = null
    private var mMutilControl: eldano.linkhome.model.MutilControl? = null

    /**
     * Code 65536 does the first binding after the layout is set, and code 65537 rebinds after
     * getDataIfNeed swaps in the server copy.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            65536 -> {
                if (mType == 1) {
                    // Rebuilds the trigger title from its two parts, for example device title Lamp
                    // and node title Left give Lamp - Left.
                    mLinkage!!.title = mLinkage!!.mDevTitle + " - " + mLinkage!!.mNodeTitle
                    findViewById<TextView>(R.id.tv1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv1).text = String.format("%s %s %s", resources.getString(R.string.`when`), mLinkage!!.title, resources.getString(R.string.open))
                } else {
                    // A multi-control has no trigger device, so the trigger sentence is hidden.
                    findViewById<TextView>(R.id.tv1).visibility = View.GONE
                }
                (findViewById<View>(R.id.lv1) as ListView).adapter = DeviceAdapter(this@LinkageEditActivity, if (mType == 0) mMutilControl!!.devices else mLinkage!!.devices)
            }
            65537 -> {
                val adapter = (this@LinkageEditActivity.findViewById<View>(R.id.lv1) as ListView).adapter
                // Falls back to a new adapter if the refresh arrives before any adapter was set.
                if (adapter == null) {
                    (this@LinkageEditActivity.findViewById<View>(R.id.lv1) as ListView).adapter = DeviceAdapter(this@LinkageEditActivity, if (mType == 0) mMutilControl!!.devices else mLinkage!!.devices)
                } else {
                    // The cast relies on the list wrapping its adapter in a HeaderViewListAdapter,
                    // which ListView does once it has header or footer views.
                    val da = (adapter as HeaderViewListAdapter).wrappedAdapter as DeviceAdapter
                    // Only the list reference is swapped, so the adapter keeps reading the same
                    // object the model now holds.
                    da.replaceDevices(if (mType == 0) mMutilControl!!.devices else mLinkage!!.devices)
                    da.notifyDataSetChanged()
                }
            }

        }
        // Every message, handled here or not, is still passed on to the base class.
        return super.handleMessage(msg)
    }

    /**
     * Runs on the UI thread with candidates from loadData, drops those already present, and shows
     * the rest in a dialog where one tap appends a device.
     */
    private fun addDevice(devices: MutableList<LinkageDevice>) {
        // An empty server result is reported as a message before any filtering is done.
        if (devices.size == 0) {
            sendMessage(obtainMessage(65539, resources.getString(R.string.has_no_allow_device)))
            return
        }
        // drop devices that are already part of this linkage
        val it = devices.iterator()
        while (it.hasNext()) {
            val ll = it.next()
            var flag = false
            // Example: candidates A, B, C against current devices A leaves B and C in the dialog.
            for (ld in if (mType == 0) mMutilControl!!.devices else mLinkage!!.devices) {
                if (ld.isEquals(ll)) {
                    flag = true
                    break
                }
            }
            if (flag) {
                it.remove()
            }
        }
        // Filtering may empty the list, so the same message is shown if every candidate was
        // already present.
        if (devices.size == 0) {
            sendMessage(obtainMessage(65539, resources.getString(R.string.has_no_allow_device)))
            return
        }
        val dlg = DeviceListDialog(this@LinkageEditActivity)
        val view = View.inflate(this@LinkageEditActivity, R.layout.dialog_devices, null)
        val lv1 = view.findViewById<ListView>(eldano.msales.smarthome.R.id.lv1)
        // Each dialog row shows the device's showTitle, centred and in the primary colour.
        lv1.adapter = object : ArrayAdapter<LinkageDevice>(this@LinkageEditActivity, android.R.layout.simple_list_item_1, android.R.id.text1, devices) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView).text = getItem(position)!!.showTitle
                view.setTextColor(resources.getColor(R.color.colorPrimary))
                view.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                return view
            }
        }
        dlg.setContentView(view)
        dlg.show()
        lv1.onItemClickListener = object : ThrottledItemClickListener() {
            override fun onThrottledItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val device = parent.getItemAtPosition(position) as  LinkageDevice
                val lv = this@LinkageEditActivity.findViewById<ExpanddListView>(R.id.lv1)
                val adapter = (lv.adapter as HeaderViewListAdapter).wrappedAdapter as DeviceAdapter
                // Plus builds a new list holding the old rows followed by the picked device, which
                // becomes both the adapter data and the model's list that save later sends.
                val list = adapter.getDevices() + device
                adapter.replaceDevices(list)
                if (mType == 0){
                    mMutilControl!!.devices = list as ArrayList<LinkageDevice>
                }else{
                    // Only the linkage branch tolerates a missing model object here.
                    if (mLinkage != null)
                        mLinkage!!.devices = list as ArrayList<LinkageDevice>
                }
                adapter.notifyDataSetChanged()
                dlg.dismiss()
            }
        }
    }

    /**
     * Ends every load-more request at once, so the list never pages.
     */
    private object LoadMoreListener : ListViewLoadMore.OnLoadingListener {
        override fun onLoadMore(loadMore: ListViewLoadMore) {
            loadMore.finishLoading()
        }

    }

    /**
     * Reads the extras, picks the mode, sets up the list, then starts the first bind and the
     * server refresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getSerializableExtra("linkage") != null)
            mLinkage = intent.getSerializableExtra("linkage") as eldano.linkhome.model.Linkage
        if (intent.getSerializableExtra("mutilControl") != null)
            mMutilControl = intent.getSerializableExtra("mutilControl") as eldano.linkhome.model.MutilControl
        // A MutilControl extra wins: if both extras are present the screen edits the
        // multi-control.
        mType = if (mMutilControl == null) 1 else 0
        setContentView(R.layout.activity_linkage_edit)
        (findViewById<View>(R.id.lv1) as ExpanddListView).setOnLoadingListener(LoadMoreListener)
        sendEmptyMessage(65536)
        getDataIfNeed()
        // The tv2 view deletes the whole linkage or group.
        findViewById<TextView>(R.id.tv2).setOnClickListener { v-> delete() }
        (this.findViewById<View>(R.id.lv1) as ExpanddListView).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            var size = 0
            size = if (mType == 0)
                mMutilControl!!.devices.size
            else
                mLinkage!!.devices.size
            // the last row is the "add new" entry
            if (position == size) {
                loadData()
            }
        }
    }

    /**
     * On a pool thread, asks the server for the current linkage or group by device id, optional
     * node id and the saved house id, then replaces the local object.
     */
    private fun getDataIfNeed() {
        ThreadPools.getTaskPool().execute(Runnable {
            val id = if (mType == 0) mMutilControl?.deviceId else mLinkage?.mDevId
            var nodeId: String? = null
            if (mType == 0 && mMutilControl?.nodeId != null) {
                nodeId = mMutilControl?.nodeId
            } else if (mType == 1 && mLinkage?.mNodeId != null) {
                nodeId = mLinkage?.mNodeId
            }
            if (mType == 1) {
                val r = HomeService.getInstance(this).loadLinkage(id, nodeId, UserSession.getInstance().getSavedHouse()?._id)
                // If the result is rejected the task stops and the intent copy stays in use.
                if (!handleApiResult(r)) {
                    return@Runnable
                }
                val linkage = r.data
                // The titles and house id come from the intent copy and are carried over onto the
                // server copy.
                linkage.houseId = mLinkage!!.houseId
                linkage.mDevTitle = mLinkage!!.mDevTitle
                linkage.mNodeTitle = mLinkage!!.mNodeTitle
                mLinkage!!.houseId = UserSession.getInstance().getSavedHouse()?._id
                mLinkage = linkage
            } else {
                val r = HomeService.getInstance(this).loadMutilControl(id, nodeId, UserSession.getInstance().getSavedHouse()?._id)
                if (!handleApiResult(r)) {
                    return@Runnable
                }
                val control = r.data
                // The display titles and ids come from the intent copy and are kept on the fresh
                // object.
                control.title = mMutilControl!!.title
                control.nodeTitle = mMutilControl!!.nodeTitle
                control.houseId = mMutilControl!!.houseId
                control.deviceId = mMutilControl!!.deviceId
                control.nodeId = mMutilControl!!.nodeId
                mMutilControl = control
            }
            // Asks the UI thread to rebind the list with the replaced object's devices.
            sendEmptyMessage(65537)
        })
    }

    /**
     * Shows a loading message, then fetches the devices that may be added for this mode, device,
     * node and house.
     */
    private fun loadData() {
        sendMessage(obtainMessage(65538, getString(R.string.loading)))
        ThreadPools.getTaskPool().execute(Runnable {
            val id = if (mType == 0) mMutilControl?.deviceId else mLinkage?.mDevId
            var nodeId: String? = null
            if (mType == 0 && mMutilControl!!.nodeId != null) {
                nodeId = mMutilControl?.nodeId
            } else if (mLinkage?.mNodeId != null) {
                nodeId = mLinkage?.mNodeId
            }
            val houseId = UserSession.getInstance().getSavedHouse()?._id
            val r = HomeService.getInstance(this).loadLinkageDevice(mType, id, nodeId, houseId)
            // Code 65543 is sent as soon as the call returns, before the result is checked,
            // whether it succeeded or not.
            sendEmptyMessage(65543)
            if (!handleApiResult(r)) {
                return@Runnable
            }
            // The dialog work builds views, so it is posted to the UI thread.
            this@LinkageEditActivity.runOnUiThread(Runnable {
                val l = r.items
                addDevice(l)
            })
        })
    }

    /**
     * The right navigation button, labelled save in setupNavigation, triggers saving.
     */
    override fun onRightButtonClick() {
        super.onRightButtonClick()
        save()
    }

    /**
     * Stamps the currently saved house id onto the object, sends it as JSON on a pool thread, and
     * leaves the screen if the result is accepted.
     */
    private fun save() {
        sendMessage(obtainMessage(65538, resources.getString(R.string.saving)))
        if (mType == 0) {
            mMutilControl!!.houseId = UserSession.getInstance().getSavedHouse()?._id
            ThreadPools.getTaskPool().execute {
                val r = HomeService.getInstance(this).saveMultiControl(CommonUtils.toJson(mMutilControl))
                sendEmptyMessage(65543)
                if (this@LinkageEditActivity.handleApiResult(r)) {
                    this@LinkageEditActivity.runOnUiThread(Runnable {
                        this@LinkageEditActivity.onBackPressed()
                    })
                }
            }
        } else {
            // Same flow as the multi-control branch, but through the linkage save call.
            mLinkage!!.houseId = UserSession.getInstance().getSavedHouse()?._id
            ThreadPools.getTaskPool().execute {
                val r = HomeService.getInstance(this).saveLinkage(CommonUtils.toJson(mLinkage))
                sendEmptyMessage(65543)
                if (this@LinkageEditActivity.handleApiResult(r)) {
                    this@LinkageEditActivity.runOnUiThread(Runnable {
                        this@LinkageEditActivity.onBackPressed()
                    })
                }
            }
        }
    }

    /**
     * Sends the mode with the device and node ids so the server knows which kind of record to
     * remove; on success the screen closes.
     */
    private fun delete() {
        sendMessage(obtainMessage(65538, resources.getString(R.string.deleting)))
        ThreadPools.getTaskPool().execute {
            val id = if (mType == 0) mMutilControl?.deviceId else mLinkage?.mDevId
            var nodeId: String? = null
            if (mType == 0 && mMutilControl!!.nodeId != null) {
                nodeId = mMutilControl?.nodeId
            } else if (mLinkage?.mNodeId != null) {
                nodeId = mLinkage?.mNodeId
            }
            val r = HomeService.getInstance(this).deleteMultiOrLinkage(mType, id, nodeId)
            sendEmptyMessage(65543)
            if (this@LinkageEditActivity.handleApiResult(r)) {
                this@LinkageEditActivity.runOnUiThread(Runnable {
                    this@LinkageEditActivity.onBackPressed()
                })
            }
        }
    }

    /**
     * Sets the navigation title from the edited object and adds the save button.
     */
    override fun setupNavigation(navigation: NavigationView?) {
        super.setupNavigation(navigation)
        if (intent.getSerializableExtra("linkage") != null)
            mLinkage = intent.getSerializableExtra("linkage") as eldano.linkhome.model.Linkage
        if (intent.getSerializableExtra("mutilControl") != null)
            mMutilControl = intent.getSerializableExtra("mutilControl") as eldano.linkhome.model.MutilControl
        if (mType == 0) {
            // Example: title Kitchen with no node title shows Kitchen; with node title Left it
            // shows Kitchen - Left.
            mMutilControl!!.showTitle = mMutilControl!!.title + if (mMutilControl!!.nodeTitle == null) "" else " - " + mMutilControl!!.nodeTitle
            navigation!!.setTitle(mMutilControl!!.showTitle)
        } else {
            mLinkage!!.title = mLinkage!!.mDevTitle + if (mLinkage!!.mNodeTitle == null) "" else " - " + mLinkage!!.mNodeTitle
            navigation!!.setTitle(mLinkage!!.title)

        }
        navigation!!.setRightButton(resources.getString(R.string.save), null)
    }

    /**
     * Binds the device rows plus one trailing add row, and writes switch changes straight into
     * each LinkageDevice.
     */
    private inner class DeviceAdapter(context: Context, data: List<LinkageDevice>) : SwitchAdapter<LinkageDevice>(context, data) {
        /**
         * Returns the adapter's current list, which addDevice extends with the picked device.
         */
        fun getDevices(): List<LinkageDevice> {
            return data
        }
        fun replaceDevices(devices:  List<LinkageDevice>){
            data = devices
        }
        // one extra row for the "add new" entry
        override fun getCount(): Int {
            return super.getCount() + 1
        }

        override fun getItem(position: Int): LinkageDevice? {
            return getDevice(position)
        }

        /**
         * Index data.size maps to null, which marks the add row for getItem, getItemViewType and
         * getView.
         */
        fun getDevice(position: Int): LinkageDevice? {
            if (position == data.size)
                return null
            else
                return super.getItem(position)
        }

        /**
         * Two view types let ListView recycle add rows and device rows separately, so an add-row
         * view is never handed to a device row.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getItemViewType(position: Int): Int {
            if (getDevice(position) == null)
                return 1
            return 0
        }

        /**
         * New views get a Holder stored in their tag; recycled views already carry one, so the tag
         * cast holds either way.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val type = getItemViewType(position)
            if (convertView == null) {
                if (type == 0) {
                    convertView = super.getView(position, null, parent)
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.adapter_add_new, null)!!
                }
                Holder(convertView)
            }
            val device = getDevice(position)
            val holder = convertView!!.tag as Holder
            if (device == null) {
                if (holder.iconView != null) {
                    // Tapping the add row's icon loads candidates just like tapping the row
                    // itself.
                    holder.iconView!!.setOnClickListener { loadData() }
                }
            } else {
                holder.titleView?.text = device.showTitle
                // Device rows hide the icon, which only the add row uses.
                holder.iconView?.visibility = View.GONE
                // Only linkage rows show the switch, turned on when the device's action is 1;
                // multi-control rows hide it.
                if (mType == 0) {
                    holder.switchView?.visibility = View.GONE
                } else {
                    holder.switchView?.visibility = View.VISIBLE
                    holder.switchView?.setState(device.action == 1)
                }
                holder.switchView?.setOnChangeListener(object : STSwitch.OnSwitchChangeListener {
                    override fun onBeforeToggle(v: View, isChecked: Boolean): Boolean {
                        // The toggle writes 1 or 0 into the device's action, so the choice is kept
                        // when the linkage is saved.
                        device.action = (if (isChecked) 1 else 0)
                        return false
                    }
                })
            }
            return convertView
        }

        /**
         * Caches the row's title, switch and icon views in the row's tag; a lookup yields null if
         * the row layout lacks that view, so callers use safe calls.
         */
        private inner class Holder(v: View) {
            val titleView: TextView?
            val switchView: STSwitch?
            val iconView: ImageView?

            init {
                titleView = v.findViewById<TextView>(eldano.msales.smarthome.R.id.tv1)
                switchView = v.findViewById<STSwitch>(eldano.msales.smarthome.R.id.sw1)
                iconView = v.findViewById<ImageView>(eldano.msales.smarthome.R.id.iv1)
                v.tag = this
            }
        }
    }
}
