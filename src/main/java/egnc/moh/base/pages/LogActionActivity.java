/*
 * Activity base that hands every page-logging call to one PageLogManager, created in onCreate.
 * Route, id, module and parameter calls are stored in the manager. Each resume restarts the stay
 * timer and each pause stops it; the stay event is then sent if isUploadBySelf allows.
 * BaseActivity.onResume calls initSkimEvent after this class's onResume, so the skim event follows
 * startTime.
 */
package egnc.moh.base.pages;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import egnc.moh.base.utils.eventlog.interfaces.IPageRoute;
import egnc.moh.base.utils.eventlog.manager.PageLogManager;

import java.util.Map;

/**
 * 描述: 支持log上报的继承父类
 */
public class LogActionActivity extends AppCompatActivity implements IPageRoute {
    /**
     * 页面辅助管理
     */
    protected PageLogManager mPageLogManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so any getter, setter or upload call below throws NullPointerException if
        // it runs before onCreate.
        mPageLogManager = new PageLogManager();
    }

    @Override
    protected void onResume() {
        // Timing restarts on each resume and ends on each pause, so it tracks each visible period.
        super.onResume();
        startTime();
    }

    /**
     * Route, id and module values live only in mPageLogManager; this class keeps no page state of
     * its own.
     */
    @Override
    public String getModuleId() {
        return mPageLogManager.getModuleId();
    }

    @Override
    public void setModuleId(String moduleId) {
        mPageLogManager.setModuleId(moduleId);
    }

    @Override
    public String getRealPageName() {
        return mPageLogManager.getRealPageName();
    }

    @Override
    public void setRealPageName(String realPageName) {
        mPageLogManager.setRealPageName(realPageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped before the stay event is sent, so the event goes out after the
        // visible period has closed.
        endTime();
        if(isUploadBySelf()) {
            uploadStayEvent();
        }
    }

    /**
     * 设置当前页面路由
     *
     * @param pageRoute
     */
    @Override
    public void setPageRoute(String pageRoute) {
        mPageLogManager.setPageRoute(pageRoute);
    }

    /**
     * 获取页面路由
     *
     * @return
     */
    @Override
    public String getPageRoute() {
        return mPageLogManager.getPageRoute();
    }

    /**
     * 设置当前页面的上一个页面
     *
     * @param lastRoute
     */
    @Override
    public void setLastRoute(String lastRoute) {
        mPageLogManager.setLastRoute(lastRoute);
    }

    /**
     * 获取上一个页面
     *
     * @return
     */
    @Override
    public String getLastRoute() {
        return mPageLogManager.getLastRoute();
    }

    /**
     * 设置当前页面的唯一标识
     *
     * @param pageId
     */
    @Override
    public void setPageId(String pageId) {
        mPageLogManager.setPageId(pageId);
    }

    /**
     * 获取当前页面的唯一标识
     *
     * @return
     */
    @Override
    public String getPageId() {
        return mPageLogManager.getPageId();
    }

    /**
     * 页面扫用信息上传
     */
    @Override
    public void uploadSkimEvent() {
        mPageLogManager.uploadSkimEvent();
    }

    /**
     * 页面停留信息上传
     */
    @Override
    public void uploadStayEvent() {
        mPageLogManager.uploadStayEvent();
    }

    /**
     * 页面控件操作信息上传
     *
     * @param controlId     操作的控件的唯一标识
     * @param controlParams 操作对应的参数
     */
    @Override
    public void uploadClickEvent(String controlId, Map controlParams) {
        // BaseFragment forwards its click and response events here.
        mPageLogManager.uploadClickEvent(controlId, controlParams);
    }

    /**
     * 页面操作后返回信息上传
     *
     * @param controlId     控件返回的唯一标识
     * @param controlParams 返回对应的参数
     * @param result        返回的结果
     */
    @Override
    public void uploadResponseEvent(String controlId, Map controlParams, Object result) {
        mPageLogManager.uploadResponseEvent(controlId, controlParams, result);
    }

    /**
     * 获取页面停留时长
     *
     * @return
     */
    @Override
    public long getStayTime() {
        return mPageLogManager.getStayTime();
    }

    /**
     * 获取页面初始携带的参数
     *
     * @return
     */
    @Override
    public Map getPageParams() {
        return mPageLogManager.getPageParams();
    }

    @Override
    public void startTime() {
        mPageLogManager.startTime();
    }

    /**
     * 结束页面停留计时
     */
    @Override
    public void endTime() {
        mPageLogManager.endTime();
    }

    /**
     * 添加上传
     */
    protected void initSkimEvent() {
        if(isUploadBySelf()) {
            uploadSkimEvent();
        }
    }

    /**
     * 页面是否需要主动触发上传，true主动，false被动
     * eg: fragment 的事件需要外层activity触发
     * 默认本activity上传
     * @return
     */
    @Override
    public boolean isUploadBySelf() {
        return true;
    }
}
