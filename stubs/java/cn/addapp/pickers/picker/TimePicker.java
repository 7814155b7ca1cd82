/*
 * Stand-in for the time picker of the android-pickers library (cn.addapp.pickers), an Android
 * AAR that is not served on Maven Central: written from the calls of AromatherapySprayFragment
 * and AromatherapyLamplightFragment, with only the members they call, under the names they call.
 * Not the library's code: a dialog with an hour and a minute wheel (android.widget.NumberPicker).
 */
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Time picker. TimePicker(activity, 3): mode 3 is the 24-hour clock, the only mode called.
 * setRangeStart(h, m) / setRangeEnd(h, m): first and last time that can be picked;
 * setSelectedItem(h, m): time shown first; setTitleText; setBackgroundColor; a(boolean) line under
 * the title; b(boolean) wheels wrap around; c(boolean) "h"/"min" labels after the wheels (which
 * setters of the library these three stand for is not known from the calls);
 * setOnTimePickListener: listener of the OK button; show; dismiss.
 */
public class TimePicker {

    /** Called with the picked hour and minute, two digits each ("05", "30"). */
    public interface OnTimePickListener {
        void onTimePicked(String hour, String minute);
    }

    private final Activity activity;
    private final int mode;
    private int startHour = 0, startMinute = 0, endHour = 23, endMinute = 59;
    private int selectedHour = 0, selectedMinute = 0;
    private String title = "";
    private int backgroundColor = 0xFFFFFFFF;
    private boolean topLineVisible = true, cycle = true, labels = true;
    private OnTimePickListener listener;
    private Dialog dialog;
    private NumberPicker hourWheel, minuteWheel;

    public TimePicker(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void setRangeStart(int hour, int minute) {
        startHour = hour;
        startMinute = minute;
    }

    public void setRangeEnd(int hour, int minute) {
        endHour = hour;
        endMinute = minute;
    }

    public void setSelectedItem(int hour, int minute) {
        selectedHour = hour;
        selectedMinute = minute;
    }

    public void a(boolean topLineVisible) {
        this.topLineVisible = topLineVisible;
    }

    public void b(boolean cycle) {
        this.cycle = cycle;
    }

    public void c(boolean labels) {
        this.labels = labels;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setOnTimePickListener(OnTimePickListener listener) {
        this.listener = listener;
    }

    /** Shows the dialog; the OK button hands the wheels' values to the listener. */
    public void show() {
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);

        LinearLayout bar = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTimePicked(twoDigits(hourWheel.getValue()), twoDigits(minuteWheel.getValue()));
            } else {
                dismiss();
            }
        });
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(ok);
        root.addView(bar);
        if (topLineVisible) {
            View line = new View(activity);
            line.setBackgroundColor(0xFFDDDDDD);
            root.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        hourWheel = new NumberPicker(activity);
        hourWheel.setMinValue(startHour);
        hourWheel.setMaxValue(mode == 3 ? Math.min(endHour, 23) : Math.min(endHour, 12));
        hourWheel.setValue(Math.max(startHour, Math.min(selectedHour, hourWheel.getMaxValue())));
        hourWheel.setWrapSelectorWheel(cycle);
        minuteWheel = new NumberPicker(activity);
        limitMinutes();
        minuteWheel.setValue(Math.max(minuteWheel.getMinValue(), Math.min(selectedMinute, minuteWheel.getMaxValue())));
        hourWheel.setOnValueChangedListener((picker, oldValue, newValue) -> limitMinutes());
        wheels.addView(hourWheel);
        if (labels) wheels.addView(label("h"));
        wheels.addView(minuteWheel);
        if (labels) wheels.addView(label("min"));
        root.addView(wheels);

        dialog.setContentView(root);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** The first and last hour of the range take only the minutes inside the range. */
    private void limitMinutes() {
        int hour = hourWheel.getValue();
        minuteWheel.setMinValue(hour == startHour ? startMinute : 0);
        minuteWheel.setMaxValue(hour == endHour ? endMinute : 59);
        minuteWheel.setWrapSelectorWheel(cycle);
    }

    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
