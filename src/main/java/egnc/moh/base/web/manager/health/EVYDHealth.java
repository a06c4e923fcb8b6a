/*
 * Singleton that routes health calls from the CallMethodManager bridge by type string. Every call
 * first checks Google Play services. Start-type calls then subscribe through the StepCounter
 * before acting, health_stop is posted on the LiveEventBus channel "Health_Plugin", and calorie
 * calls run a Timer that reads calorie totals periodically. Results go back through the caller's
 * CallMethodResultCallback, and failures are also logged through LogReportUtils. The StepCounter
 * is created once, in the constructor, and only if GMS is available at that moment.
 */
package egnc.moh.base.web.manager.health;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.blankj.utilcode.util.ActivityUtils;
import com.welvolor.log.EvydLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jeremyliao.liveeventbus.LiveEventBus;

import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.utils.eventlog.manager.LogReportUtils;
import egnc.moh.base.web.manager.CallMethodManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 步数统计
 */
public class EVYDHealth {

  public static final String TAG = "EVYDHealth";
  /**
   * Stays null when GMS was unavailable at construction, because init runs only from the
   * constructor.
   */
  private StepCounter mStepCounter;
  /**
   * volatile makes sure a thread that sees the instance without locking also sees it fully
   * constructed, which the double-checked getInstance relies on.
   */
  public static volatile EVYDHealth _instance;
  /**
   * The one calorie polling timer; it is non-null while polling and is replaced on each calorie
   * start.
   */
  private Timer mTimer;


  /**
   * 错误码定义
   */
  public static class ErrorCode {
    public static final int CODE_GOOGLE_AUTH_FAILED = -10001;  // google验证失败
    public static final int CODE_USER_AUTH_FAILED = -10002;  // 用户验证失败
    public static final int CODE_SUBSCRIBE_ERR = -10003;    // 订阅失败
    public static final int CODE_UNSUBSCRIBE_ERR = -10005;  //订阅取消失败
    public static final int CODE_READ_STEPS_ERR = -10006;   //读取步数荻失败
    public static final int CODE_PARAMS_ERROR = -10007; // 参数错误
    public static final int CODE_ONLY_COARSE_LOCATION = -10008; // 只有COARSE_LOCATION权限，拉起权限申请提示框失败.
    /**
     * Returned when Google Play services are not available on the device.
     */
    public static final int  CODE_UN_SUPPORT_GMS = -10009;
  }

  private EVYDHealth() {
    init();
  }


    public static EVYDHealth getInstance() {
        if (_instance == null) {
            synchronized (EVYDHealth.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance; init runs while the lock is held.
                if (_instance == null) {
                    _instance = new EVYDHealth();
                }
            }
        }
        return _instance;
    }

  // 健康模块事件回掉
  public void handleHealthMethod(String type, String params, final CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
    // Without GMS the call ends here, and the error event is uploaded only when a callback is
    // present.
    if (!gmsIsAvailable()) {
        if (callMethodResultCallback != null) {
            uploadEvent(type, ErrorCode.CODE_UN_SUPPORT_GMS, "Doesn't supports GMS");
            callMethodResultCallback.onCallMethodResult(type, null, ErrorCode.CODE_UN_SUPPORT_GMS, "Doesn't supports GMS");
        }
        return;
    }
    // Unknown types are ignored with no reply, and health_calory_stop also sends no reply.
    switch (type) {
        case "health_request_permission":
        case "health_start":
        case "health_calory_start":
            startAuth(type, params, callMethodResultCallback);
            break;
        case "health_stop":
            // health_stop skips subscription and goes straight to the event bus with empty params.
            sendHealthDirect(type, "", callMethodResultCallback);
            break;
        case "health_calory_stop":
            stopHealthCalory();
            break;
        default:
            break;
    }
  }


  // GMS鉴权
  private void startAuth(final String type, final String params, final CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
    Map<String,Object> eventParams = new HashMap<>();
    eventParams.put("current_step","startAuth");
    eventParams.put("type",type);
    uploadEvent(eventParams);
    // Every start type subscribes first; the type-specific work runs only on success, so a failed
    // subscription answers with the counter's own error code.
    mStepCounter.subscribe(new Callback() {
      @Override
      public void onSuccess() {
        Map<String,Object> eventParams = new HashMap<>();
        eventParams.put("current_step","subscribe_success");
        eventParams.put("type",type);
        uploadEvent(eventParams);
        EvydLog.d2File("TAG", "startAuth:  HEALTH_REQUEST_PERMISSION = true");
        if ("health_start".equals(type)) {
          startHealth(type, params, callMethodResultCallback);
        } else if ("health_calory_start".equals(type)) {
          startHealthCalory(type, params, callMethodResultCallback);
        } else if ("health_request_permission".equals(type)){
          callMethodResultCallback.onCallMethodResult(type, new HashMap<String, Object>(),
              0, "success");
        }
      }

      @Override
      public void onError(int code, Exception exception) {
        // The log gets exception.toString(), which includes the class name, while the caller gets
        // only getMessage().
        uploadEvent(type, code, exception.toString());
        EvydLog.d2File("TAG", "startAuth: HEALTH_REQUEST_PERMISSION = false");
        callMethodResultCallback.onCallMethodResult(type, new HashMap<String, Object>(),
            code, exception.getMessage());
      }
    });
  }


