/*
 * Lets the user set or clear a countdown for one node of a grill device and mirrors it as a local
 * alarm. onCreate sets up a minute picker and a second picker. When the node's entry in
 * device.multiProps exists, it also fills in the pickers, the preview text and the note. saveTimer
 * sends the deadline plus a fixed 8-hour offset to HomeService. Once handleApiResult accepts the
 * reply, it schedules the AlarmManager alarm at the real deadline. deleteTimer removes the server
 * timer and cancels that alarm. Both paths set RESULT_OK and finish only on success, and both need
 * nodeId to parse as an Int.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.DateUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_edit_timer.*
import org.json.JSONObject

class EditTimerActivity:AppNavigationActivity(){
   private var  device:Device? =  null
    private var  nodeId:String? =  null
    companion object {
        /**
         * Broadcast action put on the alarm Intent. GrillAlarmDialog cancels with the same action,
         * because a PendingIntent only matches when action, component and request code agree.
         */
        val  actionLocalAlarm = "action.grill.time.local.alarm"
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(resources.getString(R.string.grill_timer_alarm))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_timer)
        // The launching Intent must carry a "device" extra and a "nodeId" extra. nodeId selects
        // this node's entry in multiProps.
        device = intent.getSerializableExtra("device") as Device
        nodeId = intent.getStringExtra("nodeId")
        // Two-digit labels for both pickers, e.g. 5 becomes "05". Both pickers use the range 0 to
        // 59.
        val  hours = ArrayList<String>()
        for(i in 0..60){
            hours.add(if(i<10)"0$i" else i.toString())
        }
        pv1.displayedValues = hours.toTypedArray()
        pv1.minValue = 0
        pv1.maxValue = 59
        pv2.displayedValues = hours.toTypedArray()
        pv2.minValue = 0
        pv2.maxValue = 59
        // Each listener rebuilds the mm:ss preview from its own new value and the other picker's
        // current value.
        pv1.setOnValueChangedListener { picker, oldVal, newVal ->
            tv1.text = "${padValue(newVal)}:${padValue(pv2.value)}"
        }
        pv2.setOnValueChangedListener { picker, oldVal, newVal ->
            tv1.text = "${padValue(pv1.value)}:${padValue(newVal)}"
        }
        tv2.setOnClickListener { deleteTimer() }
        tv3.setOnClickListener { saveTimer() }
        // Saved settings are optional. If the entry is missing or not a map, nothing is prefilled.
        val  properties = device!!.multiProps.get(nodeId) as? Map<String, Any?>
        if(properties!=null){
            // dTime may arrive as Int or Long. Any other type counts as 0, which gives a
            // non-positive remainder and shows 00:00.
            var time:Long = when (properties.get("dTime")){
                is Int-> (properties.get("dTime") as Int).toLong()
                is Long-> properties.get("dTime") as Long
                else->0
            }
            var remark:String? = properties.get("dNote") as? String
            et1.setText(remark)
            if(!TextUtils.isEmpty(remark)){
                tv4.text = "${remark!!.length}/20"
            }
            // Removes the same 8-hour offset (28,800,000 ms) that saveTimer adds, which gives back
            // the deadline in epoch milliseconds.
            time -= 8*60*60*1000
            // The current time is formatted as wall-clock digits in the device's time zone (or the
            // default) and handed back to DateUtils.parseDate, so the comparison uses that zone's
            // clock as DateUtils reads it.
            val  formatter = java.text.SimpleDateFormat("yyyyMMddHHmmssSSS")
            formatter.timeZone = if(device!!.timezone!=null) TimeZone.getTimeZone(device!!.timezone) else TimeZone.getDefault()
            val  now = formatter.format(Date())
            val  nowDate = DateUtils.parseDate(now, "yyyyMMddHHmmssSSS")
            val  d = time - nowDate.time
            // Worked example: d = 330,000 ms gives total 330 s, minutes 5 and seconds 330 - 300 =
            // 30. These show as "05:30" and are set on the pickers.
            if (d > 0) {
                val  total = d / 1000
                val  minutes = total / 60
                val  seconds = (total - (60 * minutes)).toInt()
                tv1.text = "${padValue(minutes.toInt())}:${padValue(seconds)}"
                pv1.setValue(minutes.toInt())
                pv2.setValue(seconds)
            } else {
                tv1.text = "${padValue(0)}:${padValue(0)}"
            }
        }
        et1.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Input beyond 20 characters is cut to the first 20 and the cursor moved to the
                // end. That setText re-enters this watcher with exactly 20 characters, so it stops
                // there.
                if(s!!.length>20){
                    et1.setText(s.toString().substring(0, 20))
                    et1.setSelection(20)
                }
                tv4.text = "${et1.text.length}/20"
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    /**
     * Shows a progress message, then makes the network call on a pool thread, which also reads the
     * picker values and the note.
     */
    private fun saveTimer() {
        sendMessage(obtainMessage(65538, resources.getString(R.string.saving)))
        ThreadPools.getTaskPool().execute {
            val  currentMills = System.currentTimeMillis()
            // Deadline = now + minutes*60,000 + seconds*1,000 + 28,800,000. For example, 05:30
            // gives now + 330,000 + 28,800,000.
            val  mills = (currentMills+pv1.value*60*1000 + pv2.value*1000).toLong()+ 8*60*60*1000
            val  remark = et1.text.toString()
            val  objs = JSONObject()
            objs.put("shortNum", device!!.shortNum)
            objs.put("nodeId", nodeId)
            objs.put("dTime", mills)
            objs.put("dNote", remark)
            val  res = HomeService.getInstance(this@EditTimerActivity).setTemperatureTime(objs.toString())
            // Sent after the call returns, whether or not the request succeeded.
            sendEmptyMessage(65543)
            if (handleApiResult(res)) {
                // The alarm is only scheduled after the server accepts the timer, and it uses the
                // deadline without the offset.
                scheduleAlarmFor(mills - 8 * 60 * 60 * 1000,remark)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Builds the broadcast that GrillLocalAlarmReceiver turns into GrillAlarmDialog, with nodeId
     * and the note as extras.
     */
    private fun scheduleAlarmFor(mills: Long,remak:String) {
        val  calcalendar = Calendar.getInstance()
        calcalendar.time = Date(mills)
        val  intent = Intent(AppApplication.getInstance(), GrillLocalAlarmReceiver::class.java)
        intent.action = actionLocalAlarm
        intent.putExtra("nodeId", nodeId)
        intent.putExtra("remark",remak)
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        // This request code, built from nodeId, must equal the one in GrillAlarmDialog so that its
        // cancel finds this alarm. nodeId must parse as an Int. FLAG_UPDATE_CURRENT puts the new
        // remark into an alarm already set for this node.
        val  operation = PendingIntent.getBroadcast(this, nodeId!!.toInt() + 1777, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val  alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // repeatTime is in seconds, since it is multiplied by 1000L. A value of 0 sets a single
        // alarm. Otherwise the alarm repeats until cancelled, e.g. 30 repeats every 30,000 ms.
        val repeatTime = UserSession.getInstance().getAlarmRepeatTime()
        if(repeatTime==0){
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                   calcalendar.timeInMillis,operation)
        }else{
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calcalendar.timeInMillis,repeatTime*1000L,operation)
        }

    }

    /**
     * The outer task posts the deleting message from a pool thread, then queues the request as a
     * second task.
     */
    private fun deleteTimer() {
        ThreadPools.getTaskPool().execute {
            sendMessage(obtainMessage(65538, resources.getString(R.string.deleting)))
            ThreadPools.getTaskPool().execute {
                val  objs = JSONObject()
                objs.put("shortNum", device!!.shortNum)
                objs.put("nodeId", nodeId)
                val  res = HomeService.getInstance(this@EditTimerActivity).deleteTemperatureTime(objs.toString())
                sendEmptyMessage(65543)
                // On failure the alarm stays set and the screen stays open.
                if (handleApiResult(res)) {
                    // the local alarm of the deleted countdown goes too
                    (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(PendingIntent.getBroadcast(this,
                            nodeId!!.toInt() + 1777, Intent(AppApplication.getInstance(), GrillLocalAlarmReceiver::class.java).setAction(actionLocalAlarm), PendingIntent.FLAG_UPDATE_CURRENT))
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Zero-pads to two digits: 7 gives "07" and 12 stays "12".
     */
    private fun padValue(i: Int): String {
        return if (i > 9) i.toString() else "0" + i

    }

}
