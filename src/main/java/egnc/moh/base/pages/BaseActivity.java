/*
 * Base activity that pins the font scale to 1.0 and adapts resources to a design height. It also
 * sets transparent immersive bars and edge-to-edge insets, then runs initData, initView and
 * setListener in that order during onCreate. onResume sends the skim event and handles pending
 * deep links; onDestroy closes the keyboard.
 */
package egnc.moh.base.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.blankj.utilcode.util.AdaptScreenUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.welvolor.log.EvydLog;
import com.gyf.immersionbar.ImmersionBar;

import egnc.moh.base.config.EvydContextWrapper;
import egnc.moh.base.utils.ExceptionUtils;
import egnc.moh.base.utils.deeplink.DeepLinkCache;
import egnc.moh.base.view.EdgeToEdgeFitUtil;

/**
 * 文件描述：Activity的基类
 */

public abstract class BaseActivity extends LogActionActivity {

    static {
        // Lets AppCompat load vector drawables from resources, set once when the class loads, for
        // every subclass.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //Android 7.0的系统更改字体相关配置: 重新attachBaseContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android 7.0 and up, the wrapped context gets fontScale 1.0, so the system
            // font-size setting does not enlarge text; older versions are handled in getResources.
            Context context = EvydContextWrapper.wrap(newBase, true);

            Configuration config = context.getResources().getConfiguration();
            config.fontScale = 1.0f;
            context = context.createConfigurationContext(config);

            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bars and insets are set before the hooks, and initData runs before initView, so data set
        // there is ready when views are built.
        initImmersionBar();
        edgeToEdgeFit();
        //初始化属性
        initData();
        //初始化view
        initView();
        //设置监听器
        setListener();
    }

    protected void edgeToEdgeFit() {
        EdgeToEdgeFitUtil.INSTANCE.fitNative(getWindow());
    }

    @Override
    protected void onResume() {
        // Any exception in the resume work is caught and written to the log file instead of
        // crashing. The deep link is handled 100 ms later on the UI thread, after the page has
        // resumed.
        try {
            super.onResume();
            initSkimEvent();
            ThreadUtils.runOnUiThreadDelayed(() -> {
                // deep link 处理建议放在此节点
                DeepLinkCache.getInstance().handleDeepLink();
            }, 100);
        } catch (Exception e) {
            EvydLog.INSTANCE.e2File("BaseActivity", ExceptionUtils.convert(e));
        }

    }

    protected void initImmersionBar() {
        ImmersionBar.with(this)       //全屏覆盖
                .navigationBarColor(android.R.color.transparent)
                .statusBarColor(android.R.color.transparent)
                .fitsSystemWindows(true)
                .init();
    }

    protected abstract int getLayoutId();

    protected void initData() {
    }

    protected void initView() {
    }

    protected void setListener() {
    }

    @Override
    public Resources getResources() {
        // Every resource lookup passes through AdaptScreenUtils with 768 as the design height. On
        // 7.0 and below the font scale is also forced to 1.0, so 7.0 gets both fixes.
        Resources resources = AdaptScreenUtils.adaptHeight(super.getResources(), 768);
        //Android 7.0及以下固定字体缩放
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    protected void onDestroy() {
        // The keyboard is closed and its leak fix applied before super.onDestroy tears the
        // activity down.
        KeyboardUtils.hideSoftInput(this);
        KeyboardUtils.fixSoftInputLeaks(this);
        super.onDestroy();
    }
}
