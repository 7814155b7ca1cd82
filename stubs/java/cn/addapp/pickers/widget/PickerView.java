/*
 * Stand-in for the wheel picker view of the android-pickers library (cn.addapp.pickers), an
 * Android AAR that is not served on Maven Central: written from the calls of AlarmIntervalDialog,
 * with only the members it calls. Not the library's code: the platform NumberPicker (displayed
 * values, min/max index, value) plus a divider colour.
 */
package cn.addapp.pickers.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class PickerView extends NumberPicker {

    public PickerView(Context context) {
        super(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The platform divider is a themed drawable: a fully transparent colour hides it (API 29+). */
    public void setDividerColor(int color) {
        // Here only a transparent colour hides the divider; the library paints its divider in any
        // given colour.
        if (Build.VERSION.SDK_INT >= 29 && Color.alpha(color) == 0) {
            setSelectionDividerHeight(0);
        }
    }
}
