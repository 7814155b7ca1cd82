/*
 * Shows the schedules (timers) of one device in a list and lets the user add, edit, enable or
 * disable, and delete them through HomeService. createContentView takes the device from the
 * hosting DeviceInfo2Activity, wires the list click to the edit screen and both add controls to
 * addTimer, then calls loadTimers. loadTimers fetches the schedules on the task pool, stores them
 * in timers and sends message 65537, which interceptMessage turns into either the empty layout or
 * a list with a new TimerAdapter. Add and edit screens both use request code 100, and any
 * RESULT_OK reloads the list. The adapter sends switch and delete changes to the server on the
 * task pool and applies the results to the UI in posted runnables.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.task.DeviceTaskEditActivity
import eldano.linkhome.iot.device.task.DeviceTaskWayActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.Timer
import eldano.sinde.baselibrary.base.components.ItemListAdapter
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DateUtils
import eldano.sinde.baselibrary.utility.ThreadPools

import java.io.Serializable
import java.lang.ref.SoftReference
import java.text.ParseException

class TimerFragment : AppSTFragment() {
    /**
     * Taken from the host activity in createContentView before loadTimers runs; its _id scopes the
     * schedule query, and the row click handler dereferences it with !!.
     */
    private var device: Device? = null
    /**
     * Created lazily by findCachedView and emptied by clearViewCache when the view is destroyed,
     * so views from an old layout are not handed out again.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var emptyLayout: View? = null
    /**
     * Replaced wholesale by each successful load; interceptMessage reads it to choose between the
     * empty layout and the list, and addTimer counts it for the limit.
     */
    private var timers: MutableList<Timer> = mutableListOf()

    /**
     * 添加
     */
    private fun addTimer() {
        // At most 8 timers: with 8 loaded, the timer_task_over text goes out as message 65539 and
        // no screen is started.
        if (timers.size >= 8) {
            sendMessage(obtainMessage(65539, getString(R.string.timer_task_over)))
            return
        }

        // The device is passed as a Serializable extra with request code 100, the same code edits
        // use, so onActivityResult treats both alike.
        val intent = Intent(activity, DeviceTaskWayActivity::class.java)
        intent.putExtra("device", device as Serializable?)
        startActivityForResult(intent, 100)
    }

    /**
     * 加载所有定时任务
     */
    private fun loadTimers() {
        // Runs off the main thread; the UI changes only later, when interceptMessage handles
        // 65537.
        ThreadPools.getTaskPool().execute( Runnable {
            val result = HomeService.getInstance(activity).listSchedules(device?._id, null)
            // A result that handleApiResult rejects leaves timers and the UI as they were.
            if (handleApiResult(result)) {
                // When the fragment has no view yet, the worker waits one second before storing
                // and publishing. interceptMessage still ignores the message if there is no view
                // by then.
                if (view == null) {
                    Thread.sleep(1000)
                }
                this@TimerFragment.timers = result.items
                sendMessage(obtainMessage(65537, result.items))
            }
        })
    }

    /**
     * Looks each id up once in the current fragment view and then serves it from viewCache. A null
     * from findViewById is stored but looked up again next time, because only non-null entries
     * skip the lookup. With no fragment view it returns null and does not touch the cache.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v = viewCache!![id]
        if (v == null) {
            val view = view ?: return null
            v = view.findViewById(id)
            viewCache!![id] = v
        }
        return v
    }

    /**
     * The device must be set before loadTimers, because the query reads its _id. The footer is
     * added here, before interceptMessage ever sets an adapter on lv1.
     */
    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater!!.inflate(R.layout.fragment_timer, container, false)
        // Casts the host directly, so attaching this fragment to any other activity type throws
        // ClassCastException.
        device = (activity as DeviceInfo2Activity).device
        emptyLayout = root.findViewById<LinearLayout>(R.id.empty_ll)
        root.findViewById<ListView>(R.id.lv1).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The clicked Timer gets the device title and id copied in. It is then sent as the
                // "timer" extra to the edit screen with request code 100.
                val timer = parent.getItemAtPosition(position) as Timer
                timer.deviceTitle = device!!.title
                timer.deviceId = device!!._id
                val intent = Intent(this@TimerFragment.activity, DeviceTaskEditActivity::class.java)
                intent.putExtra("timer", timer as Serializable)
                startActivityForResult(intent, 100)
            }
        }

        // This tv1 text and the footer button both call addTimer, so the 8-timer limit covers
        // both.
        root.findViewById<TextView>(R.id.tv1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addTimer()
            }
        })

        val footerView = RelativeLayout(activity)
        val addButton = TextView(activity)
        addButton.text = getResources().getString(R.string.add_timer_task)
        addButton.setTextColor(getResources().getColor(R.color.app_style1_button_text))
        addButton.textSize = 15f
        addButton.gravity = Gravity.CENTER
        addButton.setBackgroundResource(R.drawable.bt_login_normal)
        addButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addTimer()
            }
        })
        // Sizes are dp scaled by screen density: 129 by 35 dp with 12 dp margins. At density 2.0
        // that is 258 by 70 px with 24 px above and below.
        val ll = (129 * getResources().displayMetrics.density).toInt()
        val lh = (35 * getResources().displayMetrics.density).toInt()
        val flp = RelativeLayout.LayoutParams(ll, lh)
        flp.addRule(RelativeLayout.CENTER_IN_PARENT)
        flp.topMargin = (12 * getResources().displayMetrics.density).toInt()
        flp.bottomMargin = (12 * getResources().displayMetrics.density).toInt()
        addButton.layoutParams = flp
        footerView.addView(addButton)

        root.findViewById<ListView>(R.id.lv1).addFooterView(footerView)

        loadTimers()
        return root
    }

    /**
     * Acts only on 65537, then always hands the message to the superclass and returns its answer.
     */
    override fun interceptMessage(msg: Message?): Boolean {
        when(msg!!.what) {
            65537 -> {
                // Skips UI work when the fragment is detached or its view is gone, since the load
                // completes on a worker thread.
                if (activity != null && view != null) {
                    if (timers.isEmpty()) {
                        emptyLayout!!.visibility = View.VISIBLE
                        view!!.findViewById<ListView>(R.id.lv1).visibility = View.GONE
                    } else {
                        emptyLayout!!.visibility = View.GONE
                        view!!.findViewById<ListView>(R.id.lv1).visibility = View.VISIBLE
                        // A new adapter is built on every load, so its holderCache starts empty
                        // each time.
                        view!!.findViewById<ListView>(R.id.lv1).adapter = TimerAdapter(activity, timers)
                    }
                }
            }
        }

        return super.interceptMessage(msg)
    }

    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Any request code is accepted; only RESULT_OK triggers a reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            loadTimers()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Binds each Timer row, handles its switch and the right-hand delete function, and redraws
     * rows in place through ConvertViewRef after a switch request completes.
     */
    private inner class TimerAdapter(context: Context, data: List<Timer>) : ItemListAdapter<Timer>(context, data) {
        /**
         * Indexed by a period day minus one, so day 1 maps to monday and 7 to sunday. For example,
         * period [1, 3] renders the monday and wednesday strings joined by a comma.
         */
        private val weekStringIds = intArrayOf(R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday,
                R.string.saturday, R.string.sunday)

        /**
         * Holds up to 8 row references keyed by list position, so the switch worker can redraw the
         * row whose toggle it handled.
         */
        private var holderCache: LruCache<Int, ConvertViewRef> = LruCache(8)

        override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            // A new row is inflated and given a ViewHolder, which sets itself as the view's tag. A
            // reused row already carries one, which is read next.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_ceiling_timer, null)!!
                ViewHolder(convertView)
            }
            val viewHolder = convertView.tag as ViewHolder
            val timer = getItem(position) as Timer
            val res = resources
            // The switch state, text size and color all follow timer.enable, so a refresh after a
            // toggle redraws the row in the matching style.
            viewHolder.switchView.setState(timer.enable)
            var colorSelectorId: Int
            if (timer.enable) {
                viewHolder.titleView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ceiling_timer_title_enable))
                viewHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ceiling_timer_sub_enable))
                colorSelectorId = R.color.ceiling_timer_enable
            } else {
                viewHolder.titleView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ceiling_timer_title_disable))
                viewHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ceiling_timer_sub_disable))
                colorSelectorId = R.color.ceiling_timer_disable
            }
            val colorSelector = res.getColor(colorSelectorId)
            viewHolder.titleView!!.setTextColor(colorSelector)
            viewHolder.subtitleView.setTextColor(colorSelector)
            // The subtitle is built as the timer string, then open or close, a comma, and then the
            // date or the days.
            viewHolder.subtitleView.text = res.getString(R.string.timer) + " "

            // An action of 1 shows open; any other value shows close.
            val action = if (timer.action == 1) R.string.open else R.string.close
            viewHolder.subtitleView.append(res.getString(action))
            viewHolder.subtitleView.append(", ")

            // Type 0 parses a full yyyyMMddHHmmss time, shows HH:mm in the title and appends the
            // yyyy-MM-dd date. Other types parse HHmmss only, so "073000" shows 07:30. On a parse
            // failure the trace is printed and the title is left unchanged.
            if (timer.type == 0) {
                try {
                    val lastTime = DateUtils.parseDate(timer.time, "yyyyMMddHHmmss")
                    viewHolder.titleView?.text = DateUtils.formatDate(lastTime, "HH:mm")
                    viewHolder.subtitleView.append(DateUtils.formatDate(lastTime, "yyyy-MM-dd"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                try {
                    val lastTime = DateUtils.parseDate(timer.time, "HHmmss")
                    viewHolder.titleView?.text = DateUtils.formatDate(lastTime, "HH:mm")
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                // everyday takes precedence over any period list.
                if (timer.everyday) {
                    viewHolder.subtitleView.append(getResources().getString(R.string.everyday))
                } else {
                    val period = StringBuilder()
                    if (timer.period != null) {
                        for (v in timer.period) {
                            period.append(res.getString(weekStringIds[v - 1])).append(",")
                        }
                        // Drops the trailing comma. A null or empty period leaves the subtitle
                        // ending in ", ".
                        if (period.length > 0) {
                            period.delete(period.length - 1, period.length)
                        }
                    }
                    viewHolder.subtitleView.append(period.toString())
                }
            }
            viewHolder.switchView.isEnabled = true
            // The listener is rebound on each bind, so it captures this row's timer, position and
            // view.
            viewHolder.switchView.setOnChangeListener(object : STSwitch.OnSwitchChangeListener {
                // Sets enable to the new state at once and returns true without waiting for the
                // server. The request then runs on the task pool.
                override fun onBeforeToggle(toggleView: View, toState: Boolean): Boolean {
                    timer.enable = toState
                    // Registers this row's view under its position for the worker to redraw later.
                    holderCache.put(position, ConvertViewRef(position, convertView))
                    ThreadPools.getTaskPool().execute(Runnable {
                        // Type 1 (repeating) timers are sent as a period update and all others as a
                        // single update, both as JSON of the whole timer.
                        if (timer.type == 1) {
                            val jsonStr = CommonUtils.toJson(timer)
                            val result = HomeService.getInstance(activity).updatePeriodSchedule(jsonStr)
                            if (handleApiResult(result)) {
                                val ref = holderCache[position]
                                post(Runnable { ref.refresh() })
                                return@Runnable
                            }
                        } else {
                            val result = HomeService.getInstance(activity).updateSingleSchedule(CommonUtils.toJson(timer))
                            if (handleApiResult(result)) {
                                val ref = holderCache[position]
                                post(Runnable { ref.refresh() })
                                return@Runnable
                            }
                        }
                        // Reached only when handleApiResult rejects either update. The posted
                        // runnable flips enable back and redraws the row, undoing the toggle
                        // locally.
                        val ref = holderCache[position]
                        post(Runnable { timer.enable = !timer.enable; ref.refresh() })
                    })
                    return true
                }
            })
            return convertView
        }

        /**
         * The single right-hand function is labelled delete, at text size 16 and width 70.
         */
        override fun getRightFunctionText(position: Int, positionSection: Int): String? {
            return this@TimerFragment.getString(R.string.delete)
        }

        override fun getRightFunctionTextSize(position: Int, positionSection: Int): Float {
            return 16f
        }

        override fun getLeftButtonWidth(position: Int, positionSection: Int): Int {
            return 70
        }

        /**
         * Only function 0 acts. The schedule is deleted on the server first. The posted runnable
         * then removes the row at position and shows the empty layout or the list, depending on
         * what remains.
         */
        override fun onFunctionStart(section: Int, position: Int, function: Int) {
            val timer = getItem(position) as Timer
            if (function == 0) {
                ThreadPools.getTaskPool().execute(Runnable {
                    val result = HomeService.getInstance(activity).deleteSchedule(timer._id)
                    if (handleApiResult(result)) {
                        post(Runnable {
                            items.removeAt(position)
                            notifyDataSetChanged()
                            if (items.size == 0) {
                                emptyLayout!!.visibility = View.VISIBLE
                                view?.findViewById<ListView>(R.id.lv1)?.visibility = View.GONE
                            } else {
                                emptyLayout!!.visibility = View.GONE
                                view?.findViewById<ListView>(R.id.lv1)?.visibility = View.VISIBLE
                            }
                        })
                    }
                })
            }
        }

        /**
         * Returns false for every row.
         */
        override fun canSwipe(): Boolean {
            return false
        }

        /**
         * Keeps the row view only softly, so it may be reclaimed. refresh rebinds the row, with a
         * null parent, only while the view is still held.
         */
        private inner class ConvertViewRef(private val position: Int, convertView: View) {
            private var viewRef: SoftReference<View>? = null

            init {
                viewRef = SoftReference(convertView)
            }

            fun refresh() {
                if (viewRef!!.get() != null) {
                    createItemView(position, viewRef!!.get(), null)
                }
            }
        }

        /**
         * Looks up the row's views once and stores itself as the view's tag, which createItemView
         * reads back on reuse.
         */
        private inner class ViewHolder(v: View) {
            val titleView: TextView?
            val subtitleView: TextView
            val switchView: STSwitch

            init {
                // These ids come from the eldano.msales.smarthome R class, not the imported R.
                this.titleView = v.findViewById<View>(eldano.msales.smarthome.R.id.tv1) as TextView
                this.subtitleView = v.findViewById<View>(eldano.msales.smarthome.R.id.tv2) as TextView
                this.switchView = v.findViewById<View>(eldano.msales.smarthome.R.id.sw1) as STSwitch
                v.tag = this
            }
        }
    }

}
