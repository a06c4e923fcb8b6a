/*
 * Builds a framed password field in code: a rounded white GradientDrawable is the view's
 * background, and a single borderless EditText fills it. The frame's 1dp stroke shows the error
 * state, grey normally and red after isShowError(true); the constructor starts it at normal.
 * Callers read the text with getText, listen with onChangeText and move the focus and the keyboard
 * with setFocus.
 */
package egnc.moh.base.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SizeUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A framed password field. The frame turns red while an error is shown.
 */
public class PwdFrameView extends FrameLayout {

    private static final int COLOR_NORMAL = Color.parseColor("#FFE7E9EC");

    private static final int COLOR_ERROR = Color.parseColor("#FFE35B45");

    private final EditText editText;

    /**
     * Kept as a field so that isShowError can change its stroke later without building a new
     * background.
     */
    private final GradientDrawable frame = new GradientDrawable();

    private boolean showError;

    public PwdFrameView(Context context) {
        this(context, null);
    }

    public PwdFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PwdFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frame.setCornerRadius(SizeUtils.dp2px(8));
        frame.setColor(Color.WHITE);
        setBackground(frame);
        editText = new EditText(context);
        // Removes the EditText's own underline background so only the frame shows.
        editText.setBackground(null);
        editText.setSingleLine(true);
        // The password variation needs the text class with it; together they hide the typed
        // characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        int padding = SizeUtils.dp2px(12);
        editText.setPadding(padding, padding, padding, padding);
        addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // Gives the frame its grey stroke; until this call the frame has no border.
        isShowError(false);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * listener gets the whole text after each change.
     */
    public void onChangeText(final Function1<String, Unit> listener) {
        // Each call adds another watcher, so after two calls both listeners run on every change.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged gives the text after the edit is done, including changes made
                // through setText.
                listener.invoke(s.toString());
            }
        });
    }

    public boolean isShowError() {
        return showError;
    }

    /**
     * Named like a getter, but it sets the flag and redraws the stroke: true gives a 1dp red
     * border, false the grey one.
     */
    public void isShowError(boolean showError) {
        this.showError = showError;
        frame.setStroke(SizeUtils.dp2px(1), showError ? COLOR_ERROR : COLOR_NORMAL);
    }

    /**
     * Focuses the field and opens the keyboard, or drops the focus and hides it.
     */
    public void setFocus(boolean focus) {
        if (focus) {
            editText.requestFocus();
            // Focus comes first because the keyboard opens for the focused field.
            KeyboardUtils.showSoftInput(editText);
        } else {
            editText.clearFocus();
            KeyboardUtils.hideSoftInput(editText);
        }
    }
}
