/*
 * Links web-page actions to a video-call room. execute first logs every call with the signature
 * masked, then dispatches on the action. "show" checks camera and microphone permissions and opens
 * the room activity for a result, which comes back through handleResult. "showToast", "closeToast"
 * and "hide" send a command broadcast to the open room and wait for its reply on a
 * "result_callback" broadcast. "showSystemAuthPage" opens a vendor-specific settings screen.
 * Instances built for the three relayed actions register a local receiver in the constructor, and
 * release it after the receiver settles the call or when no one takes the command.
 */
package egnc.moh.base.web.trtc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvolor.core.trtc.net.IVideoProvider;
import com.welvolor.core.trtcroom.room.TRTCVideoRoomActivity;
import com.welvolor.core.trtcroom.util.TRTCPermissionManager;
import com.welvolor.log.EvydLog;

import egnc.moh.base.utils.eventlog.manager.LogReportUtils;
import egnc.moh.base.web.executor.ActionExecutor;
import egnc.moh.base.web.executor.CallBackContextManager;
import egnc.moh.base.web.executor.CallbackContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TrtcBridge extends ActionExecutor implements DefaultLifecycleObserver {

    /**
     * Used as the source field in every logEvent report and as the caller tag passed to the
     * permission check.
     */
    private static final String LOG_EVENT_SOURCE = "TrtcBridge";

    private static final String TAG = "TrtcBridge";

    public TrtcBridge(Activity activity, String action, JSONObject args, CallbackContext callBack) {
        super(activity, action, args, callBack);
        // Only the three relayed actions need the result receiver; every other action returns here
        // without registering it.
        if (!"showToast".equals(action) && !"closeToast".equals(action) && !"hide".equals(action)) {
            return;
        }
        IntentFilter filter = new IntentFilter("result_callback");
        // Toast and hide calls register their own receiver. It is unregistered once the call is
        // settled, or in the process-lifecycle onDestroy, which is observed only for the activity named below.
        LocalBroadcastManager.getInstance(getActivity().getApplication()).registerReceiver(receiver, filter);
        if (activity.getClass().getSimpleName().equals("MyCordovaActivity")) {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }
    }

    /**
     * Unregisters the receiver when the observed lifecycle reports destruction. release does the
     * same and also stops observing.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        LocalBroadcastManager.getInstance(getActivity().getApplication()).unregisterReceiver(receiver);
    }

    /**
     * Runs once a relayed call is settled. After unregistering, this instance ignores further
     * results. Removing an observer that was never added does nothing, so this is fine for
     * activities that were not observed.
     */
    private void release(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no message extra is dropped, and the call keeps waiting.
            String message = intent.getStringExtra("message");
            if (message == null) {
                Log.d(TAG, "invalid msg");
                return;
            }
            // A result settles only the call it names (callbackId), and only while that call is unanswered.
            if (!getCallBack().getCalledId().equals(intent.getStringExtra("callbackId"))
                    || CallBackContextManager.getCallBack(getCallBack().getCalledId(), false) == null) {
                return;
            }
            // The room reports success as code 1. A missing code defaults to -1, so a code of 0
            // and no code at all both lead to error.
            int errCode = intent.getIntExtra("code", -1);
            CallbackContext callbackContext = getCallBack();
            // Each known message answers with success or error text naming its action, then
            // releases the receiver. An unknown message leaves the call open and the receiver
            // registered.
            switch (message) {
                case "showToast":
                    if (errCode == 1) {
                        callbackContext.success("showToast success");
                    } else {
                        callbackContext.error("showToast failure");
                    }
                    release(context);
                    break;
                case "closeToast":
                    if (errCode == 1) {
                        callbackContext.success("closeToast success");
                    } else {
                        callbackContext.error("closeToast failure");
                    }
                    release(context);
                    break;
                case "hide":
                    if (errCode == 1) {
                        callbackContext.success("hide success");
                    } else {
                        callbackContext.error("hide failure");
                    }
                    release(context);
                    break;
            }
        }
    };

    /**
     * Nothing is reported when no video provider is registered. The caller's map is copied
     * (shallow copy), so passing null is allowed and later changes to the caller's map do not
     * reach the report. Each report holds source, state, action and data under the fixed act name
     * below.
     */
    private void logEvent(String state, String action, Map<String, Object> data) {

        IVideoProvider iVideoProvider = IVideoProvider.getVideoProvider();

        if (iVideoProvider == null) {
            return;
        }

        Map<String, Object> _data;

        if (data != null) {
            _data = new HashMap<>(data);
        } else {
            _data = new HashMap<>();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("source", LOG_EVENT_SOURCE);
        params.put("state", state);
        params.put("action", action);
        params.put("data", _data);

        String act = "VC_Video";

        iVideoProvider.logReport4vc(act, params);

    }

    /**
     * Answers -2 when there is no activity. Otherwise the permission check leads to one of four
     * outcomes. If all are granted, the room opens with this call's id code as the request code,
     * so handleResult can match it. A camera or microphone settings prompt answers -3 if the user
     * goes to settings, or -4 if they cancel. A denial answers -5.
     */
    private void show(CallbackContext callbackContext, String action, int roomId, String userId, int sdkAppId, String userSig, String orderId) {
        logEvent("show", "start", null);

        Context context = getActivity();

        if (context == null) {
            callbackContext.error(-2);
            return;
        }

        TRTCPermissionManager.getInstance().checkPermissions(context, LOG_EVENT_SOURCE, new TRTCPermissionManager.PermissionCallback() {
            @Override
            public void onAllPermissionsGranted() {
                logEvent("checkPermissionsResult", "allGranted", null);
                // The app id goes to the room as a string, while the room id stays an int. The
                // remaining extras are fixed room options.
                Intent intent = new Intent(context, TRTCVideoRoomActivity.class);
                intent.putExtra("room_id", roomId);
                intent.putExtra("user_id", userId);
                intent.putExtra("user_sig", userSig);
                intent.putExtra("sdk_app_id", String.valueOf(sdkAppId));
                intent.putExtra("order_id", orderId);
                intent.putExtra("app_scene", 0);
                intent.putExtra("auto_audio_volumeType", 0);
                intent.putExtra("EarpieceMode", false);
                intent.putExtra("auto_received_audio", true);
                // If the activity is gone by the time the permissions resolve, no room opens, but
                // the jump event is still logged below.
                if (getActivity() != null) {
                    getActivity().startActivityForResult(intent, getCallBack().getIdCode());
                }
                Map<String, Object> params = new HashMap<>();
                params.put("roomId", roomId);
                params.put("orderId", orderId);
                logEvent("jumpToVideoRoom", null, params);
            }


            @Override
            public void onShowCameraSettingsDialog() {
                logEvent("onShowCameraSettingsDialog", "show", null);
                TRTCPermissionManager.getInstance().showSettingsDialog(context,
                        "camera_settings", new TRTCPermissionManager.OnGotoSettingsCallback() {
                            @Override
                            public void onResult(boolean ready) {
                                if (ready) {
                                    logEvent("onShowCameraSettingsDialog", "jump", null);
                                    TRTCPermissionManager.getInstance().gotoSettings(context);
                                    // Going to settings still answers with an error code, because
                                    // this call did not open the room.
                                    callbackContext.error(-3);
                                } else {
                                    logEvent("onShowCameraSettingsDialog", "cancel", null);
                                    callbackContext.error(-4);
                                }
                            }
                        });
            }

            @Override
            public void onShowMicrophoneSettingsDialog() {
                logEvent("onShowMicrophoneSettingsDialog", "show", null);
                TRTCPermissionManager.getInstance().showSettingsDialog(context,
                        "audio_settings", new TRTCPermissionManager.OnGotoSettingsCallback() {
                            @Override
                            public void onResult(boolean ready) {
                                if (ready) {
                                    logEvent("onShowMicrophoneSettingsDialog", "jump", null);
                                    TRTCPermissionManager.getInstance().gotoSettings(context);
                                    callbackContext.error(-3);
                                } else {
                                    logEvent("onShowMicrophoneSettingsDialog", "cancel", null);
                                    callbackContext.error(-4);
                                }
                            }
                        });
            }

            @Override
            public void onPermissionDenied() {
                logEvent("checkPermissionsResult", "denied", null);
                callbackContext.error(-5);
            }
        });
    }

    /**
     * Logs every call before dispatching it. When args hold userSig, the log gets a copy with
     * userSig removed, while the original args still feed the action. Unknown actions return
     * false.
     */
    @Override
    protected boolean execute(Activity activity, String action, JSONObject args, CallbackContext callBack) throws Exception {
        EvydLog.d(TAG, "cordova--->" + TAG + ".execute-->action:" + action + " callbackId:" + callBack.getCalledId(), null);
        HashMap<String, Object> log = new HashMap<>();
        log.put("type", "start_connect");
        log.put("h5_bridge", action);
        Object logArgs = args;
        if (args != null && args.has("userSig")) {
            JSONObject copy = new JSONObject(args.toString());
            copy.remove("userSig");
            logArgs = copy;
        }
        log.put("params", logArgs);
        LogReportUtils.getInstance().addDefaultLog("trtc", new HashMap<>(), log);
        Map<String, Object> params;
        switch (action) {
            case "show":
                // Missing fields fall back through optInt and optString to 0 or an empty string,
                // and the room is still opened with those values.
                int roomId = args.optInt("roomId");
                String userId = args.optString("userId");
                int sdkAppId = args.optInt("sdkAppId");
                String userSig = args.optString("userSig");
                String orderId = args.optString("orderId");

                params = new HashMap<>();
                params.put("roomId", roomId);
                params.put("userId", userId);
                params.put("sdkAppId", sdkAppId);
                // The event log only records whether a signature was given: "***" if it was, empty
                // if not.
                params.put("userSig", userSig.isEmpty() ? "" : "***");
                params.put("orderId", orderId);

                logEvent("execute", "show", params);
                show(callBack, action, roomId, userId, sdkAppId, userSig, orderId);
                return true;
            case "showToast":
            case "closeToast":
            case "hide":
                //通过广播向WebVC发送指令
                Intent intent = new Intent("from_cordova_commands");
                intent.putExtra("command", action);
                // The receiver only accepts a reply that carries this same callbackId.
                intent.putExtra("callbackId", callBack.getCalledId());
                // sendBroadcast returns false when no registered receiver matches the intent.
                if (!LocalBroadcastManager.getInstance(getActivity().getApplication()).sendBroadcast(intent)) {
                    // No video room is open to take the command, so no result will follow; the
                    // call is answered at once, as before.
                    release(getActivity().getApplication());
                    callBack.success(action);
                    return true;
                }
                // The result arrives later on "result_callback" and settles this call.
                return true;
            // Returns true at once; this branch never answers through the callback.
            case "showSystemAuthPage":
                showSystemAuthPage(getActivity());
                return true;
        }
        return false;
    }

    /**
     * Every result is logged first. The call succeeds with an empty map only when the request code
     * matches this call's id code and the room returned result code 1. Any other pair, including a
     * cancelled room, answers "unknow error".
     */
    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        HashMap<String, Object> log = new HashMap<>();
        log.put("type", "handleResult");
        log.put("requestCode", requestCode);
        log.put("resultCode", resultCode);
        LogReportUtils.getInstance().addDefaultLog("trtc", new HashMap<>(), log);

        if (requestCode == getCallBack().getIdCode() && resultCode == 1) {
            HashMap<String, Object> map = new HashMap<>();
            getCallBack().success(map);
        } else {
            getCallBack().error("unknow error");
        }
    }


    /**
     * 获取手机厂商
     */
    private static String getMobileType() {
        // The manufacturer string is used exactly as the build reports it; the comparisons below
        // are case-sensitive.
        return android.os.Build.MANUFACTURER;
    }


    //系统--允许弹出  权限设置界面
    public static void showSystemAuthPage(Context context) {
        // Picks an auto-start or permission screen by exact manufacturer name. An unrecognised
        // name, or one in different case, falls through to this app's details page in system
        // settings.
        Intent mIntent = new Intent();
        try {
            // NEW_TASK lets the screen start even when the given context is not an activity.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = null;
            EvydLog.e("AutoStartPage", "******************当前手机型号为：" + getMobileType(), null);

            if (getMobileType().equals("Xiaomi")) {//小米
                comp = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (getMobileType().equals("Letv")) {//乐视
                mIntent.setAction("com.letv.android.permissionautoboot");
            } else if (getMobileType().equals("samsung")) {//三星
                comp = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
            } else if (getMobileType().equals("HUAWEI")) {//华为
                // The screen path depends on the exact API level. Levels 23 and 24 share one path,
                // and 26 and 28 each have their own. Every other level uses the same path as 23
                // and 24.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M || Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    comp = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    comp = ComponentName.unflattenFromString("com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity");
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                    comp = ComponentName.unflattenFromString("com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                } else {
                    comp = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
                }
            } else if (getMobileType().equals("vivo")) {//vivo
                comp = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            } else if (getMobileType().equals("Meizu")) {//魅族
                comp = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
            } else if (getMobileType().equals("OPPO")) {//OPPO
                comp = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else if (getMobileType().equals("ulong")) {//酷派
                comp = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            } else {//其他手机厂--应用信息界面
                mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                mIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            // Branches that set only an action leave comp null, and setComponent(null) lets the
            // intent resolve by its action and data instead.
            mIntent.setComponent(comp);
            context.startActivity(mIntent);
        } catch (Exception e) {//抛出异常就直接打开设置页面
            // An exception from a vendor screen that cannot be started ends up here and opens the
            // general settings page.
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

}
