/*
 * Turns bridge actions into start commands for FloatService. Each reminder action builds an
 * explicit intent carrying the start or stop flag, plus the raw volume for the volume variant. It
 * then calls startService and reports through the callback context, while unrecognised actions
 * return false.
 */
package egnc.moh.base.web.floatservice;

import android.app.Activity;
import android.content.Intent;

import egnc.moh.base.web.executor.ActionExecutor;
import egnc.moh.base.web.executor.CallbackContext;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatServiceUtils extends ActionExecutor {


    public FloatServiceUtils(Activity activity, String action, JSONObject jsonObject, CallbackContext callbackContext) {
        super(activity, action, jsonObject, callbackContext);
    }

    @Override
    protected boolean execute(Activity activity, String action, JSONObject args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            // getString throws JSONException when the key is absent, and it propagates out of
            // execute; the same holds for getInt("volume") below.
            String message = args.getString("message");
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("openRemind")) {
            this.openRemind(activity, callbackContext);
            return true;
        } else if (action.equals("openRemindWithVolume")) {
            this.openRemindWithVolume(activity, args.getInt("volume"), callbackContext);
            return true;
        } else if (action.equals("closeRemind")) {
            this.closeRemind(activity, callbackContext);
            return true;
        }
        return false;
    }

    private static void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Success means the intent was handed to startService, which returns before the service
     * handles it, not that sound or vibration began.
     */
    private static void openRemind(Activity activity, final CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(activity, FloatService.class);
            intent.putExtra(FloatService.INTENT_FLAG, FloatService.INTENT_FLAG_START);
            activity.startService(intent);
            callbackContext.success("openRemind success");
        } catch (Exception e) {
            callbackContext.error("openRemind fail");
            e.printStackTrace();
        }
    }

    private static void openRemindWithVolume(Activity activity, int volume, final CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(activity, FloatService.class);
            intent.putExtra(FloatService.INTENT_FLAG, FloatService.INTENT_FLAG_START);
            // The value is passed unscaled, so it must already be a music-stream volume index,
            // because FloatService uses it directly.
            intent.putExtra(FloatService.INTENT_VOLUME, volume);
            activity.startService(intent);
            callbackContext.success("openRemind success");
        } catch (Exception e) {
            callbackContext.error("openRemind fail");
            e.printStackTrace();
        }
    }

    /**
     * Stopping also goes through startService, so if the service was not running it is first
     * created, building its player, before the stop flag is handled; the service itself keeps
     * running.
     */
    private static void closeRemind(Activity activity, final CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(activity, FloatService.class);
            intent.putExtra(FloatService.INTENT_FLAG, FloatService.INTENT_FLAG_STOP);
            activity.startService(intent);
            callbackContext.success("closeRemind success");
        } catch (Exception e) {
            callbackContext.error("closeRemind fail");
            e.printStackTrace();
        }
    }
}
