/*
 * Checks Health Connect permissions through HealthConnectManager and finishes once the check is
 * settled. If Health Connect is unavailable or a step throws, the activity closes at once; if
 * permissions are already granted, it closes; otherwise it launches the permission request and
 * closes after the result. A Kotlin suspend function is called by hand through a Continuation. A
 * false SchemeResponse is reported under uniqueId when the user backs out or when the activity
 * resumes after its first resume.
 */
package egnc.moh.base.web.manager.health;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.LogUtils;
import com.welvolor.mobile.scheme.scheme.ResponseObservable;
import com.welvolor.mobile.scheme.scheme.SchemeResponse;

import egnc.moh.base.utils.eventlog.manager.LogReportUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * HealthConnect 授权 Activity
 */
@Deprecated
public class HealthConnectActivityJava extends AppCompatActivity {
    private static final String TAG = HealthConnectActivityJava.class.getSimpleName();

    private ActivityResultLauncher<Set<String>> setActivityResultLauncher;

    private HealthConnectManager healthConnectManager;
    private boolean hasPermission = false;
    /**
     * False until the first onResume; every later resume reports a false response.
     */
    private boolean firsetRun = false;

    /**
     * Key under which responses are reported to ResponseObservable.
     */
    public String uniqueId = "HealthConnectActivity_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Portrait is forced on every API level except 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Map<String , Object> contentParams = new HashMap<>();
        contentParams.put("pageId","Access to Health Connect");
        contentParams.put("cTitle","gray mask");
        Map<String, Object> maps = new HashMap<>();
        LogReportUtils.getInstance().addDefaultLog("Initiate a request to Health Connect", contentParams,maps);

        firsetRun = false;

        // 注册权限请求回调
        healthConnectManager = HealthConnectManager.Companion.getInstance(this);
        // The launcher must be registered in onCreate, because AndroidX requires
        // registerForActivityResult to be called before the activity is started.
        setActivityResultLauncher = registerForActivityResult(healthConnectManager.requestPermissionsActivityContract(), new ActivityResultCallback<Set<String>>() {
            @Override
            public void onActivityResult(Set<String> o) {
                // Permission counts as granted only if the returned set holds every required
                // permission; either way the activity finishes.
                hasPermission = o.containsAll(HealthConnectManager.Companion.getPermissions());
                if (hasPermission) {
                    LogUtils.d("==========>", "权限已同意，可以读数据");
                }
                finish();
            }
        });


        try{
            // Any exception from the availability check or the permission check just closes the
            // activity.
            boolean hasAvailable = healthConnectManager.checkAvailabilityStatus();
            if (hasAvailable) {
                stepOfHealConnectPermission();
            } else {
                finish();
            }
        }catch(Exception e) {
            finish();
        }

    }

    private void stepOfHealConnectPermission() {

        Continuation<Boolean> continuation = new Continuation<Boolean>() {


            @Override
            public void resumeWith(Object result) {
                // 处理异步操作的结果
                if (result instanceof Boolean) {
                    // 处理查询权限的结果
                    LogUtils.d(TAG,"Result from Continuation");
                    hasPermission = (boolean)result;
                    if (hasPermission) {
                        finish();
                        LogUtils.d(TAG, "有权限，可以读数据");
                    } else {
                        // 读权限还有写权限
                        setActivityResultLauncher.launch(HealthConnectManager.Companion.getPermissions());
                    }
                } else {
                    // 处理异步操作的异常
                    finish();
                }
            }

            @NonNull
            @Override
            public CoroutineContext getContext() {
                // No dispatcher or job is supplied, so the continuation carries no coroutine
                // context of its own.
                return EmptyCoroutineContext.INSTANCE;
            }
        };

        try{
            // A check that completes without suspending returns its result here and never
            // resumes the continuation, so it is passed on by hand.
            Object checked = healthConnectManager.hasAllPermissions(continuation);
            if (checked != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                continuation.resumeWith(checked);
            }
        }catch(Exception e) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firsetRun) {
            // The first resume only sets the flag; each later one reports a false response.
            ResponseObservable.getInstance().reportResponse(uniqueId, new SchemeResponse(false));
        } else {
            firsetRun = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Backing out reports a false response on top of the default finish.
        ResponseObservable.getInstance().reportResponse(uniqueId, new SchemeResponse(false));
    }
}
