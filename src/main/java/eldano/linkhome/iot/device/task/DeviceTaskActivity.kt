/*
 * Shows a device's schedule timers in a list, loading them off the main thread and letting the
 * user add, edit, delete and enable or disable them. onCreate reads the device, node id and title
 * from the intent and injects the views. The @PerformAfterOnCreate method then fetches schedules
 * on the task pool and posts them as a message, so handleMessage builds a TimerAdapter on the UI
 * thread. Add and edit screens are started for a result, and a RESULT_OK return or a new intent
 * reloads the list and passes RESULT_OK on to this screen's caller. The adapter deletes rows and
 * sends switch toggles to the server, undoing a toggle locally when the request fails.
 */
package eldano.linkhome.iot.device.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Message
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.Timer
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.ItemListAdapter
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DateUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.PerformAfterOnCreate
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import java.io.Serializable
import java.lang.ref.SoftReference
import java.text.ParseException

/**
 * Background work touches views only by posting through sendMessage to handleMessage or through
 * runOnUiThread.
 */
class DeviceTaskActivity : AppNavigationActivity() {

    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    /**
     * Shown when there are no timers; both the load branch of handleMessage and the adapter's
     * delete path update it.
     */
    @FindById(id = R.id.empty_rl)
    var emptyLayout: RelativeLayout? = null

    @FindById(id = R.id.iv1)
    private var imageView: ImageView? = null

    @FindById(id = R.id.tv1)
    private var titleView: TextView? = null

    /**
     * Set from the "device" extra in onCreate and dereferenced with !! almost everywhere, so it
     * must be non-null before any other method runs.
     */
    private var device: Device? = null
    /**
     * The last list loaded from the server; it stays null until the first load and feeds the limit
     * of 8 in onRightButtonClick.
     */
    private var timers: List<Timer>? = null
    /**
     * Passed to the server and to the next screens only when device.multis is above 1.
     */
    private var nodeId: String? = null

    /**
     * Runs after onCreate and again after a RESULT_OK result or a new intent. With multis 2 it
     * sends nodeId, and with multis 1 it sends null. If handleApiResult returns false no message
     * is posted and the shown list stays as it was.
     */
    @PerformAfterOnCreate
    private fun reloadTimers() {
        ThreadPools.getTaskPool().execute(Runnable {
            val service = HomeService.getInstance(this@DeviceTaskActivity)
            val result: ApiResult<Timer>
            if (device!!.multis > 1) {
                result = service.listSchedules(device?._id, nodeId)
            } else {
                result = service.listSchedules(device?._id, null)
            }
            if (handleApiResult(result)) {
                // The items travel as msg.obj and are picked up by the 65537 branch of
                // handleMessage.
                sendMessage(obtainMessage(65537, result.items))
            }
        })
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        // The right button gets an image and no text; its clicks arrive in onRightButtonClick.
        view!!.setRightButton(null, BitmapFactory.decodeResource(resources, eldano.linkhome.iot.R.mipmap.img_add_big))
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            65536 -> {
                // Chooses the Chinese or English empty-state image from DeviceUtils.isChinese.
                imageView!!.setImageResource(if (DeviceUtils.isChinese(this)) eldano.linkhome.iot.R.mipmap.img_my_timing_list else eldano.linkhome.iot.R.mipmap.img_my_timing_list_en)
                titleView!!.setText(eldano.linkhome.iot.R.string.add_timer_task)
            }
            65537 -> {
                // Each load builds a new adapter, so the old adapter's row cache and switch
                // listeners are dropped with it.
                val list = msg.obj as List<Timer>
                this.timers = list
                listView!!.adapter = TimerAdapter(this@DeviceTaskActivity, timers!!)
                emptyLayout!!.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        return super.handleMessage(msg)
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        // With 8 or more timers loaded, no screen opens and a message carrying the timer_task_over
        // text is sent instead. A null list, before the first load, does not block.
        if (timers != null && timers!!.size >= 8) {
            sendMessage(obtainMessage(65539, getString(eldano.linkhome.iot.R.string.timer_task_over)))
            return
        }
        val intent = Intent(this, DeviceTaskWayActivity::class.java)
        intent.putExtra("device", device as Serializable?)
        if (device!!.multis > 1) {
            intent.putExtra("nodeId", nodeId)
        }
        // All three launches use request code 100; onActivityResult does not check the code.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK reloads the list, and setResult marks this screen as changed for its own
        // caller.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            reloadTimers()
        }
    }

