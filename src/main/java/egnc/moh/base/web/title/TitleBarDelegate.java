/*
 * Sets the page's back button and status bar from a title configuration. updateALl records whether
 * the page is a Flutter page, sets the back button's visibility, then passes an immersive flag and
 * a background colour to updateUI. For immersive native pages, updateUI moves the back button
 * below the status bar. It then either makes the activity transparent, with dark or light
 * status-bar icons picked from the background, or paints the status bar. The activity is always
 * reached through the web delegate, so no update may run after onDestroy clears it.
 */
package egnc.moh.base.web.title;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsControllerCompat;

import egnc.moh.base.R;
import egnc.moh.base.web.scheme.IWebDelegate;

public class TitleBarDelegate {

    private IWebDelegate iWebDelegate;
    private View leftBack;
    private boolean isFlutter = false;

    public TitleBarDelegate(ViewGroup mPageRootView, IWebDelegate webDelegate) {
        iWebDelegate = webDelegate;
        leftBack = mPageRootView.findViewById(R.id.iv_back);
    }

    /**
     * Flutter pages always hide the back button and go immersive, using the default background
     * when there is no scheme. Native pages follow the scheme's showBack and openImmersive. A
     * native page with no scheme shows the back button over a painted, non-immersive default bar.
     * isFlutter is stored first because updateUI reads it.
     */
    public void updateALl(TitleSchemeModel titleScheme, Boolean isFlutter) {
        this.isFlutter = isFlutter;
        if (isFlutter) {
            leftBack.setVisibility(View.GONE);
            String background = null;
            if (titleScheme != null) {
                background = titleScheme.background;
            } else {
                background = TitleSchemeModel.BACKGROUND;
            }

            updateUI(true, background);

        } else if (titleScheme != null) {
            leftBack.setVisibility(titleScheme.showBack ? View.VISIBLE : View.GONE);
            updateUI(titleScheme.openImmersive, titleScheme.background);
        } else {
            leftBack.setVisibility(View.VISIBLE);
            updateUI(false, TitleSchemeModel.BACKGROUND);
        }
    }

    /**
     * Looks up the platform dimension named status_bar_height. If the id is not found or any
     * lookup throws, it returns 0, which gives a top margin of zero rather than an error.
     */
    public int getStatusBarHeight(Context context) {

        int result = 0;
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private void updateUI(boolean isFullScreen, String background) {
        if (!isFlutter) {//flutter页面，状态栏由flutter端处理
            View titleIVBack = leftBack;
            ViewGroup.LayoutParams layoutParams = titleIVBack.getLayoutParams();
            // The margin is only changed when the back button's parent gives it FrameLayout
            // params; under any other parent the button keeps its position.
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams layoutParamsFL = (FrameLayout.LayoutParams) layoutParams;
                int statusHeight = getStatusBarHeight(iWebDelegate.getActivity());
                // Immersive content draws under the status bar, so the button is pushed down by
                // the bar's height (for example 72 px). Otherwise the top margin goes back to 0.
                layoutParamsFL.setMargins(0, isFullScreen ? statusHeight : 0, 0, 0);
                // Setting the params again makes the view lay out again, so the new margin takes
                // effect.
                titleIVBack.setLayoutParams(layoutParams);
            }
        }

        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(iWebDelegate.getActivity().getWindow(),
                iWebDelegate.getActivity().getWindow().getDecorView());

        if (isFullScreen) {
            TitleBarUtils.INSTANCE.configActivityTransparent(iWebDelegate.getActivity());
            //背景为亮色时状态栏使用亮色模式,状态栏字体颜色为黑色
            wic.setAppearanceLightStatusBars(TitleBarUtils.INSTANCE.isLightColor(parseColor(background)));
        } else {
            //设置状态栏背景
            TitleBarUtils.INSTANCE.configActivityStatusBar(iWebDelegate.getActivity(), Color.WHITE, background);
        }
    }

    /**
     * Accepts colours with or without a leading '#', so "FFFFFFFF" becomes "#FFFFFFFF". A null
     * string, or text that Color.parseColor rejects, gives white.
     */
    int parseColor(String color) {
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (Exception ignore) {
            return Color.WHITE;
        }
    }

    /**
     * updateUI calls methods on this reference, so updateALl must not be called after this.
     */
    public void onDestroy() {
        iWebDelegate = null;
    }
}
