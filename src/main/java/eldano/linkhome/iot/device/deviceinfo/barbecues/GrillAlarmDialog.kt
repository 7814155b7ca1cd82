/*
 * Full-screen alert shown when a grill countdown alarm fires, with the node id, the note and the
 * current time. Vibration and sound start according to the stored switches. Either button stops
 * them, cancels this node's AlarmManager alarm (otherwise a repeating alarm keeps firing) and
 * closes the screen. After two minutes, sound and vibration stop if the screen is still open, and
 * Back stops them as well.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Bundle
import android.os.Vibrator
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DateUtils
import kotlinx.android.synthetic.main.dialog_grill_alarm.*

class  GrillAlarmDialog:BaseActivity() {

    var vibrator: Vibrator? = null
    var soundPool: SoundPool? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_grill_alarm)
        val  rootView = contentView
        rootView.background = resources.getDrawable(R.color.transparent)
        val  nodeId = intent.getStringExtra("nodeId")
        val  remark = intent.getStringExtra("remark")
        // If either extra is missing, its view keeps the layout's text.
        if(nodeId!=null)tv3.text = nodeId
        if(remark!=null)tv6.text = remark
        //时间
        tv2.text = DateUtils.formatMillis(System.currentTimeMillis(),"HH:mm")
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // Used with vibrate(pattern, 0): wait 1 s, vibrate 1 s, pause 2 s, vibrate 50 ms, then
        // repeat from the start until cancel().
        val  pattern = longArrayOf(1000L,1000L,2000L,50L)
        // ringtone and vibration follow the switches of EditGrillActivity (both on by default)
        val  prefs = getSharedPreferences(AppApplication.SHARED_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean("grill_alarm_vibration", true)) vibrator!!.vibrate(pattern,0)
        if (prefs.getBoolean("grill_alarm_ringtone", true)) soundPool = CommonUtils.loadSound(application, R.raw.interva, -1)
        tv7.setOnClickListener {
            vibrator!!.cancel()
            soundPool?.release()
            val  alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val  intent = Intent(AppApplication.getInstance(), GrillLocalAlarmReceiver::class.java)
            intent.action = EditTimerActivity.actionLocalAlarm
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            // Rebuilds the Intent with the same action, component and request code nodeId + 1777,
            // so it matches the PendingIntent EditTimerActivity set. Extras play no part in that
            // match.
            alarmManager.cancel(PendingIntent.getBroadcast(this@GrillAlarmDialog, nodeId!!.toInt() + 1777, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            finish()
        }
        tv8.setOnClickListener {
            vibrator!!.cancel()
            soundPool?.release()
            val  alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val  intent = Intent(AppApplication.getInstance(), GrillLocalAlarmReceiver::class.java)
            intent.action = EditTimerActivity.actionLocalAlarm
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            alarmManager.cancel(PendingIntent.getBroadcast(this@GrillAlarmDialog, nodeId!!.toInt() + 1777, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            finish()
        }
        // Runs 120,000 ms later. It is skipped if the screen is already finishing, and the alert
        // stays visible after silencing.
        getHandler().postDelayed({
            if(!isFinishing) {
                vibrator!!.cancel()
                soundPool?.release()
            }
        },120*1000L)
    }

    // Back stops vibration and sound but, unlike the buttons, leaves the scheduled alarm in place.
    override fun handleBackPressed(): Boolean {
        vibrator!!.cancel()
        soundPool?.release()
        return super.handleBackPressed()
    }
}