    /**
     * Opens the same add screen with the same extras as onRightButtonClick.
     */
    @OnClick(ids = intArrayOf(R.id.fl1))
    fun onClick(v: View) {
        val intent = Intent(this, DeviceTaskWayActivity::class.java)
        intent.putExtra("device", device as Serializable?)
        if (device!!.multis > 1) {
            intent.putExtra("nodeId", nodeId)
        }
        startActivityForResult(intent, 100)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_device_task)
        ViewInjector.inject(this)
        // Must follow ViewInjector.inject, because the 65536 branch dereferences imageView and
        // titleView.
        sendEmptyMessage(65536)
        // Casting a missing extra to the non-null Device type throws, so this screen needs a
        // "device" extra.
        device = intent.getSerializableExtra("device") as Device
        nodeId = intent.getStringExtra("nodeId")
        // A "title" extra takes precedence over the device's own title.
        val title = intent.getStringExtra("title")
        if (title != null) {
            getNavigationView().setTitle(title)
        } else {
            getNavigationView().setTitle(device!!.title)
        }
    }

    @OnItemClick(ids = intArrayOf(R.id.lv1))
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The list's Timer object itself is given the device title and id before it is sent to the
        // edit screen.
        val timer = parent.getItemAtPosition(position) as Timer
        timer.deviceTitle = this.device!!.title
        timer.deviceId = this.device!!._id
        val intent = Intent(this, DeviceTaskEditActivity::class.java)
        intent.putExtra("timer", timer as Serializable?)
        startActivityForResult(intent, 100)
    }

    /**
     * The new intent's extras are not read, so device and nodeId keep their values.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setResult(Activity.RESULT_OK)
        reloadTimers()
    }

    /**
     * Binds Timer rows and handles row deletion and enable toggling; items, inflater and getItem
     * come from ItemListAdapter.
     */
    internal inner class TimerAdapter(c: Context, data: List<Timer>) : ItemListAdapter<Timer>(c, data) {
        override fun onFunctionStart(type: Int, position: Int, direction: Int) {
            // Only direction 0 deletes; any other direction does nothing.
            val item = getItem(position) as Timer
            if (direction == 0) {
                ThreadPools.getTaskPool().execute(Runnable {
                    val result = HomeService.getInstance(this@DeviceTaskActivity)
                            .deleteSchedule(item._id)
                    if (handleApiResult(result)) {
                        // The timer's row is removed only after the request succeeds, on the main
                        // thread together with the notify and the empty layout update.
                        runOnUiThread(Runnable {
                            items.remove(item)
                            notifyDataSetChanged()
                            emptyLayout!!.setVisibility(if (items.size == 0) View.VISIBLE else View.GONE)
                        })
                    }

                })
            }
        }

        /**
         * Holds at most 8 rows, the same number as the timer cap in onRightButtonClick, so every row
         * toggled on a full list can stay cached.
         */
        private val cache = LruCache<Int, RecycledView>(8)

        /**
         * Maps a period value i to week[i - 1], so 1 is the monday string and 7 is the sunday
         * string.
         */
        private var week = intArrayOf(eldano.linkhome.iot.R.string.monday, eldano.linkhome.iot.R.string.tuesday,
                eldano.linkhome.iot.R.string.wednesday, eldano.linkhome.iot.R.string.thursday,
                eldano.linkhome.iot.R.string.friday, eldano.linkhome.iot.R.string.saturday,
                eldano.linkhome.iot.R.string.sunday)

        /**
         * Remembers a row view and its position so a background result can redraw that row; once
         * the soft reference is cleared, refresh does nothing.
         */
        inner class RecycledView(private var position: Int, convertView: View) {
            private var viewRef: SoftReference<View>? = SoftReference(convertView)

            fun refresh() {
                if (viewRef!!.get() != null) {
                    // Re-binding through createItemView redraws the row from the current item
                    // state, for example a reverted enable flag.
                    createItemView(position, viewRef!!.get(), null)
                }
            }
        }

        override fun getRightFunctionText(type: Int, position: Int): String? {
            return getString(eldano.linkhome.iot.R.string.delete)
        }

        override fun getLeftButtonWidth(type: Int, position: Int): Int {
            return 70
        }

        override fun getRightFunctionTextSize(type: Int, position: Int): Float {
            return 16f
        }

        /**
         * Inflates a row when none is given to reuse, then binds the switch, type label, time and
         * repeat text from the Timer at this position.
         */
        override fun createItemView(position: Int, v: View?, parent: ViewGroup?): View {
            var view = v
            if (view == null) {
                view = inflater.inflate(eldano.linkhome.iot.R.layout.adapter_device_task, null)
                // The Holder constructor stores itself as the view's tag, which is why the created
                // object is not kept here.
                Holder(view!!)
            }
            val holder = view.tag as Holder
            val item = getItem(position) as Timer
            holder.enableSwitch.setState(item.enable)
            // Type 0 is shown as once_timer with a full date and time. Every other type is shown
            // as cycle_timer with a time of day, for example "083000" becomes 08:30.
            if (item.type == 0) {
                holder.timeText.text = resources.getString(eldano.linkhome.iot.R.string.once_timer)
                try {
                    val date = DateUtils.parseDate(item.time, "yyyyMMddHHmmss")
                    if (holder.typeText != null) {
                        holder.typeText!!.text = DateUtils.formatDate(date, "HH:mm")
                    }
                    holder.repeatText.text = DateUtils.formatDate(date, "yyyy-MM-dd")
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            } else {

                try {
                    val date = DateUtils.parseDate(item.time, "HHmmss")
                    if (holder.typeText != null) {
                        holder.typeText!!.text = DateUtils.formatDate(date, "HH:mm")
                    }

                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                holder.timeText.text = resources.getString(eldano.linkhome.iot.R.string.cycle_timer)
                if (item.everyday) {
                    holder.repeatText.text = resources.getString(eldano.linkhome.iot.R.string.everyday)
                } else {
                    // For example, a period of [1, 3] gives the monday and wednesday strings
                    // joined by a comma, and the trailing comma is then removed.
                    val sb = StringBuilder()
                    if (item.period != null) {
                        for (i in item.period!!) {
                            sb.append(resources.getString(week[i - 1]))
                            sb.append(",")
                        }
                        if (sb.length > 0) {
                            sb.delete(sb.length - 1, sb.length)
                        }
                    }
                    holder.repeatText.text = sb.toString()
                }
            }
            // timeText already holds the type label, so the result reads, for example, "once_timer
            // - open".
            holder.timeText.append(" - ")
            // Action 1 shows open; any other value shows close.
            if (item.action == 1) {
                holder.timeText.append(resources.getString(eldano.linkhome.iot.R.string.open))
            } else {
                holder.timeText.append(resources.getString(eldano.linkhome.iot.R.string.close))
            }
            holder.enableSwitch.setEnabled(true)
            val rowView = view
            // Sets item.enable right away, caches the row, sends the update on the task pool and
            // returns true without waiting for the request.
            holder.enableSwitch.setOnChangeListener(object : STSwitch.OnSwitchChangeListener {
                override fun onBeforeToggle(switchView: View, enable: Boolean): Boolean {
                    item.enable = enable
                    // The cache is keyed by position, so a later toggle at the same position
                    // replaces the earlier entry.
                    cache.put(position, RecycledView(position, rowView))
                    ThreadPools.getTaskPool().execute(Runnable {
                        // The endpoint depends on type and multis: type 1 with multis 2 uses
                        // updatePeriodScheduleAlt, and type 0 with multis 1 uses
                        // updateSingleSchedule. The whole item is sent as JSON.
                        if (item.type == 1) {
                            if (device!!.multis > 1) {
                                val result = HomeService.getInstance(this@DeviceTaskActivity).updatePeriodScheduleAlt(CommonUtils.toJson(item))
                                if (handleApiResult(result)) {
                                    val view = cache.get(position)
                                    // On success the row is redrawn from the item, which already
                                    // holds the new enable value.
                                    runOnUiThread(Runnable { view.refresh() })
                                    return@Runnable
                                }
                            } else {
                                val result = HomeService.getInstance(this@DeviceTaskActivity).updatePeriodSchedule(CommonUtils.toJson(item))
                                if (handleApiResult(result)) {
                                    val view = cache.get(position)
                                    runOnUiThread(Runnable { view.refresh() })
                                    return@Runnable
                                }

                            }
                        } else {
                            if (device!!.multis > 1) {
                                val result = HomeService.getInstance(this@DeviceTaskActivity).updateSingleScheduleAlt(CommonUtils.toJson(item))
                                if (handleApiResult(result)) {
                                    val view = cache.get(position)
                                    runOnUiThread(Runnable { view.refresh() })
                                    return@Runnable
                                }
                            } else {
                                val result = HomeService.getInstance(this@DeviceTaskActivity).updateSingleSchedule(CommonUtils.toJson(item))
                                if (handleApiResult(result)) {
                                    val view = cache.get(position)
                                    runOnUiThread(Runnable { view.refresh() })
                                    return@Runnable
                                }
                            }
                        }
                        // The request failed: undo the local state change and show it on the row
                        item.enable = !item.enable
                        val view = cache.get(position)
                        runOnUiThread(Runnable { view.refresh() })
                    })
                    return true
                }
            })
            return view
        }

        /**
         * Looks up each row's child views once per inflated view and sets itself as the view's
         * tag, which createItemView reads back on reuse.
         */
        private inner class Holder(v: View) {
            var typeText: TextView?
            var timeText: TextView
            var repeatText: TextView
            var enableSwitch: STSwitch

            init {
                typeText = v.findViewById(R.id.tv1) as TextView
                timeText = v.findViewById(R.id.tv2) as TextView
                repeatText = v.findViewById(R.id.tv3) as TextView
                enableSwitch = v.findViewById(R.id.sw1) as STSwitch
                v.tag = this
            }
        }
    }
}
