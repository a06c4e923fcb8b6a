/*
 * Public entry point for event logging. Each ILogUploadReport method forwards its arguments
 * unchanged to the LogReportManager singleton, which is package-private, so other packages reach
 * it only through this class. It keeps the trace id in SPUtils preferences, which LogReportManager
 * attaches to every record. It also holds the current and last page ids that the manager reads
 * when building display and skim events. startUploadLog additionally installs report hooks into
 * LogReport and EventLogReport.
 */
package egnc.moh.base.utils.eventlog.manager;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.welvolor.core.multipicker.event.EventLogReport;
import com.vincent.videocompressor.LogReport;

import egnc.moh.base.config.Constants;
import egnc.moh.base.utils.eventlog.interfaces.ILogUploadReport;

import java.util.Map;

/**
 * Description:    提供app层的调用工具类
 */
public class LogReportUtils implements ILogUploadReport {
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile LogReportUtils instance = null;

    private LogReportUtils() {
    }

    public static LogReportUtils getInstance() {
        // The outer check avoids locking after creation; the inner check stops two racing threads
        // from each creating an instance.
        if (instance == null) {
            synchronized (LogReportUtils.class) {
                if (instance == null) {
                    instance = new LogReportUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 生成traceId并存入SP
     */
    public static void saveTraceId() {
        // The trace id is the device id with current milliseconds appended; for example, device id
        // "abc" at 1700000000123 gives "abc1700000000123". Each call overwrites the previous id.
        SPUtils.getInstance().put(Constants.KEY_TRACE_ID, DeviceUtils.getUniqueDeviceId() + System.currentTimeMillis());
    }

    public static void clearTraceId() {
        // Stores "" instead of removing the key, so getTraceId returns "" whether the id was
        // cleared or never saved.
        SPUtils.getInstance().put(Constants.KEY_TRACE_ID, "");
    }

    public static String getTraceId() {
        // Read for every record by LogReportManager.getBaseMap; the default "" applies when
        // nothing was stored.
        return SPUtils.getInstance().getString(Constants.KEY_TRACE_ID, "");
    }

    //当前页面
    public String currentPageId;

    //上一个页面
    public String lastPageId;

    @Override
    public void addClickLog(String pageName, String cTitle, String pageId, String fromPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap) {
        // The forwarding methods add no checks. Filtering of empty actions, main-thread deferral
        // and batching all happen in LogReportManager.
        LogReportManager.getInstance().addClickLog(pageName, cTitle, pageId, fromPageName, params, extraMap);
    }

    @Override
    public void addDisplayLog(String pageName, String pageId, String cTitle, String moduleId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap) {
        LogReportManager.getInstance().addDisplayLog(pageName, pageId, cTitle, moduleId, params, extraMap);
    }

    @Override
    public void addClickLog(String pageName, String cTitle, String moduleId, String pageId, String fromPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap) {
        LogReportManager.getInstance().addClickLog(pageName, cTitle, moduleId, pageId, fromPageName, params, extraMap);
    }

    @Override
    public void addSkimLog(String pageName, String lastPageName, String pageId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap) {
        // Returns before the event is built, because the manager posts the work to the main
        // looper.
        LogReportManager.getInstance().addSkimLog(pageName, lastPageName, pageId, params, extraMap);
    }

    @Override
    public void addSkimLog(String pageName, String lastPageName, String pageId, String cTitle, String moduleId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap) {
        LogReportManager.getInstance().addSkimLog(pageName, lastPageName, pageId, cTitle, moduleId, params, extraMap);
    }

    @Override
    public void addStayLog(String pageName, long stayTime, String pageId, String lastPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap) {
        LogReportManager.getInstance().addStayLog(pageName, stayTime, pageId, lastPageName, params, extraMap);
    }

    @Override
    public void addStayLog(String pageName, long stayTime, String pageId, String cTitle, String moduleId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap) {
        LogReportManager.getInstance().addStayLog(pageName, stayTime, pageId, cTitle, moduleId, params, extraMap);
    }

    @Override
    public void addResponseLog(String pageName, String cTitle, String pageId, String fromPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap, Object response) {
        LogReportManager.getInstance().addResponseLog(pageName, cTitle, pageId, fromPageName, params, extraMap, response);
    }

    @Override
    public void addDefaultLog(String action, Map<? extends Object, ? extends Object> logParams, Map<? extends Object, ? extends Object> extraMap) {
        LogReportManager.getInstance().addDefaultLog(action, logParams, extraMap);
    }

    @Override
    public void addDefaultLog(String action, String pageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> logParams) {
        // Arguments keep their order. The manager stores pageName as cTitle, merges params into
        // the record, and sends logParams as ext0.
        LogReportManager.getInstance().addDefaultLog(action, pageName, params, logParams);
    }

    @Override
    public void addDefaultLog(String action, Map<? extends Object, ? extends Object> logParams, Map<? extends Object, ? extends Object> extraMap, Map<? extends Object, ? extends Object> params) {
        LogReportManager.getInstance().addDefaultLog(action, logParams, extraMap, params);
    }

    @Override
    public void addNotificationLog(String moduleId, Map<? extends Object, ? extends Object> logParams, Map<? extends Object, ? extends Object> extraMap) {
        LogReportManager.getInstance().addNotificationLog(moduleId, logParams, extraMap);
    }

    @Override
    public void startUploadLog() {
        // Starts the 10-second flush timer, replacing one that is already running.
        LogReportManager.getInstance().startUploadLog();
        // A new VideoEventReport is assigned to LogReport's report field on each start.
        LogReport.getInstance().report = new VideoEventReport();
        // EventLogReport gets a new MultiPickerEventReport on each start; stopUploadLog leaves
        // both hooks in place.
        EventLogReport.getInstance().setReport(new MultiPickerEventReport());
    }

    @Override
    public void stopUploadLog() {
        // Uploads pending events once if the timer was running, then stops periodic flushing.
        LogReportManager.getInstance().stopUploadLog();
    }
}
