/*
 * Resizes the activity's content view when the visible window frame shrinks or grows, which is
 * what happens when the soft keyboard opens or closes. The static entry point builds an instance
 * that a global-layout listener keeps alive. On each layout pass, the instance compares the
 * window's visible height with the root view height and sets the child's layout height to match.
 * The state stays between passes.
 */
package egnc.moh.base.web;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 软键盘弹出时调整内容高度
 */
public class AndroidBug5497Workaround {

    private int usableHeightPrevious;
    private View mChildOfContent;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private int initHeight = 0;

    /**
     * The child's layout params are cast to FrameLayout.LayoutParams, so the first child of the
     * content frame must carry FrameLayout params.
     */
    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        try {
            mChildOfContent = content.getChildAt(0);
        } catch (Exception e) {
            mChildOfContent = content;
        }

        // With no child in the content frame, no listener is attached and the instance does
        // nothing.
        if (mChildOfContent == null) return;

        mChildOfContent.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int height = mChildOfContent.getHeight();
        // initHeight keeps the largest height seen, so hiding the keyboard restores the tallest
        // layout rather than a shrunken one.
        if (initHeight < height) {
            initHeight = height;
        }

        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout pass always runs this branch.
        if (usableHeightNow != usableHeightPrevious) {
            // rootView is the parent of all views in the layout.
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            int viewHeight = rootViewHeight - usableHeightNow;
            // Example: root 2000, visible frame 1200 gives 800 > 500, so the height becomes 1200.
            // A visible frame of 1900 gives 100, so initHeight is restored.
            if (viewHeight > rootViewHeight / 4) { // 如果超过屏幕1/4高度
                // keyboard probably just became visible
                frameLayoutParams.height = rootViewHeight - viewHeight;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = initHeight;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
