/*
 * Builds a shared page frame from the activity_base layout: initBaseView finds the container,
 * content frame, app bar, toolbar and multi-state view. It then turns the subclass's four title
 * hooks into a TitleConfig and applies it to the toolbar. When the title bar is enabled, the
 * toolbar becomes the activity's support action bar, with a back button, an optional title and an
 * optional shadow strip. Subclasses put their page into contentView(), and one isLoading flag
 * pairs each start-loading call with one stopLoading that picks the error, empty or content state.
 * initBaseView must run before any title or loading call, since those use the views it finds.
 */
package egnc.moh.base.pages;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.gyf.immersionbar.ImmersionBar;

import egnc.moh.base.R;
import egnc.moh.base.compone.GlideApp;
import egnc.moh.base.view.MultiStateView;

public abstract class SimpleViewContainer implements BaseViewContainer {
    private ConstraintLayout ll_base_container;
    private FrameLayout fl_content;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private MultiStateView multiStateView;
    /**
     * Set by both start methods and cleared by stopLoading. It turns a repeated start, or a stop
     * with no pending start, into a no-op.
     */
    private boolean isLoading = false;
    /**
     * The last shadow strip that configTitle added, kept so a later run can remove it before
     * adding a new one.
     */
    private View shadowView;

    /**
     * When set, the toolbar's back button calls this instead of finishing the activity.
     */
    private OnBackClickListener backClickListener;

    /**
     * The settings configTitle reads. It is filled from the abstract hooks in initBaseView and
     * replaced by either setTitle overload.
     */
    private TitleConfig titleConfig;

    /**
     * The outcome passed to stopLoading. BLANK shows the EMPTY state, and CONTENT, like any value
     * not matched earlier, shows the content.
     */
    enum StopStatus {
        ERROR,
        BLANK,
        CONTENT,
    }

    @Override

    public int layoutResId() {
        return R.layout.activity_base;
    }

    @Override
    public void initBaseView(AppCompatActivity activity) {
        // Searches the whole window, so the base layout's views must already be in it, or the
        // lookups below come back empty.
        View delegate = activity.getWindow().getDecorView();
        initBaseView(delegate, activity);

    }

    @Override
    public void initBaseView(View delegate, AppCompatActivity activity) {
        ll_base_container = delegate.findViewById(R.id.ll_base_container);
        fl_content = delegate.findViewById(R.id.fl_content);
        appBar = delegate.findViewById(R.id.appbar);
        toolbar = delegate.findViewById(R.id.toolbar);
        multiStateView = delegate.findViewById(R.id.multiStateView);

        // Each time the view enters LOADING, plays the loading GIF into the loading layout's
        // iv_loading image, if that layout has one.
        multiStateView.setOnStateChangedListener(new MultiStateView.StateListener() {
            @Override
            public void onStateChanged(View customView, MultiStateView.ViewState state) {
                if (state == MultiStateView.ViewState.LOADING) {
                    ImageView imageView = customView.findViewById(R.id.iv_loading);
                    if (imageView != null) {
                        GlideApp.with(customView).asGif().load(R.mipmap.loading_n).into(imageView);
                    }
                }
            }
        });

        // configTitleParams must run first, because configTitle reads titleConfig, which is unset
        // until then.
        configTitleParams();
        configTitle(activity);
    }

