/*
 * Entry point for deep links. It shows nothing: it makes its window transparent, finishes itself,
 * and asks Flutter through forceUpdateCheck whether a forced update is pending. Only a map whose
 * "result" is Boolean false sends the link on. In that case the link is passed to
 * SchemeOpenManager with the launching intent. Any other "result" value opens the splash screen in
 * a new task. A non-map reply, a missing key, an error or notImplemented all fall back to handling
 * the link.
 */
package egnc.moh.obdetia.nativeLib.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.welvolor.log.EvydLog;
import com.welvolor.mobile.scheme.EVYDScheme;

import egnc.moh.obdetia.nativeLib.R;
import egnc.moh.obdetia.nativeLib.SplashActivity;
import egnc.moh.obdetia.nativeLib.utils.SchemeOpenManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class DeepLinkActivity extends AppCompatActivity {
    private static final String TAG = "DeepLinkActivity";

    private void log(String msg) {
        EvydLog.INSTANCE.d2File(TAG, TAG + ": " + msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume");
    }

    private void handleSchemeRequest() {
        log("handleSchemeRequest");
        // Passes the intent that launched this activity, so the link data reaches the scheme
        // handler unchanged.
        SchemeOpenManager.getInstance().handleSchemeRequest(this, getIntent());
    }

    private void gotoSplashPage() {
        log("gotoSplashPage");
        Intent intent = new Intent();
        intent.setClass(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is made transparent before super.onCreate, so the short-lived activity does
        // not appear as a visible screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorTransparent)));
        super.onCreate(savedInstanceState);
        log("onCreate");
        // finish() only schedules closing. The callback below still runs later and uses this
        // activity as its context.
        finish();
        EVYDScheme.getInstance().callFlutterEvent("forceUpdateCheck", new HashMap<>(), new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                log("forceUpdateCheck result: " + String.valueOf(result));
                if (result instanceof HashMap) {
                    HashMap hashMapResult = (HashMap) result;
                    if (hashMapResult.containsKey("result")) {
                        Object needForceUpdate = hashMapResult.get("result");
                        // Only an exact Boolean false continues with the link. For example, true
                        // sends the user to the splash screen.
                        if (needForceUpdate.equals(false)) {
                            log("不是强升，继续处理scheme请求");
                            handleSchemeRequest();
                        } else {
                            log("当前处于强升，跳转到启动页");
                            gotoSplashPage();
                        }
                    } else {
                        log("强升检查返回结果不包含result 继续处理scheme请求");
                        handleSchemeRequest();
                    }
                } else {
                    log("强升检查返回结果不是map 继续处理scheme请求");
                    handleSchemeRequest();
                }
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                log("强升检查发生错误" + String.valueOf(errorMessage) + " 继续处理scheme请求");
                handleSchemeRequest();
            }

            @Override
            public void notImplemented() {
                log("强升检查notImplemented 继续处理scheme请求");
                handleSchemeRequest();
            }
        });
    }
}
