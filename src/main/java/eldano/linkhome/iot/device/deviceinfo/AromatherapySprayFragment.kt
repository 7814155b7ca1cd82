/*
 * Shows and controls the spray node of a multi-node device, reading its state from the device's
 * multiProps entry "2" and from its second child. createContentView takes the device from the host
 * DeviceInfo2Activity, binds the views, wires the three check buttons and registers the fragment
 * with HomeService for light and status callbacks; onDestroyView removes those registrations.
 * Speed taps and incoming light updates write into the shared multiProps map and then call
 * bindViews, so that map is what the screen is drawn from. A time limit is set, edited or aborted
 * through a dialog and a picker. Each posts to HomeService on the task pool and asks the activity
 * to refresh the device. While a limit is running, bindViews queues message 888 every five seconds
 * to redraw the countdown.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import cn.addapp.pickers.picker.TimePicker
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.component.ActionDialog
import eldano.linkhome.iot.component.ActionTextView
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.task.DeviceTaskActivity
import eldano.linkhome.model.Device
import eldano.linkhome.pair.control.DeviceStatusListener
import eldano.linkhome.pair.control.LightListener
import eldano.sinde.baselibrary.base.components.STCheckRoundButton
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DateUtils
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import kotlinx.android.synthetic.main.fragment_aromatherapyspray.view.*
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class AromatherapySprayFragment : AppSTFragment(), DeviceStatusListener, LightListener {

    /**
     * Set in createContentView and again on message 65537 from the host activity. Almost every
     * method dereferences it with !!, so they only work after createContentView has run.
     */
    var device: Device? = null
        private set


   /**
    * Shown by openTimeLimit while a limit is still running. hour and min are the remaining time,
    * and they become the picker's starting selection if the user chooses edit.
    */
   private fun showEditDialog(hour: Int, min: Int) {
        val dialog = ActionDialog(activity!!)
        dialog.setOnCreateCallback {
            val editAction = ActionTextView(activity!!, getString(R.string.edit)){
                it.requireAction()
                dialog.dismiss()
                showDelayPicker(hour, min, true)
            }
            val abortAction = ActionTextView(activity!!, getString(R.string.abort)){
                it.requireAction()
                dialog.dismiss()
                // Abort deletes the delay on node "2" of this device. The call runs on the task
                // pool, and the device is refreshed only when handleApiResult accepts the result
                // and the fragment still has an activity.
                val json = org.json.JSONObject()
                json.put("shortNum", device!!.shortNum)
                json.put("nodeId", "2")
                ThreadPools.getTaskPool().execute{
                    val result = HomeService.getInstance(activity).deleteDeviceDelay(json.toString())
                    if(this@AromatherapySprayFragment.handleApiResult(result)&&activity!=null){
                        (activity as DeviceInfo2Activity).refreshDevice()
                    }
                }
            }
            dialog.addAction(editAction)
            dialog.addAction(abortAction)
        }
        dialog.show()
    }

    private fun showDelayPicker(hour: Int, min: Int, edit: Boolean) {
        val picker = TimePicker(activity, 3)
        // The picker allows a delay from 0:00 up to 5:59, counted in hours and minutes from now.
        picker.setRangeStart(0, 0)
        picker.setRangeEnd(5, 59)
        picker.setSelectedItem(hour, min)
        picker.a(false)
        picker.setTitleText(getString(R.string.delay_setting))    //设置标题

        picker.setBackgroundColor(Color.argb(255, 240, 240, 240))     //设置背景色
        picker.b(false)
        picker.c(false)
        picker.setOnTimePickListener(object : TimePicker.OnTimePickListener {
            override fun onTimePicked(hour: String?, minute: String?) {
                // Target moment in ms is now plus the picked delay, plus eight more hours. For
                // example, picking 1:30 adds 5,400,000 ms and then 28,800,000 ms. bindViews and
                // openTimeLimit subtract the same eight hours when they read delayTime back.
                val t = System.currentTimeMillis() + hour!!.toInt() * 3600 * 1000 + minute!!.toInt() * 60 * 1000+3600000*8
                val date = Date(t)
                // Uses the zone the device reports, falling back to the phone's default zone when
                // it reports none.
                val tz = if (device!!.timezone != null) {
                    TimeZone.getTimeZone(device!!.timezone!!)
                } else {
                    TimeZone.getDefault()
                }
                // Formats t as wall-clock digits in that zone. The pattern must stay identical to
                // the one DateUtils.parseDate uses below, or the round trip breaks.
                val df = SimpleDateFormat("yyyyMMddHHmmssSSS")
                df.timeZone = tz;
                val tt = df.format(date)


                // t1 is t re-read in the phone's zone, as Lamplight sends it and as bindViews and
                // openTimeLimit read it back.
                val t1 = DateUtils.parseDate(tt, "yyyyMMddHHmmssSSS").time
                CommonUtils.logError(this@AromatherapySprayFragment.javaClass, "t1:$t,t2:$t1,t: $tt")
                val json = org.json.JSONObject()
                json.put("shortNum", device!!.shortNum)
                json.put("nodeId", "2")
                // The request carries the re-read t1, not t.
                json.put("delayTime", t1)
                json.put("opr", 0);
                // As with abort, the request runs off the calling thread, and the device is
                // refreshed only on an accepted result with the activity still attached.
                ThreadPools.getTaskPool().execute{
                    val result = HomeService.getInstance(activity).setDeviceDelay(json.toString())
                   if(this@AromatherapySprayFragment.handleApiResult(result)&&activity!=null){
                       (activity as DeviceInfo2Activity).refreshDevice()
                   }
                }
                // Closes the picker as soon as the request is queued, without waiting for the
                // result.
                picker.dismiss()
            }
        })
        picker.show()
    }

    /**
     * Redraws the spray screen from device state: highlighted speed, limit countdown, the cb1/cb2
     * checks and the flogLL section. It is called at creation, on speed taps, on light updates and
     * for messages 65537 and 888. Each call that shows a running limit queues one more 888
     * message.
     */
    private fun bindViews(view: View) {
        val multiProps = device?.multiProps

        if(multiProps!=null){
            val multi = multiProps["2"]
            if(multi!=null && multi is HashMap<*, *>){
                // All three backgrounds are cleared first so that only one button is highlighted.
                // Speed 1 picks tv1, 2 picks tv2, and any other value picks tv3.
                val speed = multi["speed"] as Int
                view.tv1.background = null
                view.tv2.background = null
                view.tv3.background = null
                val tv = if (speed == 1) view.tv1 else if (speed == 2) view.tv2 else view.tv3
                tv.background = resources.getDrawable(R.drawable.shap_spray_model_bg);
                // set when a running time limit is shown
                var limitShown = false
                val delay = multi["delay"]
                if(delay!=null&& delay is HashMap<*,*>){
                    val t =  delay["delayTime"] as Long
                    // Removes the eight-hour shift that showDelayPicker added to delayTime.
                    val moment = t-3600000*8;
                    val df = SimpleDateFormat("yyyyMMddHHmmssSSS")

                    val tz = if (device!!.timezone != null) {
                        TimeZone.getTimeZone(device!!.timezone!!)
                    } else {
                        TimeZone.getDefault()
                    }
                    df.timeZone = tz;
                    // "Now" is built the same way as t1, formatted in the device zone and
                    // re-parsed, so both sides of dt are measured alike.
                    val now = df.format(Date())
                    val realNow = DateUtils.parseDate(now,"yyyyMMddHHmmssSSS")

                    // Example: dt = 5,430,000 ms gives h = 1 and (5430 - 3600) / 60 = 30, shown as
                    // "01:30". With dt = 30,000 ms, min comes out 0 and is raised to 1, giving
                    // "00:01". Minutes below 10 are zero-padded, and the hour always gets a single
                    // leading "0", which fits the picker's 0–5 hour range.
                    val dt = moment-realNow.time
                    if(dt>0){
                        val h = dt/1000/3600
                        var min = (dt/1000-h*3600)/60
                        if(min<=0){
                            min = 1
                        }
                        val minStr = if(min>9) min.toString() else "0"+min.toString()
                        val html = "<html><head></head><body><font color='#ff0000'><big>0"+h+":"+minStr+"</big></font></body></html> "+getString(
                            R.string.spray_flog_after_time_function_close
                        )
                        val noticeTV= view.findViewById<TextView>(R.id.limit_function_closed_noticeTV)
                        noticeTV.text = Html.fromHtml(html)
                        view.findViewById<RelativeLayout>(R.id.limit_time_taskRL).visibility = View.VISIBLE
                        view.findViewById<STCheckRoundButton>(R.id.cb1).isSelected = true
                        // Redraws again in five seconds through interceptMessage's 888 branch, so
                        // the countdown keeps moving while dt > 0. Once time runs out, no further
                        // message is queued.
                        handler?.sendEmptyMessageDelayed(888,5000)
                        limitShown = true
                    }

                }
                // Covers every case where no live limit was shown: no delay map, or a delay
                // already past. The row is hidden and cb1 is cleared.
                if (!limitShown) {
                    view.findViewById<RelativeLayout>(R.id.limit_time_taskRL).visibility = View.GONE
                    view.findViewById<STCheckRoundButton>(R.id.cb1).isSelected = false
                }

            }
        }else{
            // Without multiProps the row is hidden, but cb1's selection is left unchanged.
            view.findViewById<RelativeLayout>(R.id.limit_time_taskRL).visibility = View.GONE
        }
         //status, =1打开;
        val open = (device!!.children[1]).status==1
        view.findViewById<STCheckRoundButton>(R.id.cb2).isSelected = open
        if ((device!!.children[1]).status == 0) {
            view.findViewById<LinearLayout>(R.id.flogLL).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.flogLL).visibility = View.VISIBLE
        }
    }

    /**
     * Starts DeviceTaskActivity for this device, passing nodeId only when it is given. The launch
     * goes through the activity with request code 100. The offline message does not stop the
     * launch.
     */
    private fun openTaskActivity(nodeId: String?) {
        if (!device!!.online) {
            showOfflineMessage()
        }
        val intent = Intent(activity, DeviceTaskActivity::class.java)
        intent.putExtra("device", device)
        if (nodeId != null) {
            intent.putExtra("nodeId", nodeId)
        }
        activity.startActivityForResult(intent, 100)
    }
    /**
     * Chooses between the edit dialog and a fresh picker, using the same remaining-time
     * computation as bindViews. Here minutes have no one-minute floor, so under a minute left
     * gives 0:00. An absent or expired limit opens the picker at 0:00. Nothing opens when
     * multiProps or its map under "2" is missing.
     */
    private fun openTimeLimit(){
        val multiProps = device!!.multiProps
        if(multiProps!=null){
            val multi = multiProps["2"]
            if(multi!=null && multi is HashMap<*, *>){
                val delay = multi["delay"]
                if(delay!=null&& delay is HashMap<*,*>){
                    val t =  delay["delayTime"] as Long
                    val moment = t-3600000*8;
                    val df = SimpleDateFormat("yyyyMMddHHmmssSSS")
                    val tz = if (device!!.timezone != null) {
                        TimeZone.getTimeZone(device!!.timezone!!)
                    } else {
                        TimeZone.getDefault()
                    }
                    df.timeZone = tz;
                    val now = df.format(Date())
                    val realNow = DateUtils.parseDate(now,"yyyyMMddHHmmssSSS")

                    val dt = moment-realNow.time
                    if(dt>0) {
                        val h = dt / 1000 / 3600
                        val min = (dt / 1000 - h * 3600) / 60
                        showEditDialog(h.toInt(), min.toInt())
                        return
                    }



                }
                showDelayPicker(0, 0, false)
            }
        }


    }

    @OnClick(ids = [R.id.tv1, R.id.tv2, R.id.tv3])
    fun onClick(v: View) {
        // Speed taps are ignored while the second child's status is 0.
        if ((device!!.children[1]).status == 0) {
            return
        }
        when (v.id) { //选择的灯端id
            // Each speed button writes the new speed into multiProps["2"] before bindViews, so the
            // highlight moves at once. It then sends sendLight with scene 4 and the chosen speed
            // on the task pool; onLightStatus reads scene 4's speed from status[2].
            R.id.tv1 -> {
                val multiProps = device?.multiProps
                if (multiProps != null) {
                    (multiProps["2"] as? HashMap<String, Any>)?.put("speed", 1)
                }
                bindViews(view!!)
                ThreadPools.getTaskPool().execute {
                    HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[1]).nodeId.toInt(), 4, 1, 0)
                }
            }

            R.id.tv2 -> {
                val multiProps = device?.multiProps
                if (multiProps != null) {
                    (multiProps["2"] as? HashMap<String, Any>)?.put("speed", 2)
                }
                bindViews(view!!)
                ThreadPools.getTaskPool().execute {
                    HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[1]).nodeId.toInt(), 4, 2, 0)
                }
            }

            R.id.tv3 -> {
                val multiProps = device?.multiProps
                if (multiProps != null) {
                    (multiProps["2"] as? HashMap<String, Any>)?.put("speed", 3)
                }
                bindViews(view!!)
                ThreadPools.getTaskPool().execute {
                    HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[1]).nodeId.toInt(), 4, 3, 0)
                }
            }
        }
    }


    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater?.inflate(R.layout.fragment_aromatherapyspray, container, false)
        // The device must be set before bindViews, which dereferences it.
        device = (activity as DeviceInfo2Activity).device //get Current Device
        bindViews(view!!)
        ViewInjector.inject(this, view, 30)
        view.findViewById<STCheckRoundButton>(R.id.cb1).setListener(object : STCheckRoundButton.CheckRoundListener {
            // cb1 starts the time-limit flow only while the spray is on (status 1). Otherwise it
            // posts message 65542 with the notice string.
            override fun onCheckRequested(isChecked: Boolean): Boolean {
                if ((device!!.children[1]).status == 1) {
                    openTimeLimit()
                } else {
                    sendMessage(obtainMessage(65542, getString(R.string.notice_set_time_limit_before_open_spray)))
                }
                return true

            }
        })

        view.findViewById<STCheckRoundButton>(R.id.cb2).setListener(object : STCheckRoundButton.CheckRoundListener {
            override fun onCheckRequested(isChecked: Boolean): Boolean {
                // Sends on/off for node 2 from isChecked. The view is not redrawn here, so cb2 and
                // flogLL follow the device's child status on a later bindViews.
                ThreadPools.getTaskPool().execute {
                    HomeService.getInstance(activity).sendState(device!!.type, device!!.shortNum, 2, if(isChecked) 1 else 0)
                }
                return true

            }
        })
        view.findViewById<STCheckRoundButton>(R.id.cb3).setListener(object : STCheckRoundButton.CheckRoundListener {
            override fun onCheckRequested(isChecked: Boolean): Boolean {
                // Opens the task screen for node "2".
                openTaskActivity("2")
                return true

            }
        })

        // Registered as both listener types; onDestroyView removes exactly these two.
        HomeService.getInstance(activity).addListener(this as LightListener);
        HomeService.getInstance(activity).addListener(this as DeviceStatusListener);
        return view
    }

    override fun onDeviceStatus(shortNum: String?, devType: Int, status: Int) {

    }

    /**
     * Reacts only to this device's node 2 reporting status 0. If the stored water value is 0, it
     * posts the no-water notice. That value comes from onLightStatus scene 7.
     */
    override fun onDeviceStatusWithNode(deviceId: String?, shortNum: Int, status: Int, nodeId: Int, statusNode: Int) {
        if (device != null && shortNum == device!!.shortNum && nodeId == 2) {
            if (statusNode == 0) {
                val multiProps = device!!.multiProps
                if (multiProps != null) {
                    val moduleProps = multiProps["2"] as? HashMap<*, *>
                    if (moduleProps != null) {
                        val water = moduleProps["water"] as Int
                        if (water == 0) {
                            sendMessage(obtainMessage(65542, resources.getString(R.string.notice_water_null)))
                        }
                    }
                }
            }
        }

    }

    override fun onLightStatus(deviceID: String?, shortNum: Int, nodeId: Int, scene: Int, status: IntArray?) {
        val flag: Boolean
        // Matches by _id when a deviceID is given, otherwise by shortNum; in both cases only node
        // 2 counts.
        flag = if (deviceID != null) {
            deviceID == device!!._id && nodeId == 2
        } else {
            shortNum == device!!.shortNum && nodeId == 2
        }
        val multiProps = device!!.multiProps
        if (flag) {
            when (scene) {
                4 -> {
                    // Scene 4 carries currScene, rgb and speed in status[0], [1] and [2]. They are
                    // stored in multiProps["2"], and the redraw is posted with runOnUiThread only
                    // while a host activity and a view exist.
                    val currScene =status!![0]
                    val rgb =status[1]
                    val speed =status[2]
                    if (multiProps != null) {
                        val moduleProps = multiProps["2"] as? HashMap<String, Any>
                        if (moduleProps != null) {
                            moduleProps["currScene"] = currScene
                            moduleProps["speed"] = speed
                            moduleProps["rgb"] = rgb
                        }
                    }
                    if(hostActivity!=null&&view!=null){
                        hostActivity!!.runOnUiThread(Runnable {
                            bindViews(view!!)
                        })
                    }


                }

                7->{
                    if (multiProps != null) {
                        val moduleProps = multiProps["2"] as? HashMap<String, Any>
                        if (moduleProps != null) {
                            // Scene 7 only stores status[0] as water, with no redraw;
                            // onDeviceStatusWithNode checks it later.
                            moduleProps["water"] = status!![0]
                        }
                    }
                }

            }

        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters both listeners added in createContentView so HomeService stops calling back
        // into a fragment without a view.
        HomeService.getInstance(activity).removeListener(this as LightListener)
        HomeService.getInstance(activity).removeListener(this as DeviceStatusListener)
    }

    override fun interceptMessage(message: Message?): Boolean {
        // 65537 reloads the device from the host activity and redraws. 888 redraws only while the
        // fragment still has an activity and a view. Every message is then passed on to super.
        when (message!!.what) {
            65537 -> {
                device = (activity as DeviceInfo2Activity).device //get Current Device
                bindViews(view!!)
            }
            888 -> if(activity!=null && view!=null ) bindViews(view!!)
            else -> {
            }
        }
        return super.interceptMessage(message)
    }
}
