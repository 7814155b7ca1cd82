/*
 * Shows a picker of reminder intervals from 5 to 55 minutes in 5-minute steps and reports the
 * choice as a minute count through a listener. onCreate builds the list and wires two buttons. The
 * tv3 button turns the picker index into minutes, while the tv2 button reports 0. Both buttons
 * dismiss the dialog, and with no listener set the dialog closes without reporting anything.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import cn.addapp.pickers.widget.PickerView
import eldano.linkhome.iot.R
import eldano.linkhome.iot.component.DeviceListDialog
import eldano.sinde.baselibrary.utility.CommonUtils

/**
 * 告警提醒间隔的提示框
 */
class AlarmIntervalDialog(c: Context) : DeviceListDialog(c) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = layoutInflater.inflate(R.layout.dialog_alarm_interval, null) as View
        layout.minimumWidth = 10000
        setContentView(layout)
        val pickerView1 = findViewById(R.id.pv1) as PickerView
        pickerView1.setDividerColor(context.resources.getColor(R.color.transparent))
        // Eleven labels, from index 0 = 5 minutes up to index 10 = 55 minutes; the unit text comes
        // from the grill_minute string.
        val days = ArrayList<String>()
        days.add("5 ${context.resources.getString(R.string.grill_minute)}")
        days.add("10 ${context.resources.getString(R.string.grill_minute)}")
        days.add("15 ${context.resources.getString(R.string.grill_minute)}")
        days.add("20 ${context.resources.getString(R.string.grill_minute)}")
        days.add("25 ${context.resources.getString(R.string.grill_minute)}")
        days.add("30 ${context.resources.getString(R.string.grill_minute)}")
        days.add("35 ${context.resources.getString(R.string.grill_minute)}")
        days.add("40 ${context.resources.getString(R.string.grill_minute)}")
        days.add("45 ${context.resources.getString(R.string.grill_minute)}")
        days.add("50 ${context.resources.getString(R.string.grill_minute)}")
        days.add("55 ${context.resources.getString(R.string.grill_minute)}")
        pickerView1.setDisplayedValues(days.toTypedArray())
        // The range 0..10 must match the eleven labels, so adding a label means raising the max
        // and keeping the formula in the tv3 handler in step.
        pickerView1.setMinValue(0)
        pickerView1.setMaxValue(10)
        val button1 = findViewById(R.id.tv2) as TextView
        val button2 = findViewById(R.id.tv3) as TextView
        button1.setOnClickListener {
            listener?.onIntervalSelected(0)
            dismiss()
        }
        button2.setOnClickListener {
            if (listener != null) {
                CommonUtils.logError(javaClass, "current value:${(findViewById(R.id.pv1) as PickerView).getValue()}")
                // Index to minutes: index 3 gives (3 + 1) * 5 = 20.
                listener!!.onIntervalSelected(((findViewById(R.id.pv1) as PickerView).getValue() + 1) * 5)
            }
            dismiss()
        }
    }

    /**
     * Set through setListener and read only when a button is clicked, so it can be set after the
     * dialog is shown.
     */
    private var listener: OnIntervalSelectedListener? = null

    fun setListener(listener: OnIntervalSelectedListener) {
        this.listener = listener
    }

    interface OnIntervalSelectedListener {
        fun onIntervalSelected(interval: Int)
    }

}
