/*
 * Keeps a window's content above the soft keyboard through padding instead of resizing. fix wires
 * a global layout listener that reacts to changes in the content view's hidden height; the
 * decor-view baseline field is shared across the listener's calls, and the stored listener is what
 * release removes, so release only undoes a fix made on the same instance.
 */
package egnc.moh.base.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.BarUtils;

public class FixAndroidBug5497 {
    // decor delta recorded while no keyboard is shown
    private int sDecorViewDelta = 0;
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    /**
     * 清除 AdjustResize，改为在内容视图可见高度变化时，
     * 按键盘遮挡的高度调整内容子视图的底部 padding。
     */
    public void fix(final Window window) {
        window.setSoftInputMode(window.getAttributes().softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final FrameLayout contentView = window.findViewById(android.R.id.content);
        final View contentViewChild = contentView.getChildAt(0);
        if (contentViewChild == null) {
            return;
        }
        final int paddingBottom = contentViewChild.getPaddingBottom();
        // A one-element array so the anonymous listener can update the last seen height; comparing
        // it first keeps the padding change, which triggers another layout pass, from re-applying
        // padding each time.
        final int[] contentViewInvisibleHeightPre5497 = {getContentViewInvisibleHeight(window)};
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int contentViewInvisibleHeightCur = getContentViewInvisibleHeight(window);

                if (contentViewInvisibleHeightPre5497[0] != contentViewInvisibleHeightCur) {
                    int decorViewInvisibleHeight = getDecorViewInvisibleHeight(window);
                    // Padding is the original bottom padding plus the keyboard height less the
                    // status bar, e.g. 0 + 774 - 63 = 711; once no keyboard is measured it returns
                    // to the original.
                    contentViewChild.setPadding(contentViewChild.getPaddingLeft(),
                            contentViewChild.getPaddingTop(),
                            contentViewChild.getPaddingRight(),
                            decorViewInvisibleHeight == 0 ? paddingBottom
                                    : paddingBottom + decorViewInvisibleHeight - BarUtils.getStatusBarHeight());

                    contentViewInvisibleHeightPre5497[0] = contentViewInvisibleHeightCur;
                }

            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Distance from the decor bottom to the visible frame bottom; anything up to status plus
     * navigation bar height counts as no keyboard and is saved as the baseline, otherwise the
     * baseline is subtracted, e.g. baseline 126 and delta 900 give 774.
     */
    private int getDecorViewInvisibleHeight(final Window window) {
        final View decorView = window.getDecorView();
        final Rect outRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(outRect);

        int delta = Math.abs(decorView.getBottom() - outRect.bottom);

        if (delta <= BarUtils.getNavBarHeight() + BarUtils.getStatusBarHeight()) {
            sDecorViewDelta = delta;
            return 0;
        }

        return delta - sDecorViewDelta;
    }

    /**
     * Same measure for the content view but without a baseline; it is only used to detect a
     * change.
     */
    private int getContentViewInvisibleHeight(final Window window) {
        final View contentView = window.findViewById(android.R.id.content);
        if (contentView == null) {
            return 0;
        }

        final Rect outRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(outRect);
        final int delta = Math.abs(contentView.getBottom() - outRect.bottom);
        if (delta <= BarUtils.getStatusBarHeight() + BarUtils.getNavBarHeight()) {
            return 0;
        }

        return delta;
    }

    public void release(final Window window) {
        final FrameLayout contentView = window.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }

        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

}
