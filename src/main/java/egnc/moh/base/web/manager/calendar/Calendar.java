/*
 * Parses the bridge args into an action and options, then starts the matching calendar intent from
 * the top Activity with a CallMethodManager request code. The action and callback are kept in
 * fields until onActivityResult. Any failure before that point (no activity, an unknown action or
 * an exception) is reported at once as failure with code -1. Only one request is tracked at a
 * time: a second execute before the first returns replaces the stored callback.
 */
package egnc.moh.base.web.manager.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.blankj.utilcode.util.ActivityUtils;

import org.json.JSONObject;

import egnc.moh.base.web.manager.AbstractManager;
import egnc.moh.base.web.manager.CallMethodManager;

/**
 * Hands a page's calendar requests to the device's calendar app, the way the Cordova calendar
 * plugin does. Actions: createEventInteractively (options title, location, notes, startTime and
 * endTime in ms) and openCalendar (options.date in ms, default now).
 */
public class Calendar extends AbstractManager {

    /**
     * Callback of the request waiting on the calendar app; it is cleared once answered so a later
     * result is not reported twice.
     */
    private CallMethodManager.CallMethodResultCallback callback;

    /**
     * Action of that request, passed to getReturnValue when the request is answered.
     */
    private String action;

    public Calendar() {
        // The name onActivityResult reports; execute reports the bridgeType it is given instead.
        bridgeType = "calendar";
    }

    @Override
    public void execute(String bridgeType, String args, CallMethodManager.CallMethodResultCallback callback) {
        try {
            JSONObject obj = getJSONObjectWithAction(bridgeType, args);
            JSONObject options = obj.optJSONObject("options");
            // Missing options become empty, so each option falls back to its opt default: an empty
            // string, or 0 for the times.
            if (options == null) {
                options = new JSONObject();
            }
            String action = obj.optString("action");
            Activity activity = ActivityUtils.getTopActivity();
            if (activity == null) {
                callback.onCallMethodResult(bridgeType, null, -1, "failure");
                return;
            }
            switch (action) {
                case "createEventInteractively": {
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE, options.optString("title"))
                            .putExtra(CalendarContract.Events.EVENT_LOCATION, options.optString("location"))
                            .putExtra(CalendarContract.Events.DESCRIPTION, options.optString("notes"))
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, options.optLong("startTime"))
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, options.optLong("endTime"));
                    start(activity, action, callback, intent, CallMethodManager.REQUEST_CREATE_EVENT_CALENDAR);
                    break;
                }
                case "openCalendar": {
                    // Builds the calendar provider's time URI with the milliseconds appended as
                    // the last path segment; for example, date 0 gives .../time/0.
                    Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
                    ContentUris.appendId(builder, options.optLong("date", System.currentTimeMillis()));
                    start(activity, action, callback, new Intent(Intent.ACTION_VIEW).setData(builder.build()), CallMethodManager.REQUEST_OPEN_CALENDAR);
                    break;
                }
                default:
                    callback.onCallMethodResult(bridgeType, null, -1, "failure");
                    break;
            }
        } catch (Exception e) {
            // Exceptions are reported with their message, for example ActivityNotFoundException
            // when no app takes the intent.
            callback.onCallMethodResult(bridgeType, e.getMessage(), -1, "failure");
        }
    }

    private void start(Activity activity, String action, CallMethodManager.CallMethodResultCallback callback, Intent intent, int requestCode) {
        // Stored before starting, so onActivityResult can answer this request.
        this.action = action;
        this.callback = callback;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Calendar apps give no reliable result code, so coming back counts as done.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any request code is accepted. The null check keeps a stray or repeated result from
        // answering twice.
        if (callback != null) {
            callback.onCallMethodResult(bridgeType, getReturnValue(action), 0, "success");
            callback = null;
        }
    }
}
