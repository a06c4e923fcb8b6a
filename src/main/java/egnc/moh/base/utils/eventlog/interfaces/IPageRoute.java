package egnc.moh.base.utils.eventlog.interfaces;

import java.util.Map;

/**
 * Description: 根据页面路由自动上传模块
 * 即使业务开发人员不提供页面路由，也可以实现页面事件自动化上传,减少业务开发埋点深度
 */
public interface IPageRoute {
    /**
     * 设置页面路由地址，如果业务开发时自配的路由地址，需提供该方法的调用
     */
    void setPageRoute(String pageRoute);

    /**
     * 获取当前页面的路由地址
     */
    String getPageRoute();

    /**
     * 设置上一级页面路由地址
     */
    void setLastRoute(String lastPageRoute);

    /**
     * 获取上一级页面地址
     */
    String getLastRoute();

    /**
     * 设置页面ID
     */
    void setPageId(String pageId);


    /**
     * 获取页面ID
     */
    String getPageId();

    /**
     * 上传访问量
     */
    void uploadSkimEvent();

    /**
     * 上传停留时间
     */
    void uploadStayEvent();

    /**
     * pageName为path时，默认不需要从业务开发中添加，也可根据业务需求进行强制业务开发调用
     */
    boolean isUploadBySelf();

    /**
     * 点击事件上报
     *
     * @param domid  小模块标识
     * @param extMap 扩展字段，不包括moduleid,可为空
     */
    void uploadClickEvent(String domid, Map extMap);

    /**
     * 接口响应
     *
     * @param domid  上传标识
     * @param extMap 扩展字段，可为空
     */
    void uploadResponseEvent(String domid, Map extMap, Object rsp);

    /**
     * 开始时间
     */
    void startTime();

    /**
     * 结束时间
     */
    void endTime();

    /**
     * 获取停留时间
     */
    long getStayTime();

    /**
     * 页面参数（id等信息）
     */
    Map getPageParams();

    /**
     * 获取模块编码
     */
    String getModuleId();

    /**
     * 设置模块编码
     */
    void setModuleId(String module);

    /**
     * 获取当前页面的真实page_name标识
     */
    String getRealPageName();

    /**
     * 设置当前页面的真实page_name标识
     */
    void setRealPageName(String realPageName);
}
