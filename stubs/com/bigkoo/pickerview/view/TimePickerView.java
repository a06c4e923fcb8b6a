// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here).
package com.bigkoo.pickerview.view;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/** Holds the chosen date; returnData hands it to the select listener. */
public class TimePickerView extends BasePickerView {
    private final OnTimeSelectListener listener;
    private Calendar date = Calendar.getInstance();

    public TimePickerView(Context context, int layoutRes, CustomListener customListener,
                          OnTimeSelectListener listener, Calendar date) {
        super(context, layoutRes, customListener);
        this.listener = listener;
        if (date != null) {
            this.date = (Calendar) date.clone();
        }
    }

    public void setDate(Calendar date) {
        this.date = (Calendar) date.clone();
    }

    public void returnData() {
        if (listener != null) {
            listener.onTimeSelect(date.getTime(), contentView);
        }
    }
}