    private void configTitle(AppCompatActivity activity) {
        TitleConfig titleConfig = this.titleConfig;
        if (titleConfig.isTitleBarEnable()) {
            toolbar.setVisibility(View.VISIBLE);
            activity.setSupportActionBar(toolbar);

            // Not null here, because setSupportActionBar was just given the toolbar.
            ActionBar supportActionBar = activity.getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(titleConfig.getHasTitle());
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the top activity is a LogActionActivity, it logs a "back" click before
                    // the back action is handled.
                    if(ActivityUtils.getTopActivity() instanceof LogActionActivity){
                        ((LogActionActivity)ActivityUtils.getTopActivity()).uploadClickEvent("back",null);
                    }
                    if (backClickListener!=null){
                        backClickListener.onBackClicked(v);
                    }else if(activity!=null){
                        activity.finish();
                    }
                }
            });
            // The title text, the light background colour and the 10dp start inset are set only
            // when a title is wanted and its text is non-empty.
            if (titleConfig.getHasTitle() && !TextUtils.isEmpty(titleConfig.getTitle())) {
                supportActionBar.setTitle(titleConfig.getTitle());

                toolbar.setBackgroundColor(0xFFFCFDFF);

                toolbar.setContentInsetStartWithNavigation(SizeUtils.dp2px(10f));
            }

            // Each configTitle run with title and shadow on replaces the previous shadow view in
            // the container.
            if (titleConfig.getHasTitle() && titleConfig.getHasShadow()) {
                if (shadowView != null) {
                    ll_base_container.removeView(shadowView);
                }
                View view = new View(activity);
                shadowView = view;
                view.setBackgroundResource(R.drawable.shape_title_shadow);

                // Width 0 lets the left/right constraints stretch the shadow
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                        0,
                        SizeUtils.dp2px(10f));
                // Pins the strip to the parent's left and right edges (0 is ConstraintLayout's
                // parent id) and its bottom to the app bar's bottom.
                params.leftToLeft = 0;
                params.rightToRight = 0;
                params.bottomToBottom = R.id.appbar;
                ll_base_container.addView(view);
                view.setLayoutParams(params);
            }

            // Use the toolbar as the immersive status bar's title bar
            ImmersionBar.with(activity).titleBar(toolbar).init();
        }else {
            // With the title bar disabled, the toolbar is hidden and is never set as the action
            // bar.
            toolbar.setVisibility(View.GONE);
        }
    }

    private void configTitleParams() {
        // Reads each hook once. Later changes in what they return take effect only when a new
        // config is passed through setTitle.
        boolean hasToolbar = isTitleBarEnable();
        boolean hasTitle = hasTitle();
        String title = title();
        boolean hasShadow = hasShadow();
        titleConfig = new TitleConfig(hasToolbar, hasTitle, title, hasShadow);
    }

    public abstract boolean isTitleBarEnable();

    public abstract boolean hasTitle();

    public abstract String title();

    public abstract boolean hasShadow();

    public AppBarLayout getAppBar() {
        return appBar;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public MultiStateView getMultiStateView() {
        return multiStateView;
    }

    @Override
    public View getRootView() {
        return ll_base_container;
    }

    public FrameLayout contentView() {
        return fl_content;
    }

    public void setOnBackClickListener(OnBackClickListener listener){
        this.backClickListener=listener;
    }


    /**
     * Replaces the whole config and reapplies it. The toolbar must already have been found by
     * initBaseView.
     */
    public void setTitle(AppCompatActivity activity, TitleConfig config) {
        this.titleConfig = config;
        configTitle(activity);
    }

    public void setTitle(AppCompatActivity supportActionBar, String title) {
        // Turns on the toolbar, the title and the shadow together, using the given text.
        this.titleConfig = new TitleConfig(true,true,title,true);
        configTitle(supportActionBar);
    }

    ///////////////////////////////// Loading ///////////////////////////////

    public void startLoading() {
        // Ignored while loading, so the mode set by the first start call stays until stopLoading.
        if (isLoading) {
            return;
        }
        multiStateView.setMode(0);
        multiStateView.setViewState(MultiStateView.ViewState.LOADING);
        isLoading = true;
    }

    /**
     * Same as startLoading, except that it sets mode 1 on the multi-state view instead of mode 0.
     */
    public void startLoadingOnly() {
        if (isLoading) {
            return;
        }
        multiStateView.setMode(1);
        multiStateView.setViewState(MultiStateView.ViewState.LOADING);
        isLoading = true;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void stopLoading(StopStatus stopStatus) {
        // Does nothing unless a start call is pending, so the current state is left unchanged.
        if (!isLoading) {
            return;
        }
        switch (stopStatus) {
            case ERROR:
                multiStateView.setViewState(MultiStateView.ViewState.ERROR);
                break;
            case BLANK:
                multiStateView.setViewState(MultiStateView.ViewState.EMPTY);
                break;
            default:
                multiStateView.setViewState(MultiStateView.ViewState.CONTENT);
                break;
        }
        isLoading = false;
    }
}
