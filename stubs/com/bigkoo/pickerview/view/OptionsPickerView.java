// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here).
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one option list and shows it on a wheel (Android's NumberPicker, put into the custom layout's
 * "optionspicker" box); returnData hands the wheel's row to the select listener. Selection changes
 * while scrolling are not reported.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private List<T> items = new ArrayList<>();
    private int selected;
    private NumberPicker wheel;

    public OptionsPickerView(Context context, int layoutRes, CustomListener customListener,
                             OnOptionsSelectListener listener) {
        super(context, layoutRes, customListener);
        this.listener = listener;
        if (contentView != null) {
            int box = context.getResources().getIdentifier("optionspicker", "id", context.getPackageName());
            View view = box == 0 ? null : contentView.findViewById(box);
            if (view instanceof ViewGroup) {
                wheel = new NumberPicker(context);
                wheel.setWrapSelectorWheel(false);
                ((ViewGroup) view).addView(wheel, 0);
            }
        }
    }

    public void setPicker(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
        if (wheel != null) {
            String[] texts = new String[this.items.size()];
            for (int i = 0; i < texts.length; i++) {
                T item = this.items.get(i);
                texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
            }
            wheel.setDisplayedValues(null);
            wheel.setMinValue(0);
            wheel.setMaxValue(Math.max(texts.length - 1, 0));
            if (texts.length > 0) {
                wheel.setDisplayedValues(texts);
            }
        }
        setSelectOptions(0);
    }

    public void setSelectOptions(int option1) {
        selected = Math.max(0, Math.min(option1, Math.max(items.size() - 1, 0)));
        if (wheel != null) {
            wheel.setValue(selected);
        }
    }

    public void returnData() {
        if (wheel != null) {
            selected = wheel.getValue();
        }
        if (listener != null && !items.isEmpty()) {
            // The second and third indexes are always 0 here, since only one list is kept. The
            // library passes the positions of its linked second and third wheels.
            listener.onOptionsSelect(selected, 0, 0, contentView);
        }
    }
}
