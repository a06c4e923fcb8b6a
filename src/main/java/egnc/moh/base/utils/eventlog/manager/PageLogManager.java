/*
 * Per-page logging helper. Its field initializers read the route, previous route, params and page
 * id from RouterHelper at construction, so the router must already describe the page when the
 * object is created; the setters can override these values. startTime and endTime measure stay
 * time. The upload methods send skim, stay, click and response events through LogReportUtils,
 * adding moduleId and the real page name to the extra map where they apply.
 */
package egnc.moh.base.utils.eventlog.manager;

import egnc.moh.base.utils.eventlog.interfaces.IPageRoute;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 页面埋点上报
 */
public class PageLogManager implements IPageRoute {
    //停留时间
    private long mStayTime = 0;
    /**
     * 0 until startTime runs, so endTime without startTime yields the current epoch milliseconds
     * as the stay time.
     */
    private long mLastTime;
    //当前页面路由
    private String mRoute = RouterHelper.getInstance().getPath();
    //上级页面路由
    private String mPreRoute = RouterHelper.getInstance().getLastPath();
    //路由参数
    private Map mPageParams = RouterHelper.getInstance().getPageParams();
    //页面ID
    private String mPageId = RouterHelper.getInstance().getPageId();
    //模块编码
    private String moduleId;
    private String mRealPageName;

    @Override
    public void setPageRoute(String pageRoute) {
        this.mRoute = pageRoute;
    }

    @Override
    public String getPageRoute() {
        return mRoute;
    }

    @Override
    public void setLastRoute(String lastPageRoute) {
        this.mPreRoute = lastPageRoute;
    }

    @Override
    public String getLastRoute() {
        return this.mPreRoute;
    }

    @Override
    public void setPageId(String pageId) {
        this.mPageId = pageId;
    }

    @Override
    public String getPageId() {
        return mPageId;
    }

    @Override
    public void uploadSkimEvent() {
        Map pageMap = new HashMap();
        //模块编码
        pageMap.put("moduleId", moduleId);
        addPageName(pageMap);
        LogReportUtils.getInstance().addSkimLog(mRoute, mPreRoute, mPageId, mPageParams, pageMap);
    }


    @Override
    public void uploadStayEvent() {
        Map pageMap = new HashMap();
        pageMap.put("moduleId", moduleId);
        addPageName(pageMap);
        // Sends mStayTime as last computed by endTime, which is 0 if endTime was never called;
        // call startTime and then endTime first.
        LogReportUtils.getInstance().addStayLog(mRoute, mStayTime, mPageId, mPreRoute, mPageParams, pageMap);
    }


    @Override
    public boolean isUploadBySelf() {
        // Always false in this implementation.
        return false;
    }

    @Override
    public void uploadClickEvent(String domid, Map extMap) {
        // A non-null extMap is changed in place: moduleId and pageName are added to the caller's
        // own map.
        Map clickMap = extMap == null ? new HashMap() : extMap;
        // A moduleId already present in extMap takes precedence over the page's own.
        if (!clickMap.containsKey("moduleId") && moduleId != null) {
            clickMap.put("moduleId", moduleId);
        }
        addPageName(clickMap);
        LogReportUtils.getInstance().addClickLog(mRoute, domid, mPageId, mPreRoute, mPageParams, clickMap);
    }

    @Override
    public void uploadResponseEvent(String domid, Map extMap, Object rsp) {
        // Unlike the other uploads, this adds neither moduleId nor pageName; the manager reads
        // moduleId only from extMap.
        LogReportUtils.getInstance().addResponseLog(mRoute, domid, mPageId, mPreRoute, mPageParams, extMap, rsp);
    }

    @Override
    public long getStayTime() {
        return mStayTime;
    }

    @Override
    public Map getPageParams() {
        return mPageParams;
    }

    public void setPageParams(Map params) {
        this.mPageParams = params;
    }

    @Override
    public void startTime() {
        mLastTime = System.currentTimeMillis();
    }

    @Override
    public void endTime() {
        // Milliseconds between the latest startTime and this call; for example, a start at 1000
        // and an end at 4500 give 3500.
        mStayTime = System.currentTimeMillis() - mLastTime;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public void setModuleId(String module) {
        this.moduleId = module;
    }

    @Override
    public String getRealPageName() {
        return mRealPageName;
    }

    @Override
    public void setRealPageName(String pageName) {
        this.mRealPageName = pageName;
    }

    /**
     * 在扩展字段中补充真实页面名称（未包含pageName时）
     */
    private void addPageName(Map<String, Object> params) {
        // Keeps a pageName the caller supplied, and does nothing when no real page name has been
        // set.
        if (params != null && !params.containsKey("pageName") && mRealPageName != null) {
            params.put("pageName", mRealPageName);
        }
    }

}
