/*
 * Routes badge calls from the web bridge to a BadgeImpl. execute parses the JSON arguments and
 * picks a handler by their "action" field. Each handler posts its work to the main thread, then
 * answers through the callback with code 0 and "success". Its result map starts from
 * getReturnValue(action). Bad JSON and unknown actions are answered at once, on the calling
 * thread, with -1 and "failure".
 */
package egnc.moh.base.web.manager.badge;

import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;

import egnc.moh.base.web.manager.AbstractManager;
import egnc.moh.base.web.manager.CallMethodManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeUtils extends AbstractManager {

    private final BadgeImpl impl;

    public BadgeUtils() {
        // The inherited bridgeType field is what every handler reports back in its callback.
        // execute's own bridgeType parameter shadows this field, so only its failure replies use
        // the caller's value.
        bridgeType = "badge";
        // Built from the application context, so the impl is not tied to any one screen's
        // lifetime.
        impl = new BadgeImpl(Utils.getApp());
    }

    @Override
    public void execute(String bridgeType,
                        String args,
                        CallMethodManager.CallMethodResultCallback callback) {
        try {
            JSONObject obj = getJSONObjectWithAction(bridgeType, args);
            // optString gives "" when "action" is missing, and "" matches no case, so it ends in
            // the failure reply below.
            String action = obj.optString("action");
            switch (action) {
                case "load":
                    loadConfig(action, callback);
                    break;
                case "save":
                    // optJSONObject gives null when "options" is absent or not an object, and that
                    // null is passed on to saveConfig unchanged.
                    JSONObject opt = obj.optJSONObject("options");
                    saveConfig(action, opt, callback);
                    break;
                case "clear":
                    clearBadge(action, callback);
                    break;
                case "set":
                    setBadge(action, obj, callback);
                    break;
                case "get":
                    getBadge(action, callback);
                    break;
                case "check":
                    checkSupport(action, callback);
                    break;
                default:
                    // Replies synchronously, unlike every handler case, which replies later from
                    // the main thread.
                    callback.onCallMethodResult(bridgeType, null, -1, "failure");
                    break;
            }
        } catch (JSONException e) {
            callback.onCallMethodResult(bridgeType, null, -1, "failure");
            e.printStackTrace();
        }
    }

    private void checkSupport(String action, CallMethodManager.CallMethodResultCallback callback) {
        // The post returns at once, so execute has returned before the callback fires; callers
        // must not expect the result inline.
        ThreadUtils.getMainHandler().post(
            () -> {
                boolean support = impl.isSupported();
                Map<String, Object> data = getReturnValue(action);
                data.put("support", support);
                callback.onCallMethodResult(
                    bridgeType,
                    data,
                    0,
                    "success"
                );
            }
        );
    }

    private void setBadge(String action, JSONObject obj, CallMethodManager.CallMethodResultCallback callback) {
        ThreadUtils.getMainHandler().post(
            () -> {
                //set badge
                impl.clearBadge();
                // The badge is cleared just above before the new value is set. A missing or
                // non-numeric "badge" gives 0, so the call leaves the badge cleared.
                int newBadge = obj.optInt("badge");
                impl.setBadge(newBadge);
                // Reads the count back instead of echoing newBadge, so the reply shows what the
                // impl actually holds after the set.
                int currBadge = impl.getBadge();
                Map<String, Object> data = getReturnValue(action);
                data.put("badge", currBadge);
                callback.onCallMethodResult(
                    bridgeType,
                    data,
                    0,
                    "success"
                );
            }
        );
    }

    private void getBadge(String action, CallMethodManager.CallMethodResultCallback callback) {
        ThreadUtils.getMainHandler().post(
            () -> {
                int currBadge = impl.getBadge();
                Map<String, Object> data = getReturnValue(action);
                data.put("badge", currBadge);
                callback.onCallMethodResult(
                    bridgeType,
                    data,
                    0,
                    "success"
                );
            }
        );
    }

    private void clearBadge(String action,
                            CallMethodManager.CallMethodResultCallback callback) {
        ThreadUtils.getMainHandler().post(
            () -> {
                impl.clearBadge();
                // The clear reply adds no fields beyond what getReturnValue supplies.
                Map<String, Object> data = getReturnValue(action);
                callback.onCallMethodResult(
                    bridgeType,
                    data,
                    0,
                    "success"
                );
            }
        );
    }

    private void loadConfig(String action, CallMethodManager.CallMethodResultCallback callback) {
        ThreadUtils.getMainHandler().post(
            () -> {
                Map<String, Object> data = getReturnValue(action);
                // Whatever loadConfig returns is sent back under the "result" key.
                data.put("result", impl.loadConfig());
                callback.onCallMethodResult(
                    bridgeType,
                    data,
                    0,
                    "success"
                );
            }
        );
    }

    private void saveConfig(String action,
                            JSONObject opt,
                            CallMethodManager.CallMethodResultCallback callback) {
        ThreadUtils.getMainHandler().post(
            () -> {
                // opt may be null here, passed through from execute when no options object was
                // sent.
                impl.saveConfig(opt);
                Map<String, Object> data = getReturnValue(action);
                callback.onCallMethodResult(
                    bridgeType,
                    data,
                    0,
                    "success"
                );
            }
        );
    }
}
