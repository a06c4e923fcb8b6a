/*
 * A frame layout that holds one content view plus optional loading, empty and error views, and
 * shows one of them according to a ViewState, optionally fading between them. The three state
 * views come from styled attributes and are added in init. The first other child to arrive through
 * any addView or addViewInLayout path is claimed as the content view. setViewState records the new
 * state, setView switches visibilities or starts the fade, then the listener is told and the error
 * texts are refreshed. onAttachedToWindow requires a content view and applies the starting state;
 * LOADING_MODE_WITH_CONTENT keeps the content visible underneath the loading view.
 */
package egnc.moh.base.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import egnc.moh.base.R;
import egnc.moh.base.compat.ResourceManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

/**
 * 带动画效果的 MultiStateView
 */
public class MultiStateView extends FitSystemWindowFrameLayout {
    /**
     * WITH_CONTENT keeps content visible during LOADING and brings each shown view to the front;
     * ONLY_CONTENT, the default, hides content while loading.
     */
    public static final int LOADING_MODE_WITH_CONTENT = 0;
    public static final int LOADING_MODE_ONLY_CONTENT = 1;

    private ViewState viewState = ViewState.CONTENT;
    private int mode = LOADING_MODE_ONLY_CONTENT;
    /**
     * Boxed, assigned in init and unboxed in setView whenever the state changes.
     */
    Boolean animateLayoutChanges;
    private View contentView;
    private View errorView;
    private View emptyView;
    private View loadingView;
    /**
     * Single listener, told after the visibilities have been switched.
     */
    StateListener listener;

    @Retention(RetentionPolicy.SOURCE)
    @interface LoadingMode {
    }


    public enum ViewState {
        CONTENT, LOADING, ERROR, EMPTY
    }


    public interface StateListener {

        void onStateChanged(View currentView, ViewState viewState);
    }

