/*
 * Routes named calls from a web page to native handlers and reports every outcome through one
 * CallMethodResultCallback. handleCallMethod first offers each call to a chain of filters, then
 * switches on the method name; most handlers parse params as a JSON array whose first element
 * carries the arguments. Some handlers answer at once, while others open a screen with a request
 * code, and onActivityResult later maps that code back to the method name the page called. Two
 * observer fields listen on LiveEventBus channels for asynchronous answers and stay attached until
 * onDestroy, and the host activity is held only through a weak reference.
 */
package egnc.moh.base.web.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Window;

import androidx.lifecycle.Observer;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.welvolor.log.EvydLog;
import com.welvolor.mobile.scheme.EVYDScheme;
import com.welvolor.mobile.scheme.scheme.ISchemeCallback;
import com.welvolor.mobile.scheme.scheme.SchemeResponse;
import com.welvolor.toast.EvydToast;
import com.jeremyliao.liveeventbus.LiveEventBus;

import egnc.moh.base.R;
import egnc.moh.base.account.AccountManager;
import egnc.moh.base.account.BiometricPromptUtils;
import egnc.moh.base.compat.ResourceManager;
import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.database.login.UserInfo;
import egnc.moh.base.model.BaseBean;
import egnc.moh.base.net.ApiClient;
import egnc.moh.base.utils.ExceptionUtils;
import egnc.moh.base.utils.FieldEncryption;
import egnc.moh.base.utils.JsonToMap;
import egnc.moh.base.utils.LocationUtils;
import egnc.moh.base.utils.MultiLanguageUtils;
import egnc.moh.base.utils.deeplink.DeepLinkCache;
import egnc.moh.base.utils.eventlog.manager.LogReportUtils;
import egnc.moh.base.utils.eventlog.manager.WebReport;
import egnc.moh.base.view.MapDialog;
import egnc.moh.base.web.WebViewActivity;
import egnc.moh.base.web.bean.CordovaTransferBean;
import egnc.moh.base.web.brightness.Brightness;
import egnc.moh.base.web.executor.ActionExecutor;
import egnc.moh.base.web.executor.ExecutorCallUtils;
import egnc.moh.base.web.floatservice.FloatServiceUtils;
import egnc.moh.base.web.manager.bridges.JsBridgeDispatcherManager;
import egnc.moh.base.web.manager.camera.CameraLauncher;
import egnc.moh.base.web.manager.filter.AddMemberFilter;
import egnc.moh.base.web.manager.filter.CloseNative;
import egnc.moh.base.web.manager.filter.IFilter;
import egnc.moh.base.web.manager.filter.NotificationFilter;
import egnc.moh.base.web.manager.filter.OpenWebFilter;
import egnc.moh.base.web.manager.filter.RequestPermissionFilter;
import egnc.moh.base.web.manager.filter.SaveImageToLibFilter;
import egnc.moh.base.web.manager.health.ConfigUtils;
import egnc.moh.base.web.manager.health.EVYDHealth;
import egnc.moh.base.web.manager.switchMember.SwitchMemberManager;
import egnc.moh.base.web.manager.switchMember.bean.MemberBean;
import egnc.moh.base.web.manager.switchMember.services.SkipBiometricService;
import egnc.moh.base.web.notification.LocalNotification;
import egnc.moh.base.web.trtc.TrtcBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallMethodManager {
    /**
     * Request codes given to ARouter navigation for screens started for a result. onActivityResult
     * switches on these values to route each result back under the right method name. The values
     * are hexadecimal, so 0x1010 (4112) follows 0x1009 (4105) with seven unused codes between
     * them. A new code needs its own case in onActivityResult; otherwise its result falls to the
     * default branch, which hands it to EVYDHealth and ActionExecutor.
     */
    public static final int REQUEST_COUNTRY_CODE = 0x1001;
    public static final int REQUEST_COUNTRY_REGION = 0x1002;
    public static final int REQUEST_CHANGE_PWD = 0x1003;
    public static final int REQUEST_FORGET_PWD = 0x1004;
    public static final int REQUEST_PAGE_AUTH = 0x1005;
    public static final int REQUEST_CODE_SMS = 0x1006;
    public static final int REQUEST_CODE_APP = 0x1007;
    public static final int REQUEST_ADD_MEMBER = 0x1008;
    public static final int REQUEST_BIOMETRIC_AUTH = 0x1009;
    public static final int REQUEST_SYSTEM_AUTH = 0x1010;
    public static final int REQUEST_PWD_POLICY = 0x1011;
    public static final int REQUEST_GO_CHECK_MEMBER = 0x1012;
    public static final int REQUEST_GO_COMPLETE_INFO = 0x1013;
    public static final int REQUEST_OPEN_PAGE = 0x1014;
    public static final int REQUEST_TAKE_PICTURE = 0x1015;
    public static final int REQUEST_CHOOSE_IMAGE = 0x1016;
    public static final int REQUEST_CROP_CAMERA = 0x1017;
    public static final int REQUEST_CAPTURE_AUDIO = 0x1018;
    public static final int REQUEST_CAPTURE_IMAGE = 0x1019;
    public static final int REQUEST_CAPTURE_VIDEO = 0x1020;
    public static final int REQUEST_OPEN_CALENDAR = 0x1021;
    public static final int REQUEST_CREATE_EVENT_CALENDAR = 0x1022;

    /**
     * Filters are consulted in insertion order before the switch, and the first one whose handle
     * returns true consumes the call, so order decides precedence when two filters accept the same
     * method.
     */
    private List<IFilter> methodFilters = new ArrayList<>();
    /**
     * Receives every reply. Handlers here use errcode 0 for success and -1 for failure, -99999 for
     * an unknown method, and the provider's own code for location failures.
     */
    private CallMethodResultCallback methodResultCallback;
    /**
     * Held weakly so this manager does not keep the activity alive; get() can return null once the
     * activity is collected, which page_web_close and getStatusBarHeight allow for.
     */
    private WeakReference<Activity> mActivity;


    /**
     * Attached in requestSystemLocalAuth and forwards the integer posted on the "system_auth" bus
     * as the request_system_localAuth result. It is a field so that onActivityResult and onDestroy
     * can remove this same instance.
     */
    private Observer systemAuth = (Observer<Integer>) integer -> handleSingleResult("request_system_localAuth", "result", integer);

    /**
     * Attached in handleCordovaSendProxy when a WebViewActivity is on top; it forwards the string
     * posted on "Cordova_Proxy" by handleCordovaReceiveProxy as the cordova_send_proxy result.
     * Only onDestroy removes it, so it keeps answering later posts on that bus.
     */
    private Observer cordovaProxy = (Observer<String>) proxyResult -> handleSingleResult("cordova_send_proxy", "result", proxyResult);

    /**
     * Kept between calls so that onActivityResult can pass picture, gallery and crop results to
     * the launcher that started them; handleTakePicture replaces it on every call.
     */
    private CameraLauncher mCameraLauncher;

    /**
     * Registers the filters in a fixed order: AddMemberFilter is asked first and
     * RequestPermissionFilter last, and every filter runs before the built-in switch in
     * handleCallMethod.
     */
    public CallMethodManager(CallMethodResultCallback callback, Activity activity){
        this.methodResultCallback = callback;
        this.mActivity = new WeakReference<Activity>(activity);
        methodFilters.add(new AddMemberFilter());
        methodFilters.add(new CloseNative());
        methodFilters.add(new NotificationFilter());
        methodFilters.add(new OpenWebFilter());
        methodFilters.add(new SaveImageToLibFilter());
        methodFilters.add(new RequestPermissionFilter());

    }

    /**
     * Entry point for one web call. requestId goes only to the filters, ExecutorCallUtils, the
     * barcode dispatcher and the health and manager paths; the other handlers reply by method name
     * alone, so two pending calls with the same name cannot be told apart by the page.
     */
    public void handleCallMethod(String method, String requestId, String params){
        // the password change arguments carry the old password, keep them out of the log
        String loggedParams = "page_change_password".equals(method) ? "***" : params;
        EvydLog.d("CallMethodManager", "handleCallMethod()------>type="+method+", id="+requestId+", args="+loggedParams, null);

        // Filters get the weakly held activity, which may be null, together with the raw params
        // string; a filter that returns true must send its own reply because nothing further runs
        // here.
        for (IFilter iFilter : methodFilters){
            if (iFilter.handle(method, requestId, params, methodResultCallback, mActivity.get()))
                return;
        }
        // Switching on a String requires method to be non-null here; the logging line above uses
        // equals on a literal and does not dereference it.
        switch (method) {
            case "user_info":
                handleGetUserInfo(method);
                break;
            case "modify_users_record_phone":
                handleModifyUserRecordPhone(params);
                break;

            case "get_app_token":
                // Replies synchronously with the current token under the key "app_token", through
                // the same single-value wrapper used for other immediate answers.
                handleSingleResult("get_app_token", "app_token", AccountManager.getInstance().getTokenString());
                break;
            case "device_info":
                handleDeviceInfo(method);
                break;

            //change language
            case "set_language":
                setLanguage(params);
                break;
            case "get_language":
                // Returns only the language part of the current app locale, taken from the
                // application context rather than the activity.
                handleSingleResult("get_language", "language", MultiLanguageUtils.getCurrentLanguage(EvydEnvironment.getApp()).getLanguage());
                break;

            case "share":
                handleSharePlatform(method, params);
                break;
            case "share_app_installed":
                handleShareAppInstalled(method, params);
                break;
            case "notification":

                // These three methods hand the call, with its request id, to ExecutorCallUtils
                // along with the class that implements it; the top activity is passed, which need
                // not be the activity this manager was built with.
                ExecutorCallUtils.call(ActivityUtils.getTopActivity(),method, requestId, params, methodResultCallback, LocalNotification.class);
                break;
            case "float_service":
                ExecutorCallUtils.call(ActivityUtils.getTopActivity(), method, requestId, params, methodResultCallback, FloatServiceUtils.class);
                break;
            case "brightness":
                ExecutorCallUtils.call(ActivityUtils.getTopActivity(), method, requestId, params, methodResultCallback, Brightness.class);
                break;
            case "page_web_right_title":
                handleWebRightTitle(params);
                break;
            case "page_auth":
                handleAuthProcess(params);
                break;
            case "status_bar_height":
                Map<String, Object> currParams = new HashMap<>();
                // Converts pixels to density-independent units; multiplying by 1.0f makes the
                // division floating point, so a 72 px status bar at density 3.0 is reported as
                // 24.0 rather than being truncated.
                currParams.put("status_bar_height", getStatusBarHeight()*1.0f/ ScreenUtils.getScreenDensity());
                currParams.put("navigator_bar_height", BarUtils.getNavBarHeight()*1.0f/ScreenUtils.getScreenDensity());
                methodResultCallback.onCallMethodResult("status_bar_height", currParams, 0, "success");
                break;
            case "page_web_title":
                handlePageTitle(params);
                break;
            case "password_policy":
                handlePwdPolicy(method, params);
                break;
            case "page_change_password":
                handleChangePassword(params);
                break;
            case "page_forget_password":
                handleForgetPassword(params);
                break;
            case "add_member":
                handleAddMember();
                break;
            case "request_system_localAuth":
                requestSystemLocalAuth();
                break;
            case "get_pwdAuth_status":
                handleGetPwdAuthStatus(method, params);
                break;
            case "force_cancel_system_auth":
                forceCancelSystemLocalAuth();
                break;
            case "go_system_setting":
                com.blankj.utilcode.util.PermissionUtils.launchAppDetailsSettings();
                break;
            case "get_localAuth_usable_status":
                getLocalUsableStatus(params);
                break;
            case "get_localAuth_status":
                getLocalAuthStatus(params);
                break;
            case "set_localAuth_status":
                setLocalAuthStatus(params);
                break;
            case "save_key_with_value":
                handleSaveValueWithKey(method, params);
                break;
            case "get_value_by_key":
                handleGetValueWithKey(method, params);
                break;
            case "request_localAuth":
                requestLocalAuth(params);
                break;
            case "set_pwdAuth_status":
                handleSetPwdAuthStatus(method, params);
                break;
            case "show_terms_of_use":
                Map<String, String> h5Params = new HashMap<>();
                h5Params.put("title_bar_color", "#FFFCFDFF");
                h5Params.put("has_shadow", "yes");
                // Opens a bundled asset page, with query flags for the title bar, full screen and
                // back behaviour; the map of extras is serialised with Gson as the second
                // argument. No reply is sent for this method or for the privacy page below.
                EvydEnvironment.openSelfWebView("file:android_asset/html/obdetia_terms_of_use.html?title_bar=yes&full_screen=no&bru_back=1&fixed_title=no",  GsonUtils.toJson(h5Params));
                break;
            case "show_privacy_policy":
                Map<String, String> h5ParamsPrivte = new HashMap<>();
                h5ParamsPrivte.put("title_bar_color", "#FFFCFDFF");
                h5ParamsPrivte.put("has_shadow", "yes");
                EvydEnvironment.openSelfWebView("file:android_asset/html/obdetia_privacy_policy.html?title_bar=yes&full_screen=no&bru_back=1&fixed_title=no",  GsonUtils.toJson(h5ParamsPrivte));
                break;
            case "copy_text":
                handleCopyText(method, params);
                break;
            case "takePicture":
                handleTakePicture(method, params);
                break;
            case "go_complete_info":
                handleGoCompleteInfo(method, params);
                break;
            case "go_check_member":
                handleGoCheckMember(method, params);
                break;
            case "modify_user_info":
                handleModifyUserInfo(method, params);
                break;
            case "check_permissions":
                handleCheckPermissions(params);
                break;
            case "request_location_data":
                handleRequestLocation(params);
                break;
            case "deliver_cordova_data":
                handleTransCordovaData(params);
                break;
            case "deliver_push_data":
                handleTransPushData(params);
                break;
            case "open_map_list":
                handleOpenNavigateMap(params);
                break;
            case "logout":
                handleLogout(params);
                break;
            case "cordova_receive_proxy":
                handleCordovaReceiveProxy(method, params);
                break;
            case "cordova_send_proxy":
                handleCordovaSendProxy(method, params);
                break;

            case "trtcBridge":

                // Same executor path as the notification case, with the extra "show" argument for
                // TrtcBridge.
                ExecutorCallUtils.call(ActivityUtils.getTopActivity(), method, requestId, params, methodResultCallback, TrtcBridge.class, "show");
                break;
            case "navigator_bar_color":
                handleNavigatorBarColor(method, params);
                break;
            case "page_web_back":
                // Runs on the UI thread and does nothing when the top activity is not a
                // WebViewActivity; no reply is sent to the page in either case.
                ThreadUtils.runOnUiThread(() -> {
                    if (ActivityUtils.getTopActivity() instanceof WebViewActivity) {
                        WebViewActivity activity = (WebViewActivity) ActivityUtils.getTopActivity();
                        activity.onBack();
                    }
                });
                break;
            case "barcode_scanner":
                // The barcode call is forwarded together with its request id to the shared bridge
                // dispatcher, which replies through the same callback.
                JsBridgeDispatcherManager.Companion.getInstance().dispatcher(params, method, requestId, methodResultCallback);
                break;
            case "file_transfer":
            case "media_capture":
            case "video_editor":
            case "calendar":
            case "badge":
                // These five methods look up a manager by method name. media_capture and calendar
                // results later come back through onActivityResult using the same lookup, so the
                // proxy must return the same instance on both calls.
                ManagerInstanceProxy.getInstance().getManagerForType(method).execute(method, params, methodResultCallback);
                break;
            case "page_web_close":
                // Report the back event of the current page
                final Activity currentActivity = mActivity.get() != null ? mActivity.get() : ActivityUtils.getTopActivity();
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (currentActivity != null) {
                            if (currentActivity instanceof WebViewActivity){
                                WebReport.reportBack(((WebViewActivity) currentActivity).getCurrentUrl());
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Closes the page without sending a reply; a null activity is skipped silently.
                if (currentActivity != null) currentActivity.finish();
                break;
            case "health_request_permission":
            case "health_start":
            case "health_stop":
            case "health_calory_start":
            case "health_calory_stop":
                // All five health methods share one handler, which receives the raw params and the
                // callback; its activity results come back through the default branch of
                // onActivityResult.
                EVYDHealth.getInstance().handleHealthMethod(method, params, methodResultCallback);
                break;

            case "page_country_code":
            case "page_country_region":
                handleCountrySelected(method, params);
                break;
            default:
                // Any method not matched by a filter or a case is answered with errcode -99999 and
                // a null response.
                methodResultCallback.onCallMethodResult(method, null, -99999, "failure");
                break;
        }
    }

    /**
     * Uses the top of the window's visible frame as the status bar height. When that is 0, for
     * example when nothing is drawn above the content, or when any step throws, including a
     * collected activity giving a null window, it falls back to BarUtils.
     */
    private int getStatusBarHeight(){
        try{
            Rect rectangle = new Rect();
            Window window = mActivity.get().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight = rectangle.top;
            return  statusBarHeight > 0 ? statusBarHeight :  BarUtils.getStatusBarHeight();
        }catch (Exception e){
            return BarUtils.getStatusBarHeight();
        }

    }

    /**
     * Registers a one-shot observer on the "Add_member" bus before navigating, so a result posted
     * by the add-member screen cannot arrive before anyone is listening. The observer removes
     * itself on the first event, so later posts do not produce duplicate replies.
     */
    private void handleAddMember(){
        Observer<Intent> observer = new Observer<Intent>() {
            @Override
            public void onChanged(Intent intent) {
                EvydLog.d("Add_member_bus_track", "CallMethodManager_receive", null);
                LiveEventBus.get("Add_member", Intent.class).removeObserver(this);
                // An intent with no extras, or an empty extras bundle, is reported as a failure
                // with an empty map and errcode -1.
                if (intent.getExtras() != null && !intent.getExtras().isEmpty()){
                    int status = intent.getIntExtra("status", 0);
                    String memberId = intent.getStringExtra("memberId");;
                    String idType = intent.getStringExtra("idType");;
                    String idNumber = intent.getStringExtra("idNumber");
                    String country = intent.getStringExtra("country");
                    // The extra named "birthDate" is returned to the page under the key
                    // "birthday"; the activity-result path for REQUEST_ADD_MEMBER does not read
                    // it.
                    String birthday = intent.getStringExtra("birthDate");

                    Map<String, Object> resultParams = new HashMap<>();
                    resultParams.put("status", status);

                    // addParam tests the key, and the keys are literals, so every value is put
                    // even when the extra was absent; a missing memberId reaches the page as
                    // memberId: null.
                    addParam("memberId", memberId, resultParams);
                    addParam("idType", idType, resultParams);
                    addParam("idNumber", idNumber, resultParams);
                    addParam("country", country, resultParams);
                    addParam("birthday", birthday, resultParams);

                    methodResultCallback.onCallMethodResult("add_member", resultParams, 0, "success");
                }else {
                    methodResultCallback.onCallMethodResult("add_member", new HashMap<String , Object>(), -1, "failure");
                }
            }
        };
        LiveEventBus.get("Add_member", Intent.class).observeForever(observer);
        ARouter.getInstance().build("/main/add_member").navigation();
    }

    /**
     * Reads navigator_bar_color from the first argument object and applies it on the UI thread,
     * only when it is non-empty and a WebViewActivity is on top; no reply is sent.
     */
    private void handleNavigatorBarColor(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.optJSONObject(0);
            String color = jsonObject.optString("navigator_bar_color");
            if (!TextUtils.isEmpty(color)){
                ThreadUtils.runOnUiThread(() -> {
                    if (ActivityUtils.getTopActivity() instanceof WebViewActivity) {
                        WebViewActivity activity = (WebViewActivity) ActivityUtils.getTopActivity();
                        activity.updateNavibarColor(color);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //forward proxy params to cordova
    private void handleCordovaSendProxy(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.optJSONObject(0);
            // "params" is sent on as an opaque string; a missing key becomes an empty string
            // through optString.
            String args = jsonObject.optString("params");
            if (ActivityUtils.getTopActivity() instanceof WebViewActivity) {
                // The reply observer is attached only when a WebViewActivity is on top; the
                // request is then posted to the Cordova plugin as a "proxy" transfer, and its
                // answer arrives later through handleCordovaReceiveProxy.
                LiveEventBus.get("Cordova_Proxy", String.class).observeForever(cordovaProxy);
            }
            LiveEventBus.get("Cordova_plugin").post(new CordovaTransferBean("proxy", args));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //deliver cordova proxy result
    private void handleCordovaReceiveProxy(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.optJSONObject(0);
            String result = jsonObject.optString("result");
            // With a web view on top, the result goes through the "Cordova_Proxy" bus to the
            // cordovaProxy observer; otherwise it is reported directly. Either way the reply
            // carries the name cordova_send_proxy, matching the original sending call.
            if (ActivityUtils.getTopActivity() instanceof WebViewActivity) {
                LiveEventBus.get("Cordova_Proxy").post(result);
            }else {
                Map<String, Object> currParams = new HashMap<>();
                currParams.put("result", result);
                methodResultCallback.onCallMethodResult("cordova_send_proxy", currParams, 0, "success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            methodResultCallback.onCallMethodResult("cordova_send_proxy", null, -1, "failure");

        }
    }

    /**
     * memberId and shortField are required, and getString or getJSONArray throwing leads to a
     * failure reply; "form" is optional and passed as key_from only when non-empty. Success or
     * failure is reported later by onActivityResult under REQUEST_GO_COMPLETE_INFO.
     */
    private void handleGoCompleteInfo(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String memberId = jsonObject.getString("memberId");
            JSONArray fieldArray = jsonObject.getJSONArray("shortField");
            String key_from = jsonObject.optString("form");
            ArrayList<String> fields = new ArrayList<>();
            for (int index = 0; index < fieldArray.length(); index++){
                fields.add(fieldArray.getString(index));
            }

            Postcard postcard = ARouter.getInstance().build("/main/page_complete_info");
            postcard.withString("memberId", memberId);
            if (!TextUtils.isEmpty(key_from)) postcard.withString("key_from", key_from);
            postcard.withStringArrayList("fields", fields).navigation(ActivityUtils.getTopActivity(), REQUEST_GO_COMPLETE_INFO);
        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    //take photo
    private void handleTakePicture(String method, String params){
        // The capture work is wrapped in a runnable so it can run either at once or after the
        // permission dialog answers. Each run builds a new CameraLauncher on the current top
        // activity, and any parse or launch exception becomes a failure reply.
        Runnable runnable = () -> {
            try {
                JSONArray jsonArray = new JSONArray(params);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                if (mCameraLauncher != null){
                    mCameraLauncher = null;
                }
                mCameraLauncher = new CameraLauncher(ActivityUtils.getTopActivity());
                mCameraLauncher.execute(method, jsonObject, methodResultCallback);
            } catch (Exception e) {
                methodResultCallback.onCallMethodResult(method, null, -1, "failure");
            }
        };
        // Without the camera permission, a scheme-driven dialog is shown; only response data that
        // is the Boolean true runs the capture, while false, non-Boolean data and errors all reply
        // with failure.
        if (!PermissionUtils.isGranted(Manifest.permission.CAMERA)){
            EVYDScheme.getInstance().process("evydbh://permission/requestDialog?params=" + "{\"type\":\"camera_audio\"}", new ISchemeCallback() {
                @Override
                public void onResult(SchemeResponse response) {
                    boolean result = response.getData() instanceof  Boolean ? (boolean)response.getData() : false;
                    if (result){
                        runnable.run();
                    }else {
                        methodResultCallback.onCallMethodResult(method, null, -1, "failure");
                    }
                }

                @Override
                public void onError(int errContent, Object errDesc) {
                    methodResultCallback.onCallMethodResult(method, null, -1, "failure");
                }
            });
        }else {
            runnable.run();
        }
    }

    /**
     * memberId, isInfoComplete and shortField are required; pageFrom is optional and sent as
     * nam_type. The outcome arrives in onActivityResult under REQUEST_GO_CHECK_MEMBER.
     */
    private void handleGoCheckMember(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String memberId = jsonObject.getString("memberId");
            String type = jsonObject.optString("pageFrom");
            int isInfoComplete = jsonObject.getInt("isInfoComplete");
            JSONArray fieldArray = jsonObject.getJSONArray("shortField");
            ArrayList<String> fields = new ArrayList<>();
            for (int index = 0; index < fieldArray.length(); index++){
                fields.add(fieldArray.getString(index));
            }
            ARouter.getInstance().build("/main/page_check_member")
                    .withString("memberId", memberId)
                    .withInt("key_is_info_complete", isInfoComplete)
                    .withStringArrayList("fields", fields)
                    .withString("nam_type", type)
                    .navigation(ActivityUtils.getTopActivity(), REQUEST_GO_CHECK_MEMBER);
        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    private void handleCopyText(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String content = jsonObject.optString("content");
            // optString turns a missing key into an empty string, so both a missing and an empty
            // content fail without touching the clipboard.
            if (TextUtils.isEmpty(content)){
                methodResultCallback.onCallMethodResult(method, null, -1, "failure");
                return;
            }
            ClipboardUtils.copyText(content);
            methodResultCallback.onCallMethodResult(method, null, 0, "success");
        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    /**
     * "info" must be a JSON object, and it is converted to a Map through Gson. Gson reads untyped
     * JSON numbers as Double, so an integer 5 reaches modifyUserInfo as 5.0. The boolean returned
     * by AccountManager decides success or failure.
     */
    private void handleModifyUserInfo(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String regionCode = jsonObject.optString("regionCode");
            String mobile = jsonObject.optString("mobile");
            JSONObject infoJsonObj = jsonObject.getJSONObject("info");
            Map info = GsonUtils.fromJson(infoJsonObj.toString(), Map.class);
            boolean result = AccountManager.getInstance().modifyUserInfo(regionCode, mobile, info);
            if (result) {
                methodResultCallback.onCallMethodResult(method, null, 0, "success");
            } else {
                methodResultCallback.onCallMethodResult(method, null, -1, "failure");
            }
        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    //save value to sp
    private void handleSaveValueWithKey(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String key = jsonObject.optString("key");
            String value = jsonObject.optString("value");
            // A missing key fails before anything is written; values are stored as strings in the
            // SharedPreferences file "obdetia_h5", which is also read by get_value_by_key.
            if (TextUtils.isEmpty(key)){
                methodResultCallback.onCallMethodResult(method, null, -1, "failure");
                return;
            }else {
                String saveValue = TextUtils.isEmpty(value) ? "" : value;
                SPUtils.getInstance("obdetia_h5").put(key, saveValue);
            }
            methodResultCallback.onCallMethodResult(method, null, 0, "success");
        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    //get value by key
    private void handleGetValueWithKey(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String key = jsonObject.optString("key");
            if (TextUtils.isEmpty(key)){
                methodResultCallback.onCallMethodResult(method, null, -1, "failure");
                return;
            }
            // Reads from the same "obdetia_h5" store that save_key_with_value writes to; a null
            // result is reported as failure, otherwise the key and value are echoed back.
            String value = SPUtils.getInstance("obdetia_h5").getString(key);
            if (value == null){
                methodResultCallback.onCallMethodResult(method, null, -1, "failure");
            }else {
                Map<String, Object> params2js = new HashMap<>();
                params2js.put("key", key);
                params2js.put("value", value);
                methodResultCallback.onCallMethodResult(method, params2js, 0, "success");
            }
        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    /**
     * The reply always contains "status": false for a missing key, the stored record otherwise,
     * and false with errcode -1 when params cannot be parsed.
     */
    private void handleGetPwdAuthStatus(String method, String params){
        Map<String, Object> resultParams = new HashMap<>();
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String key = jsonObject.optString("key");
            if (TextUtils.isEmpty(key)){
                resultParams.put("status", false);
            }else {
                resultParams.put("status", BiometricPromptUtils.INSTANCE.getMeRecord(key));
            }
            methodResultCallback.onCallMethodResult(method, resultParams, 0, "success");

        } catch (Exception e) {
            resultParams.put("status", false);
            methodResultCallback.onCallMethodResult(method, resultParams, -1, "failure");
        }
    }

    /**
     * Sends an asynchronous request with the encrypted device id and the member id. Only a
     * completed response clears the recorded skip-dialog time; network failures are ignored, and
     * neither outcome changes the reply sent to the page.
     */
    private void cancelSkipSpw(String mMemberId) {
        SkipBiometricService service = ApiClient.create(SkipBiometricService.class);

        HashMap<String, Object> params = new HashMap<>();
        params.put("type","biometric");
        params.put("code", FieldEncryption.encryption(DeviceUtils.getUniqueDeviceId()));
        params.put("memberId", mMemberId);

        service.fetchCancelSkipBiometric(params).enqueue(new Callback<BaseBean<Object>>() {
            @Override
            public void onResponse(Call<BaseBean<Object>> call, Response<BaseBean<Object>> response) {
                ConfigUtils.cleanRecordClickSkipBioDialogTime();
            }

            @Override
            public void onFailure(Call<BaseBean<Object>> call, Throwable t) {
            }
        });
    }


    /**
     * key and status are both required. A false status starts the cancel request before the key is
     * checked, so it is sent even when the empty key then leads to a failure reply. With no
     * current user, the getMemberId call throws and the catch replies with failure.
     */
    private void handleSetPwdAuthStatus(String method, String params){
        UserInfo currentUser = AccountManager.getInstance().getCurrentUser();
        String key;
        boolean status;
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            key = jsonObject.getString("key");
            status = jsonObject.getBoolean("status");

            if (!status){
                cancelSkipSpw(currentUser.getMemberId());
            }

            if (!TextUtils.isEmpty(key)) {
                BiometricPromptUtils.INSTANCE.setMeRecord(key, status);
                methodResultCallback.onCallMethodResult(method, null, 0, "success");
            }else {
                methodResultCallback.onCallMethodResult(method, null, -1, "failure");
            }

        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }


    /**
     * Every argument is optional and defaults to "", 0 or false; members in memberList are
     * converted one by one, and a malformed entry throws and fails the whole call.
     * SwitchMemberManager owns the flow and replies through the callback, while REQUEST_PWD_POLICY
     * results in onActivityResult also reply as password_policy.
     */
    private void handlePwdPolicy(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            String memberId = jsonObject.optString("memberId");
            String bizApiCode = jsonObject.optString("bizApiCode");
            String bizCode = jsonObject.optString("bizCode");
            String pageFrom = jsonObject.optString("from");

            String requestSource = jsonObject.optString("requestSource");
            int today = jsonObject.optInt("today");
            int source = jsonObject.optInt("source");
            int forget = jsonObject.optInt("forget");
            String pageName = jsonObject.optString("pageFrom");
            int dialogType = jsonObject.optInt("dialogType");
            int showStyle = jsonObject.optInt("showStyle");
            boolean verifySpwOnly = jsonObject.optBoolean("forcePwd");
            int canSelectCurrentMember = jsonObject.optInt("canSelectCurrentMember");

            JSONArray memberJsonArray = jsonObject.optJSONArray("memberList");
            List<MemberBean> memberList = new ArrayList<MemberBean>();

            if(memberJsonArray != null) {
                for (int i=0;i<memberJsonArray.length();i++){
                    JSONObject member = memberJsonArray.getJSONObject(i);
                    memberList.add(SwitchMemberManager.getMemberBeanByJSONObject(member));
                }
            }

            SwitchMemberManager.handlePwdPolicy(method,dialogType,showStyle,memberId,bizApiCode, bizCode, pageFrom, requestSource, today, source, forget, pageName, memberList, verifySpwOnly, canSelectCurrentMember, methodResultCallback);


        } catch (Exception e) {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    /**
     * The UserInfo object itself is placed under "userInfo", so its serialised form depends on how
     * the callback turns objects into JSON.
     */
    private void handleGetUserInfo(String method) {
        if (AccountManager.getInstance().getCurrentUser() != null) {
            handleSingleResult(method, "userInfo", AccountManager.getInstance().getCurrentUser());
        } else {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    /**
     * Both methods open the same route with the current code; the region variant adds the
     * country_region extra. The chosen value returns through handleCountryResult with the matching
     * request code.
     */
    private  void handleCountrySelected(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String phoneNum = jsonObject.optString("code");
            if ("page_country_code".equals(method)){
                ARouter.getInstance()
                        .build("/main/country_code")
                        .withString("code", phoneNum)
                        .navigation(ActivityUtils.getTopActivity(), REQUEST_COUNTRY_CODE);
            }else if ("page_country_region".equals(method)){
                ARouter.getInstance()
                        .build("/main/country_code")
                        .withString("code", phoneNum)
                        .withString("country_region", "type_country_region")
                        .navigation(ActivityUtils.getTopActivity(), REQUEST_COUNTRY_REGION);
            }
        }catch (Exception e){
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }
    private void handleLogout(String params) {
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // optBoolean yields false for a missing or non-boolean value, so such params lead to
            // logout(false); the no-argument logout() runs only when params cannot be parsed.
            Boolean removeAccount = jsonObject.optBoolean("removeAccount");
            if (null == removeAccount){
                AccountManager.getInstance().logout();
            }else {
                AccountManager.getInstance().logout(removeAccount);
            }
        } catch (Exception e) {
            AccountManager.getInstance().logout();
        }
    }

    /**
     * Needs origin and now objects, each with a regionCode and a mobile; any empty value replies
     * "Check your params". After a successful change, the new mobile is posted to the Cordova
     * plugin as a "push" transfer before replying.
     */
    private void handleModifyUserRecordPhone(String params) {
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            JSONObject origin = jsonObject.getJSONObject("origin");
            JSONObject now = jsonObject.getJSONObject("now");
            String originRegionCode = origin.getString("regionCode");
            String originMobile = origin.getString("mobile");
            String nowRegionCode = now.getString("regionCode");
            String nowMobile = now.getString("mobile");
            if (TextUtils.isEmpty(originRegionCode) || TextUtils.isEmpty(originMobile) || TextUtils.isEmpty(nowRegionCode) || TextUtils.isEmpty(nowMobile)) {
                methodResultCallback.onCallMethodResult("modify_users_record_phone", new HashMap<String, Object>(), -1, "Check your params");
                return;
            }
            boolean result = AccountManager.getInstance().modifyUserRecord(originRegionCode, originMobile, nowRegionCode, nowMobile);
            if (result) {
                LiveEventBus.get("Cordova_plugin").post(new CordovaTransferBean("push", nowMobile));
                methodResultCallback.onCallMethodResult("modify_users_record_phone", new HashMap<String, Object>(), 0, "SUCCESS");
            } else {
                methodResultCallback.onCallMethodResult("modify_users_record_phone", new HashMap<String, Object>(), -1, "unknow error");
            }
        } catch (Exception e) {
            methodResultCallback.onCallMethodResult("modify_users_record_phone", new HashMap<String, Object>(), -1, "Check your params");
        }
    }


    /**
     * timeout and accuracy default to -1 and stay so when the array is empty. Because getInt
     * throws before either assignment, a missing timeout also leaves accuracy at -1. A parse error
     * is written to the log file and the location request still goes ahead with the defaults.
     */
    private void handleRequestLocation(String params){
        int timeout = -1;
        int requestAccuracy = -1;
        try {
            JSONArray jsonArray = new JSONArray(params);
            if(jsonArray.length() > 0){
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                timeout = jsonObject.getInt("timeout");
                requestAccuracy = jsonObject.optInt("accuracy");
                EvydLog.d("handleRequestLocation", "input args: [timeout: "+timeout+"], [requestAccuracy: "+requestAccuracy+"]", null);
            }
        }
        catch (Exception e){
            List<String> list = new ArrayList<>();
            list.add("handleRequestLocation");
            list.add(params);
            list.add(ExceptionUtils.convert(e));
            EvydLog.INSTANCE.e2File("CallMethodManager",list);
        }
        Map eventParams = new HashMap<>();
        eventParams.put("pageid", "native-component");
        eventParams.put("domid", "locationDetect");

        // The callback is set before getCurrentLocation is called below, so an immediate answer is
        // not lost. Each outcome is reported to the event log and then to the page, and failures
        // pass the provider code as errcode.
        LocationUtils.getInstance(ActivityUtils.getTopActivity()).setOnLocationCallBack(new LocationUtils.OnLocationCallBack() {
            @Override
            public void onLocation(Location location) {
                EvydLog.d("handleRequestLocation", "onLocation: ("+location.getLatitude()+" ,"+location.getLongitude()+" ,"+location.getAccuracy()+")", null);
                locationEventLog(location, eventParams);
                Map<String, Object> map = new HashMap<>();
                map.put("latitude", location.getLatitude());
                map.put("longitude", location.getLongitude());
                map.put("accuracy", location.getAccuracy());
                if(methodResultCallback != null){
                    methodResultCallback.onCallMethodResult("request_location_data", map, 0, "success");
                }
            }

            @Override
            public void onFail(int location) {
                EvydLog.d("handleRequestLocation", "onFail[code: "+location+"]", null);
                Map<String, Object> map = new HashMap<>();
                // Failure events record the code under "location" plus a timestamp; the overload
                // below also merges the provider's extra fields.
                map.put("location", location);
                map.put("event_times", System.currentTimeMillis());
                locationEventLog(eventParams, map);
                if(methodResultCallback != null){
                    methodResultCallback.onCallMethodResult("request_location_data", null, location, "failure");
                }
            }

            @Override
            public void onFail(int location, Map<String, Object> otherMap) {
                EvydLog.d("handleRequestLocation", "onFail1[code: "+location+"]", null);
                Map<String, Object> map = new HashMap<>();
                map.put("location", location);
                map.putAll(otherMap);
                map.put("event_times", System.currentTimeMillis());
                locationEventLog(eventParams, map);
                if(methodResultCallback != null){
                    methodResultCallback.onCallMethodResult("request_location_data", null, location, "failure");
                }
            }
        });
        Map<String, Object> responseJson = new HashMap<>();
        responseJson.put("event_times", System.currentTimeMillis());
        responseJson.put("timeout", timeout);
        responseJson.put("requestAccuracy", requestAccuracy);
        // A "detect" event with the requested timeout and accuracy is logged before the request
        // starts, and the callbacks above log the matching "nativeCallback" event.
        LogReportUtils.getInstance().addDefaultLog("detect", eventParams, responseJson);
        LocationUtils.getInstance(ActivityUtils.getTopActivity()).getCurrentLocation(timeout, requestAccuracy);
    }

    /**
     * Logs a location outcome. If reporting throws, the exception is logged as an "appLog" entry
     * instead, and a failure there is swallowed, so logging never stops the reply to the page.
     */
    private void locationEventLog(Map eventParams, Map responseJson){
        try {
            LogReportUtils.getInstance().addDefaultLog("nativeCallback", eventParams, responseJson);
        }catch (Exception e){
            try {
                HashMap data = new HashMap();
                data.put("exception", ExceptionUtils.convert(e));
                LogReportUtils.getInstance().addDefaultLog("appLog", "native", data, new HashMap<>());
            }catch (Exception exception){
                //ignore app log report exception
            }
        }
    }

    /**
     * Builds the success payload, with coordinates, accuracy and a timestamp, for the shared
     * logging method above.
     */
    private void locationEventLog(Location location, Map eventParams) {
        Map<String, Object> responseJson = new HashMap<>();
        responseJson.put("latitude", location.getLatitude());
        responseJson.put("longitude", location.getLongitude());
        responseJson.put("accuracy", location.getAccuracy());
        responseJson.put("event_times", System.currentTimeMillis());
        locationEventLog(eventParams, responseJson);
    }

    /**
     * The first element is an array of permission names. On API level 30 and above, storage read
     * and write are dropped before checking; for example,
     * ["android.permission.READ_EXTERNAL_STORAGE"] on API 33 leaves an empty list and replies
     * permit true. A parse error sends no reply.
     */
    private void handleCheckPermissions(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONArray permissionsJonArray = jsonArray.getJSONArray(0);
            List<String> permissions = new ArrayList<>();

            for (int index = 0; index < permissionsJonArray.length(); index++){
                String permission = permissionsJonArray.optString(index);
                if ((Build.VERSION.SDK_INT >= 30) && (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))){
                    continue;
                }else {
                    permissions.add(permission);
                }
            }

            if (permissions.size() == 0){
                handleSingleResult("check_permissions", "permit", true);
                return;
            }

            String[] permissionArray = new String[permissions.size()];
            // Replies true only when every remaining permission is granted.
            handleSingleResult("check_permissions", "permit", PermissionUtils.isGranted(permissions.toArray(permissionArray)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts cordovaData to the Cordova plugin as a "default" transfer and replies with status "1",
     * a string, without waiting for the plugin; a parse error sends no reply.
     */
    private void handleTransCordovaData(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String cordovaData = jsonObject.optString("cordovaData");
            LiveEventBus.get("Cordova_plugin").post(new CordovaTransferBean("default", cordovaData));
            handleSingleResult("deliver_cordova_data", "status", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The nativeUrl is handed to DeepLinkCache and no reply is sent; a missing key passes an empty
     * string.
     */
    private void handleTransPushData(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String nativeUrl = jsonObject.optString("nativeUrl");
            //hand the push url to the deep link cache
            DeepLinkCache.getInstance().handleRequest(nativeUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleOpenNavigateMap(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            String targetName = jsonObject.optString("targetName");
            double targetLatitude = jsonObject.optDouble("targetLatitude");
            double targetLongitude = jsonObject.optDouble("targetLongitude");
            // The current latitude falls back to a second, differently spelled key; optDouble
            // gives NaN when a key is absent, so with neither key present the dialog receives NaN.
            double currentLatitude = jsonObject.optDouble("currentLocationLatitude", jsonObject.optDouble("currentLocatioLatitud"));
            double currentLongitude  = jsonObject.optDouble("currentLocationLongitude");

            // The dialog is built on the UI thread for the top activity. When handleMapData
            // returns false, a toast is shown and no dialog is opened; the page gets no reply in
            // either case.
            ThreadUtils.runOnUiThread(() -> {
                MapDialog mapDialog = new MapDialog(ActivityUtils.getTopActivity());
                Map<String, Object> bundleParams = JsonToMap.jsonToMap(jsonObject);
                boolean callResult = mapDialog.handleMapData(targetName, targetLatitude, targetLongitude, currentLatitude, currentLongitude, bundleParams);
                if (!callResult){
                    String errorMsg = ResourceManager.getString(ActivityUtils.getTopActivity(), R.string.no_reletion_maps);
                    EvydToast.INSTANCE.showShort(errorMsg);
                    return;
                }
                LogReportUtils.getInstance().addSkimLog("choose map", "", "choose_map", "Open direction in a map", "Challenge", new HashMap<>(), bundleParams);
                mapDialog.show();
            });
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * typeLanguage maps the code to a supported language, and a null result replies with the hint
     * message. The same message is used when params cannot be parsed.
     */
    private void setLanguage(String params){
        try {
            EvydLog.d("setLanguage", "setLanguage = " + params, null);
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String language = jsonObject.optString("language");
            EvydLog.d("setLanguage", "language = " + language, null);
            MultiLanguageUtils.TypeLanguage value = MultiLanguageUtils.TypeLanguage.Companion.typeLanguage(language);
            EvydLog.d("setLanguage", "value = " + value, null);
            if (value != null) {
                MultiLanguageUtils.switchLanguage(value, 0);
                methodResultCallback.onCallMethodResult("set_language", new HashMap<String, Object>(), 0, "success");
            } else {
                methodResultCallback.onCallMethodResult("set_language", new HashMap<String, Object>(), -1, "Check your params is 'ms' or 'en'?");
            }
        } catch (Exception e) {
            e.printStackTrace();
            methodResultCallback.onCallMethodResult("set_language", new HashMap<String, Object>(), -1, "Check your params is 'ms' or 'en'?");
        }
    }

    private void requestSystemLocalAuth(){
        // SINGLE_TOP with CLEAR_TOP reuses an auth page that is already in the task instead of
        // stacking a second one. The outcome can arrive through the "system_auth" bus observer
        // attached next or through onActivityResult under REQUEST_SYSTEM_AUTH, which also detaches
        // that observer.
        ARouter.getInstance().build("/main/page_system_auth").withFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(ActivityUtils.getTopActivity(), REQUEST_SYSTEM_AUTH);
        LiveEventBus.get("system_auth", Integer.class).observeForever(systemAuth);
    }


    //cancel a running system auth page
    private void forceCancelSystemLocalAuth(){
        // Matches the top activity by simple class name and finishes it with RESULT_OK and result
        // -1, which onActivityResult then reports as request_system_localAuth with result -1. Any
        // other top activity is left alone.
        Activity currentActivity = ActivityUtils.getTopActivity();
        if (currentActivity.getClass().getSimpleName().contains("SystemAuthActivity")){
            Intent intent = new Intent();
            intent.putExtra("result", -1);
            currentActivity.setResult(Activity.RESULT_OK, intent);
            currentActivity.finish();
        }
    }

    private void requestLocalAuth(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // showSkip defaults to false; when params cannot be parsed, the biometric page still
            // opens, just without the extra. The outcome comes back under REQUEST_BIOMETRIC_AUTH.
            boolean showSkip = jsonObject.optBoolean("showSkip");
            ARouter.getInstance().build("/main/biometric_recognize").withBoolean("showSkip", showSkip).navigation(ActivityUtils.getTopActivity(), REQUEST_BIOMETRIC_AUTH);
        } catch (JSONException e) {
            ARouter.getInstance().build("/main/biometric_recognize").navigation(ActivityUtils.getTopActivity(), REQUEST_BIOMETRIC_AUTH);
            e.printStackTrace();
        }

    }

    private void getLocalUsableStatus(String params){
        // params is ignored; the map from BiometricPromptUtils is returned unchanged.
        Map<String, Object> resultParams = BiometricPromptUtils.INSTANCE.getLocalUsableStatus();
        methodResultCallback.onCallMethodResult("get_localAuth_usable_status", resultParams, 0, "success");
    }

    private void getLocalAuthStatus(String params){
        String mobile = "";
        String countryCode = "";
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            mobile = jsonObject.optString("mobile");
            countryCode = jsonObject.optString("regionCode");
            // The stored record string is sent as the response itself, not wrapped in a map.
            String record = BiometricPromptUtils.INSTANCE.getAuthRecord(countryCode, mobile);
            methodResultCallback.onCallMethodResult("get_localAuth_status", record, 0, "success");
        } catch (JSONException e) {
            methodResultCallback.onCallMethodResult("get_localAuth_status", null, -1, "failure");
            e.printStackTrace();
        }
    }

    private void setLocalAuthStatus(String params){
        String mobile = "";
        String countryCode = "";
        boolean change = false;
        int status;

        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            mobile = jsonObject.optString("mobile");
            countryCode = jsonObject.optString("regionCode");
            change = jsonObject.optBoolean("status");
            // The boolean is stored as an integer: true becomes 1, and false or missing becomes 0.
            status = change ? 1 : 0;
            BiometricPromptUtils.INSTANCE.setAuthRecord(countryCode, mobile, status);
            methodResultCallback.onCallMethodResult("set_localAuth_status", null, 0, "success");
        } catch (JSONException e) {
            methodResultCallback.onCallMethodResult("set_localAuth_status", null, -1, "failure");
            e.printStackTrace();
        }
    }

    private void handlePageTitle(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // title is required. The top activity must be a WebViewActivity for the cast, and only
            // JSONException is caught here.
            String title = jsonObject.getString("title");
            ((WebViewActivity)ActivityUtils.getTopActivity()).setPageTitle(title, "handlePageTitle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleShareAppInstalled(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            // The first element is the array of platforms to check; ShareManager replies through
            // the callback, and a parse error sends no reply.
            JSONArray shareList = jsonArray.getJSONArray(0);
            ShareManager.handleAppIsInstalled(method, shareList, methodResultCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleSharePlatform(String method, String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            // Expects a first element shaped like [platform, {url, image_base64}]; ShareManager
            // replies, and returning from an app or SMS share also replies through
            // onActivityResult.
            JSONArray argsJsonArray = jsonArray.optJSONArray(0);
            String sharePlatform = argsJsonArray.optString(0);
            JSONObject shareMessage = argsJsonArray.optJSONObject(1);
            String shareUrl = shareMessage.optString("url");
            String shareBase64 = shareMessage.optString("image_base64");
            ShareManager.handleAppShare(method, sharePlatform, shareUrl, shareBase64, methodResultCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleDeviceInfo(String method) {
        HashMap<String, Object> data = new HashMap<>();

        data.put("version", AppUtils.getAppVersionName());
        // The version code is sent as a string, while the version name is sent as returned.
        data.put("build", String.valueOf(AppUtils.getAppVersionCode()));
        data.put("device_id", DeviceUtils.getUniqueDeviceId());
        data.put("appName",AppUtils.getAppName());
        data.put("packageName", AppUtils.getAppPackageName());

        methodResultCallback.onCallMethodResult(method, data, 0, "success");
    }

    private void handleChangePassword(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // member_id and old_password are required, and the old password travels to the reset
            // screen as an intent extra. The outcome returns under REQUEST_CHANGE_PWD.
            String memberId = jsonObject.getString("member_id");
            String old_password = jsonObject.getString("old_password");
            ARouter.getInstance()
                    .build("/main/reset_pwd")
                    .withString("type", "reset_certified_pwd_by_old_pwd")
                    .withString("member_id",memberId)
                    .withString("old_pwd", old_password)
                    .navigation(ActivityUtils.getTopActivity(), REQUEST_CHANGE_PWD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleForgetPassword(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // member_id is required and pageFrom defaults to an empty string; the retrieve screen
            // returns an integer status under REQUEST_FORGET_PWD.
            String memberId = jsonObject.getString("member_id");
            String type = jsonObject.optString("pageFrom", "");
            ARouter.getInstance()
                    .build("/main/retrieve_pwd")
                    .withString("from_page", "from_web_forget_pwd")
                    .withString("member_id",memberId)
                    .withString("nam_type", type)
                    .navigation(ActivityUtils.getTopActivity(), REQUEST_FORGET_PWD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleAuthProcess(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // member_id is required, while pageFrom and idType default to empty strings; the
            // result is read as an integer status under REQUEST_PAGE_AUTH.
            String memberId = jsonObject.getString("member_id");
            String type = jsonObject.optString("pageFrom", "");
            String IdType = jsonObject.optString("idType","");
            ARouter.getInstance()
                    .build("/main/obdetiaAuthenticationEntry")
                    .withString("pageType", "from_web_auth")
                    .withString("memberId",memberId)
                    .withString("nam_type", type)
                    .withString("id_type", IdType)
                    .navigation(ActivityUtils.getTopActivity(), REQUEST_PAGE_AUTH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleWebRightTitle(String params){
        try {
            JSONArray jsonArray = new JSONArray(params);
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            // All five values are required, and a missing one stops the update with no reply; the
            // cast requires a WebViewActivity on top.
            String right_title = jsonObject.getString("right_title");
            String right_resource = jsonObject.getString("right_resource");
            JSONObject jump_params = jsonObject.getJSONObject("right_jump_params");
            String jump_url = jump_params.getString("url");
            String options = jump_params.getString("options");
            ((WebViewActivity)ActivityUtils.getTopActivity()).setRightTitleBarParams(right_title, right_resource, jump_url, options);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * response may be a Map, a String, a Parcelable or null depending on the method; errcode 0
     * means success.
     */
    public interface  CallMethodResultCallback{
        void onCallMethodResult(String method, Object response, int errcode, String msg);
    }


    /**
     * Must be called by the host activity with each result so that screen-based calls get their
     * replies. The data intent is read only in branches that first check RESULT_OK, and there it
     * is assumed to be non-null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case REQUEST_COUNTRY_CODE:
                handleCountryResult("page_country_code",resultCode, data);
                break;
            case REQUEST_COUNTRY_REGION:
                handleCountryResult("page_country_region",resultCode, data);
                break;
            case REQUEST_FORGET_PWD:
                if (resultCode == Activity.RESULT_OK)
                    handleSingleResult("page_forget_password", "status", data.getIntExtra("status", 0));
                break;
            case REQUEST_PAGE_AUTH:
                if (resultCode == Activity.RESULT_OK)
                    handleSingleResult("page_auth", "status", data.getIntExtra("status", 0));
                break;
            case REQUEST_CHANGE_PWD:
                if (resultCode == Activity.RESULT_OK)
                    handleSingleResult("page_change_password", "status",  data.getBooleanExtra("status", false) ? 1 : 2);
                break;
            case REQUEST_CODE_APP:
            case REQUEST_CODE_SMS:
                // Both share codes reply success with "true" regardless of resultCode.
                methodResultCallback.onCallMethodResult("share", "true", 0, "success");
                break;
            case REQUEST_ADD_MEMBER:

                // Unlike the bus path in handleAddMember, this reply carries no birthday.
                if (resultCode == Activity.RESULT_OK){
                    int status = data.getIntExtra("status", 0);
                    String memberId = data.getStringExtra("memberId");;
                    String idType = data.getStringExtra("idType");;
                    String idNumber = data.getStringExtra("idNumber");
                    String country = data.getStringExtra("country");

                    Map<String, Object> addMemberParams = new HashMap<>();
                    addMemberParams.put("status", status);

                    addParam("memberId", memberId, addMemberParams);
                    addParam("idType", idType, addMemberParams);
                    addParam("idNumber", idNumber, addMemberParams);
                    addParam("country", country, addMemberParams);

                    methodResultCallback.onCallMethodResult("add_member", addMemberParams, 0, "success");
                }else {
                    methodResultCallback.onCallMethodResult("add_member", new HashMap<String , Object>(), -1, "failure");
                }
                break;
            case REQUEST_BIOMETRIC_AUTH:
                if (resultCode == Activity.RESULT_OK){
                    // auth_status defaults to 1 when the extra is absent; a non-OK result sends no
                    // reply.
                    int result = data.getIntExtra("auth_status", 1);
                    handleSingleResult("request_localAuth", "result", result);
                }
                break;
            case REQUEST_SYSTEM_AUTH:
                if (resultCode == Activity.RESULT_OK){
                    handleSingleResult("request_system_localAuth", "result", data.getIntExtra("result", -1));
                }
                // The observer is removed whatever the result code, so a later bus post after this
                // point is not forwarded.
                LiveEventBus.get("system_auth", Integer.class).removeObserver(systemAuth);
                break;

            case REQUEST_PWD_POLICY:
                if (resultCode == Activity.RESULT_OK){
                    boolean policyResult = data.getBooleanExtra("result", false);
                    String memberId = data.getStringExtra("memberId");
                    boolean addInfo = data.getBooleanExtra("addInfo", false);
                    boolean  certificateStatus = data.getBooleanExtra("certificateStatus", false);
                    // The password returned by the policy screen is passed on to the page inside
                    // the result map.
                    String password = data.getStringExtra("password");
                    boolean  isForget = data.getBooleanExtra("isForget", false);

                    Map<String, Object> resultParams = new HashMap<>();

                    resultParams.put("memberId", memberId);
                    resultParams.put("result", policyResult);
                    resultParams.put("addInfo", addInfo);
                    resultParams.put("password", password);
                    resultParams.put("isForget", isForget);
                    resultParams.put("certificateStatus", certificateStatus);
                    methodResultCallback.onCallMethodResult("password_policy", resultParams, 0, "success");


                }else{
                    methodResultCallback.onCallMethodResult("password_policy", null, -1, "failure");
                }
                break;
            case REQUEST_GO_CHECK_MEMBER:
                if (resultCode == Activity.RESULT_OK) {
                    methodResultCallback.onCallMethodResult("go_check_member", null, 0, "success");
                }else {
                    methodResultCallback.onCallMethodResult("go_check_member", null, -1, "failure");
                }
                break;
            case REQUEST_GO_COMPLETE_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    methodResultCallback.onCallMethodResult("go_complete_info", null, 0, "success");
                }else {
                    methodResultCallback.onCallMethodResult("go_complete_info", null, -1, "failure");
                }
                break;
            case REQUEST_OPEN_PAGE:
                // Replies success for any result code.
                methodResultCallback.onCallMethodResult("page_web_open", null, 0, "success");
                break;
            case REQUEST_TAKE_PICTURE:
            case REQUEST_CHOOSE_IMAGE:
            case REQUEST_CROP_CAMERA:
                // Results are dropped when no launcher exists, for example when no takePicture
                // call has been made on this manager.
                if (mCameraLauncher != null)
                    mCameraLauncher.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_CAPTURE_AUDIO:
            case REQUEST_CAPTURE_IMAGE:
            case REQUEST_CAPTURE_VIDEO:
                // Uses the same manager lookup as the media_capture call so that the instance that
                // started the capture receives the result.
                ManagerInstanceProxy.getInstance().getManagerForType("media_capture").onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_OPEN_CALENDAR:
            case REQUEST_CREATE_EVENT_CALENDAR:
                ManagerInstanceProxy.getInstance().getManagerForType("calendar").onActivityResult(requestCode, resultCode, data);
                break;
            default:
                // Every unmatched code goes to both EVYDHealth and ActionExecutor, each of which
                // decides whether it owns the code.
                EVYDHealth.getInstance().handleActivityResult(requestCode, resultCode, data);
                ActionExecutor.findExecutor(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Only the key is tested, so null or empty values are still put under a non-empty key.
     */
    private void addParam(String key, String value, Map<String, Object> addMemberParams){
        if (!TextUtils.isEmpty(key)){
            addMemberParams.put(key, value);
        }
    }





    /**
     * Wraps one value in a map under the given key and always replies with errcode 0, so callers
     * must choose failure replies themselves.
     */
    private void handleSingleResult(String method, String key, Object data){
        Map<String, Object> addMemberParams = new HashMap<>();
        addMemberParams.put(key, data);
        methodResultCallback.onCallMethodResult(method, addMemberParams, 0, "success");
    }



    private void handleCountryResult(String method, int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK){
            // The parcelable chosen on the country screen is passed as the response object as it
            // is.
            Parcelable stringArrayExtra = data.getParcelableExtra("country_code_result");
            methodResultCallback.onCallMethodResult(method,stringArrayExtra, 0, "success");
        }else {
            methodResultCallback.onCallMethodResult(method, null, -1, "failure");
        }
    }

    /**
     * Detaches both long-lived bus observers; must be called when the host is destroyed or they
     * keep forwarding to this manager's callback.
     */
    public void onDestroy(){
        LiveEventBus.get("Cordova_Proxy").removeObserver(cordovaProxy);
        LiveEventBus.get("system_auth", Integer.class).removeObserver(systemAuth);
    }

}
