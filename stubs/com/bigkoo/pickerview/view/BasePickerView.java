// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here).
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bigkoo.pickerview.listener.CustomListener;

/** Shows the caller's custom layout in a dialog. */
public class BasePickerView {
    protected final Context context;
    protected View contentView;
    private Dialog dialog;

    BasePickerView(Context context, int layoutRes, CustomListener customListener) {
        this.context = context;
        if (layoutRes != 0) {
            contentView = LayoutInflater.from(context).inflate(layoutRes, null);
            if (customListener != null) {
                customListener.customLayout(contentView);
            }
        }
    }

    /**
     * Always shows a Dialog here. The library, by default, attaches the picker to the activity's
     * decor view and uses a dialog only when set to.
     */
    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            if (contentView != null) {
                dialog.setContentView(contentView);
            }
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
