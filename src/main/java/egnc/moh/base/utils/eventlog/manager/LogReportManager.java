/*
 * Builds analytics event records and uploads them in batches. Each public add method packs its
 * arguments into an intermediate map tagged with an eventType code. addLogInfo then merges that
 * map into a fresh map of app, device and user fields, renames keys to the names sent in the
 * upload, and adds the record to an in-memory store. The store's contents are uploaded as soon as
 * add's result reaches 20. A Timer started by startUploadLog also flushes every 10 seconds, and
 * stopUploadLog flushes once. A failed upload hands its batch back to the store through revert.
 */
package egnc.moh.base.utils.eventlog.manager;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.welvolor.log.EvydLog;

import egnc.moh.base.account.AccountManager;
import egnc.moh.base.net.ApiClient;
import egnc.moh.base.utils.eventlog.interfaces.EventType;
import egnc.moh.base.utils.eventlog.interfaces.ILogStoreReport;
import egnc.moh.base.utils.eventlog.interfaces.ILogUploadReport;
import egnc.moh.base.utils.eventlog.interfaces.LogService;
import egnc.moh.base.utils.eventlog.store.MemoryCacheStoreImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Description:    上传日志管理中心
 */
class LogReportManager implements ILogUploadReport {
    private static final String TAG = "LoggerManager";
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile LogReportManager instance = null;
    /**
     * The store is reached from several threads: callers, the main looper for skim events, the
     * Timer thread and the Retrofit callback.
     */
    private ILogStoreReport mLogReport;
    private LogService mLogService;
    /**
     * Null when no periodic flush is scheduled; startUploadLog replaces it on each call.
     */
    private Timer mTimer;
    /**
     * Compared with the value returned by mLogReport.add; at or above it, stored events are
     * uploaded at once instead of waiting for the timer.
     */
    private static int sLogLowerLimit = 20;
    /**
     * Flush period in seconds, multiplied by 1000 for Timer: 10 gives a 10000 ms first delay and
     * period.
     */
    private static final int sIntervalTime = 10;


    private LogReportManager() {
        this.mLogReport = new MemoryCacheStoreImpl();
        this.mLogService = ApiClient.create(LogService.class);
    }