    /**
     * Integer values of the msv_viewState attribute; getStateByStyleNum turns them into ViewState.
     */
    private static final int VIEW_STATE_CONTENT = 0;
    private static final int VIEW_STATE_ERROR = 1;
    private static final int VIEW_STATE_EMPTY = 2;
    private static final int VIEW_STATE_LOADING = 3;


    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MultiStateView);


        // getResourceId gives -1 when the attribute is missing, so only configured views are
        // inflated. Each field is assigned before addView, so isValidContentView recognises it and
        // does not claim it as content; state views from init also come before any children
        // inflated from XML.
        final int loadingViewResId = a.getResourceId(R.styleable.MultiStateView_msv_loadingView, -1);
        if (loadingViewResId > -1) {
            loadingView = inflater.inflate(loadingViewResId, this, false);
            addView(loadingView, loadingView.getLayoutParams());
        }

        final int emptyViewResId = a.getResourceId(R.styleable.MultiStateView_msv_emptyView, -1);
        if (emptyViewResId > -1) {
            emptyView = inflater.inflate(emptyViewResId, this, false);
            addView(emptyView, emptyView.getLayoutParams());
        }

        final int errorViewResId = a.getResourceId(R.styleable.MultiStateView_msv_errorView, -1);
        if (errorViewResId > -1) {
            errorView = inflater.inflate(errorViewResId, this, false);
            addView(errorView, errorView.getLayoutParams());
        }


        // init only stores the state; the matching visibilities are applied in onAttachedToWindow.
        viewState = getStateByStyleNum(a.getInt(R.styleable.MultiStateView_msv_viewState, VIEW_STATE_CONTENT));
        mode = a.getInt(R.styleable.MultiStateView_msv_loadingMode, LOADING_MODE_ONLY_CONTENT);
        animateLayoutChanges = a.getBoolean(R.styleable.MultiStateView_msv_animateViewChanges, false);
        a.recycle();
    }

    /**
     * Numbers not listed fall back to CONTENT.
     */
    private MultiStateView.ViewState getStateByStyleNum(int styleNum) {
        MultiStateView.ViewState stateByStyleNum = ViewState.CONTENT;
        switch (styleNum) {
            case VIEW_STATE_CONTENT:
                stateByStyleNum = ViewState.CONTENT;
                break;
            case VIEW_STATE_ERROR:
                stateByStyleNum = ViewState.ERROR;
                break;
            case VIEW_STATE_EMPTY:
                stateByStyleNum = ViewState.EMPTY;
                break;
            case VIEW_STATE_LOADING:
                stateByStyleNum = ViewState.LOADING;
                break;
        }
        return stateByStyleNum;
    }

    /**
     * 获取各个具体视图
     *
     * @param state ViewState
     * @return view
     */
    public View getView(MultiStateView.ViewState state) {
        // Gives null for a state whose view was never configured, and for CONTENT before any child
        // has been claimed.
        if (state == ViewState.LOADING) {
            return loadingView;
        } else if (state == ViewState.CONTENT) {
            return contentView;
        } else if (state == ViewState.EMPTY) {
            return emptyView;
        } else if (state == ViewState.ERROR) {
            return errorView;
        }
        return null;
    }

    public MultiStateView.ViewState getViewState() {
        return viewState;
    }

    public void setViewState(MultiStateView.ViewState value) {
        // Setting the current state again skips setView and the callback but still refreshes the
        // error texts below.
        if (value != viewState) {
            MultiStateView.ViewState previous = this.viewState;
            viewState = value;
            // The previous state is passed so an animated change can fade out the view that was
            // showing.
            setView(previous);
            if (listener != null) {
                // Throws NullPointerException when the new state has no view.
                View view = Objects.requireNonNull(getView(viewState));
                listener.onStateChanged(view, value);
            }
        }
        updateErrorViewText();
    }

    // 加载失败时，更新错误视图的文案
    private void updateErrorViewText() {
        // Any exception while setting the texts is swallowed, so a missing view or string never
        // breaks a state change.
        try {
            if (viewState == ViewState.ERROR && errorView != null) {
                View textFailedToLoad = errorView.findViewById(R.id.tv_failed_to_load);
                if (textFailedToLoad != null && textFailedToLoad instanceof TextView) {
                    ((TextView) textFailedToLoad).setText(ResourceManager.getString(getContext(), R.string.failed_to_load));
                }
                View tryAgain = errorView.findViewById(R.id.tv_retry);
                if (tryAgain != null && tryAgain instanceof TextView) {
                    ((TextView) tryAgain).setText(ResourceManager.getString(getContext(), R.string.try_again));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 设置状态变化监听
     *
     * @param listener StateListener
     */
    public void setOnStateChangedListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Only replaces a view that already exists for the state. With none defined the passed view is
     * not added. With switchToState the view switches to that state as setViewState does.
     */
    private void setViewForState(View view, MultiStateView.ViewState viewState, boolean switchToState) {
        // Each branch removes the old view and assigns the field before addView, so the addView
        // override sees the new loading, empty or error view as a state view, and a new content
        // view as the current content view.
        if (viewState == ViewState.LOADING) {
            if (loadingView != null) {
                removeView(loadingView);
                loadingView = view;
                addView(view);
            }
        }

        if (viewState == ViewState.EMPTY) {
            if (emptyView != null) {
                removeView(emptyView);
                emptyView = view;
                addView(view);
            }
        }

        if (viewState == ViewState.ERROR) {
            if (errorView != null) {
                removeView(errorView);
                errorView = view;
                addView(view);
            }
        }

        if (viewState == ViewState.CONTENT) {
            if (contentView != null) {
                removeView(contentView);
                contentView = view;
                addView(view);
            }
        }

        // Switching to the state that is already current only refreshes error texts, so setView
        // does not run for the view that was just swapped in.
        if (switchToState) {
            setViewState(viewState);
        }
    }

    public void setViewForState(int layoutRes, MultiStateView.ViewState state, boolean switchToState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with this as parent only to get layout params; setViewForState attaches it.
        View view = inflater.inflate(layoutRes, this, false);

        setViewForState(view, state, switchToState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Throws when no child has been claimed as the content view.
        if (contentView == null) {
            throw new IllegalArgumentException("Content view is not defined");
        }
        // Starting in CONTENT runs setView with CONTENT as both previous and current; with
        // animation on, the content view fades out and back in.
        if (viewState == ViewState.CONTENT) {
            setView(ViewState.CONTENT);
        } else if (mode == LOADING_MODE_WITH_CONTENT && viewState == ViewState.LOADING) {
            contentView.setVisibility(View.VISIBLE);
            setViewState(ViewState.LOADING);
        } else {
            // For every other starting case the content is hidden and the state views keep the
            // visibility they were inflated with.
            contentView.setVisibility(View.GONE);
        }
    }

    public void setMode(@LoadingMode int viewMode) {
        if (viewMode == mode) {
            return;
        }
        mode = viewMode;
        // Removing and re-adding moves the content view to the end of the child list, so it draws
        // above the state views; it stays the content view because it matches contentView.
        removeView(contentView);
        addView(contentView);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // With no base state nothing is saved, so the view state is not restored.
        if (superState == null) {
            return null;
        }
        return new SavedState(superState, this.viewState);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.superState);
        // Only the field is set; no visibilities change here.
        viewState = savedState.state;
    }

    /**
     * The enum is written with writeSerializable after the base state and read back in the same
     * order.
     */
    private static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public MultiStateView.SavedState createFromParcel(Parcel in) {
                return new MultiStateView.SavedState(in);
            }

            public MultiStateView.SavedState[] newArray(int size) {
                return new MultiStateView.SavedState[size];
            }
        };

        public MultiStateView.ViewState state;
        public Parcelable superState;

        SavedState(Parcelable superState, MultiStateView.ViewState state) {
            super(superState);
            this.state = state;
            this.superState = superState;
        }

        SavedState(Parcel in) {
            super(in);
            state = (ViewState) in.readSerializable();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(this.state);
        }
    }

    /**
     * Every addView overload and both addViewInLayout overloads run the same check, so no path for
     * adding a child skips content detection.
     */
    @Override
    public void addView(View child) {
        if (isValidContentView(child)) {
            contentView = child;
        }
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (isValidContentView(child)) {
            contentView = child;
        }
        super.addView(child, index);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (isValidContentView(child)) {
            contentView = child;
        }
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (isValidContentView(child)) {
            contentView = child;
        }
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (isValidContentView(child)) {
            contentView = child;
        }
        super.addView(child, width, height);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        if (isValidContentView(child)) {
            contentView = child;
        }
        return super.addViewInLayout(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        if (isValidContentView(child)) {
            contentView = child;
        }
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    /**
     * Example: the first XML child A is not a state view and contentView is null, so A becomes
     * content; a second child B fails because contentView is A; re-adding A passes again.
     */
    private boolean isValidContentView(View view) {
        if (contentView != null && contentView != view) {
            return false;
        }
        return (view != loadingView && view != errorView && view != emptyView);
    }

    /**
     * 具体展示哪个视图以及对应动画展示
     *
     * @param previous ViewState
     */
    private void setView(MultiStateView.ViewState previous) {
        // Each branch hides the other views, then shows the target directly or through the fade;
        // in LOADING the content's visibility follows the mode.
        if (viewState == ViewState.LOADING) {
            if (contentView != null) {
                if (mode == LOADING_MODE_WITH_CONTENT) {
                    contentView.setVisibility(View.VISIBLE);
                } else {
                    contentView.setVisibility(View.GONE);
                }
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            // With animation, animateLayoutChange makes the target visible; without it,
            // requireNonNull throws when that state has no view.
            if (animateLayoutChanges) {
                animateLayoutChange(getView(previous));
            } else {
                View view = Objects.requireNonNull(loadingView);
                view.setVisibility(View.VISIBLE);
                checkToMode(view);
            }
        } else if (viewState == ViewState.EMPTY) {
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            if (animateLayoutChanges) {
                animateLayoutChange(getView(previous));
            } else {
                View view = Objects.requireNonNull(emptyView);
                view.setVisibility(View.VISIBLE);
                checkToMode(view);
            }
        } else if (viewState == ViewState.ERROR) {
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (animateLayoutChanges) {
                animateLayoutChange(getView(previous));
            } else {
                View view = Objects.requireNonNull(errorView);
                view.setVisibility(View.VISIBLE);
                checkToMode(view);
            }
        } else if (viewState == ViewState.CONTENT) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (animateLayoutChanges) {
                animateLayoutChange(getView(previous));
            } else {
                View view = Objects.requireNonNull(contentView);
                view.setVisibility(View.VISIBLE);
                checkToMode(view);
            }
        }
    }

    /**
     * In WITH_CONTENT the shown view is raised in z-order so it draws over the still-visible
     * content.
     */
    private void checkToMode(View view) {
        if (mode == LOADING_MODE_WITH_CONTENT) {
            view.bringToFront();
        }
    }

    /**
     * Fades the previous view from 1 to 0 over 250 ms, hides it, then shows the new view fading
     * from 0 to 1 over another 250 ms, about 500 ms in all.
     */
    private void animateLayoutChange(View previous) {
        if (previous == null) { // No animation if coming from no previous state.
            Objects.requireNonNull(getView(viewState)).setVisibility(View.VISIBLE);
        } else {
            ObjectAnimator anim = ObjectAnimator.ofFloat(previous, "alpha", 1f, 0f);
            anim.setDuration(250);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // setView has already hidden the previous view, so it is made visible again
                    // for the fade-out to be seen.
                    previous.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    previous.setVisibility(View.GONE);
                    // The target is looked up when the fade ends, so a state change made during
                    // the fade shows the newest state's view.
                    Objects.requireNonNull(getView(viewState)).setVisibility(View.VISIBLE);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(Objects.requireNonNull(getView(viewState)), "alpha", 0f, 1f);
                    anim.setDuration(250);
                    anim.start();
                }
            });
            anim.start();
        }
    }

}
