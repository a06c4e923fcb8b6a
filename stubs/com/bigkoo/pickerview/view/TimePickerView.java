// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here).
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Shows the date on year, month and day wheels (Android's DatePicker in spinner mode, put into the custom
 * layout's "timepicker" box), starting at the caller's date; returnData hands the date the wheels show to
 * the select listener.
 */
public class TimePickerView extends BasePickerView {
    private final OnTimeSelectListener listener;
    private final Calendar date;
    private DatePicker wheels;

    public TimePickerView(Context context, int layoutRes, CustomListener customListener,
                          OnTimeSelectListener listener, Calendar date) {
        super(context, layoutRes, customListener);
        this.listener = listener;
        this.date = date == null ? Calendar.getInstance() : (Calendar) date.clone();
        if (contentView != null) {
            int box = context.getResources().getIdentifier("timepicker", "id", context.getPackageName());
            View view = box == 0 ? null : contentView.findViewById(box);
            if (view instanceof ViewGroup) {
                wheels = new DatePicker(context, null, 0); // no picker style: the spinner mode
                wheels.setCalendarViewShown(false);
                wheels.updateDate(this.date.get(Calendar.YEAR), this.date.get(Calendar.MONTH), this.date.get(Calendar.DAY_OF_MONTH));
                ((ViewGroup) view).addView(wheels, 0);
            }
        }
    }

    public void returnData() {
        if (wheels != null) {
            date.set(wheels.getYear(), wheels.getMonth(), wheels.getDayOfMonth());
        }
        if (listener != null) {
            listener.onTimeSelect(date.getTime(), contentView);
        }
    }
}