    public static LogReportManager getInstance() {
        // The unsynchronized check skips locking once the instance exists. The inner check stops
        // two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (LogReportManager.class) {
                if (instance == null) {
                    instance = new LogReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Click without a module: moduleId is left absent, so addLogInfo writes "" for both moduleId
     * and module.
     */
    @Override
    public void addClickLog(final String pageName, final String cTitle, final String pageId, final String fromPageName, final Map params, final Map extraMap) {
        Map logParams = new HashMap();
        logParams.put("pageName", pageName);
        logParams.put("cTitle", cTitle);
        logParams.put("pageId", pageId);
        logParams.put("fromPageName", fromPageName);
        logParams.put("params", params);
        logParams.put("extra", extraMap);
        logParams.put("eventType", EventType.TYPE_CLICK);
        addLogInfo(logParams);
    }

    @Override
    public void addDisplayLog(String pageName, String pageId, String cTitle, String moduleId, Map params, Map extraMap) {
        // Display goes through the TYPE_DEFAULT branch with action "display". That branch merges
        // only a "logParams" entry, and none is set here, so nothing extra is merged.
        Map logParams = new HashMap();
        logParams.put("pageName", pageName);
        logParams.put("pageId", pageId);
        logParams.put("action", "display");
        logParams.put("params", params);
        logParams.put("extra", extraMap);
        logParams.put("moduleId", moduleId);
        logParams.put("cTitle", cTitle);
        // Page ids are read from the LogReportUtils singleton on the calling thread, at call time.
        logParams.put("last_page_id", LogReportUtils.getInstance().lastPageId);
        logParams.put("current_page_id", LogReportUtils.getInstance().currentPageId);
        logParams.put("eventType", EventType.TYPE_DEFAULT);
        addLogInfo(logParams);
    }

    @Override
    public void addClickLog(final String pageName, final String cTitle, final String moduleId, final String pageId, final String fromPageName, final Map params, final Map extraMap) {
        Map logParams = new HashMap();
        logParams.put("pageName", pageName);
        logParams.put("cTitle", cTitle);
        logParams.put("moduleId", moduleId);
        logParams.put("pageId", pageId);
        logParams.put("fromPageName", fromPageName);
        logParams.put("params", params);
        logParams.put("extra", extraMap);
        logParams.put("eventType", EventType.TYPE_CLICK);
        addLogInfo(logParams);
    }

    @Override
    public void addSkimLog(final String pageName, final String lastPageName, final String pageId, final Map params, final Map extraMap) {
        // Posted to the main looper, so the record is built later on the main thread. The page ids
        // below are read when the runnable runs, not when addSkimLog was called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map logParams = new HashMap();
                logParams.put("pageName", pageName);
                logParams.put("pageId", pageId);
                logParams.put("fromPageName", lastPageName);
                logParams.put("params", params);
                logParams.put("extra", extraMap);
                logParams.put("last_page_id", LogReportUtils.getInstance().lastPageId);
                logParams.put("current_page_id", LogReportUtils.getInstance().currentPageId);
                logParams.put("eventType", EventType.TYPE_SKIM);
                addLogInfo(logParams);
            }
        });
    }

    @Override
    public void addSkimLog(final String pageName, final String lastPageName, final String pageId, final String cTitle, final String moduleId, final Map params, final Map extraMap) {
        // Same deferral as the shorter overload; moduleId and cTitle are added as well, so domid
        // comes from cTitle.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map logParams = new HashMap();
                logParams.put("pageName", pageName);
                logParams.put("pageId", pageId);
                logParams.put("fromPageName", lastPageName);
                logParams.put("params", params);
                logParams.put("extra", extraMap);
                logParams.put("moduleId", moduleId);
                logParams.put("cTitle", cTitle);
                logParams.put("last_page_id", LogReportUtils.getInstance().lastPageId);
                logParams.put("current_page_id", LogReportUtils.getInstance().currentPageId);
                logParams.put("eventType", EventType.TYPE_SKIM);
                addLogInfo(logParams);
            }
        });
    }

    /**
     * stayTime is passed through unchanged as stay_time, in whatever unit the caller measured;
     * PageLogManager supplies milliseconds.
     */
    @Override
    public void addStayLog(final String pageName, final long stayTime, final String pageId, final String lastPageName, final Map params, final Map extraMap) {
        Map logParams = new HashMap();
        logParams.put("pageName", pageName);
        logParams.put("pageId", pageId);
        logParams.put("fromPageName", lastPageName);
        logParams.put("params", params);
        logParams.put("stayTime", stayTime);
        logParams.put("extra", extraMap);
        logParams.put("eventType", EventType.TYPE_STAY);
        addLogInfo(logParams);
    }

    @Override
    public void addStayLog(String pageName, long stayTime, String pageId, String cTitle, String moduleId, Map params, Map extraMap) {
        // This overload takes no referrer, so referer is written as "".
        Map logParams = new HashMap();
        logParams.put("pageName", pageName);
        logParams.put("pageId", pageId);
        logParams.put("moduleId", moduleId);
        logParams.put("cTitle", cTitle);
        logParams.put("params", params);
        logParams.put("stayTime", stayTime);
        logParams.put("extra", extraMap);
        logParams.put("eventType", EventType.TYPE_STAY);
        addLogInfo(logParams);
    }

    @Override
    public void addResponseLog(final String pageName, final String cTitle, final String pageId, final String fromPageName, final Map params, final Map extraMap, final Object response) {
        Map logParams = new HashMap();
        logParams.put("pageName", pageName);
        logParams.put("cTitle", cTitle);
        logParams.put("pageId", pageId);
        logParams.put("fromPageName", fromPageName);
        logParams.put("params", params);
        logParams.put("extra", extraMap);
        // moduleId is lifted out of extraMap and later cast to String in addLogInfo, so a
        // non-String value there throws ClassCastException. A null extraMap gives moduleId "".
        logParams.put("moduleId", extraMap == null ? null : extraMap.get("moduleId"));
        logParams.put("response", response);
        logParams.put("eventType", EventType.TYPE_RESPONSE);
        addLogInfo(logParams);
    }

    @Override
    public void addDefaultLog(String action, Map logParams, Map extraMap) {
        // A null or empty action drops the event without recording anything; the same check guards
        // both other addDefaultLog overloads.
        if (TextUtils.isEmpty(action)) return;
        Map defaultParams = new HashMap();
        defaultParams.put("action", action);
        defaultParams.put("logParams", logParams);
        defaultParams.put("extra", extraMap);
        defaultParams.put("eventType", EventType.TYPE_DEFAULT);
        addLogInfo(defaultParams);
    }

    @Override
    public void addDefaultLog(String action, String pageName, Map params, Map logParams) {
        if (TextUtils.isEmpty(action)) return;
        // Arguments are re-keyed here. pageName becomes cTitle and is sent as domid. params is
        // stored as logParams, so it is merged into the record's top level. logParams becomes
        // ext0.
        Map defaultParams = new HashMap();
        defaultParams.put("action", action);
        defaultParams.put("cTitle", pageName);
        defaultParams.put("logParams", params);
        defaultParams.put("extra", logParams);
        defaultParams.put("eventType", EventType.TYPE_DEFAULT);
        addLogInfo(defaultParams);
    }

    @Override
    public void addDefaultLog(String action, Map logParams, Map extraMap, Map params) {
        if (TextUtils.isEmpty(action)) return;
        Map defaultParams = new HashMap();
        defaultParams.put("action", action);
        defaultParams.put("logParams", logParams);
        defaultParams.put("extra", extraMap);
        defaultParams.put("params", params);
        // Path and referrer come from RouterHelper at call time, not from the caller.
        defaultParams.put("pageName", RouterHelper.getInstance().getPath());
        defaultParams.put("fromPageName", RouterHelper.getInstance().getLastPath());
        defaultParams.put("eventType", EventType.TYPE_DEFAULT);
        addLogInfo(defaultParams);
    }

    @Override
    public void addNotificationLog(String moduleId, Map logParams, Map extraMap) {
        Map notificationParams = new HashMap();
        notificationParams.put("action", "notification");
        // moduleId is stored as pageId, so it is sent in the pageid field while module and
        // moduleId are sent as "".
        notificationParams.put("pageId", moduleId);
        notificationParams.put("logParams", logParams);
        notificationParams.put("extra", extraMap);
        notificationParams.put("eventType", EventType.TYPE_DEFAULT);
        addLogInfo(notificationParams);
    }

    @Override
    public void startUploadLog() {
        // Any earlier timer is cancelled first, so repeated calls never leave two flush schedules
        // running.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handleUploadLog();
            }
        };
        // The first flush comes 10 s after start and then every 10 s, on the Timer's own
        // background thread.
        mTimer.schedule(mTimerTask, sIntervalTime * 1000, sIntervalTime * 1000);
    }

    @Override
    public void stopUploadLog() {
        // Flushes only when a timer was running, so a second call, or a call before start, uploads
        // nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            handleUploadLog();
        }
    }

    /**
     * Turns an intermediate map into the record that is uploaded. pageId, moduleId, cTitle,
     * pageName and fromPageName are each read back with a String cast, so they must be strings or
     * null.
     */
    private void addLogInfo(Map mLogParams) {
        final Map logInfo = getBaseMap();
        logInfo.put("pageid", getValue((String) mLogParams.get("pageId")));
        logInfo.put("moduleId", getValue((String) mLogParams.get("moduleId")));
        // module and moduleId always carry the same value.
        logInfo.put("module", getValue((String) mLogParams.get("moduleId")));
        String target = getValue((String) mLogParams.get("cTitle"));
        // getValue never returns null, so domid is set for every event, as "" when cTitle is
        // empty.
        if (target != null) {
            logInfo.put("domid", target);
        }
        logInfo.put("path", getValue((String) mLogParams.get("pageName")));
        logInfo.put("referer", getValue((String) mLogParams.get("fromPageName")));
        // Route params are nested one level down: path_params is {params: value}, and null params
        // give {params: null}.
        Map ext = new HashMap();
        ext.put("params", mLogParams.get("params"));
        logInfo.put("path_params", ext);
        logInfo.put("ext0", mLogParams.get("extra"));
        // eventType is unboxed here; every add method in this class sets it. A code outside 0 to 4
        // matches no case, so the record gets no action key.
        switch ((Integer) mLogParams.get("eventType")) {
            case EventType.TYPE_CLICK:
                logInfo.put("action", "click");
                logInfo.put("domid", getValue((String) mLogParams.get("cTitle")));
                break;
            case EventType.TYPE_STAY:
                logInfo.put("action", "stay");
                logInfo.put("stay_time", mLogParams.get("stayTime"));
                break;
            case EventType.TYPE_RESPONSE:
                logInfo.put("action", "response");
                logInfo.put("domid", getValue((String) mLogParams.get("cTitle")));
                // ext0 is the caller's extra map itself when one was given, so the response is
                // written into that map object. A null extra is replaced with a new map.
                Map extraMap = (Map) logInfo.get("ext0");
                if (extraMap == null) {
                    extraMap = new HashMap();
                }
                extraMap.put("response", mLogParams.get("response"));
                logInfo.put("ext0", extraMap);
                break;
            case EventType.TYPE_SKIM:
                logInfo.put("action", "visit");
                // Only this branch copies last_page_id and current_page_id into the record.
                if (mLogParams.containsKey("last_page_id")) {
                    logInfo.put("last_page_id", (String) mLogParams.get("last_page_id"));
                }
                if (mLogParams.containsKey("current_page_id")) {
                    logInfo.put("current_page_id", (String) mLogParams.get("current_page_id"));
                }
                break;
            case EventType.TYPE_DEFAULT:
                logInfo.put("action", getValue((String) mLogParams.get("action")));
                // logParams entries are merged last and overwrite any key already set; for
                // example, a uid in logParams replaces the account uid from getBaseMap.
                Map map = (Map) mLogParams.get("logParams");
                if (map != null) {
                    logInfo.putAll(map);
                }
                break;
        }
        // The store's add result decides an early flush. With the limit of 20, a result of 19
        // waits for the timer, while 20 or more uploads the list returned by query() now.
        int logCursor = mLogReport.add(logInfo);
        if (logCursor >= sLogLowerLimit) {
            uploadLog(mLogReport.query());
        }
    }

    private String getValue(String value) {
        // Maps both null and "" to "", so the string fields it fills are never null.
        return TextUtils.isEmpty(value) ? "" : value;
    }

    private void handleUploadLog() {
        // Called on the Timer thread and from stopUploadLog; no request is sent when the store
        // returns null or an empty list.
        List<Map> lists = mLogReport.query();
        if (lists != null && lists.size() > 0) {
            uploadLog(lists);
        }
    }

    private void uploadLog(final List list) {
        try {
            // The list is sent under the single key "data".
            Map<String, Object> arg = new HashMap<>();
            arg.put("data", list);
            // The call is asynchronous. onResponse fires for any HTTP status, so it reverts the
            // batch itself when the status is not successful.
            mLogService.uploadEventLog(arg).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    // size is used only in the success log line.
                    int size = list == null ? 0 : list.size();
                    if (!response.isSuccessful()) {
                        mLogReport.revert(list);
                        EvydLog.w2File(TAG, "upload log fail");
                        return;
                    }
                    EvydLog.w2File(TAG, "upload log success" + size);
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    // Network or conversion failure: the whole batch is handed back to the store
                    // through revert.
                    mLogReport.revert(list);
                    EvydLog.w2File(TAG, "upload log fail");
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while building or enqueuing the call land here; the batch is
            // then neither sent nor reverted.
            ex.printStackTrace();
        }
    }

    /**
     * 获取基本公共参数头map
     */
    private Map<String, Object> getBaseMap() {
        // Built fresh for each event, so version, device, user and trace id are sampled when the
        // event is recorded.
        Map<String, Object> map = new HashMap<>();
        // tid is "" until LogReportUtils.saveTraceId runs, and again after clearTraceId.
        map.put("tid", LogReportUtils.getTraceId());
        map.put("appname", "mobile-covid19-APP");
        map.put("appname_cn", "\u6587\u83b1\u56fd\u5bb6\u9632\u75ab\u79fb\u52a8\u7aefAPP");
        map.put("appver", AppUtils.getAppVersionName());
        map.put("optime", System.currentTimeMillis() / 1000);    //optime为10位时间戳的结果
        // event_time keeps milliseconds; for example, 1700000000123 ms gives optime 1700000000 and
        // event_time 1700000000123.
        map.put("event_time", System.currentTimeMillis());
        map.put("production", "brunei");
        map.put("fac", Build.MANUFACTURER);
        map.put("mdl", Build.MODEL);
        map.put("os", "android");
        map.put("osv", Build.VERSION.RELEASE);
        map.put("device_id", DeviceUtils.getUniqueDeviceId());
        map.put("from", "app");
        // uid is the literal string "null" when there is no current user or the user id is empty,
        // so it is never a null value.
        if (AccountManager.getInstance().getCurrentUser() != null && !TextUtils.isEmpty(AccountManager.getInstance().getCurrentUser().getUserId())) {
            map.put("uid", AccountManager.getInstance().getCurrentUser().getUserId());
        } else {
            map.put("uid", "null");
        }
        return map;
    }

}
