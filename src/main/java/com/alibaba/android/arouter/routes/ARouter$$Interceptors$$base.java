/*
 * Registers RouteInterceptor with the router, keyed by priority, so that navigation passes through
 * it.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.alibaba.android.arouter.facade.template.IInterceptorGroup;

import egnc.moh.base.utils.RouteInterceptor;

import java.util.Map;

public class ARouter$$Interceptors$$base implements IInterceptorGroup {
  @Override
  public void loadInto(Map<Integer, Class<? extends IInterceptor>> interceptors) {
    // Key 7 is the priority; another interceptor put under 7 would land in the same slot.
    interceptors.put(7, RouteInterceptor.class);
  }
}
