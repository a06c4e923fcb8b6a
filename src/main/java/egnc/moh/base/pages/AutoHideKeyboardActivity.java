/*
 * Activity base that closes the soft keyboard when the user taps away from a focused text field,
 * or clicks the content root. Both paths end in hideSoftInput.
 */
package egnc.moh.base.pages;

import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 文件描述：自动隐藏键盘的Activity
 */

public abstract class AutoHideKeyboardActivity extends SimpleStateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs SimpleStateActivity.initView, which sets the content view, so the
        // content frame already has a child at this point.
        super.onCreate(savedInstanceState);
        ViewGroup view = findViewById(android.R.id.content);
        view.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(v.getWindowToken());
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only press-down is checked, and the event always goes on to super so views still get it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyBord(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hides only when an EditText has focus and the touch falls outside its bounds, which are
     * exclusive at the edges. Example: for a field at (100,200) sized 300x50, a touch at (150,220)
     * keeps the keyboard, while (150,260) or x=100 hides it.
     */
    protected boolean isShouldHideKeyBord(View v, MotionEvent ev) {
        // 如果和内容有交互，则不自动收键盘，否则就自动收键盘
        boolean shouldHide = false;
        if (null != v && v instanceof EditText) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if ((ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom)) {
                shouldHide = false;
            } else {
                shouldHide = true;
            }
        }
        return shouldHide;
    }

    private void hideSoftInput(IBinder token) {
        // A view that is not attached has no token, so nothing is hidden.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
