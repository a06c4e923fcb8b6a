/*
 * Turns a native deep-link URL into an ARouter navigation: query pairs become string extras, and
 * the host and path become the route. Navigation starts from the current top activity. An unknown
 * route falls back once to the default route, and with no top activity nothing happens.
 */
package egnc.moh.base.utils.deeplink;

import android.net.Uri;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.NavigationCallback;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ActivityUtils;

import java.util.Map;

public class NativeDeepLinkManager extends DeepLinkManager {

    public NativeDeepLinkManager(String url) {
        super(url);
    }

    @Override
    public void handleDeepLink(String url) {
        // Parses the url argument, not the stored field.
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        Map<String, String> params = handleQuery(query);
        String routePath = getNativeRoutePath(url);
        final Postcard postcard = ARouter.getInstance().build(routePath);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			postcard.withString(entry.getKey(), entry.getValue());
		}

        // A one-element array so that the anonymous callback can change the flag; it makes onLost
        // run the fallback at most once for this navigation.
        final boolean isFirstLoat[] = {true};
        // Navigation needs an activity, so with none on top the link is dropped without a
        // fallback.
        if(ActivityUtils.getTopActivity() != null) {
            postcard.navigation(ActivityUtils.getTopActivity(), new NavigationCallback() {
                @Override
                public void onFound(Postcard postcard) {

                }

                @Override
                public void onLost(Postcard postcard) {
                    if(isFirstLoat[0]) {
                        isFirstLoat[0] = false;
                        handleDefaultRoute();
                    }
                }

                @Override
                public void onArrival(Postcard postcard) {

                }

                @Override
                public void onInterrupt(Postcard postcard) {

                }
            });
        }

    }

}
