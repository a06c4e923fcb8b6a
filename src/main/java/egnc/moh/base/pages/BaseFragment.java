/*
 * Base fragment that keeps one inflated root view for its whole life. It runs initDataBeforeView
 * in onCreate, and runs initData, initView and setListener once the view exists. It also fits an
 * optional toolbar below the status bar. Logging calls are forwarded to the host activity, which
 * must be a LogActionActivity.
 */
package egnc.moh.base.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.KeyboardUtils;
import com.gyf.immersionbar.ImmersionBar;

import java.util.Map;

/**
 * 文件描述：Fragment的基类
 */

public abstract class BaseFragment extends Fragment {

    protected AppCompatActivity mActivity;
    protected View mRootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity; any other host throws ClassCastException here.
        this.mActivity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDataBeforeView(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and reused when the view is created again, for example on
        // return from the back stack. It is first detached from its old parent, because a view
        // that has a parent cannot be added again.
        if (null == mRootView) {
            mRootView = inflater.inflate(getLayoutId(), container, false);
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }

        return mRootView;
    }

    protected abstract int getLayoutId();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar fitting runs before the hooks, and again on each configuration change.
        fitsLayoutOverlap();
        initData();
        initView();
        setListener();
    }


    /**
     * Returns null by default, which skips the status bar fitting; override this to supply a
     * toolbar view.
     */
    public View getToolbar() {
        return null;
    }

    protected void initDataBeforeView(Bundle savedInstanceState) {
    }

    protected void initData() {
    }

    protected void initView() {
    }

    protected void setListener() {
    }

    @Override
    public void onDestroy() {
        // mActivity stays null if the fragment was never attached.
        if (mActivity != null) {
            KeyboardUtils.hideSoftInput(mActivity);
            KeyboardUtils.fixSoftInputLeaks(mActivity);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fitsLayoutOverlap();
    }

    private void fitsLayoutOverlap() {
        if (getToolbar() != null) {
            ImmersionBar.setTitleBar(this, getToolbar());
        }
    }

    protected LogActionActivity getLogActivity() {
        // Throws instead of returning null, so an upload fails at once when the host has no
        // logging support.
        if (!(mActivity instanceof LogActionActivity)) {
            throw new RuntimeException("the mActivity must be LogActionActivity");
        } else {
            return (LogActionActivity) mActivity;
        }
    }


    /**
     * fragment 不会中断上报事件到activity
     * 请勿重写子操作上报方法
     *
     * @param controlId
     * @param controlParams
     */
    public void uploadClickEvent(String controlId, Map controlParams) {
        // Events go to the host activity's PageLogManager rather than being logged by the
        // fragment.
        getLogActivity().uploadClickEvent(controlId, controlParams);
    }

    public void uploadResponseEvent(String controlId, Map controlParams, Object result) {
        getLogActivity().uploadResponseEvent(controlId, controlParams, result);
    }

}
