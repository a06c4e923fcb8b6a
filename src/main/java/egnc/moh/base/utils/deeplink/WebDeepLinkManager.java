/*
 * Handles a deep link by routing through ARouter to the base web page, passing the link as the URL
 * to load and starting it from the top activity.
 */
package egnc.moh.base.utils.deeplink;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ActivityUtils;

import egnc.moh.base.config.Constants;
import egnc.moh.base.config.RouteConstants;

/**
 * Opens a web deep link in the app's WebViewActivity.
 */
public class WebDeepLinkManager extends DeepLinkManager {

    public WebDeepLinkManager(String url) {
        super(url);
    }

    @Override
    public void handleDeepLink(String url) {
        // When no activity is on top, the link is dropped silently, since there is nothing to
        // start the page from.
        if (ActivityUtils.getTopActivity() != null) {
            ARouter.getInstance().build(RouteConstants.PAGE_BASE_WEB)
                    .withString(Constants.WEB_LOAD_URL, url)
                    .navigation(ActivityUtils.getTopActivity());
        }
    }
}
