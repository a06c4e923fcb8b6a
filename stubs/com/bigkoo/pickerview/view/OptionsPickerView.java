// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here).
package com.bigkoo.pickerview.view;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one option list and the selected index; returnData hands it to the select listener. There is
 * no wheel to scroll, so no selection change is ever reported.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private List<T> items = new ArrayList<>();
    private int selected;

    public OptionsPickerView(Context context, int layoutRes, CustomListener customListener,
                             OnOptionsSelectListener listener) {
        super(context, layoutRes, customListener);
        this.listener = listener;
    }

    public void setPicker(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
        setSelectOptions(0);
    }

    public void setSelectOptions(int option1) {
        selected = Math.max(0, Math.min(option1, Math.max(items.size() - 1, 0)));
    }

    public void returnData() {
        if (listener != null && !items.isEmpty()) {
            listener.onOptionsSelect(selected, 0, 0, contentView);
        }
    }
}
