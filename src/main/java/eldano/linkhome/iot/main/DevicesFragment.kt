/*
 * Shows the user's devices as a list, loading them from HomeService on a background task pool and
 * rebuilding the adapter through MSG_REFRESH_UI in interceptMessage. The shared devices list is
 * replaced by each successful load and edited in place by HomeService status callbacks, which this
 * fragment registers in createContentView and removes in onDestroyView. Reloads happen on resume,
 * on return to the foreground through dataListener, on pull-to-refresh and after a successful add.
 * Rows open a detail screen, toggle devices that have one child, and offer a delete function
 * behind a confirm dialog.
 */
package eldano.linkhome.iot.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.DeviceChangeListener
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceAddActivity
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.deviceinfo.barbecues.BarbecuesActivity
import eldano.linkhome.model.Device
import eldano.linkhome.pair.control.DeviceStatusListener
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.base.HandleMessageDialog
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.ItemListAdapter
import eldano.sinde.baselibrary.base.components.RefreshListView
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import kotlinx.android.synthetic.main.fragment_devices.view.*

class DevicesFragment : IDevicesFragment(), DeviceStatusListener {

    // Shared by the worker that loads it, the status callbacks that edit its entries, and the UI
    // handler that builds the adapter from it; null until the first successful load.
    private var devices: List<Device>? = null

    // Shows the bar with no back button, the device list title and an add icon as the right
    // button; the icon bitmap is decoded again on each attach.
    override fun attachNavigation(view: NavigationView?) {
        super.attachNavigation(view)
        view?.visibility = View.VISIBLE
        view?.setBackVisibility(View.GONE)
        view?.title = getStringRes(R.string.mine_devices)
        view?.setRightButton(
            null,
            BitmapFactory.decodeResource(hostActivity.resources, R.mipmap.img_add_big)
        )
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_devices, container, false)
        ViewInjector.inject(this, rootView)

        // Empty-state setup is left to interceptMessage rather than done inline.
        sendEmptyMessage(MSG_INIT_UI)

        rootView.lv1.setDivider(resources.getDrawable(R.color.app_style1_line))

        // Paired with removeCallback in onDestroyView, as is the HomeService listener added below.
        AppApplication.getInstance().addCallback(dataListener)

