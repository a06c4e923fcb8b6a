/*
 * Intercepts every ARouter navigation, flattens the postcard's extras into one map and hands it
 * with the target path to RouterHelper. It then always continues navigation unchanged.
 */
package egnc.moh.base.utils;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;

import egnc.moh.base.utils.eventlog.manager.RouterHelper;

import java.util.HashMap;
import java.util.Map;

public class RouteInterceptor implements IInterceptor {

    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        Map<String, Object> params = handleParams(postcard.getExtras());
        RouterHelper.getInstance().setParams(params, postcard.getPath());
        callback.onContinue(postcard);
    }

    /**
     * Nested Bundles are merged into the top level, so a nested key that equals another key
     * replaces it depending on iteration order. Example: {a:1, b:{c:2}} becomes {a:1, c:2}; a null
     * bundle gives an empty map.
     */
    private Map<String, Object> handleParams(Bundle bundle){
        Map<String, Object> params = new HashMap<>();
        if(bundle == null) return params;
        for (String key : bundle.keySet()) {
            Object object = bundle.get(key);
            if(object instanceof Bundle){
                params.putAll(handleParams((Bundle)object));
                continue;
            }
            params.put(key, object);
        }
        return params;

    }

    @Override
    public void init(Context context) {
    }

}
