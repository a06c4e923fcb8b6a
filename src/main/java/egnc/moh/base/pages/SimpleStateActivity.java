/*
 * Activity base whose page shell comes from a SimpleViewContainer. initView sets the container's
 * layout, places the subclass layout in its content frame and can pull one view up under the title
 * bar. Title and loading requests go through to the container, which reads its title-bar, title
 * and shadow settings back from this activity's hooks. onDestroy drops the container, after which
 * every title and loading call does nothing.
 */
package egnc.moh.base.pages;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.SizeUtils;

/**
 * 含有加载框的 Activity 基类
 */
public abstract class SimpleStateActivity extends BaseActivity implements ILoadingModel {

    /**
     * The anonymous container reads its settings from the activity methods below, so subclasses
     * configure it by overriding isTitleBarEnable, title, hasTitle and hasShadow.
     */
    protected SimpleViewContainer viewContainer = new SimpleViewContainer() {
        @Override
        public boolean isTitleBarEnable() {
            return SimpleStateActivity.this.isTitleBarEnable();
        }

        @Override
        public String title() {
            return SimpleStateActivity.this.title();
        }

        @Override
        public boolean hasTitle() {
            return SimpleStateActivity.this.hasTitle();
        }

        @Override
        public boolean hasShadow() {
            return SimpleStateActivity.this.hasShadow();
        }
    };

    @Override
    protected void initView() {
        // Runs from BaseActivity.onCreate. The subclass layout goes into the container's content
        // frame, not the window, and the margin fix applies only with a title bar and a non-zero
        // adjustMarginId.
        setContentView(viewContainer.layoutResId());
        viewContainer.initBaseView(this);
        if (getLayoutId() != 0) {
            FrameLayout flContent = viewContainer.contentView();
            View child = getLayoutInflater().inflate(getLayoutId(), flContent, false);
            flContent.addView(child);
            if (isTitleBarEnable()) {
                int actionBarId = adjustMarginId();
                if (actionBarId != 0)
                    adjustActionBarMargin(actionBarId);
            }
        }
    }

    public void setOnBackClickListener(OnBackClickListener onBackClickListener) {
        if (viewContainer != null) {
            viewContainer.setOnBackClickListener(onBackClickListener);
        }
    }

    /**
     * 将指定 view 的 topMargin 减去标题栏的高度
     *
     * @param marginId
     */
    protected void adjustActionBarMargin(int marginId) {
        final View view = findViewById(marginId);
        // Posted so that it runs after layout, when the app bar height is known. On P and up a
        // fixed 56 dp is subtracted: a topMargin of 200 px at density 3 becomes 200 - 168 = 32 px.
        // Every call subtracts again.
        view.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layoutParams.topMargin -= SizeUtils.dp2px(56);
                } else {
                    layoutParams.topMargin -= (viewContainer == null ? 0 : viewContainer.getAppBar().getHeight());
                }
                view.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Returns 0 by default, so no view is adjusted.
     */
    protected int adjustMarginId() {
        return 0;
    }

    /**
     * 加载框进行的时候是否显示阴影
     */
    protected boolean hasShadow() {
        return false;
    }

    protected boolean isTitleBarEnable() {
        return true;
    }

    protected String title() {
        return null;
    }

    protected boolean hasTitle() {
        return false;
    }

    protected void updateTitle(String title) {
        // These null checks, and the ones below, make calls after onDestroy return early;
        // isLoading then reports false.
        if (viewContainer == null) {
            return;
        }
        viewContainer.setTitle(this, title);
    }

    protected void updateTitle(TitleConfig config) {
        if (viewContainer == null) {
            return;
        }
        viewContainer.setTitle(this, config);
    }

    @Override
    public void startLoading() {
        if (viewContainer == null) {
            return;
        }
        viewContainer.startLoading();
    }

    @Override
    public void startLoadingOnly() {
        if (viewContainer == null) {
            return;
        }
        viewContainer.startLoadingOnly();
    }

    @Override
    public void stopLoading() {
        if (viewContainer == null) {
            return;
        }
        viewContainer.stopLoading(SimpleViewContainer.StopStatus.CONTENT);
    }

    @Override
    public void stopLoadingWithError() {
        if (viewContainer == null) {
            return;
        }
        viewContainer.stopLoading(SimpleViewContainer.StopStatus.ERROR);
    }

    @Override
    public void stopLoadingWithBlank() {
        if (viewContainer == null) {
            return;
        }
        viewContainer.stopLoading(SimpleViewContainer.StopStatus.BLANK);
    }

    @Override
    public boolean isLoading() {
        if (viewContainer == null) {
            return false;
        }
        return viewContainer.isLoading();
    }

    @Override
    protected void onDestroy() {
        // Once this is null, the loading and title methods return early.
        super.onDestroy();
        viewContainer = null;
    }
}
