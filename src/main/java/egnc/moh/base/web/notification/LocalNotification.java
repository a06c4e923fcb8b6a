/*
 * Handles the "schedule" action by briefly waking the device screen and then answering the caller
 * with an empty map. Any other action returns false and is left unhandled.
 */
package egnc.moh.base.web.notification;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import egnc.moh.base.web.executor.ActionExecutor;
import egnc.moh.base.web.executor.CallbackContext;

import java.util.Collections;

import org.json.JSONObject;

public class LocalNotification extends ActionExecutor {

    public LocalNotification(Activity activity, String action, JSONObject args, CallbackContext callBack) {
        super(activity, action, args, callBack);
    }

    @Override
    protected boolean execute(Activity activity, String action, JSONObject args, CallbackContext callBack) throws Exception {
        if ("schedule".equals(action)) {
            wakeUp(activity.getApplication());
            callBack.success(Collections.emptyMap());
            return true;
        }
        return false;
    }

    private void wakeUp(final Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // getSystemService can return null; the screen is then not woken, but execute still
        // reports success.
        if (powerManager == null) {
            return;
        }

        // Combining a dim-screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock
        // is taken.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "LocalNotification");
        // Without reference counting, the single release below frees the lock whatever the acquire
        // count is.
        wakeLock.setReferenceCounted(false);
        // The 1000 ms timeout makes the lock lapse on its own after one second.
        wakeLock.acquire(1000);
        wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
    }

}
