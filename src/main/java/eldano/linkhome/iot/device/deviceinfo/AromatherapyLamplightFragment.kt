/*
 * Drives the light node of an aromatherapy lamp inside the device-info screen. It draws the node's
 * stored scene, speed, brightness, color, power and countdown into the layout, and it turns taps
 * into HomeService commands run on the shared task pool. Commands go out without changing the
 * widgets directly. The UI changes only when the host reloads the device, or when HomeService
 * calls onLightStatus, which writes the reported values into device.multiProps["1"] and reruns
 * refreshView on the UI thread. The countdown is created or removed through a time picker and an
 * action dialog, and a delayed handler message redraws it every five seconds.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Message
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.addapp.pickers.picker.TimePicker
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.component.ActionDialog
import eldano.linkhome.iot.component.ActionTextView
import eldano.linkhome.iot.component.RoundBgTextView
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.task.DeviceTaskActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.linkhome.pair.control.LightListener
import eldano.sinde.baselibrary.base.components.STCheckRoundButton
import eldano.sinde.baselibrary.base.components.STSeekBar
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.ColorUtil
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DateUtils
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONObject
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class AromatherapyLamplightFragment : AppSTFragment(), LightListener {

    /**
     * The host's device, taken in createContentView and replaced on message 65537; every handler
     * dereferences it with !!, so none may run before createContentView.
     */
    var device: Device? = null
        private set
    /**
     * Last color reported for node "1"; breath, brightness and speed commands resend it, so
     * changing one setting keeps the current color.
     */
    private var rgbColor = 0
    /**
     * Lazily created map from view id to looked-up view, emptied in onDestroyView so ids don't
     * resolve to views of a destroyed layout.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Scene from the node's currScene, resent by speed taps. In refreshView, 0 highlights
     * gradientLL, 1 highlights jumpLL, 2 turns the breath switch on, and 3 highlights neither and
     * uncovers both control areas.
     */
    private var currentScene = 1
    /**
     * Seven preset colors read from resources; index i pairs with sceneButtons[i], so both lists
     * must keep the same order.
     */
    private var sprayColors = intArrayOf()
    /**
     * The eight color buttons sbr1..sbr8 in order; index 7 is the custom entry, selected when the
     * reported color matches no preset.
     */
    private var sceneButtons: MutableList<STCheckRoundButton> = ArrayList()

    /**
     * Rebuilds the whole control state from device.multiProps["1"] and the first child's status.
     * Each section first resets its widgets to defaults and then marks the current values, so
     * repeated calls leave no stale highlights. When multiProps or the node map is missing, the
     * property part is skipped but the power state is still applied.
     */
    private fun refreshView(view: View) {
        val multiProps = device!!.multiProps
        if (multiProps != null) {
            // The node map must hold currScene, speed, brightness and rgb as Int; a missing key or
            // another number type makes these casts throw.
            val props = multiProps["1"] as? HashMap<String, Any>
            if (props != null) {
                currentScene = props["currScene"] as Int
                val speed = props["speed"] as Int
                val brightness = props["brightness"] as Int
                rgbColor = props["rgb"] as Int

                // 判断定时关闭时间
                val delay = props["delay"] as? HashMap<String, Any>
                if (delay != null) {
                    // The stored delayTime carries the eight-hour shift (28800000 ms = 8 × 3600 ×
                    // 1000) that showTimePicker adds when saving, so subtracting it here cancels
                    // that shift.
                    val delayTime = delay["delayTime"] as Long - 28800000
                    val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS")
                    var tz = TimeZone.getDefault()
                    if (device!!.timezone != null) {
                        tz = TimeZone.getTimeZone(device!!.timezone)
                    }
                    sdf.timeZone = tz

                    // The current instant is formatted as wall-clock text in the device's zone
                    // (the default zone when none is set) and parsed back. showTimePicker applies
                    // the same round trip to the deadline, so with an unchanged zone offset both
                    // values shift by the same amount and their difference is the real time left.
                    val date = DateUtils.parseDate(sdf.format(Date()), "yyyyMMddHHmmssSSS")
                    var time = delayTime - date.time
                    if (time > 0) {
                        // Example: 5,430,000 ms left becomes 5430 s, so hour = 1 and min = (5430 −
                        // 3600) / 60 = 30, shown as 01:30. The leading "0" assumes one-digit
                        // hours, which the picker's 5:59 limit keeps.
                        time /= 1000
                        val hour = time / 3600
                        var min = (time - hour * 3600) / 60
                        // Example: 30 s left gives hour 0 and min 0, which is raised to 1 and
                        // shown as 00:01 until the remaining time is no longer positive.
                        if (min <= 0)
                            min = 1
                        val html = "<html><head></head><body><font color='#ff0000'><big>0" + hour + ":" + (if (min > 9) min.toString() else "0$min") + "</big></font></body></html> " + getString(R.string.spray_light_after_time_function_close)
                        (view.findViewById<View>(R.id.limit_function_closed_noticeTV) as TextView).text = Html.fromHtml(html)
                        view.findViewById<View>(R.id.limit_time_taskRL).visibility = View.VISIBLE
                        (view.findViewById<View>(R.id.cb1) as STCheckRoundButton).isSelected = true
                        // Message 888 makes interceptMessage call refreshView again, which queues
                        // the next one while time is left. The text therefore updates every five
                        // seconds until the deadline passes and the else branch hides the row.
                        handler?.sendEmptyMessageDelayed(888, 5000)
                    } else {
                        view.findViewById<View>(R.id.limit_time_taskRL).visibility = View.GONE
                        (view.findViewById<View>(R.id.cb1) as STCheckRoundButton).isSelected = false
                    }
                } else {
                    // Without a delay entry the countdown row is hidden and the timer button is
                    // shown unselected.
                    view.findViewById<View>(R.id.limit_time_taskRL).visibility = View.GONE
                    (view.findViewById<View>(R.id.cb1) as STCheckRoundButton).isSelected = false
                }

                // 恢复渐变速度默认状态
                (view.findViewById<View>(R.id.gradientSlowTV) as RoundBgTextView).setCircleHidden(true)
                (view.findViewById<View>(R.id.gradientMediumTV) as RoundBgTextView).setCircleHidden(true)
                (view.findViewById<View>(R.id.gradientFastTV) as RoundBgTextView).setCircleHidden(true)

                // 恢复呼吸速度默认状态
                (view.findViewById<View>(R.id.breathSlowTV) as RoundBgTextView).setCircleHidden(true)
                (view.findViewById<View>(R.id.breathMediumTV) as RoundBgTextView).setCircleHidden(true)
                (view.findViewById<View>(R.id.breathFastTV) as RoundBgTextView).setCircleHidden(true)

                // 设置亮度
                (view.findViewById<View>(R.id.brightnessSB) as STSeekBar).process = brightness.toFloat()

                // 呼吸默认关闭
                (view.findViewById<View>(R.id.breathSW) as STSwitch).setState(false)

                // 恢复默认场景
                for (b in sceneButtons) {
                    b.isSelected = false
                }
                // Speed 1 and 2 pick the slow and medium labels; any other value, including 3,
                // falls to fast.
                var id: Int
                // Scenes 0 and 1 cover both the brightness and breath areas with their shadow
                // views and highlight only the chosen mode's panel.
                if (currentScene == 0) {
                    view.findViewById<View>(R.id.shadowBrightnessView).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.shadowBreathView).visibility = View.VISIBLE

                    val gradientLL = view.findViewById<View>(R.id.gradientLL) as LinearLayout
                    gradientLL.background = activity!!.resources.getDrawable(R.mipmap.img_pat_model_selected2)

                    val jumpLL = view.findViewById<View>(R.id.jumpLL) as LinearLayout
                    jumpLL.background = null

                    id = R.id.gradientFastTV
                    if (speed == 1)
                        id = R.id.gradientSlowTV
                    else if (speed == 2)
                        id = R.id.gradientMediumTV
                    (view.findViewById<View>(id) as RoundBgTextView).setCircleHidden(false)
                } else if (currentScene == 1) {
                    view.findViewById<View>(R.id.shadowBrightnessView).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.shadowBreathView).visibility = View.VISIBLE

                    val jumpLL = view.findViewById<View>(R.id.jumpLL) as LinearLayout
                    jumpLL.background = activity!!.resources.getDrawable(R.mipmap.img_pat_model_selected2)

                    val gradientLL = view.findViewById<View>(R.id.gradientLL) as LinearLayout
                    gradientLL.background = null

                    id = R.id.gradientFastTV
                    if (speed == 1)
                        id = R.id.gradientSlowTV
                    else if (speed == 2)
                        id = R.id.gradientMediumTV
                    (view.findViewById<View>(id) as RoundBgTextView).setCircleHidden(false)
                } else if (currentScene == 2) {
                    (view.findViewById<View>(R.id.breathSW) as STSwitch).setState(true)
                    // Breathing keeps brightness covered but uncovers the breath speed row.
                    view.findViewById<View>(R.id.shadowBrightnessView).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.shadowBreathView).visibility = View.GONE

                    var isFind = false

                    // The reported rgb is passed through ColorUtil.withFullAlpha before being
                    // compared with the preset resource colors; every matching index is selected.
                    val cl = ColorUtil.withFullAlpha(rgbColor)
                    for (i in sprayColors.indices) {
                        if (cl == sprayColors[i]) {
                            sceneButtons[i].isSelected = true
                            isFind = true
                        }
                    }

                    // Example: a reported color equal to none of the seven presets leaves isFind
                    // false and selects sbr8, the custom button.
                    if (!isFind)
                    // 自定义
                        sceneButtons[7].isSelected = true

                    // 呼吸速度
                    id = R.id.breathFastTV
                    if (speed == 1)
                        id = R.id.breathSlowTV
                    else if (speed == 2)
                        id = R.id.breathMediumTV
                    (view.findViewById<View>(id) as RoundBgTextView).setCircleHidden(false)
                } else if (currentScene == 3) {
                    // Scene 3 clears both panel highlights and removes both shadows, and no speed
                    // label is marked in this branch.
                    val jumpLL = view.findViewById<View>(R.id.jumpLL) as LinearLayout
                    jumpLL.background = null

                    val gradientLL = view.findViewById<View>(R.id.gradientLL) as LinearLayout
                    gradientLL.background = null

                    view.findViewById<View>(R.id.shadowBrightnessView).visibility = View.GONE
                    view.findViewById<View>(R.id.shadowBreathView).visibility = View.GONE

                    val cl = ColorUtil.withFullAlpha(rgbColor)
                    var isFind = false
                    for (i in sprayColors.indices) {
                        if (cl == sprayColors[i]) {
                            sceneButtons[i].isSelected = true
                            isFind = true
                        }
                    }

                    if (!isFind)
                    // 自定义
                        sceneButtons[7].isSelected = true
                }
            }
        }

        (view.findViewById<View>(R.id.cb2) as STCheckRoundButton).isSelected = (device!!.children[0] as DeviceChild).status == 1

        // Power comes from the first child. Status 1 selects cb2, status 0 hides contentRL, and
        // any other status shows the content but leaves cb2 unselected.
        if ((device!!.children[0] as DeviceChild).status == 0) {
            view.findViewById<View>(R.id.contentRL).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.contentRL).visibility = View.VISIBLE
        }
    }

    /**
     * Opens the task screen for the device with the given node id. An offline device first gets
     * showOfflineMessage, and the screen still opens. The request (code 100) is started on the
     * host activity, so the host activity receives the result.
     */
    private fun showMessage(nodeId: String?) {
        if (!device!!.online) {
            showOfflineMessage()
        }
        val intent = Intent(activity, DeviceTaskActivity::class.java)
        intent.putExtra("device", device as Serializable?)
        if (nodeId != null)
            intent.putExtra("nodeId", nodeId)
        activity!!.startActivityForResult(intent, 100)
    }

    /**
     * Shown while a countdown runs. Edit reopens the time picker at the remaining hour and minute.
     * Abort deletes the delay on node "1" from the task pool. The device is reloaded through the
     * host only when handleApiResult accepts the result and the fragment is still attached.
     */
    private fun showEditDialog(hour: Int, min: Int) {
        val context: Context = activity!!
        val actionDialog = ActionDialog(context)
        actionDialog.setOnCreateCallback {
            val edit = ActionTextView(context, getString(R.string.edit)) {
                actionDialog.dismiss()
                showTimePicker(hour, min, true)
            }
            val abort = ActionTextView(context, getString(R.string.abort)) {
                actionDialog.dismiss()
                // 删除
                val json = JSONObject()
                json.put("shortNum", device!!.shortNum)
                json.put("nodeId", "1")
                ThreadPools.getTaskPool().execute {
                    val result = HomeService.getInstance(activity).deleteDeviceDelay(json.toString())
                    if (handleApiResult(result)) {
                        if (activity != null)
                            (activity as DeviceInfo2Activity).refreshDevice()
                    }
                }
            }
            actionDialog.addAction(edit)
            actionDialog.addAction(abort)
        }
        actionDialog.show()
    }

    /**
     * Lets the user pick a countdown length between 0:00 and 5:59, starting at h:m. The length is
     * added to the current time plus eight hours, formatted in the device's zone (the default zone
     * if none is set) and parsed back. That value is sent as delayTime for node "1" with opr 0.
     */
    private fun showTimePicker(h: Int, m: Int, isFromEdit: Boolean) {
        val picker = TimePicker(activity, 3)
        picker.setRangeStart(0, 0)
        picker.setRangeEnd(5, 59)
        picker.setSelectedItem(h, m)
        picker.a(false)
        picker.setTitleText(getString(R.string.delay_setting))
        picker.setBackgroundColor(Color.argb(255, 240, 240, 240))
        picker.b(false)
        picker.c(false)
        picker.setOnTimePickListener(TimePicker.OnTimePickListener { hour, minute ->
            // 设置时区
            var tz = TimeZone.getDefault()
            if (device!!.timezone != null) {
                tz = TimeZone.getTimeZone(device!!.timezone)
            }
            // 取时间差并且修正成GMT时间
            val t1 = System.currentTimeMillis() + hour.toInt() * 60 * 60 * 1000
            val t2 = t1 + minute.toInt() * 60 * 1000 + 8 * 3600 * 1000
            val date = Date(t2)
            val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS")
            sdf.timeZone = tz
            val t = sdf.format(date)
            val date2 = DateUtils.parseDate(t, "yyyyMMddHHmmssSSS")
            CommonUtils.logError(javaClass, "t1:$t2,t2:" + date2.time + ",t: " + t)
            val json = JSONObject()
            json.put("shortNum", device!!.shortNum)
            json.put("nodeId", "1")
            json.put("delayTime", date2.time)
            json.put("opr", 0)

            ThreadPools.getTaskPool().execute {
                val result = HomeService.getInstance(activity).setDeviceDelay(json.toString())
                // The page reloads the device only when the result passes handleApiResult and the
                // fragment is still attached.
                if (handleApiResult(result)) {
                    if (activity != null) {
                        (activity as DeviceInfo2Activity).refreshDevice()
                    }
                }
            }
            // The picker closes as soon as the request is queued, without waiting for the server's
            // answer.
            picker.dismiss()
        })

        picker.show()
    }

    /**
     * Chooses what the timer button opens. A stored deadline that is still ahead opens the edit
     * dialog with the remaining hours and minutes; otherwise an empty time picker opens. Unlike
     * refreshView, a remaining minute of 0 is passed on unchanged. Nothing opens when multiProps
     * or the node "1" map is missing.
     */
    private fun restoreDelayState() {
        val multiProps = device!!.multiProps
        if (multiProps != null) {
            val props = multiProps["1"] as? HashMap<String, Any>
            if (props != null) {
                val delay = props["delay"] as? HashMap<String, Any>
                if (delay != null) {
                    // Same eight-hour removal and zone round trip as refreshView, so both agree on
                    // whether the countdown is still running.
                    val delayTime = delay["delayTime"] as Long - 28800000
                    val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS")
                    var tz = TimeZone.getDefault()
                    if (device!!.timezone != null) {
                        tz = TimeZone.getTimeZone(device!!.timezone)
                    }
                    sdf.timeZone = tz

                    val date = DateUtils.parseDate(sdf.format(Date()), "yyyyMMddHHmmssSSS")
                    var time = delayTime - date.time
                    if (time > 0) {
                        time /= 1000
                        val hour = time / 3600
                        val min = (time - hour * 3600) / 60

                        showEditDialog(hour.toInt(), min.toInt())
                        return
                    }
                }
                showTimePicker(0, 0, false)
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater?.inflate(R.layout.fragment_aromatherapylamplight, container, false)

        val deviceActivity = activity as DeviceInfo2Activity

        sprayColors = intArrayOf(getColorRes(R.color.aromatherapy_spray_color01), getColorRes(R.color.aromatherapy_spray_color02), getColorRes(R.color.aromatherapy_spray_color03), getColorRes(R.color.aromatherapy_spray_color04), getColorRes(R.color.aromatherapy_spray_color05), getColorRes(R.color.aromatherapy_spray_color06), getColorRes(R.color.aromatherapy_spray_color07))
        // The list is a field that outlives a destroyed view, so it is emptied before the new
        // layout's buttons are added; otherwise indexes 0..7 would point at old views.
        sceneButtons.clear()
        sceneButtons.add(view!!.findViewById<View>(R.id.sbr1) as STCheckRoundButton)
        sceneButtons.add(view.findViewById<View>(R.id.sbr2) as STCheckRoundButton)
        sceneButtons.add(view.findViewById<View>(R.id.sbr3) as STCheckRoundButton)
        sceneButtons.add(view.findViewById<View>(R.id.sbr4) as STCheckRoundButton)
        sceneButtons.add(view.findViewById<View>(R.id.sbr5) as STCheckRoundButton)
        sceneButtons.add(view.findViewById<View>(R.id.sbr6) as STCheckRoundButton)
        sceneButtons.add(view.findViewById<View>(R.id.sbr7) as STCheckRoundButton)
        sceneButtons.add(view.findViewById<View>(R.id.sbr8) as STCheckRoundButton)

        // Must be assigned before refreshView, which dereferences device.
        device = deviceActivity.device

        refreshView(view)

        ViewInjector.inject(this, view, 30)

        (view.findViewById<View>(R.id.cb1) as STCheckRoundButton).setListener(object : STCheckRoundButton.CheckRoundListener {
            override fun onCheckRequested(selected: Boolean): Boolean {
                // The timer opens only while the light is on (status 1); otherwise a notice string
                // is posted to the handler as message 65542.
                if ((device!!.children[0] as DeviceChild).status == 1)
                    restoreDelayState()
                else
                    sendMessage(obtainMessage(65542, getString(R.string.notice_set_time_limit_before_open_lamplight)))
                return true
            }
        })

        // 电源开关
        (view.findViewById<View>(R.id.cb2) as STCheckRoundButton).setListener(object : STCheckRoundButton.CheckRoundListener {
            override fun onCheckRequested(selected: Boolean): Boolean {
                // Power taps send sendState with 1 for on and 0 for off. refreshView sets cb2 from
                // the child's status whenever it runs.
                ThreadPools.getTaskPool().execute { HomeService.getInstance(activity).sendState(device!!.type, device!!.shortNum, 1, if (selected) 1 else 0) }
                return true
            }
        })

        (view.findViewById<View>(R.id.cb3) as STCheckRoundButton).setListener(object : STCheckRoundButton.CheckRoundListener {
            override fun onCheckRequested(selected: Boolean): Boolean {
                showMessage("1")
                return true
            }
        })


        // Each listener captures its own index i, so sprayColors[i] is the preset that belongs to
        // that button.
        for (i in sceneButtons.indices) {
            val b = sceneButtons[i]
            b.setListener(object : STCheckRoundButton.CheckRoundListener {
                override fun onCheckRequested(selected: Boolean): Boolean {
                    // Selecting one of the first seven buttons sends sendRgb with its preset color
                    // and the slider's current brightness, then returns false. refreshView marks
                    // the matching button once the color is reported. For sbr8, and for any
                    // deselection, the listener only returns true.
                    if (b != (view.findViewById<View>(R.id.sbr8) as STCheckRoundButton) && selected) {
                        ThreadPools.getTaskPool().execute { HomeService.getInstance(activity).sendRgb(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), sprayColors[i], (view.findViewById<View>(R.id.brightnessSB) as STSeekBar).process.toInt(), 0, 0) }
                        return false
                    }
                    return true
                }
            })
        }

        // 呼吸
        (view.findViewById<View>(R.id.breathSW) as STSwitch).setOnChangeListener(object : STSwitch.OnSwitchChangeListener {
            // Turning breathing on sends scene 2 and turning it off sends scene 3, both at speed 2
            // with the current color; refreshView sets the switch from the reported scene.
            override fun onBeforeToggle(switchView: View?, open: Boolean): Boolean {
                if (!open)
                    ThreadPools.getTaskPool().execute { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), 3, 2, rgbColor) }
                else
                    ThreadPools.getTaskPool().execute { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), 2, 2, rgbColor) }
                return false
            }
        })

        // 亮度
        (view.findViewById<View>(R.id.brightnessSB) as STSeekBar).setListener(object : STSeekBar.SeekBarListener {
            override fun onProgressMoved(seekBar: STSeekBar?, process: Float) {

            }

            // onProgressMoved is empty, so only releasing the slider sends a command: sendRgb with
            // the current color and the new brightness.
            override fun onProgressFinished(seekBar: STSeekBar?, process: Float) {
                ThreadPools.getTaskPool().execute { HomeService.getInstance(activity).sendRgb(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), rgbColor, (view.findViewById<View>(R.id.brightnessSB) as STSeekBar).process.toInt(), 0, 0) }
            }
        })

        // Registration makes HomeService call onLightStatus; it is paired with removeListener in
        // onDestroyView.
        HomeService.getInstance(activity!!).addListener(this)

        // 遮罩层拦截点击
        view.findViewById<View>(R.id.shadowBreathView).setOnClickListener { }
        // The empty listeners make both shadow views clickable, so taps land on the overlay
        // instead of the controls it covers.
        view.findViewById<View>(R.id.shadowBrightnessView).setOnClickListener { }

        // All six speed labels draw a filled circle in this color; refreshView only toggles
        // whether the circle is hidden.
        val green = Color.argb(0xff, 0x46, 0xd4, 0xd2)

        (view.findViewById<View>(R.id.gradientSlowTV) as RoundBgTextView).setPaintStyle(Paint.Style.FILL, green)
        (view.findViewById<View>(R.id.gradientMediumTV) as RoundBgTextView).setPaintStyle(Paint.Style.FILL, green)
        (view.findViewById<View>(R.id.gradientFastTV) as RoundBgTextView).setPaintStyle(Paint.Style.FILL, green)

        (view.findViewById<View>(R.id.breathSlowTV) as RoundBgTextView).setPaintStyle(Paint.Style.FILL, green)
        (view.findViewById<View>(R.id.breathMediumTV) as RoundBgTextView).setPaintStyle(Paint.Style.FILL, green)
        (view.findViewById<View>(R.id.breathFastTV) as RoundBgTextView).setPaintStyle(Paint.Style.FILL, green)

        return view
    }


    /**
     * Handles status pushed by HomeService for node 1 of this device, matched by _id when an id is
     * given and by shortNum otherwise. For cmd 4, data[0] is the scene, data[1] the color and
     * data[2] the speed; for cmd 1, data[0] is the brightness. The values are written into
     * multiProps["1"], so later refreshView and restoreDelayState calls see them. Other cmd values
     * change nothing.
     */
    override fun onLightStatus(id: String?, shortNum: Int, nodeId: Int, cmd: Int, data: IntArray?) {
        var isCurrentDevice = false
        if (id != null) {
            isCurrentDevice = id == device!!._id && nodeId == 1
        } else {
            isCurrentDevice = shortNum == device!!.shortNum && nodeId == 1
        }

        val props = device!!.multiProps
        if (isCurrentDevice) {
            var runnable: Runnable? = null
            if (cmd == 4) {
                val scenePresent = data!![0]
                val rgb = data[1]
                val speed = data[2]

                if (props != null) {
                    val nodeProps = props["1"] as? HashMap<String, Any>
                    if (nodeProps != null) {
                        nodeProps["currScene"] = scenePresent
                        nodeProps["speed"] = speed
                        nodeProps["rgb"] = rgb
                    }
                }
                // A redraw is prepared only while a host activity and a view exist; the runnable
                // reads the view again when it runs on the UI thread.
                if (hostActivity != null && view != null)
                    runnable = Runnable { refreshView(view!!) }
            } else if (cmd == 1) {
                if (props != null) {
                    val nodeProps = props["1"] as? HashMap<String, Any>
                    if (nodeProps != null) {
                        nodeProps["brightness"] = data!![0]
                    }
                }
                if (hostActivity != null && view != null)
                    runnable = Runnable { refreshView(view!!) }
            }

            if (runnable != null)
                hostActivity!!.runOnUiThread(runnable)
        }
    }

    /**
     * Message 65537 reloads the device from the host and redraws. Message 888, the countdown tick
     * queued in refreshView, redraws only while the fragment is attached and has a view. Every
     * message is then passed on to super.interceptMessage.
     */
    override fun interceptMessage(msg: Message?): Boolean {
        when (msg!!.what) {
            65537 -> {
                device = (activity as DeviceInfo2Activity).device
                refreshView(view!!)
            }
            888 -> if (activity != null && view != null)
                refreshView(view!!)
        }
        return super.interceptMessage(msg)
    }

    /**
     * Reads a color resource through resources.getColor, which needs the fragment to be attached.
     */
    fun getColorRes(id: Int): Int {
        return resources.getColor(id)
    }

    /**
     * Looks each id up once per layout and keeps the result. A null result is stored but searched
     * again on the next call, and null is returned while the fragment has no root view.
     */
    override fun findCachedView(cacheResId: Int): View? {
        // 检查缓存
        if (viewCache == null)
            viewCache = HashMap()

        var view: View? = viewCache!![cacheResId]
        if (view == null) {
            val root = this.view ?: return null
            view = root.findViewById(cacheResId)
            viewCache!![cacheResId] = view
        }
        return view
    }

    override fun clearViewCache() {
        if (viewCache != null)
            viewCache!!.clear()
    }

    /**
     * Taps are ignored while the light is off (child status 0). Gradient speed taps resend the
     * current scene with speed 1, 2 or 3 and the current color. gradientLL and jumpLL switch to
     * scene 0 or 1 at speed 2 with color 0, and breath speed taps always send scene 2. The command
     * runs on the task pool.
     */
    @OnClick(ids = [R.id.gradientSlowTV, R.id.gradientMediumTV, R.id.gradientFastTV, R.id.gradientLL, R.id.breathSlowTV, R.id.breathMediumTV, R.id.breathFastTV, R.id.jumpLL])
    fun onClick(v: View) {
        if ((device!!.children[0] as DeviceChild).status == 0)
            return
        var task: Runnable? = null
        when (v.id) {
            R.id.gradientSlowTV -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), currentScene, 1, rgbColor) }
            R.id.gradientMediumTV -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), currentScene, 2, rgbColor) }
            R.id.gradientFastTV -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), currentScene, 3, rgbColor) }
            R.id.gradientLL -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), 0, 2, 0) }
            R.id.breathSlowTV -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), 2, 1, rgbColor) }
            R.id.breathMediumTV -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), 2, 2, rgbColor) }
            R.id.breathFastTV -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), 2, 3, rgbColor) }
            R.id.jumpLL -> task = Runnable { HomeService.getInstance(activity).sendLight(device!!.type, device!!.shortNum, (device!!.children[0] as DeviceChild).nodeId.toInt(), 1, 2, 0) }
        }
        if (task != null) {
            ThreadPools.getTaskPool().execute(task)
        }
    }


    /**
     * Unregisters from HomeService and drops the cached views, since the layout they belong to is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        HomeService.getInstance(activity).removeListener(this)

        clearViewCache()
    }
}