  // 开启step监听
  private void startHealth(String type, String params, CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
    try {
      // params must be a JSON array; its first object is forwarded as a string. A parse error is
      // answered with CODE_PARAMS_ERROR.
      if (TextUtils.isEmpty(params) && type.equals("health_stop")) {
        sendHealthDirect(type, "", callMethodResultCallback);
      } else {
        // For params [{"a":1}] the forwarded string is {"a":1}. An empty array throws
        // JSONException and is answered with CODE_PARAMS_ERROR.
        sendHealthDirect(type, new JSONArray(params).getJSONObject(0).toString(), callMethodResultCallback);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      callMethodResultCallback.onCallMethodResult(type, new HashMap<String, Object>(),
          ErrorCode.CODE_PARAMS_ERROR, e.getMessage());
    }
  }

  // 开启热量监听
  private void startHealthCalory(final String type, final String params, final CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
    try {
      JSONObject jsonObject = new JSONArray(params).getJSONObject(0);
      // optLong and optInt give 0 for a missing key, so a missing period is rejected below and a
      // missing startTime reads from epoch 0.
      long startTime = jsonObject.optLong("startTime");
      int period = jsonObject.optInt("period");
      if (period <= 0) {
        callMethodResultCallback.onCallMethodResult(type, new HashMap<String, Object>(),
            ErrorCode.CODE_PARAMS_ERROR, "invalid period");
        return;
      }
      if (mTimer != null) {
        // Cancels any running poll so that only one timer feeds a callback.
        stopHealthCalory();
      }
      mTimer = new Timer();
      final OnReadStepsListener onReadStepsListener = new OnReadStepsListener<Pair<Float, Float>>() {

        @Override
        public void onGetSteps(Pair<Float, Float> data, long startTime, long endTime, StepsStaticsBean staticsBean) {
          Map<String, Object> map = new HashMap<>();
          // Math.round on a Float gives an int, so 12.6 is reported as 13; first becomes calory
          // and second becomes realCalories.
          map.put("calory", Math.round(data.first));
          map.put("realCalories", Math.round(data.second));
          callMethodResultCallback.onCallMethodResult(type, map, 0, "success");
        }

        @Override
        public void onError(int errCode, Exception e) {
          uploadEvent(type, errCode, e.toString());
          callMethodResultCallback.onCallMethodResult(type, new HashMap<String, Object>(),
              errCode, e.getMessage());
        }
      };
      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          // Each tick reads from the fixed startTime up to now, so the reported values are running
          // totals, not per-period amounts.
          mStepCounter.getTotalCaloryData(startTime, System.currentTimeMillis(), onReadStepsListener);
        }
      };
      // period is in seconds and the first read runs at once; period 30 repeats every 30000 ms. A
      // period of 0 or less is rejected above with CODE_PARAMS_ERROR.
      mTimer.schedule(timerTask, 0, period * 1000);
    } catch (JSONException e) {
      e.printStackTrace();
      callMethodResultCallback.onCallMethodResult(type, new HashMap<String, Object>(),
          ErrorCode.CODE_PARAMS_ERROR, e.getMessage());
    }
  }

  // 停止热量监听
  private void stopHealthCalory() {
    if (mTimer != null) {
      // Timer.cancel stops future runs but does not interrupt a read already in progress, so one
      // more result may still arrive.
      mTimer.cancel();
      mTimer = null;
    }
  }


  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (mStepCounter == null) {
      return;
    }
    // Permission-flow results are passed to the counter only if one was created.
    mStepCounter.handleActivityResult(requestCode, resultCode, data);
  }

  private void sendHealthDirect(String type, String params, CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
    HealthStepsBean stepsBean = new HealthStepsBean(type, params, callMethodResultCallback);
    // Nothing here calls the callback; it travels inside the bean to whatever observes the
    // "Health_Plugin" channel.
    LiveEventBus.get("Health_Plugin").post(stepsBean);
  }

  private void init() {
    if (mStepCounter == null && gmsIsAvailable()) {
      // Binds the counter to whichever activity is on top when the singleton is first built.
      mStepCounter = new GoogleFitStepCounter(ActivityUtils.getTopActivity());
    }
  }

  private boolean gmsIsAvailable() {
    // Availability is checked against the application context, not an activity.
    int status =  GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(EvydEnvironment.getApp());
    if (status == ConnectionResult.SUCCESS) {
      return true;
    }
    return false;
  }

  public void onDestroy() {
    // Only the calorie timer is stopped; the singleton and its StepCounter remain.
    stopHealthCalory();
  }

  public static void uploadEvent(String type, int code, String errMsg){
    Map<String,Object> contextParams = new HashMap<>();
    contextParams.put("pageid","native-component");
    // Error events use domid "stepError" under the event name "nativeCallback".
    contextParams.put("domid","stepError");
    Map<String,Object> mapParams = new HashMap<>();
    mapParams.put("type",type);
    mapParams.put("code",code);
    mapParams.put("message",errMsg);
    LogReportUtils.getInstance()
            .addDefaultLog("nativeCallback", contextParams, mapParams);
  }
    public static void uploadEvent(Map mapParams){
        Map<String,Object> contextParams = new HashMap<>();
        contextParams.put("pageid","native-component");
        contextParams.put("domid","google-steps");
        if (mapParams != null) {
            // event_time is written into the caller's own map, changing it; a null map is logged
            // without it.
            mapParams.put("event_time",System.currentTimeMillis());
        }
        LogReportUtils.getInstance()
                .addDefaultLog("detect", contextParams, mapParams);
    }

}
