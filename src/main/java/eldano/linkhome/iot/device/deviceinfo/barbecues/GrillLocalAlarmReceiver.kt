/*
 * Receives the local countdown alarm broadcast and opens GrillAlarmDialog, passing the nodeId and
 * remark extras through unchanged.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eldano.sinde.baselibrary.utility.CommonUtils

class GrillLocalAlarmReceiver:BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
       CommonUtils.logInfo(javaClass,"action:${intent.action}")
       val  alarmIntent = Intent(context,GrillAlarmDialog::class.java)
       // A receiver's Context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
       // an activity from it.
       alarmIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
       alarmIntent.putExtra("nodeId",intent.getStringExtra("nodeId"))
        alarmIntent.putExtra("remark",intent.getStringExtra("remark"))
        context.startActivity(alarmIntent)
    }
}
