/*
 * Base for bridge managers: subclasses implement execute and may override the no-op
 * onActivityResult, while two helpers parse arguments and seed result maps.
 */
package egnc.moh.base.web.manager;

import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 所有 Manager 的基类
 */
public abstract class AbstractManager {

    protected String bridgeType;

    public abstract void execute(String action, final String args, final CallMethodManager.CallMethodResultCallback callback);

    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

        return;
    }


    /**
     * Expects args to be a JSON array whose first element is an object, and that object gets the
     * given action only when its own is missing or empty; for example "[{\"a\":1}]" with "save"
     * yields {"a":1,"action":"save"}.
     */
    public JSONObject getJSONObjectWithAction(String action, String args) throws JSONException {
        JSONArray array = new JSONArray(args);
        JSONObject object = array.optJSONObject(0);
        if (TextUtils.isEmpty(object.optString("action"))) {
            object.put("action", action);
        }

        return object;
    }

    public Map<String, Object> getReturnValue(String action) {
        Map<String, Object> returnValue = new HashMap<>();
        returnValue.put("action", action);

        return returnValue;
    }

}
