/*
 * Keeps a process-wide pool of callbacks keyed by calledId, carries that id between screens as the
 * Intent extra "callback_id", and wraps results under the action name before answering. A callback
 * enters through attachToPool and leaves through getCallBack with removal, after which a second
 * lookup returns null. Success sends {action: result}; failure sends {action: {"message": text}}
 * for a String and {action: value} otherwise.
 */
package egnc.moh.base.web.executor;

import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallBackContextManager {
    /**
     * 缓存Activity跳转时的回调参数
     */
    private static Map<String, CallbackContext> mCalledTasks = new ConcurrentHashMap();
    private static final String CALLBACK_ID = "callback_id";

    public static void attachToPool(String action, CallbackContext callback) {

        checkCallBack(callback);
        // The action is stored on the callback itself so the result helpers can read it as the map
        // key. A second attach with the same calledId replaces the earlier entry.
        callback.setAction(action);
        String calledId = callback.getCalledId();
        mCalledTasks.put(calledId, callback);
    }


    public static CallbackContext getCallBack(String calledId, boolean isRemoved) {

        // With removal only one caller obtains the entry; either way the result is null when the
        // id is absent.
        return isRemoved ? mCalledTasks.remove(calledId) : mCalledTasks.get(calledId);
    }

    public static CallbackContext getCallBackByIntent(Intent intent, boolean isRemoved) throws RuntimeException {

        if (intent == null) throw new RuntimeException("the intent must not be null");

        String calledId = intent.getStringExtra(CALLBACK_ID);

        if (TextUtils.isEmpty(calledId)) throw new RuntimeException("no callback id");

        return getCallBack(calledId, isRemoved);
    }

    /**
     * 从Intent中解析出回调的id
     */
    public static String getCallbackIdByIntent(Intent intent) {
        // Returns null when the extra is absent; a null intent throws NullPointerException here
        // rather than the checked message.
        return intent.getStringExtra(CALLBACK_ID);
    }

    /**
     * 创建一个新的Intent并且添加上calledId.
     */
    public static Intent createIntentByCallContext(CallbackContext callback) {

        // 这里肯定不能为null,为null多半是框架的问题
        checkCallBack(callback);

        Intent intent = new Intent();

        intent.putExtra(CALLBACK_ID, callback.getCalledId());

        return intent;
    }

    /**
     * 创建一个新的Intent并且添加上calledId
     */
    public static Intent createIntentByCalledId(String calledId) {

        checkCalledId(calledId);

        Intent intent = new Intent();

        intent.putExtra(CALLBACK_ID, calledId);

        return intent;
    }


    /**
     * 给指定的Intent添加calledId，支持链式调用。如果指定的
     * Intent为null 抛出异常。
     */
    public static Intent wrapIntent(Intent intent, String calledId) {

        // Only the intent is checked; calledId is stored as given.
        if (intent == null) throw new RuntimeException("the intent must not be null");

        intent.putExtra(CALLBACK_ID, calledId);

        return intent;
    }

    private static void checkCalledId(String calledId) {

        if (TextUtils.isEmpty(calledId)) {

            throw new RuntimeException("calledId must not be null or empty");
        }
    }

    private static void checkCallBack(CallbackContext callback) {

        if (callback == null || TextUtils.isEmpty(callback.getCalledId())) {
            throw new RuntimeException("callback or callback id must not be null or empty");
        }
    }

    /**
     * 用于Cordova插件返回成功
     */
    public static void callSuccessResultForAction(CallbackContext callbackContext, Object obj) {

        String action = callbackContext.getAction();

        // The action is null if the callback never went through attachToPool; HashMap accepts a
        // null key.
        Map resultMap = new HashMap();

        resultMap.put(action, obj);

        callbackContext.success(resultMap);
    }

    /**
     * 用于Cordova插件执行方法失败时，返回失败消息
     */
    public static void callErrorResultForAction(CallbackContext callbackContext, Object obj) {

        String action = callbackContext.getAction();

        Map resultMap = new HashMap();

        // Example: action "scan" with message "denied" gives {"scan": {"message": "denied"}},
        // while a map is placed directly under "scan".
        if (obj instanceof String) {

            Map objMap = new HashMap();

            objMap.put("message", obj);

            resultMap.put(action, objMap);
        } else {

            resultMap.put(action, obj);

        }

        callbackContext.error(resultMap);

    }


}
