/*
 * Edits one device schedule (a Timer) that arrives as the "timer" intent extra, then saves or
 * deletes it through HomeService on a worker thread. onCreate injects the views, reads the timer,
 * shapes the screen by its type (0 is a single dated run, any other type a time of day with a
 * cycle) and fills the widgets via updateViews. The time picker listener and saveTimer both write
 * the picked time back into timer.time, and saveTimer copies the switches and title into the timer
 * before choosing one of eight add or update calls. A returned cycle selection replaces the timer,
 * and a successful save or delete ends the screen with RESULT_OK.
 */
package eldano.linkhome.iot.device.task

import android.content.Intent
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Timer
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DateUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

import java.text.ParseException
import java.util.Calendar

@RequiresApi(api = 23)
class DeviceTaskEditActivity : AppNavigationActivity() {
    /**
     * Checked maps to timer.action 1 and unchecked to 0, both when shown and when saved.
     */
    @FindById(id = R.id.sw1)
    private var actionSwitch: STSwitch? = null

    /**
     * Mirrors timer.enable in updateViews, saveTimer and onActivityResult.
     */
    @FindById(id = R.id.sw2)
    private var enableSwitch: STSwitch? = null

    @FindById(id = R.id.et1)
    private var titleEdit: EditText? = null

    @FindById(id = R.id.rl1)
    private var dateRowLayout: RelativeLayout? = null

    @FindById(id = R.id.rl2)
    private var cycleRowLayout: RelativeLayout? = null

    @FindById(id = R.id.rl3)
    private var deleteRowLayout: RelativeLayout? = null

    @FindById(id = R.id.tv1)
    private var periodText: TextView? = null

    @FindById(id = R.id.dp1)
    private var datePicker: DatePicker? = null

    @FindById(id = R.id.tp1)
    private var timePicker: TimePicker? = null

    /**
     * Indexed directly by each value of timer.period, so values 1 through 7 give Monday through
     * Sunday; a value outside 0..7 throws ArrayIndexOutOfBoundsException in updateViews.
     */
    private var weekdayNames = intArrayOf(R.string.monday,
            R.string.monday,
            R.string.tuesday,
            R.string.wednesday,
            R.string.thursday,
            R.string.friday,
            R.string.saturday,
            R.string.sunday)

    /**
     * Set from the intent in onCreate and swapped by onActivityResult; every method dereferences
     * it with !!, so it must be present before any of them runs.
     */
    private var timer: Timer? = null

    /**
     * Last picked hour, written by the time listener and again by saveTimer from the picker;
     * minute below follows the same path.
     */
    private var hour: Int = 0

    private var minute: Int = 0

    /**
     * True exactly when the incoming timer has a null _id, which is also when the delete row is
     * hidden.
     */
    private var isNewTimer = false

    /**
     * Walks the children depth first, collecting NumberPickers at this level and descending into
     * LinearLayouts. As soon as a nested LinearLayout yields any pickers, that list is returned
     * alone and the rest of this level is not scanned. A null group gives an empty list.
     */
    private fun findNumberPickers(group: ViewGroup?): List<NumberPicker> {
        val pickersList = mutableListOf<NumberPicker>()
        if (group == null)
            return pickersList

        for (i in 0 until group!!.childCount) {
            val view = group.getChildAt(i)
            if (view is NumberPicker) {
                pickersList.add(view)
            } else if (view is LinearLayout) {
                val found = findNumberPickers(view)

                if (found.isNotEmpty())
                    return found
            }
        }
        return pickersList
    }

    private fun resizeNumberPicker(np: NumberPicker) {
        // Width is 50 dp converted to pixels, e.g. density 2.0 gives 100 px; the 10 px side
        // margins are raw pixels and are not scaled.
        val px = (50 * resources.displayMetrics.density).toInt()
        val params = LinearLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(10, 0, 10, 0)
        np.layoutParams = params
    }

    /**
     * Called only for type 0 timers in onCreate, once on the date picker and once on the time
     * picker.
     */
    private fun resizePicker(tp: FrameLayout) {
        val nps = findNumberPickers(tp)

        for (np in nps) {
            resizeNumberPicker(np)
        }
    }

