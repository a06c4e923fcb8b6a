/*
 * Activity with a plain frame layout. initView sets the shared empty layout, then inflates the
 * subclass layout into fl_content when getLayoutId is not 0.
 */
package egnc.moh.base.pages;

import android.view.View;
import android.widget.FrameLayout;

import egnc.moh.base.R;

public abstract class EmptyActivity extends BaseActivity {
    protected FrameLayout fl_content;
    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_empty);
        fl_content = findViewById(R.id.fl_content);
        if (getLayoutId() != 0) {
            View view = getLayoutInflater().inflate(getLayoutId(), fl_content, false);
            fl_content.addView(view);
        }
    }
}
