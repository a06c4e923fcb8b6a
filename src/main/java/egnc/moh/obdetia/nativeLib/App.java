package egnc.moh.obdetia.nativeLib;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.ixsanex.mobile.route.RoutePlugin;
import com.welvolor.core.trtc.net.IVideoProvider;
import com.welvolor.toast.EvydToast;
import com.welvolor.toast.EvydToastV2;

import org.apache.cordova.engine.SystemWebView;

import java.util.Arrays;
import java.util.HashSet;

import egnc.moh.base.compat.ResourceManager;
import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.utils.eventlog.manager.LogReportUtils;
import egnc.moh.obdetia.compose.DialogManager;
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity;
import egnc.moh.obdetia.nativeLib.init.CameraModuleInitKt;
import egnc.moh.obdetia.nativeLib.init.GlobalConfigInitKt;
import egnc.moh.obdetia.nativeLib.init.HealthModuleInitKt;
import egnc.moh.obdetia.nativeLib.init.ImFileModuleInitKt;
import egnc.moh.obdetia.nativeLib.log.LogRecoveryDispatcher;
import egnc.moh.obdetia.push.PushManager;
import egnc.moh.obdetia.scheme.SchemeInit;
import egnc.moh.obdetia.trtc.VideoProvider;

/**
 * The application: holds the one instance every part reaches through {@code App.app} /
 * {@code App.getApp()}, the Cordova WebView that all Cordova pages share, and runs the start-up.
 */
public class App extends Application {

    public static App app;

    /**
     * The route tables: the app's groups and interceptors, and ARouter's own services. ARouter finds
     * them by scanning the app's dex files and keeps what it found, with the version it was made for,
     * in its cache; it reads that cache instead of scanning while the version is unchanged.
     */
    private static final String[] ROUTE_TABLES = {
            "com.alibaba.android.arouter.routes.ARouter$$Root$$main",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$base",
            "com.alibaba.android.arouter.routes.ARouter$$Interceptors$$base",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi",
    };

    private SystemWebView webView;

    /** Activities created in this process; a splash that is not the first one is a hot launch. */
    private int createdActivities = 0;

    public static App getApp() {
        return app;
    }

    @Nullable
    public SystemWebView getWebView() {
        return webView;
    }

    public void setWebView(@Nullable SystemWebView webView) {
        this.webView = webView;
    }

    public boolean isHotLaunch() {
        return createdActivities > 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        AppStartManager.getInstance().appStart();
        Utils.init(this);
        ActivityUtils.addActivityLifecycleCallbacks(new UpdatePageId());
        registerActivityLifecycleCallbacks(new CreatedCounter());
        EvydEnvironment.init(this, "App");
        EvydToast.INSTANCE.init(this);
        EvydToastV2.INSTANCE.init(this);
        GlobalConfigInitKt.initGlobalConfig();
        CameraModuleInitKt.initCameraModule();
        HealthModuleInitKt.configHealthModule();
        ImFileModuleInitKt.initImFileModule();
        ResourceManager.generateIndex(new Class[]{R.string.class, R.array.class});
        CrashlyticsWrapper.INSTANCE.init();
        LogRecoveryDispatcher.INSTANCE.init();
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            connectivity.registerDefaultNetworkCallback(new NetworkCallbackImpl());
        }
        initRouter();
        // The Flutter engine and its plugins first: SchemePlugin sets the router's protocol, which
        // SchemeInit registers every route under.
        RoutePlugin.init(this, BruneiFlutterActivity.class);
        SchemeInit.INSTANCE.init();
        DialogManager.getInstance().registerAppLifeCycle();
        LogReportUtils.getInstance().startUploadLog();
        IVideoProvider.setVideoProvider(new VideoProvider());
        PushManager.Companion.getInstance().initPush();
    }

    private void initRouter() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            getSharedPreferences("SP_AROUTER_CACHE", MODE_PRIVATE).edit()
                    .putString("LAST_VERSION_NAME", info.versionName)
                    .putInt("LAST_VERSION_CODE", info.versionCode)
                    .putStringSet("ROUTER_MAP", new HashSet<>(Arrays.asList(ROUTE_TABLES)))
                    .apply();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ARouter.init(this);
    }

    private class CreatedCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            createdActivities++;
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
