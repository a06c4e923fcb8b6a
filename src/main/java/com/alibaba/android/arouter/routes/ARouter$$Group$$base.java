/*
 * Registers the two "base" group activity routes in the router's path-keyed atlas, so that a
 * lookup of either path resolves to the activity class to start.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;

import egnc.moh.base.web.WebViewActivity;
import egnc.moh.base.web.barcode.BarcodeScanningActivity;

import java.util.Map;

public class ARouter$$Group$$base implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Every argument after the class is the same for both entries: the key again as the path,
    // "base" as the group, null parameter types, -1 and Integer.MIN_VALUE.
    atlas.put("/base/scan", RouteMeta.build(RouteType.ACTIVITY, BarcodeScanningActivity.class, "/base/scan", "base", null, -1, -2147483648));
    atlas.put("/base/web", RouteMeta.build(RouteType.ACTIVITY, WebViewActivity.class, "/base/web", "base", null, -1, -2147483648));
  }
}
