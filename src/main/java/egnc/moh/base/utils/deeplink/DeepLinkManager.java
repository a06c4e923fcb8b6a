/*
 * Base for deep-link handlers. It holds the URL and gives subclasses query parsing and the
 * conversion of a URL's host and path into a route path. It also provides a fallback to a
 * configured default route, which a native target reaches only if it matches a String constant in
 * RouteConstants.
 */
package egnc.moh.base.utils.deeplink;

import android.net.Uri;
import android.text.TextUtils;

import egnc.moh.base.compat.ResourceManager;
import egnc.moh.base.config.RouteConstants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class DeepLinkManager {

    protected String url;

    public DeepLinkManager(String url) {
        super();
        this.url = url;
    }

    public abstract void handleDeepLink(String url);

    /**
     * Splits on "&" and splits each pair at its first "=", without decoding. Example:
     * "a=1&b=x=y&c" gives {a:"1", b:"x=y"}; "c" has no "=" and is dropped, and a repeated key
     * keeps its last value.
     */
    protected Map<String, String> handleQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if(TextUtils.isEmpty(query)) {
            return params;
        }

        String paramList[] = query.split("&");
        int equalIndex = -1;
        for (String param : paramList) {
            equalIndex = param.indexOf("=");
            if(equalIndex >= 0) {
                params.put(param.substring(0, equalIndex), param.substring(equalIndex + 1));
            }
        }
        return params;
    }


    /**
     * 跳转默认路由页面
     */
    protected void handleDefaultRoute() {
        String jumpUrl = ResourceManager.getConfigByKey("default_route_page", "/");
        DeepLinkManager deepLinkManager = DeepLinkFactory.createDeepLink(jumpUrl);
        if(deepLinkManager != null) {
            if(deepLinkManager instanceof NativeDeepLinkManager) {
                if(!isContainRoute(getNativeRoutePath(jumpUrl))) {
                    return;
                }
            }
            deepLinkManager.handleDeepLink(jumpUrl);
        }

    }

    protected String getNativeRoutePath(String url) {
        if(this instanceof WebDeepLinkManager) {
            return "/base/web";
        }
        if(TextUtils.isEmpty(url)) {
            return "";
        }

        Uri uri = Uri.parse(url);
        StringBuilder routePathBuilder = new StringBuilder();
        String host = uri.getHost();

        if(!host.startsWith("/")) {
            routePathBuilder.append("/");
        }

        routePathBuilder.append(host);

        String path = uri.getPath();
        if(!path.startsWith("/")) {
            routePathBuilder.append("/");
        }
        routePathBuilder.append(path);

        return routePathBuilder.toString();
    }

    /**
     * Reads every String-typed declared field of RouteConstants statically and looks for an exact
     * match.
     */
    private boolean isContainRoute(String targetRoute) {
        if(TextUtils.isEmpty(targetRoute)) {
            return false;
        }
        Field[] fields = RouteConstants.class.getDeclaredFields();

        for (Field f : fields) {
            try {
                f.setAccessible(true);
                if ("String".equals(f.getType().getSimpleName())) {
                    String route = (String) f.get(null);
                    if(targetRoute.equals(route)) {
                        return true;
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

}