    /**
     * Copies the timer into the widgets; called at the end of onCreate and after a cycle selection
     * returns.
     */
    private fun updateViews() {
        if (timer!!.everyday) {
            periodText!!.text = resources.getString(R.string.everyday)
        } else {
            // Joins the name of each period value with commas, e.g. period [1, 3] gives
            // "Monday,Wednesday"; the trailing comma is removed, and a null or empty period leaves
            // the text empty.
            val stringBuilder = StringBuilder()

            if (timer!!.period != null) {
                for (p in timer!!.period) {
                    stringBuilder.append(resources.getString(weekdayNames[p]))
                    stringBuilder.append(",")
                }

                if (stringBuilder.length > 0) {
                    stringBuilder.delete(stringBuilder.length - 1, stringBuilder.length)
                }
            }

            periodText!!.text = stringBuilder.toString()
        }

        actionSwitch!!.setState(timer!!.action == 1)

        enableSwitch!!.setState(timer!!.enable)

        // An empty title leaves whatever the field already holds.
        if (!TextUtils.isEmpty(timer!!.title)) {
            titleEdit!!.setText(timer!!.title)
        }

        val type = timer!!.type
        // Type 0 stores a full timestamp, other types only a time of day. If parsing fails the
        // exception is printed and the pickers keep their current values.
        try {
            if (type == 0) {
                val date = DateUtils.parseDate(timer!!.time, "yyyyMMddHHmmss")
                val calendar = Calendar.getInstance()
                calendar.time = date
                datePicker!!.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                timePicker!!.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                timePicker!!.currentMinute = calendar.get(Calendar.MINUTE)
            } else {
                val date = DateUtils.parseDate(timer!!.time, "HHmmss")
                timePicker!!.currentHour = date!!.hours
                timePicker!!.currentMinute = date!!.minutes
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)

        view!!.setRightButton(getString(R.string.save), null)
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()

        saveTimer()
    }

    /**
     * Reads the widgets into the timer on the main thread, then sends it on the task pool. A
     * single run at or before now stops early with a message, and the timer is left unchanged.
     */
    private fun saveTimer() {
        val title = titleEdit!!.text.toString()
        hour = timePicker!!.currentHour
        minute = timePicker!!.currentMinute

        if (timer!!.type == 0) {
            val calendar = Calendar.getInstance()
            // hour and minute are read from the time picker. Seconds and millis stay at the
            // current clock, and a moment at or before now is refused without saving.
            calendar.set(datePicker!!.year, datePicker!!.month, datePicker!!.dayOfMonth, hour, minute)
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                sendMessage(obtainMessage(65539, getString(R.string.select_more_then_now_time)))
                return
            }

            timer!!.everyday = false
            timer!!.time = DateUtils.formatDate(calendar.time, "yyyyMMddHHmmss")
        } else {
            // Calendar keeps today's date and current seconds; only hour and minute change, so the
            // seconds land in the HHmmss text, e.g. 07:30 picked at 12:00:42 gives "073042".
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            timer!!.time = DateUtils.formatDate(calendar.time, "HHmmss")
        }

        timer!!.enable = enableSwitch!!.isChecked
        timer!!.action = if (actionSwitch!!.isChecked) 1 else 0
        timer!!.title = title
        timer!!.deviceTitle = null

        // Message 65538 carries the saving text; each failed call below sends 65543 instead of
        // finishing.
        sendMessage(obtainMessage(65538, getString(R.string.saving)))

        // An empty _id means add, otherwise update; type 1 picks the period call, any other type
        // the single call; an empty nodeId picks the plain call, otherwise the Alt variant. Each
        // call gets the timer as JSON from CommonUtils.toJson.
        ThreadPools.getTaskPool().execute(Runnable {
            if (TextUtils.isEmpty(timer!!._id)) {
                if (timer!!.type == 1) {
                    val response =
                            if (TextUtils.isEmpty(timer!!.nodeId)) {
                                HomeService.getInstance(this)
                                        .addPeriodSchedule(CommonUtils.toJson(timer))
                            }
                            else {
                                HomeService.getInstance(this)
                                        .addPeriodScheduleAlt(CommonUtils.toJson(timer))
                            }

                    if (!handleApiResult(response)) {
                        sendEmptyMessage(65543)
                        return@Runnable
                    }
                } else {
                    val response =
                            if (TextUtils.isEmpty(timer!!.nodeId)) {
                                HomeService.getInstance(this)
                                        .addSingleSchedule(CommonUtils.toJson(timer))
                            } else {
                                HomeService.getInstance(this)
                                        .addSingleScheduleAlt(CommonUtils.toJson(timer))
                            }

                    if (!handleApiResult(response)) {
                        sendEmptyMessage(65543)
                        return@Runnable
                    }
                }
            } else {
                if (timer!!.type == 1) {
                    val response =
                            if (TextUtils.isEmpty(timer!!.nodeId)) {
                                HomeService.getInstance(this)
                                        .updatePeriodSchedule(CommonUtils.toJson(timer))
                            } else {
                                HomeService.getInstance(this)
                                        .updatePeriodScheduleAlt(CommonUtils.toJson(timer))
                            }

                    if (!handleApiResult(response)) {
                        sendEmptyMessage(65543)
                        return@Runnable
                    }
                } else {
                    val response =
                            if (TextUtils.isEmpty(timer!!.nodeId)) {
                                HomeService.getInstance(this)
                                        .updateSingleSchedule(CommonUtils.toJson(timer))
                            } else {
                                HomeService.getInstance(this)
                                        .updateSingleScheduleAlt(CommonUtils.toJson(timer))
                            }

                    if (!handleApiResult(response)) {
                        sendEmptyMessage(65543)
                        return@Runnable
                    }
                }
            }
            // Reached only when the chosen call's result passes handleApiResult.
            finishWithResult()

        })
    }