        rootView.lv1.setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh(lv: RefreshListView?) {
                // Pull-to-refresh already shows the list spinner, so the load does not set it
                // again.
                refresh(false)
            }

        })

        HomeService.getInstance(activity).addListener(this)

        rootView.lv1.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Looks up by position in devices, the list the adapter was built from.
                val device = devices!![position]
                // Offline devices stop here with a notice from the host activity instead of
                // opening details.
                if (!device.online) {
                    (hostActivity as AppNavigationActivity).showDeviceOffline()
                    return
                }
                val intent = Intent(activity, DeviceInfo2Activity::class.java)
                // Type 16 goes to BarbecuesActivity; every other type opens DeviceInfo2Activity,
                // and either way the device travels as the device extra.
                if (device.type == 16) {
                    intent.setClass(
                        this@DevicesFragment.activity,
                        BarbecuesActivity::class.java
                    )
                }
                intent.putExtra("device", device)
                // onActivityResult acts only on REQUEST_CODE_ADD, so a return from this screen is
                // picked up by the reload in onResume.
                startActivityForResult(intent, REQUEST_CODE_DELETE)
            }
        }

        // The empty-state button opens the add screen; a successful result reloads the list in
        // onActivityResult.
        rootView.empty_rl.tv1.setOnClickListener(object : ThrottledClickListener() {
            override fun onThrottledClick(v: View?) {
                val intent = Intent(hostActivity, DeviceAddActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_ADD)
            }
        })

        return rootView
    }

    override fun onDeviceStatus(deviceID: String?, shortNum: Int, status: Int) {
        // Devices are matched by id when one is given, else by short number
        val device = if (devices == null) {
            null
        } else if (deviceID == null) {
            devices!!.firstOrNull { it.shortNum == shortNum }
        } else {
            devices!!.firstOrNull { it._id!!.contentEquals(deviceID) }
        }
        // Only status 1 means online, so 0 or 2 both mark the device offline; reports for unknown
        // ids or short numbers are dropped.
        if (device != null) {
            device.online = status == 1
            sendEmptyMessage(MSG_REFRESH_UI)
        }
    }

    // Same lookup as onDeviceStatus, but stores the raw status on the device and the node status
    // on its children.
    override fun onDeviceStatusWithNode(
        deviceID: String?,
        shortNum: Int,
        status: Int,
        nodeId: Int,
        status2: Int
    ) {
        val device = if (devices == null) {
            null
        } else if (deviceID == null) {
            devices!!.firstOrNull { it.shortNum == shortNum }
        } else {
            devices!!.firstOrNull { it._id!!.contentEquals(deviceID) }
        }
        if (device != null) {
            device.status = status
            val children = device.children
            if (children != null && children.isNotEmpty()) {
                if (children.size == 1) {
                    // A single child follows the device status unless it is the reported node
                    val child = children[0]
                    // Example: child nodeId "3", reported nodeId 3 and status2 0 give the child
                    // status 0; with nodeId 5 the child takes the device status instead.
                    child.status = if (child.nodeId!!.contentEquals(nodeId.toString())) status2 else status
                } else {
                    // With several children only the one whose nodeId string equals the reported
                    // number changes; no match leaves every child as it was.
                    children.firstOrNull { it.nodeId.contentEquals(nodeId.toString()) }?.status = status2
                }
            }

            sendEmptyMessage(MSG_REFRESH_UI)
        }
    }

    // Uses the current view, so it must only run while the fragment has one.
    override fun refresh(showLoader: Boolean) {
        loadDevices(showLoader, requireView())
    }

    // A failed call leaves the previous list on screen, since devices and the adapter change only
    // on success.
    private fun loadDevices(showLoader: Boolean, rootView: View) {
        if (showLoader) rootView.lv1.isRefreshing = true
        ThreadPools.getTaskPool().execute(object : Runnable {
            override fun run() {
                val result = HomeService.getInstance(activity).listDevices()
                // handleApiResult decides whether the result counts as success; only then is
                // devices replaced.
                if (handleApiResult(result)) {
                    devices = result.items
                    sendMessage(obtainMessage(MSG_REFRESH_UI, result.items))
                }
                // Posted whatever the outcome, so the spinner is cleared after failures too.
                post(object : Runnable {
                    override fun run() {
                        rootView.lv1.isRefreshing = false
                    }
                })
            }
        })
    }

    // Handles the two UI messages, then still passes every message on to the base class.
    override fun interceptMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_INIT_UI -> {
                // The empty-state artwork is chosen by DeviceUtils.isChinese between two image
                // resources.
                if (DeviceUtils.isChinese(activity)) {
                    requireView().empty_rl.iv1.setImageResource(R.mipmap.img_my_equipment)
                } else {
                    requireView().empty_rl.iv1.setImageResource(R.mipmap.img_my_equipment_en)
                }
                requireView().empty_rl.tv1.setText(R.string.add_device)
            }

            MSG_REFRESH_UI -> {
                val rootView = requireView()
                // Builds a new adapter from devices, not from the message; every sender shown here
                // sends only once devices is non-null.
                rootView.lv1.adapter = DeviceAdapter(hostActivity, devices!!)
                // The empty state shows only when the list has no devices.
                rootView.empty_rl.visibility =
                    if (devices!!.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        return super.interceptMessage(msg)
    }

    // Opens the add screen at once, with the same request code as the empty-state button.
    override fun onInitData() {
        super.onInitData()
        val intent = Intent(hostActivity, DeviceAddActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_ADD)
    }

    // Going to the background is ignored; coming back to the foreground reloads, with the loader
    // shown.
    private val dataListener = object : DeviceChangeListener {
        override fun onEnterBackground() {

        }

        override fun onEnterForeground() {
            refresh(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful add reloads, with the loader; other request codes and results fall
        // through.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_ADD -> refresh(true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AppApplication.getInstance().removeCallback(dataListener)
        HomeService.getInstance(activity).removeListener(this)
    }

    // Reloads without the loader on every resume, which also picks up changes made in screens
    // opened from the list.
    override fun onResume() {
        super.onResume()
        loadDevices(false, requireView())
    }

    // Row adapter over the device list; it also supplies the delete function with its dialog and
    // the toggle for devices with one child.
    private inner class DeviceAdapter(context: Context, data: List<Device>) :
        ItemListAdapter<Any>(context, data) {

        override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_home_device, null)
                DeviceViewHolder(convertView)
            }
            // The cast expects the tag to hold a DeviceViewHolder, either reused or created just
            // above.
            val holder = convertView!!.tag as DeviceViewHolder
            val device = getItem(position) as Device
            // A null title is formatted as the text null rather than left blank.
            val text = "%s".format(device.title)
            holder.text1.text = text
            updateDeviceIcon(device, holder.image1, holder.image3, holder.image2)
            // Only devices with exactly one child get the row tap handling below.
            if (device.children.size == 1) {
                holder.layout1.isEnabled = true
                if (holder.progressBar != null) holder.progressBar.visibility = View.GONE
                // Tapping the row toggles the single switch of an online device
                holder.layout1.setOnClickListener(
                    if (device.online) object : ThrottledClickListener(100) {
                        override fun onThrottledClick(v: View) {
                            ThreadPools.getTaskPool().execute(object : Runnable {
                                override fun run() {
                                    // Online is checked again on the worker, since status
                                    // callbacks can change it after the listener was attached.
                                    if (device.online) {
                                        // State and target node come from the first child when
                                        // there is one, else from the device itself with node 0.
                                        val ss = if (device.hasChildren()) {
                                            device.children[0].status
                                        } else {
                                            device.status
                                        }
                                        val nodeId =
                                            if (device.hasChildren()) device.children[0].nodeId.toInt() else 0
                                        // Sends the opposite state: 1 becomes 0 and any other
                                        // value becomes 1, so 2 gives 1.
                                        val r =
                                            HomeService.getInstance(activity).sendState(
                                                device.type,
                                                device.shortNum,
                                                nodeId,
                                                if (ss == 1) 0 else 1
                                            )
                                        // After a successful send the progress bar is shown on the
                                        // main thread; it is hidden again the next time the row is
                                        // bound.
                                        if (r) {
                                            post(object : Runnable {
                                                override fun run() {
                                                    holder.progressBar?.visibility = View.VISIBLE
                                                }
                                            })

                                        }
                                    }
                                }
                            })
                        }
                    } else null
                )
            } else {
                if (holder.progressBar != null) holder.progressBar.visibility = View.GONE
            }
            return convertView
        }

        /**
         * funcId 0 is the only function handled, matching the single delete text offered below.
         */
        override fun onFunctionStart(what: Int, position: Int, funcId: Int) {
            val device = items[position] as Device
            when (funcId) {
                0 -> showDeleteDialog(device)
            }
        }

        override fun getLeftButtonWidth(what: Int, position: Int): Int {
            return 70
        }

        override fun getRightFunctionTextSize(what: Int, position: Int): Float {
            return 16f
        }

        /**
         * Only rows of view type 0 offer delete; other types get no right-side function.
         */
        override fun getRightFunctionTexts(what: Int, position: Int): Array<String>? {
            if (getItemViewType(position) == 0) {
                val con = getString(R.string.delete)
                return arrayOf(con)
            }
            return null
        }

        /**
         * Confirms, then deletes on the task pool; on success the device is removed from the
         * adapter items on the main thread, and an emptied list sends MSG_REFRESH_UI so the empty
         * state appears. The dialog closes right away, before the delete finishes.
         */
        private fun showDeleteDialog(device: Device) {
            val dialog = HandleMessageDialog(activity)
            dialog.setMessage(getString(R.string.delete_device))
            dialog.setCancelButton(getString(R.string.cancel), null)
            dialog.setSureButton(getString(R.string.sure), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ThreadPools.getTaskPool().execute(object : Runnable {
                        override fun run() {
                            val result = HomeService.getInstance(activity).deleteSecDevice(device._id)
                            if (handleApiResult(result)) {
                                post(object : Runnable {
                                    override fun run() {
                                        items.remove(device)
                                        notifyDataSetChanged()
                                        if (items.size == 0) {
                                            sendEmptyMessage(MSG_REFRESH_UI)
                                        }
                                    }
                                })

                            }
                        }
                    })
                    dialog.dismiss()
                }
            })
            dialog.show()
        }

        /**
         * Adds the progress bar to the views from ViewHolder; text1, layout1 and the images used
         * above come from the base holder.
         */
        private inner class DeviceViewHolder(view: View) : ViewHolder(view) {

            private val image4 = view.findViewById<ImageView>(eldano.msales.smarthome.R.id.iv4)
            private val button4 = view.findViewById<ImageView>(R.id.iv5)
            private val switch1 = view.findViewById<STSwitch>(eldano.msales.smarthome.R.id.sw1)
            val progressBar = view.findViewById<ProgressBar>(eldano.msales.smarthome.R.id.pb1)
        }
    }

    companion object {

        const val MSG_REFRESH_UI = 65537
        private const val MSG_INIT_UI = 65536

    }
}
