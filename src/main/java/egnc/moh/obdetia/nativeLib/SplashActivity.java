/*
 * Launch screen that routes the user onward. onResume reports a view log and then starts
 * SplashHotSync, which later calls back into loginOr2Home or goHome. On first install it opens the
 * privacy page for a result, and the reply decides whether the app continues or closes. Otherwise
 * it routes to home or login through the scheme Router and finishes itself shortly after the
 * router answers. The main-thread handler carries both the countdown messages and the delayed
 * finish, and onDestroy clears them.
 */
package egnc.moh.obdetia.nativeLib;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.welvolor.log.EvydLog;
import com.welvolor.mobile.scheme.scheme.ISchemeCallback;
import com.welvolor.mobile.scheme.scheme.Router;
import com.welvolor.mobile.scheme.scheme.SchemeResponse;
import com.gyf.immersionbar.ImmersionBar;

import egnc.moh.base.account.AccountManager;
import egnc.moh.base.config.Constants;
import egnc.moh.base.utils.ExceptionUtils;
import egnc.moh.base.utils.eventlog.manager.LogReportUtils;
import egnc.moh.obdetia.health.ReportHealth;

import java.util.HashMap;

public class SplashActivity extends AppCompatActivity {

    /**
     * Message code for the countdown. It is the only code _handleMessage acts on.
     */
    public static final int WHAT_COUNT_DOWN_LAUNCH = 1;

    private SplashHotSync sync = new SplashHotSync();
    /**
     * Starting at 1, the first countdown message brings this to 0 and calls goHome. Any later
     * message takes it below zero, and nothing more happens.
     */
    private int countDown = 1;

    private final String tag = "SplashActivity";

    /**
     * Bound to the main looper, so the countdown and the delayed finish both run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _handleMessage(msg);
        }
    };

    private void _handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_COUNT_DOWN_LAUNCH:
                countDown--;
                if (countDown == 0) {
                    sync.goHome(this);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the instance made in the field initializer, so each onCreate starts with a new
        // sync object.
        sync = new SplashHotSync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            getWindow().setAttributes(params);
        }

        // When the activity is started into a task that already has other activities, it closes at
        // once and skips the bar setup and the launch log.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        ImmersionBar.with(this)
                .transparentNavigationBar()
                .statusBarDarkFont(true)
                .init();

        LogReportUtils.getInstance().addDefaultLog("launch", new HashMap<String, Object>(),
                new HashMap<String, String>(), new HashMap<String, Object>());

    }

    @Override
    protected void onResume() {
        // A failure in the logging or health calls is only written to the log file. syncData below
        // still runs either way.
        try {
            super.onResume();
            HashMap<String, Object> tagParams = new HashMap<>();
            tagParams.put("moduleId", "Login");
            LogReportUtils.getInstance().addSkimLog("Splash", "", "Splash", new HashMap<String, String>(), tagParams);
            ReportHealth.Companion.getInstance().destroy();
        } catch (Exception e) {
            EvydLog.INSTANCE.e2File(tag, ExceptionUtils.convert(e));
        }
        sync.syncData(this);
    }

    /**
     * 首次安装然后进入到主页时，展示隐私政策弹框
     */
    private boolean isFirstInstall() {
        // Returns true when the flag has never been stored, so a fresh install counts as first
        // install.
        return SPUtils.getInstance().getBoolean(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, true);
    }

    void loginOr2Home(boolean agree) {
        if (isFirstInstall()) {
            // Request code 256 is matched in onActivityResult, which handles the privacy page's
            // answer.
            ARouter.getInstance().build("/main/privacy_user").navigation(this, 256);
        } else {
            // The router's error and its result end the same way: the splash closes 100 ms later.
            ISchemeCallback callback = new ISchemeCallback() {
                @Override
                public void onError(int code, Object extra) {
                    postFinishSelf();
                    return;
                }

                @Override
                public void onResult(SchemeResponse schemeResponse) {
                    postFinishSelf();
                    return;
                }
            };
            if (AccountManager.getInstance().isLogin()) {
                Router.getInstance().handle(Router.getProtocol().getProtocol() + "://ui/home", callback);
            } else {
                LogReportUtils.saveTraceId();
                Router.getInstance().handle(Router.getProtocol().getProtocol() + "://page/login", callback);
            }

        }
    }

    private void postFinishSelf() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        KeyboardUtils.hideSoftInput(SplashActivity.this);
        KeyboardUtils.fixSoftInputLeaks(SplashActivity.this);
        // Drops a pending delayed finish and any queued countdown messages, so neither runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 256) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                boolean result = data.getBooleanExtra("data", false);
                if (result) {
                    // The first-install flag is cleared before loginOr2Home runs. Because of this
                    // order, the call takes the routing branch and does not open the privacy page
                    // again.
                    ActivityUtils.finishToActivity(this, false);
                    SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false);
                    loginOr2Home(true);
                } else {
                    ActivityUtils.finishAllActivities();
                }
            }else {
                // A cancelled privacy page, or one that returns no data, closes every activity,
                // just as an explicit refusal does.
                ActivityUtils.finishAllActivities();
            }

        }
    }
}
