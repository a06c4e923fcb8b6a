/*
 * Turns a JSON argument string into an ActionExecutor of the given class and runs it, reporting
 * every outcome to backChannel with the call type.
 */
package egnc.moh.base.web.executor;

import android.app.Activity;

import egnc.moh.base.web.manager.CallMethodManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 有关 ExecutorCall 的调用
 */
public class ExecutorCallUtils {
    public static void call(Activity activity, String type, String id, String args, CallMethodManager.CallMethodResultCallback backChannel, Class<? extends ActionExecutor> executorClass, String... needResultActions) {

        try {

            // args must be a JSON array whose first element has a string "action"; an empty array
            // or missing action throws and is reported as failure.
            JSONArray jsonArray = new JSONArray(args);

            JSONObject json = jsonArray.getJSONObject(0);

            String action = json.getString("action");

            JSONObject options = json.optJSONObject("options");

            // getConstructor finds only a public constructor taking exactly (Activity, String,
            // JSONObject, CallbackContext); otherwise the catch reports failure.
            Object executor = executorClass.getConstructor(Activity.class, String.class, JSONObject.class, CallbackContext.class).newInstance(
                    activity, action, options, new CallbackContext(id) {

                        @Override
                        public void error(Object message) {

                            // The message arrives already keyed by the action, wrapped by
                            // CallBackContextManager through the executor's proxy.
                            backChannel.onCallMethodResult(type, message, -1, "failure");
                        }

                        @Override
                        public void success(Object message) {

                            backChannel.onCallMethodResult(type, message, 0, "success");

                        }
                    });

            boolean needResult = false;
            String nativeAction;
            for (String needResultAction : needResultActions) {
                nativeAction = needResultAction;
                if (action.equals(nativeAction)) {
                    // Only listed actions run with run(true), caching the executor to await an
                    // activity result.
                    needResult = true;
                    break;
                }
            }


            ((ActionExecutor) executor).run(needResult);

        } catch (Exception e) {

            backChannel.onCallMethodResult(type, e.getMessage(), -1, "failure");
        }
    }
}
