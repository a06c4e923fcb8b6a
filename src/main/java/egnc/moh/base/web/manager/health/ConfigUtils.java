/*
 * Stores step-counter state in SPUtils preferences. Three values are kept per user: a subscription
 * timestamp, a last-record time and a previous step count, each under a key made from the uid plus
 * a fixed suffix. Two values are global: a dialog-skip time and a chosen option string. Callers
 * read a value back with the getter that matches the setter they used, since each pair shares one
 * key.
 */
package egnc.moh.base.web.manager.health;

import com.blankj.utilcode.util.SPUtils;

import java.util.Calendar;

public class ConfigUtils {

    public static boolean isSubscribed(String uid) {
        String key = subscribeIdByUser(uid);
        long timeMills = SPUtils.getInstance().getLong(key);
        // Only a stored positive time counts as subscribed; subscribe writes the current epoch
        // millis and unSubscribe deletes the key.
        return timeMills > 0;
    }

    public static void subscribe(String uid) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        String key = subscribeIdByUser(uid);
        // The trailing true makes SPUtils commit the write synchronously instead of applying it in
        // the background.
        SPUtils.getInstance().put(key, currentTime, true);
    }

    public static void unSubscribe(String uid) {
        String key = subscribeIdByUser(uid);
        SPUtils.getInstance().remove(key, true);
    }

    public static long lastedRecordTime(String uid) {
        String key = lastedRecordIdByUser(uid);
        return SPUtils.getInstance().getLong(key);
    }

    public static void recordLastedTime(String uid, long time) {
        String key = lastedRecordIdByUser(uid);
        SPUtils.getInstance().put(key, time,true);
    }


    public static void setRecordClickSkipBioDialogTime(Long calendar){
        SPUtils.getInstance().put("key_click_dont_skip_bio_dialog_time", calendar.longValue(), true);
    }

    public static Long getRecordClickSkipBioDialogTime(){
        // Returns 0 when no time has been recorded.
        return  SPUtils.getInstance().getLong("key_click_dont_skip_bio_dialog_time", 0L);
    }

    public static void cleanRecordClickSkipBioDialogTime() {
        SPUtils.getInstance().remove("key_click_dont_skip_bio_dialog_time");
    }

    public static String getPreOption() {
        // Returns null until recordOption has stored a value.
        return SPUtils.getInstance().getString("evyd_stepcounter_option", null);
    }

    public static void recordOption(String option) {
        SPUtils.getInstance().put("evyd_stepcounter_option", option, true);
    }

    private static String lastedRecordIdByUser(String uid) {
        // For uid "u1" the key is "u1_evyd_lasted_record_time"; a null uid is formatted as the
        // text "null".
        return String.format("%s_evyd_lasted_record_time", uid);
    }

    private static String subscribeIdByUser(String uid) {
        return String.format("%s_evyd_subscribe_time", uid);
    }

    private static String nodeIdByUser(String uid) {
        return String.format("%s_evyd_pre_node", uid);
    }

    public static int readPreSteps(String uid) {
        return SPUtils.getInstance().getInt(nodeIdByUser(uid));
    }

    public static void putPreSteps(String uid, int preSteps) {
        SPUtils.getInstance().put(nodeIdByUser(uid), preSteps, true);
    }
}
