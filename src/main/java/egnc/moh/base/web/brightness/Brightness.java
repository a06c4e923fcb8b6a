/*
 * Handles three bridge actions on the given Activity's window and answers each through the
 * CallbackContext. Unknown actions return false and are left to the caller. The two setters apply
 * their change and report success on the UI thread, after execute has already returned true.
 */
package egnc.moh.base.web.brightness;

import android.app.Activity;
import android.view.WindowManager;

import org.json.JSONObject;

import egnc.moh.base.web.executor.ActionExecutor;
import egnc.moh.base.web.executor.CallbackContext;

/**
 * The page's screen brightness: getBrightness answers the window brightness (-1 while the system
 * setting applies), setBrightness takes options.value from 0 to 1 (-1 gives it back to the
 * system), setKeepScreenOn takes options.value true or false.
 */
public class Brightness extends ActionExecutor {

    public Brightness(Activity activity, String action, JSONObject options, CallbackContext context) {
        super(activity, action, options, context);
    }

    @Override
    protected boolean execute(Activity activity, String action, JSONObject options, CallbackContext context) throws Exception {
        // Returns true after reporting the error, so a missing activity counts as handled.
        if (activity == null) {
            context.error("no activity");
            return true;
        }
        switch (action) {
            case "getBrightness":
                context.success(activity.getWindow().getAttributes().screenBrightness);
                return true;
            case "setBrightness":
                // A missing options object or value becomes -1, which hands brightness back to the
                // system.
                final float value = options == null ? -1f : (float) options.optDouble("value", -1);
                activity.runOnUiThread(() -> {
                    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                    // Negative values map to BRIGHTNESS_OVERRIDE_NONE and values over 1 are
                    // clamped: for example, 1.5 becomes 1.0 and -0.2 restores the system setting.
                    params.screenBrightness = value < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(value, 1f);
                    // The attributes object is changed in place, and setAttributes is needed for
                    // the window to apply it.
                    activity.getWindow().setAttributes(params);
                    context.success("OK");
                });
                return true;
            case "setKeepScreenOn":
                // Missing options or a missing value means off, which clears the flag.
                final boolean on = options != null && options.optBoolean("value", false);
                activity.runOnUiThread(() -> {
                    if (on) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    context.success("OK");
                });
                return true;
            default:
                return false;
        }
    }
}
