/*
 * Bridges JavaScript calls from a Cordova page to a native video room screen and to system
 * settings pages. execute stores each call's CallbackContext by callback id, then launches the
 * room activity for "show", broadcasts a command on the app-local bus for "showToast",
 * "closeToast" and "hide", or opens a settings page. Replies to broadcast commands arrive as
 * "result_callback" broadcasts, which the receiver matches to a stored callback by callbackId and
 * resolves by their code. The "show" outcome comes back through onActivityResult instead. The
 * receiver is registered in initialize and unregistered in onDestroy, which also clears the stored
 * callbacks.
 */
package com.quanovo.trtc;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvolor.core.trtcroom.room.TRTCVideoRoomActivity;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TrtcBridge extends CordovaPlugin {
	private static final String TAG = "TrtcBridge";
	/**
	 * Maps callback id to its CallbackContext and is read and written only under its own lock.
	 * Entries are added for every action and removed only by the clear in onDestroy.
	 */
	private final HashMap<String, CallbackContext> hashMap = new HashMap<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "message" extra are dropped before any callback lookup.
			String msg = intent.getStringExtra("message");
			if (msg == null) {
				Log.d(TAG, "invalid msg");
				return;
			}
			// Code 1 means success; a missing code defaults to -1 and so counts as failure. For
			// example, message "hide" with code 0 ends in error "hide failure".
			int code = intent.getIntExtra("code", -1);
			String cbid = intent.getStringExtra("callbackId");
			CallbackContext cc;
			synchronized (hashMap) {
				cc = hashMap.get(cbid);
			}
			// Each known message resolves the stored callback with "<message> success" or
			// "<message> failure"; any other message leaves the callback untouched.
			switch (msg) {
				case "closeToast":
					if (code == 1) {
						cc.success("closeToast success");
					} else {
						cc.error("closeToast failure");
					}
					break;
				case "showToast":
					if (code == 1) {
						cc.success("showToast success");
					} else {
						cc.error("showToast failure");
					}
					break;
				case "hide":
					if (code == 1) {
						cc.success("hide success");
					} else {
						cc.error("hide failure");
					}
					break;
				default:
					break;
			}
		}
	};


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Listens only for "result_callback" on the app-local bus, which is where replies to
		// broadcast commands arrive.
		IntentFilter intentFilter = new IntentFilter("result_callback");
		LocalBroadcastManager.getInstance(cordova.getContext()).registerReceiver(receiver, intentFilter);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		String callbackId = callbackContext.getCallbackId();
		Log.d(TAG, "cordova--->TrtcBridge.execute-->action:" + action + " callbackId:" + callbackId);

		// Stored before dispatch so that a later reply broadcast carrying this id can find the
		// callback.
		synchronized (hashMap) {
			hashMap.put(callbackId, callbackContext);
		}

		switch (action) {
			case "show":
				// Arguments are read in order: room id, user id, SDK app id, user signature. The
				// opt methods yield 0 or an empty string for a missing element instead of
				// throwing.
				int roomId = args.optInt(0);
				String userId = args.optString(1);
				int sdkAppId = args.optInt(2);
				String userSig = args.optString(3);
				show(callbackContext, action, roomId, userId, sdkAppId, userSig);
				return true;
			case "showToast":
			case "closeToast":
			case "hide":
				// The callbackId extra lets whoever handles the command echo it back in its
				// "result_callback" reply.
				Intent intent = new Intent("from_cordova_commands");
				intent.putExtra("command", action);
				intent.putExtra("callbackId", callbackContext.getCallbackId());
				// sendBroadcast returns false when no registered receiver matches the intent.
				if (!LocalBroadcastManager.getInstance(cordova.getContext()).sendBroadcast(intent)) {
					// No video room is open to take the command, so no outcome will follow; the
					// call is answered at once, as before.
					callbackContext.success(action);
					return true;
				}
				// No answer is sent here and the callback is kept open; the outcome comes later
				// through the receiver, keyed by callbackId.
				PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
				pending.setKeepCallback(true);
				callbackContext.sendPluginResult(pending);
				return true;
			case "showSystemAuthPage":
				showSystemAuthPage(cordova.getActivity());
				return true;
			default:
				// An unknown action gets error -1 on its callback, and false is returned to
				// Cordova.
				callbackContext.error(-1); // -1 未知动作
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (hashMap) {
			hashMap.clear();
		}
		LocalBroadcastManager.getInstance(cordova.getContext()).unregisterReceiver(receiver);
	}

	/**
	 * Callback of the latest "show" call, answered in onActivityResult; a second "show" replaces
	 * it.
	 */
	private CallbackContext backupCC;

	private void show(CallbackContext cc, String action, int roomId, String userId, int sdkAppId, String userSig) {
		// Makes Cordova deliver the result of this launch to this plugin's onActivityResult.
		cordova.setActivityResultCallback(this);
		backupCC = cc;

		Activity activity = cordova.getActivity();
		if (activity == null) {
			cc.error(-2); // -2 没有 activity
			return;
		}

		Intent intent = new Intent(activity, TRTCVideoRoomActivity.class);
		intent.putExtra("room_id", roomId);
		intent.putExtra("user_id", userId);
		intent.putExtra("user_sig", userSig);
		// The SDK app id is passed as a string, while the room id stays an int.
		intent.putExtra("sdk_app_id", String.valueOf(sdkAppId));
		intent.putExtra("app_scene", 0);
		intent.putExtra("auto_audio_volumeType", 0);
		intent.putExtra("EarpieceMode", false);
		intent.putExtra("auto_received_audio", true);
		// Request code 1 is the value onActivityResult checks for.
		cordova.startActivityForResult(this, intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 together with result code 1 resolves the callback; any other result
		// sends no answer.
		if (backupCC != null && requestCode == 1 && resultCode == 1) {
			backupCC.success();
		}
	}

	private static String getMobileType() {
		return Build.MANUFACTURER;
	}

	/**
	 * Chooses an auto-start settings screen by an exact, case-sensitive match on
	 * Build.MANUFACTURER, then starts it from a new task. An unmatched maker gets this package's
	 * app details page, and any exception thrown while building or starting the intent falls back
	 * to the general settings screen.
	 */
	public static void showSystemAuthPage(Context context) {
		Intent intent = new Intent();
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			//设置一个Flag ,默认的这个Flag 是在当前的任务栈里面开启Activity ,
			// 设置这个Flag 它就会在一个新的task任务栈里面开启Activity

			ComponentName comp = null;
			Log.e("AutoStartPage", "******************当前手机型号为：" + getMobileType());

			//小米手机跳转至自启动管理
			if (getMobileType().equals("Xiaomi")) {
				comp = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");//自启管理界面

			} //乐视手机跳转至自启动管理
			else if (getMobileType().equals("Letv")) {
				// This branch sets only an action, so comp stays null and the intent is resolved
				// by that action.
				intent.setAction("com.letv.android.permissionautoboot");

			}
			else if (getMobileType().equals("samsung")) {
				comp = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");

			}//华为手机跳转至自启动管理
			else if (getMobileType().equals("HUAWEI")) {
				// For this maker the target component depends on the exact API level: 23 or 24,
				// 26, 28, or anything else.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M ||
						Build.VERSION.SDK_INT == Build.VERSION_CODES.N
				) {
					comp = ComponentName.unflattenFromString("com.huawei.systemmanager/" +
							".startupmgr.ui.StartupNormalAppListActivity");
				} else {
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
						comp = ComponentName.unflattenFromString("com.huawei.systemmanager/" +
								".appcontrol.activity.StartupAppControlActivity");
					} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
						comp = ComponentName
								.unflattenFromString("com.huawei.systemmanager.startupmgr.ui" +
										".StartupNormalAppListActivity");
					} else {
						comp = ComponentName.unflattenFromString("com.huawei.systemmanager/" +
								".startupmgr.ui.StartupNormalAppListActivity");
					}
				}
			}
			else if (getMobileType().equals("vivo")) {
				comp = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
			} else if (getMobileType().equals("Meizu")) {
				comp = ComponentName.unflattenFromString("com.meizu.safe/" +
						".permission.PermissionMainActivity");
			} else if (getMobileType().equals("OPPO")) {
				comp = ComponentName.unflattenFromString("com.oppo.safe/" +
						".permission.startup.StartupAppListActivity");
			} else if (getMobileType().equals("ulong")) { //酷派手机
				comp = new ComponentName("com.yulong.android.coolsafe", ".ui" +
						".activity.autorun.AutoRunListActivity");
			} else {
				//其他机型跳转至应用详情页
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					// The FROYO branch below can only run on API 8 or lower, since every newer
					// level takes this branch.
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", context.getPackageName(), null);
					intent.setData(uri);

				} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.setClassName("com.android.settings",
							"com.android.settings.InstalledAppDetails");
					intent.putExtra("com.android.settings.ApplicationPkgName",
							context.getPackageName());
				}
			}
			// A null comp leaves the intent to be resolved by its action, as for the app details
			// page; a non-null comp makes it explicit.
			intent.setComponent(comp);
			context.startActivity(intent);

		} catch (Exception e) {
			// Reached, for example, when the chosen component is not installed and startActivity
			// throws ActivityNotFoundException.
			context.startActivity(new Intent(Settings.ACTION_SETTINGS)); // 都不行只能进入设置
		}
	}

}
