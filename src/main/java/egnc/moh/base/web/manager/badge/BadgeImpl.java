/*
 * Stores the badge count and a JSON config in one private SharedPreferences file. A nonzero count
 * is mirrored into a single minimal-importance notification that carries the number through
 * setNumber. Each setBadge call writes the count first and then cancels or re-posts that one
 * notification under a fixed id, so repeated calls replace the notification rather than stacking
 * new ones.
 */
package egnc.moh.base.web.manager.badge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app icon badge. The count is kept in SharedPreferences and shown by the launcher through a
 * silent notification that carries the number; a count of 0 removes it. The page's badge config
 * is kept as JSON beside it.
 */
public class BadgeImpl {

    private static final String PREFS = "badge";

    private static final String KEY_BADGE = "badge";

    private static final String KEY_CONFIG = "config";

    private static final String CHANNEL_ID = "badge";

    /**
     * A fixed id, so each post replaces the previous badge notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 0x8ad9e;

    private final Context context;

    public BadgeImpl(Context context) {
        // The application context is kept, so a held instance does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isSupported() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void clearBadge() {
        setBadge(0);
    }

    public void setBadge(int badge) {
        // Negative counts are stored as 0; for example, -3 clears the badge.
        badge = Math.max(badge, 0);
        prefs().edit().putInt(KEY_BADGE, badge).apply();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (badge == 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // The count stays stored while notifications are off, and getBadge still returns it.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs on every call.
            // IMPORTANCE_MIN keeps the notification low-key, while setShowBadge lets the launcher
            // badge it.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(true);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        try {
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setNumber(badge)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setSilent(true)
                    .build());
        } catch (SecurityException e) {
            // The notification permission was taken back; the count stays stored.
        }
    }

    public int getBadge() {
        return prefs().getInt(KEY_BADGE, 0);
    }

    public Object loadConfig() {
        try {
            // A missing config gives an empty object, and so does stored text that does not parse
            // as a JSON object.
            return new JSONObject(prefs().getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void saveConfig(JSONObject config) {
        // null is stored as an empty object, so loadConfig reads it back as {}.
        prefs().edit().putString(KEY_CONFIG, config == null ? "{}" : config.toString()).apply();
    }
}