    /**
     * Called from the worker thread after a successful save or delete, so the starting activity
     * receives RESULT_OK.
     */
    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Deletes by timer._id on the task pool. Unlike saving, 65543 is sent whether or not the call
     * succeeds, and the screen finishes only on success.
     */
    private fun deleteTimer() {
        sendMessage(obtainMessage(65538, getString(R.string.deleting)))

        ThreadPools.getTaskPool().execute(Runnable {
            val response =
                    HomeService.getInstance(this).deleteSchedule(timer?._id)

            sendEmptyMessage(65543)
            if (handleApiResult(response)) {
                finishWithResult()
            }
        })
    }

    /**
     * The cycle row opens the cycle screen with the current timer and request code 100, answered
     * in onActivityResult; the delete row deletes without a confirmation step.
     */
    @OnClick(ids = [R.id.rl2, R.id.rl3])
    fun onClick(v: View) {
        when (v.id) {
            R.id.rl2 -> {
                val intent = Intent(this, DeviceTaskCycleSelectActivity::class.java)
                intent.putExtra("timer", timer)
                startActivityForResult(intent, 100)
            }
            R.id.rl3 -> {
                deleteTimer()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so any OK result with a "timer" extra replaces the
        // timer and refreshes the views; the switches and title keep what was set before.
        if (resultCode == RESULT_OK) {
            timer = data?.getSerializableExtra("timer") as Timer
            timer!!.enable = enableSwitch!!.isChecked
            timer!!.action = if (actionSwitch!!.isChecked) 1 else 0
            timer!!.title = titleEdit!!.text.toString()
            updateViews()
        }
    }

    /**
     * ViewInjector.inject must run after setContentView and before any annotated field is read,
     * since those fields stay null until then.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_task_edit)
        ViewInjector.inject(this)

        timer = intent.getSerializableExtra("timer") as Timer

        val view = getNavigationView()
        view.setTitle(timer!!.deviceTitle)

        // A type 0 timer hides the date and cycle rows and shows both pickers narrowed; other
        // types hide the date picker and keep the cycle row for choosing days.
        if (timer!!.type == 0) {
            resizePicker(datePicker as FrameLayout)
            resizePicker(timePicker as FrameLayout)
            dateRowLayout!!.visibility = View.GONE
            cycleRowLayout!!.visibility = View.GONE
        } else {
            datePicker!!.visibility = View.GONE
        }

        timePicker!!.setIs24HourView(true)

        // Each change also writes HHmmss into timer.time with the current seconds, so the timer
        // follows the picker before saving; for type 0 saveTimer later replaces it with the full
        // yyyyMMddHHmmss form.
        timePicker!!.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
                hour = hourOfDay
                this@DeviceTaskEditActivity.minute = minute

                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = hour
                calendar[Calendar.MINUTE] = this@DeviceTaskEditActivity.minute
                timer!!.time = DateUtils.formatDate(calendar.time, "HHmmss")
            }
        })

        // Only a timer with a null _id is treated as new, and it gets no delete row.
        if (timer!!._id == null) {
            deleteRowLayout!!.visibility = View.GONE
            isNewTimer = true
        } else {
            deleteRowLayout!!.visibility = View.VISIBLE
            isNewTimer = false
        }

        // Runs last, after the pickers' visibility and the listener are set up, so the widgets
        // show the incoming timer.
        updateViews()
    }
}
