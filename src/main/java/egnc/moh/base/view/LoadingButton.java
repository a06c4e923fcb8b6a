/*
 * A FrameLayout that inflates a label and a progress bar and acts as a button with two flags:
 * enable, which picks one of two background drawables, and isLoading, which shows the progress
 * bar. Styled attributes set the text, colour, size, weight and starting flags at construction. A
 * click reaches the listener given to setOnClickListener only when the button is enabled and not
 * loading. With disableClickable no internal listener is installed, so that listener is never
 * called.
 */
package egnc.moh.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import egnc.moh.base.R;

public class LoadingButton extends FrameLayout {

    private TextView textView;
    private ProgressBar progressBar;

    private boolean isLoading;
    private boolean enable;
    private boolean backgroundDisable;
    private View.OnClickListener listener;
    private LinearLayout ll_container;

    /**
     * Both constructors require attributes and share init.
     */
    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflated without attaching, then added with match-parent params so it fills the button
        // whatever its root params say.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_button, this, false);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = view.findViewById(R.id.pb_loading);
        textView = view.findViewById(R.id.btn_next);
        ll_container = view.findViewById(R.id.ll_container);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.LoadingButton);
        // With no textColor attribute the default -1, which is the colour int 0xFFFFFFFF (opaque
        // white), is still applied.
        final int color = typedArray.getColor(R.styleable.LoadingButton_textColor, -1);
        textView.setTextColor(color);
        // The default is 16sp turned into pixels (at a scaled density of 2.0 that is 32px), and it
        // is set in px so it is not scaled a second time.
        float size = typedArray.getDimension(R.styleable.LoadingButton_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,16,context.getResources().getDisplayMetrics()));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);

        int weight = typedArray.getInt(R.styleable.LoadingButton_fontWeight,-1);
        // Without fontWeight (-1) the typeface is left alone. From API 28 the exact weight is
        // applied to the current typeface; below that, weights above 400 map to the default bold
        // face and the rest to the default face (500 gives bold, 400 gives normal), dropping the
        // current family.
        if (weight > 0){
            Typeface typeface = textView.getTypeface();
            Typeface newTypeface;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                newTypeface = Typeface.create(typeface, weight, false);
            } else {
                if (weight > 400) newTypeface = Typeface.DEFAULT_BOLD;
                else newTypeface = Typeface.DEFAULT;
            }
            textView.setTypeface(newTypeface);
        }

        String text = typedArray.getString(R.styleable.LoadingButton_text);
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }


        // enable defaults to false, so the button starts with the disabled background and blocks
        // clicks unless the attribute says otherwise.
        enable = typedArray.getBoolean(R.styleable.LoadingButton_enable,false);
        backgroundDisable = typedArray.getBoolean(R.styleable.LoadingButton_disableBackground,false);
        if (backgroundDisable) {
            // Only the inner container loses its background here; updateState then makes the
            // button's own background transparent.
            ll_container.setBackground(null);
        }
        boolean disableClickable = typedArray.getBoolean(R.styleable.LoadingButton_disableClickable,false);

        typedArray.recycle();
        // Must come after backgroundDisable is read, because updateState chooses the background
        // from it.
        updateState();

        if (!disableClickable){
            // Calls super because this class's own setOnClickListener only stores the listener;
            // this wrapper is the single place that checks enable and isLoading.
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (enable && !isLoading && listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
    }
    public TextView getTextView(){
        return textView;
    }
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Only stores the listener; the internal wrapper from init decides whether it runs.
        listener = l;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        // Repeating the current value returns early and avoids reloading the background.
        if (enable == this.enable) return;
        this.enable = enable;
        updateState();
    }

    private void updateState(){
        if (backgroundDisable) {
            setBackgroundResource(android.R.color.transparent);
        } else {
            setBackgroundResource(enable ? R.drawable.shape_r20_gff56e1c8_ff1cd0ca : R.drawable.shape_r20_g4c56e1c8_4c1cd0ca);
        }
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Shows the spinner beside the text without hiding it; while isLoading is true the click
     * wrapper drops taps.
     */
    public void startLoading(){
        if (isLoading) return;
        progressBar.setVisibility(VISIBLE);
        isLoading = true;
    }

    public void stopLoading(){
        if (!isLoading) return;
        progressBar.setVisibility(GONE);
        isLoading = false;
    }

    @Override
    public void setBackgroundResource(int resId) {
        this.setBackground(ResourcesCompat.getDrawable(getResources(), resId, null));
    }

    /**
     * Takes a colour resource id, not a colour int, and resolves it before applying it.
     */
    public void setTextColor(int resId) {
        this.textView.setTextColor(ResourcesCompat.getColor(getResources(), resId, null));
    }
}
