package egnc.moh.base.utils.eventlog.interfaces;

import java.util.Map;

/**
 * 数据上报
 */
public interface ILogUploadReport {
    /**
     * 点击事件
     */
    void addClickLog(String pageName, String cTitle, String pageId, String fromPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 页面露出
     */
    void addDisplayLog(String pageName, String pageId, String cTitle, String moduleId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 点击事件，带有moduleid
     */
    void addClickLog(String pageName, String cTitle, String moduleId, String pageId, String fromPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 统计访问量
     */
    void addSkimLog(String pageName, String lastPageName, String pageId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 统计访问量，带有cTitle和moduleid
     */
    void addSkimLog(String pageName, String lastPageName, String pageId, String cTitle, String moduleId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 停留时间上传
     */
    void addStayLog(String pageName, long stayTime, String pageId, String lastPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 停留时间上传，带有moduleid
     */
    void addStayLog(String pageName, long stayTime, String pageId, String cTitle, String moduleId, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 接口响应
     */
    void addResponseLog(String pageName, String cTitle, String pageId, String fromPageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> extraMap, Object response);

    /**
     * 通用Extra中Action为Key的创建
     */
    void addDefaultLog(String action, Map<? extends Object, ? extends Object> logParams, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 通用Extra中Action为Key的创建,带有cTitle
     */
    void addDefaultLog(String action, String pageName, Map<? extends Object, ? extends Object> params, Map<? extends Object, ? extends Object> logParams);

    /**
     * 通用Extra中Action为Key的创建,带有路径和路径参数
     */
    void addDefaultLog(String action, Map<? extends Object, ? extends Object> logParams, Map<? extends Object, ? extends Object> extraMap, Map<? extends Object, ? extends Object> params);

    /**
     * 通知上报
     */
    void addNotificationLog(String moduleId, Map<? extends Object, ? extends Object> logParams, Map<? extends Object, ? extends Object> extraMap);

    /**
     * 开启日志上传时的初始化
     */
    void startUploadLog();

    /**
     * 结束日志上传
     */
    void stopUploadLog();
}
