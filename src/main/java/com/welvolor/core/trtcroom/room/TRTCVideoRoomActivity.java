/*
 * Runs a video-call screen on the TRTC SDK. onCreate reads the room, user and audio options from
 * the launching Intent, builds the room parameters, creates the SDK managers and asks the view
 * model to answer the call; only a successful answer leads on to enterRoom. After that, SDK
 * callbacks and the view model's member updates feed the shared video layout manager through
 * updateMainVideoView and updateUIForRoomState, which pick the main picture, the button set for
 * the current orientation, the waiting screen and the call timer. Requests to leave go to the view
 * model's leaveVC when the model exists, and teardown runs from the shouldExitRoom observer as
 * exitRoom then finish. A full-screen button forces one orientation, and an
 * OrientationEventListener hands control back to the sensor once the user turns the device by
 * hand.
 */
package com.welvolor.core.trtcroom.room;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.blankj.utilcode.util.ToastUtils;
import com.welvolor.core.trtc.net.IVideoProvider;
import com.welvolor.core.trtc.util.TrtcEdgeToEdgeFitUtil;
import com.welvolor.core.trtcroom.room.widget.videolayout.TRTCVideoRoomLayoutManager;
import com.welvolor.log.EvydLog;
import com.welvolor.log.ExceptionUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.tencent.liteav.demo.trtc.R;
import com.tencent.liteav.sdkadapter.ConfigHelper;
import com.tencent.liteav.sdkadapter.TRTCCloudManager;
import com.tencent.liteav.sdkadapter.beauty.TRTCBeautyKit;
import com.tencent.liteav.sdkadapter.bgm.TRTCBgmManager;
import com.tencent.liteav.sdkadapter.feature.AudioConfig;
import com.tencent.liteav.sdkadapter.feature.VideoConfig;
import com.tencent.liteav.sdkadapter.remoteuser.RemoteUserConfigHelper;
import com.tencent.liteav.sdkadapter.remoteuser.TRTCRemoteUserManager;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity acts as the view callback for both SDK wrapper managers (initTRTCSDK passes itself
 * to each) and as a player listener. The room callbacks below first call the base class and then
 * update the layout and the view model.
 */
public class TRTCVideoRoomActivity extends BaseCloudManagerListenerActivity implements View.OnClickListener, TRTCCloudManager.IView, TRTCRemoteUserManager.IView, ITXLivePlayListener {

    /**
     * Intent extra keys. onCreate reads the scene, ids, signature, role and audio/video options
     * through the matching keys and falls back to a default when an extra is absent.
     */
    public static final String KEY_APP_SCENE = "app_scene";
    public static final String KEY_AUDIO_EARPIECEMODE = "EarpieceMode";
    public static final String KEY_AUDIO_VOLUMETYOE = "auto_audio_volumeType";
    public static final String KEY_CUSTOM_CAPTURE = "custom_capture";
    public static final String KEY_ORDER_ID = "order_id";
    public static final String KEY_RECEIVED_AUDIO = "auto_received_audio";
    public static final String KEY_RECEIVED_VIDEO = "auto_received_video";
    public static final String KEY_ROLE = "role";
    public static final String KEY_ROOM_ID = "room_id";
    public static final String KEY_SCREEN_CAPTURE = "screen_capture";
    public static final String KEY_SDK_APP_ID = "sdk_app_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_SIG = "user_sig";
    public static final String KEY_VIDEO_FILE_PATH = "file_path";

    /**
     * Sent as the "source" field of every report built in logEvent, while TAG names the local log
     * file entries.
     */
    private static final String LOG_REPORT_SOURCE = "TRTCVideoRoomActivity";

    private static final String TAG = "TRTCVideoRoomActivity_LOG";

    /**
     * The only action the receiver is registered for; the broadcast's "TYPE" extra then selects
     * one of the three commands below.
     */
    private static final String BROADCAST_NOTIFICATION_NAME = "videoRoomNotification";
    private static final String SHOW_TOASTNOTIFICATIONNAME = "SHOWTOASTNOTIFICATIONNAME";
    private static final String CLOSE_TOASTNOTIFICATIONNAME = "CLOSETOASTNOTIFICATIONNAME";
    private static final String CLOSE_VC_NOTIFICATION_NAME = "CLOSEVCNOTIFICATIONNAME";

    // 关闭房间的原因
    private static final int CLOSE_REASON_LEAVE_VC = 99010;
    /**
     * Each exit path passes its own code from this set, so the closeReason that exitRoom logs
     * identifies which path ended the call.
     */
    private static final int CLOSE_REASON_ANSWER_VC_FAILED = 99012;
    private static final int CLOSE_REASON_ENTER_ROOM_FAILED = 99013;
    private static final int CLOSE_REASON_TRTC_ERROR = 99014;
    private static final int CLOSE_REASON_BROADCAST_VC = 99015;
    private static final int CLOSE_REASON_EXIT_ROOM_CALLBACK = 99017;
    private static final int CLOSE_REASON_USER_BACK_PRESSED = 99040;

    /**
     * Passed to setResult in exitRoom; the value 1 equals Activity.RESULT_FIRST_USER, so the
     * caller sees a custom result rather than OK or CANCELED.
     */
    private static final int VIDEO_CALL_RESULT_HANGUP = 1;

    private int mAppScene;
    private TRTCBgmManager mBgmManager;
    private ProgressDialog mLoadingDialog;
    private Handler mMainHandler;
    private TRTCCloud mTRTCCloud;
    private TRTCCloudManager mTRTCCloudManager;
    private TRTCCloudDef.TRTCParams mTRTCParams;
    private TRTCRemoteUserManager mTRTCRemoteUserManager;
    private TRTCVideoRoomLayoutManager mTRTCVideoLayout;
    private TRTCVideoRoomViewModel mViewModel;
    /**
     * Set to the chosen main-picture user by updateMainVideoView and to any non-null user whose
     * stream turns available in onVideoChange; updateMainVideoView also logs it.
     */
    private String mMainUserId = "";
    /**
     * Both mOrderId and mRoomId come from the Intent in onCreate and are handed to the view model
     * in initViewModel.
     */
    private String mOrderId = "";
    private int mRoomId = 0;
    /**
     * Passed to initTRTCManager; both default to true when the caller sets no extra.
     */
    private boolean mReceivedVideo = true;
    private boolean mReceivedAudio = true;
    /**
     * Applied through setSystemVolumeType in initTRTCSDK and again in enterRoom.
     */
    private int mVolumeType = 0;
    /**
     * When true, initTRTCSDK stores it in the shared audio config and turns hands-free playback
     * off.
     */
    private boolean mIsAudioEarpieceMode = false;

    /**
     * Makes the status and navigation bars transparent while keeping content inside the system
     * windows, then adjusts the window for the current orientation. onConfigurationChanged calls
     * it again so the bars are re-applied after each rotation.
     */
    private void initImmersionBar() {
        ImmersionBar.with(this).navigationBarColor(android.R.color.transparent).statusBarColor(android.R.color.transparent).fitsSystemWindows(true).init();
        TrtcEdgeToEdgeFitUtil.INSTANCE.fitNativeWithOrientation(this.getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTRTCParams is still null here; logEvent checks for that and omits the room id.
        logEvent("activityCreate", null, null);
        initImmersionBar();

        // The receiver is registered as not exported and is unregistered in onDestroy, so each
        // create/destroy pair adds and removes exactly one registration.
        receiver = new VideoRoomReceiver();
        receiverFlags = Context.RECEIVER_NOT_EXPORTED;
        IntentFilter intentFilter = new IntentFilter(BROADCAST_NOTIFICATION_NAME);
        // Below API 33 the platform ignores the flag; ContextCompat then guards the receiver with
        // the app's own signature permission, so other apps cannot reach it there either.
        ContextCompat.registerReceiver(this, receiver, intentFilter, receiverFlags);

        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(R.style.BeautyTheme);
        Intent intent = getIntent();
        mAppScene = intent.getIntExtra(KEY_APP_SCENE, 0);
        String sdkAppIdStr = intent.getStringExtra(KEY_SDK_APP_ID);
        mRoomId = intent.getIntExtra(KEY_ROOM_ID, 0);
        mOrderId = intent.getStringExtra(KEY_ORDER_ID);
        String userId = intent.getStringExtra(KEY_USER_ID);
        String userSig = intent.getStringExtra(KEY_USER_SIG);
        // With no role extra the user is treated as anchor, which makes enterRoom start the camera
        // preview and the microphone.
        int role = intent.getIntExtra(KEY_ROLE, TRTCCloudDef.TRTCRoleAnchor);

        EvydLog.d2File(TAG,String.format("sdkAppId:%s,roomId:%d,orderId:%s,userId:%s,role:%d, appScene:%d",
                sdkAppIdStr, mRoomId, mOrderId, userId, role, mAppScene));

        mReceivedVideo = intent.getBooleanExtra(KEY_RECEIVED_VIDEO, true);
        mReceivedAudio = intent.getBooleanExtra(KEY_RECEIVED_AUDIO, true);
        mVolumeType = intent.getIntExtra(KEY_AUDIO_VOLUMETYOE, 0);
        mIsAudioEarpieceMode = intent.getBooleanExtra(KEY_AUDIO_EARPIECEMODE, false);
        EvydLog.d2File(TAG, "onCreate, intent.getIntExtra  mVolumeType " + mVolumeType);
        //默认开启不混流。
        ConfigHelper.getInstance().getVideoConfig().setCurIsMix(false);
        // sdkAppId stays 0 when the string is null, empty or not a number. For example, "abc" logs
        // an error and keeps 0, while "123" parses to 123.
        int sdkAppId = 0;
        if (!TextUtils.isEmpty(sdkAppIdStr)) {
            try {
                sdkAppId = Integer.parseInt(sdkAppIdStr);
            } catch (NumberFormatException e) {
                EvydLog.e2File(TAG,"Invalid sdkAppIdStr: " + sdkAppIdStr);
            }
        }

        // The role is assigned after construction; enterRoom later branches on it to decide
        // whether to publish.
        mTRTCParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, mRoomId, "", "");
        mTRTCParams.role = role;

        // Keeps the display awake for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trtc_activity_video_room);

        // The view model is created before the SDK and before answerVC. Its LiveData observers are
        // bound to this activity, so they only become active once it reaches STARTED. A result
        // posted during onCreate is therefore delivered after initViews has set mTRTCVideoLayout,
        // which enterRoom needs.
        initViewModel();
        initTRTCSDK();

        if (mViewModel != null) {
            mViewModel.answerVC();
        }

        initViews();

        // The sensor decides orientation from now on; isPortrait is seeded from the current
        // configuration because no onConfigurationChanged has arrived yet.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * ViewModelProvider(this) returns the model scoped to this activity, and initParams gives it
     * the order, room and own user id that its member lookups use.
     */
    private void initViewModel() {
        mViewModel = new ViewModelProvider(this).get(TRTCVideoRoomViewModel.class);
        mViewModel.initParams(mOrderId, mRoomId, mTRTCParams.userId);

        // Each member update refreshes the names on existing tiles first, then the button and
        // waiting state, then the main picture and tile order.
        mViewModel.getRoomMembersUpdated().observe(this, data -> {
            EvydLog.d2File(TAG, "onRoomMembersUpdated");
            updateAllUsersDisplayNameOnly();

            updateUIForRoomState("onRoomMembersUpdated");
            updateMainVideoView("onRoomMembersUpdated");
        });

        // A null reason is ignored; any other value tears the room down and closes the screen with
        // that reason.
        mViewModel.getShouldExitRoom().observe(this, closeReason -> {
            if (closeReason != null) {
                exitRoom(closeReason);
                finish();
            }
        });

        // The result is a pair: the first value is the success flag and the second an optional
        // error message.
        mViewModel.getAnswerVCResult().observe(this, result -> {
            if (result == null) {
                return;
            }
            Boolean success = result.getFirst();
            String errorMsg = result.getSecond();

            Map<String, Object> logData = makeAnEmptyMap();
            logData.put("success", success);
            logData.put("errorMsg", errorMsg);
            logEvent("getAnswerVCResultOnChanged", null, logData);

            // Success continues to enterRoom. Failure shows a non-empty message as a toast and
            // leaves with CLOSE_REASON_ANSWER_VC_FAILED.
            if (success) {
                EvydLog.d2File(TAG, "answerVC success, proceed with initialization");
                onAnswerVCSuccess();
            } else {
                EvydLog.d2File(TAG, "answerVC failed, errorMsg=" + errorMsg);
                if (errorMsg != null && !errorMsg.isEmpty()) {
                    ToastUtils.showLong(errorMsg);
                }
                if (mViewModel != null) {
                    mViewModel.leaveVC(CLOSE_REASON_ANSWER_VC_FAILED);
                } else {
                    exitRoom(CLOSE_REASON_ANSWER_VC_FAILED);
                    finish();
                }
            }
        });
    }

    /**
     * Reached only from the answer-result observer, so the SDK room is never entered before the
     * call has been answered.
     */
    private void onAnswerVCSuccess() {
        EvydLog.d(TAG, "answerVC 成功，开始初始化", null);
        enterRoom();
    }

    /**
     * An anchor starts the camera preview and microphone and marks video, publishing and audio as
     * enabled in the shared config; any other role marks all three as disabled and captures
     * nothing. The outcome of mTRTCCloudManager.enterRoom arrives later in onEnterRoom.
     */
    private void enterRoom() {
        VideoConfig videoConfig = ConfigHelper.getInstance().getVideoConfig();
        AudioConfig audioConfig = ConfigHelper.getInstance().getAudioConfig();

        // 设置使用音频模式
        mTRTCCloudManager.setSystemVolumeType(mVolumeType);

        if (mTRTCParams.role == TRTCCloudDef.TRTCRoleAnchor) {
            EvydLog.d(TAG, "enterRoom-->RoleAnchor", null);
            //开启本地预览
            startLocalPreview();
            videoConfig.setEnableVideo(true);
            videoConfig.setPublishVideo(true);

            //开启本地mic采集
            mTRTCCloudManager.startLocalAudio();
            audioConfig.setEnableAudio(true);
            //设置主播的本地预览view的点击事件
            localVideoView.setOnClickListener(this);
        } else {
            EvydLog.d(TAG, "enterRoom-->No RoleAnchor", null);
            videoConfig.setEnableVideo(false);
            audioConfig.setEnableAudio(false);
            videoConfig.setPublishVideo(false);
        }

        // Ear monitoring follows whatever the shared audio config holds, for either role.
        mTRTCCloudManager.enableEarMonitoring(audioConfig.isEnableEarMonitoring());
        mTRTCCloudManager.enterRoom();
    }

    //退出房间
    private void exitRoom(int closeReason) {
        EvydLog.d2File(TAG, "exitRoom closeReason :" + closeReason);
        Map<String, Object> logData = makeAnEmptyMap();
        logData.put("closeReason", closeReason);
        logEvent("exitRoom","", logData);

        stopLocalPreview();
        if (mViewModel != null && mViewModel.getRoomMemberMap().getValue() != null) {
            for (String userId : mViewModel.getRoomMemberMap().getValue().keySet()) {
                // The own id is skipped because stopLocalPreview has already recycled those views.
                if (userId != null && !userId.equals(mTRTCParams.userId)) {
                    recyclerCloudView(userId);
                    EvydLog.d2File(TAG, "exitRoom: recyclerCloudViewView for userId=" + userId);
                }
            }
        }
        ConfigHelper.getInstance().getAudioConfig().setRecording(false);
        if (mTRTCCloudManager != null) {
            mTRTCCloudManager.exitRoom();
        }
        setResult(VIDEO_CALL_RESULT_HANGUP);
    }


    /**
     * Wires the buttons to onClick, sets up the beauty kit, layout manager, loading dialog and
     * handler, and fills the texts. updateUIForRoomState null-checks these view fields because
     * they are only set here.
     */
    private void initViews() {
        findViewById(R.id.closeBtn).setOnClickListener(this);
        findViewById(R.id.trtc_ib_back).setOnClickListener(this);

        TRTCBeautyKit beautyKit = new TRTCBeautyKit(mTRTCCloud);
        // The beauty kit is built on the same shared SDK instance as the managers, and level 0 is
        // applied to it.
        beautyKit.setBeautyLevel(0);

        // 每次初始化 Activity 时，都需要重新清除单例中的用户视频配置
        RemoteUserConfigHelper.getInstance().clear();

        mTRTCVideoLayout = findViewById(R.id.trtc_video_view_layout);
        mTRTCVideoLayout.setMySelfUserId(mTRTCParams.userId);
        // The layout manager receives this activity as its click listener.
        mTRTCVideoLayout.onFullViewClicked(this);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage("切换中");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so the loading timeout and orientation-restore tasks run on the UI thread.
        mMainHandler = new Handler();
        fullScreenButton = findViewById(R.id.fullScreen);
        fullScreenLandButton = findViewById(R.id.fullScreenLand);
        cameraButton = findViewById(R.id.camera);
        cameraLandButton = findViewById(R.id.cameraLand);
        closeButton = findViewById(R.id.closeBtn);
        closeLandButton = findViewById(R.id.closeBtnLand);
        closeBtnDesc = findViewById(R.id.closeDesc);
        timeText = findViewById(R.id.time);
        landTimeText = findViewById(R.id.land_time);
        waitingRoomLayout = findViewById(R.id.trtc_fl_waiting_room);
        waitingExitButton = findViewById(R.id.trtc_btn_waiting_exit);
        waitingExitLandButton = findViewById(R.id.trtc_btn_waiting_exit_land);
        waitingExitDesc = findViewById(R.id.trtc_tv_waiting_exit_desc);
        singlePersonTip = findViewById(R.id.trtc_tv_waiting_tip);

        fullScreenButton.setOnClickListener(this);
        fullScreenLandButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        cameraLandButton.setOnClickListener(this);
        closeLandButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        waitingExitButton.setOnClickListener(this);
        waitingExitLandButton.setOnClickListener(this);

        if (mViewModel != null) {
            // These texts come through the view model; without a model the layout's own text
            // stays.
            singlePersonTip.setText(mViewModel.getString(this, R.string.hsd_trtc_single_persion_tip));
            closeBtnDesc.setText(mViewModel.getString(this, R.string.trtc_hsd_video_hang_up_btn_title_v2));
            waitingExitDesc.setText(mViewModel.getString(this, R.string.hsd_trtc_single_persion_exit_btn_title));
        }
    }

    //初始化TRTC房间参数
    private void initTRTCSDK() {
        EvydLog.d2File(TAG, "enter initTRTCSDK ");
        mTRTCCloud = TRTCCloud.sharedInstance(this);
        mTRTCCloudManager = new TRTCCloudManager(this, mTRTCCloud, mTRTCParams, mAppScene);

        mTRTCCloudManager.setViewListener(this);
        mTRTCCloudManager.setTRTCListener(this);

        // Remote audio and video reception follow the Intent options read in onCreate.
        mTRTCCloudManager.initTRTCManager(false, mReceivedAudio, mReceivedVideo);
        mTRTCCloudManager.setSystemVolumeType(mVolumeType);

        ConfigHelper.getInstance().getAudioConfig().setAudioEarpieceMode(mIsAudioEarpieceMode);
        if (mIsAudioEarpieceMode) {
            mTRTCCloudManager.enableAudioHandFree(false);
        }

        // The remote user manager shares the same SDK instance and uses the own user id as its mix
        // user id.
        mTRTCRemoteUserManager = new TRTCRemoteUserManager(mTRTCCloud, this, false);
        mTRTCRemoteUserManager.setMixUserId(mTRTCParams.userId);

        mBgmManager = new TRTCBgmManager(mTRTCCloud, mTRTCParams);
        EvydLog.d2File(TAG, "exit initTRTCSDK ");
    }

    /**
     * Every button of both orientation layouts routes here by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The back icon only logs and finishes; unlike the close buttons, it does not go through
        // leaveVC.
        if (id == R.id.trtc_ib_back) {
            logEvent("userClickBack", null, null);
            finish();
        } else if (id == R.id.camera || id == R.id.cameraLand) {
            logEvent("userSwitchCamera", null, null);
            mTRTCCloudManager.switchCamera();
        } else if (id == R.id.fullScreen || id == R.id.fullScreenLand) {
            Map<String, Object> logData = makeAnEmptyMap();
            logData.put("fromPortrait", isPortrait);
            logEvent("userSwitchFullScreen", null, logData);

            // 停止监听，避免竞态条件
            stopOrientationListener();
            // Any pending sensor restore from an earlier click is cancelled so it cannot switch
            // back to sensor mode right after this new forced rotation.
            if (mRestoreSensorRunnable != null) {
                mMainHandler.removeCallbacks(mRestoreSensorRunnable);
                mRestoreSensorRunnable = null;
            }
            mPendingRestoreOrientation = ORIENTATION_UNKNOWN;

            // 标记按钮触发的旋转
            mIsFullscreenButtonTriggered = true;
            mButtonClickStartOrientation = -1; // 重置，待下次监听到有效值时记录

            // 重新启动监听
            startOrientationListener();

            // The request flips to the opposite fixed orientation, which then arrives in
            // onConfigurationChanged. The sensor is only restored by the orientation listener's
            // delayed task.
            if (isPortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (id == R.id.closeBtn || id == R.id.closeBtnLand || id == R.id.trtc_btn_waiting_exit || id == R.id.trtc_btn_waiting_exit_land) {
            if (id == R.id.trtc_btn_waiting_exit) {
                EvydLog.d2File(TAG, "onClick exitBth");
                logEvent("userClickExit", null, null);
            } else if (id == R.id.closeBtnLand) {
                EvydLog.d2File(TAG, "onClick closeBtnLand");
                logEvent("userClickCloseLand", null, null);
            } else if (id == R.id.closeBtn) {
                EvydLog.d2File(TAG, "onClick closeBtn");
                logEvent("userClickClose", null, null);
            }
            if (mViewModel != null) {
                mViewModel.leaveVC(CLOSE_REASON_LEAVE_VC);
            } else {
                exitRoom(CLOSE_REASON_LEAVE_VC);
                finish();
            }
        }
    }

    // 隐藏与显示
    private boolean switchHideFlag = false;
    /**
     * The flag is flipped even when the method returns early for a shared screen in landscape, so
     * the next call works from the flipped value.
     */
    private void switchFlag() {
        switchHideFlag = !switchHideFlag;

        if (isSubAvailable && !isPortrait) {
            return;
        }
        Button closeView = findViewById(R.id.closeBtn);
        closeView.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
        closeView.bringToFront();

        Button returnView = findViewById(R.id.camera);
        returnView.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
        fullScreenButton.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);

        if (isPortrait) {
            closeBtnDesc.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
            timeText.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
        } else {
            if (closeLandButton != null) {
                closeLandButton.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
            }
            if (cameraLandButton != null) {
                cameraLandButton.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
            }
            if (fullScreenLandButton != null) {
                fullScreenLandButton.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
            }
            landTimeText.setVisibility(switchHideFlag ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        Map<String, Object> logData = makeAnEmptyMap();
        logData.put("newConfigIsPortrait", isPortrait);
        logEvent("onConfigurationChanged","", logData);

        initImmersionBar();
        // The work waits for the next global layout so the video layout already has its new size.
        // The listener removes itself, so it runs only once per configuration change.
        mTRTCVideoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mTRTCVideoLayout.changeRotation(isPortrait);
                // The local capture rotation is reset to 0 on every rotation, while the layout
                // manager rotates its views to match the new orientation.
                mTRTCCloudManager.setLocalVideoRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
                updateMainVideoView("onGlobalLayout");
                updateUIForRoomState("onConfigurationChanged");
                mTRTCVideoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // 启动方向监听：全屏按钮触发旋转后，检测用户手动旋转设备并恢复传感器方向
    private void startOrientationListener() {
        // Any earlier listener is disabled first, so at most one listener delivers readings at a
        // time.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }

        // This state machine acts only after a full-screen click. The first valid reading is
        // stored as the start orientation; the first reading that normalizes to a different value
        // clears the click flag and schedules a switch back to sensor mode after 1000 ms. For
        // example, a click in portrait records 10° as 0, and a later reading of 95° normalizes to
        // 90, which differs and starts the restore. Readings after that return early because the
        // flag is cleared.
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 检查 Activity 状态，避免在不稳定状态下操作
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // 只响应全屏按钮触发的旋转
                if (!mIsFullscreenButtonTriggered) {
                    return;
                }

                // 忽略无效方向（设备数据未准备好）
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // 将角度归一化到 0, 90, 180, 270
                int normalizedOrientation = normalizeOrientation(orientation);

                // 首次监听：记录初始方向
                if (mButtonClickStartOrientation == ORIENTATION_UNKNOWN) {
                    mButtonClickStartOrientation = normalizedOrientation;
                    return;
                }

                // 检测与点击时方向的差异（表示用户自己旋转了设备）
                if (normalizedOrientation != mButtonClickStartOrientation) {
                    // 检测到用户自己旋转，清除按钮触发标记
                    mIsFullscreenButtonTriggered = false;
                    mButtonClickStartOrientation = ORIENTATION_UNKNOWN;

                    // 取消之前的恢复任务
                    if (mRestoreSensorRunnable != null) {
                        mMainHandler.removeCallbacks(mRestoreSensorRunnable);
                    }

                    // 延迟恢复传感器方向
                    mPendingRestoreOrientation = normalizedOrientation;
                    // When it runs, the task stops the listener and restores sensor orientation,
                    // then clears its own reference and the pending value so a later click starts
                    // from a clean state.
                    mRestoreSensorRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (mPendingRestoreOrientation != ORIENTATION_UNKNOWN) {
                                stopOrientationListener();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                mRestoreSensorRunnable = null;
                                mPendingRestoreOrientation = ORIENTATION_UNKNOWN;
                            }
                        }
                    };

                    // 延迟 1000ms，确保方向稳定
                    mMainHandler.postDelayed(mRestoreSensorRunnable, 1000);
                } else {
                    // 如果之前有记录的待恢复方向，但当前方向与之不同，需要重置定时器
                    if (mPendingRestoreOrientation != ORIENTATION_UNKNOWN &&
                        normalizedOrientation != mPendingRestoreOrientation) {
                        // 方向在变化，取消之前的定时器，重新开始计时
                        mMainHandler.removeCallbacks(mRestoreSensorRunnable);

                        // 记录新的待恢复方向
                        mPendingRestoreOrientation = normalizedOrientation;

                        // 重新注册延迟任务
                        mRestoreSensorRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mPendingRestoreOrientation != ORIENTATION_UNKNOWN) {
                                    stopOrientationListener();
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    mRestoreSensorRunnable = null;
                                    mPendingRestoreOrientation = ORIENTATION_UNKNOWN;
                                }
                            }
                        };
                        mMainHandler.postDelayed(mRestoreSensorRunnable, 1000);
                    }
                }
            }
        };

        // On devices that cannot detect orientation the listener is never enabled, and the forced
        // orientation stays until the next click.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    // 停止方向监听
    private void stopOrientationListener() {
        // The null check makes repeated calls no-ops, so onDestroy, the restore task and the click
        // handler can all call it.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
    }

    /**
     * Dragging tiles into a new order is turned off while a shared screen is shown and turned back
     * on otherwise.
     */
    private void updatePositionChange() {
        if (isSubAvailable) {
            mTRTCVideoLayout.setEnableChangePosition(false);
        } else {
            mTRTCVideoLayout.setEnableChangePosition(true);
        }
    }

    // loading相关逻辑
    private void showLoading() {
        // Removing the pending timeout before posting restarts the 6000 ms window, so a second
        // call gets the full 6 seconds again.
        EvydLog.d2File(TAG, "showLoading");
        mLoadingDialog.show();
        mMainHandler.removeCallbacks(mLoadingTimeoutRunnable);
        mMainHandler.postDelayed(mLoadingTimeoutRunnable, 6000);
    }

    private void dismissLoading() {
        EvydLog.d2File(TAG, "dismissLoading");
        // Does nothing when the dialog was never created or is not showing, so both the timeout
        // and onEnterRoom can call it.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            return;
        }
        mLoadingDialog.dismiss();
    }

    /**
     * Timeout task posted by showLoading; onDestroy drops it along with everything else on
     * mMainHandler.
     */
    private Runnable mLoadingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissLoading();
        }
    };

    @Override
    public void onBackPressed() {
        logEvent("onBackPressed", "", makeAnEmptyMap());
        if (mViewModel != null) {
            mViewModel.leaveVC(CLOSE_REASON_USER_BACK_PRESSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The timer task is cancelled before the Timer itself, and the Timer is nulled so
        // startTimerIfNeeded becomes a no-op from then on.
        super.onDestroy();
        stopTimer();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // The shared SDK instance is released only for the live scene; for other scenes it stays
        // alive after the managers are destroyed.
        mTRTCCloudManager.destroy();
        mTRTCRemoteUserManager.destroy();
        mBgmManager.destroy();
        if (mAppScene == TRTCCloudDef.TRTC_APP_SCENE_LIVE) {
            TRTCCloud.destroySharedInstance();
        }

        // 停止方向监听
        stopOrientationListener();

        // 清理可能残留的方向恢复检测任务
        if (mRestoreSensorRunnable != null) {
            mMainHandler.removeCallbacks(mRestoreSensorRunnable);
            mRestoreSensorRunnable = null;
        }

        // 清理Handler中残留的消息和任务，防止内存泄漏
        mMainHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * The own preview uses a big-stream view keyed by the own user id and is kept in
     * localVideoView, so enterRoom can attach its click listener.
     */
    private void startLocalPreview() {
        localVideoView = mTRTCVideoLayout.allocCloudVideoView(mTRTCParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        mTRTCCloudManager.setLocalPreviewView(localVideoView);
        mTRTCCloudManager.startLocalPreview();
    }

    private void stopLocalPreview() {
        if (mTRTCCloudManager != null) {
            mTRTCCloudManager.stopLocalPreview();
        }
        // Runs even when the manager is null, so the own views are always returned to the layout.
        recyclerCloudView(mTRTCParams.userId);
    }

    /**
     * A null or empty id is skipped. Otherwise the big, sub and small views for that user are all
     * recycled, whichever of them exists.
     */
    private void recyclerCloudView(String userId) {
        EvydLog.d2File(TAG, "recyclerCloudView userId = " + userId);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
        mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL);
    }

    // 跨房时显示loading状态
    private void startLinkMicLoading() {
        findViewById(R.id.trtc_fl_link_loading).setVisibility(View.VISIBLE);
        ImageView loadingImage = findViewById(R.id.trtc_iv_link_loading);
        loadingImage.setImageResource(R.drawable.trtc_linkmic_loading);
        AnimationDrawable anim = (AnimationDrawable) loadingImage.getDrawable();
        if (anim != null) {
            anim.start();
        }
    }

    private void stopLinkMicLoading() {
        findViewById(R.id.trtc_fl_link_loading).setVisibility(View.GONE);
        ImageView loadingImage = findViewById(R.id.trtc_iv_link_loading);
        AnimationDrawable anim = (AnimationDrawable) loadingImage.getDrawable();
        if (anim != null) {
            anim.stop();
        }
    }

    /**
     * Passes straight to the view model and does nothing without one.
     */
    private void fetchRoomMembersAndCheckExit() {
        if (mViewModel != null) {
            mViewModel.fetchRoomMembersAndCheckExit();
        }
    }

    /**
     * Returns 0 without a view model, which makes updateUIForRoomState return before changing
     * anything.
     */
    private int getActiveMemberCount() {
        if (mViewModel != null) {
            return mViewModel.getActiveMemberCount();
        }
        return 0;
    }


    /**
     * Id of the doctor whose shared screen is currently shown; empty when none is shown.
     */
    private String mShareScreenUserId = "";
    @Nullable
    private String getMainVideoUserId() {
        if (mViewModel != null) {
            return mViewModel.getMainVideoUserId(isSubAvailable, mShareScreenUserId, isPortrait);
        }
        return mTRTCParams.userId;
    }

    /**
     * The model's order is copied into a new list, so the layout manager works on its own list.
     */
    private ArrayList<String> getSubViewUserOrder() {
        String mainUserId = getMainVideoUserId();
        if (mViewModel != null) {
            return new ArrayList<>(mViewModel.getSubViewUserOrder(mainUserId, isSubAvailable, isPortrait));
        }
        return new ArrayList<>();
    }

    private void updateMainVideoView(String source) {
        String mainVideoUserId = getMainVideoUserId();
        EvydLog.d("TRTCVideoRoomActivity_LOG",
                "updateMainVideoView[" + source + "]: mainUserId = " + mainVideoUserId +
                        ", mMainUserId = " + mMainUserId + ", isSubAvailable = " + isSubAvailable, null);

        ArrayList<String> userOrder = getSubViewUserOrder();

        // With an empty main id, both the layout and mMainUserId are left as they were.
        if (!TextUtils.isEmpty(mainVideoUserId)) {
            mMainUserId = mainVideoUserId;

            // 主画面用户正在共享屏幕且辅流 view 已存在时，使用辅流作为主画面
            if (isSubAvailable && mainVideoUserId.equals(mShareScreenUserId) &&
                    mTRTCVideoLayout.findCloudViewView(mainVideoUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) != null) {
                mTRTCVideoLayout.remakeFullVideoViewByStreamType(mainVideoUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
                // 辅流占据主画面，其他用户按顺序排列
                mTRTCVideoLayout.reorderLayoutByUserOrderWithStreamType(mainVideoUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, userOrder);
            } else {
                mTRTCVideoLayout.remakeFullVideoView(mainVideoUserId);
                // 正常模式：主画面为大流，其他用户按顺序排列
                mTRTCVideoLayout.reorderLayoutByUserOrder(mainVideoUserId, userOrder);
            }
        }
    }

    /**
     * 根据房间状态更新UI
     *
     * 目标：
     *   1. 活跃人数 < 1 时不做处理
     *   2. 仅患者一人在房间时，显示“等待大夫加入”页面，隐藏通话按钮和计时器，
     *      并根据屏幕方向显示 portrait 或 landscape 样式的退出按钮
     *   3. 其他情况移除“等待大夫加入”页面，根据屏幕方向显示对应的操作按钮；
     *      活跃人数 >= 2 时显示对应方向的计时器并启动计时，否则隐藏计时器并停止计时
     *
     * @param source 调用来源，便于调试
     */
    private void updateUIForRoomState(String source) {
        // 获取当前房间状态信息
        int activeMemberCount = getActiveMemberCount();
        // Both values come from the view model's member data, so a stale member list gives a stale
        // UI here.
        boolean isOnlyPatient = isOnlyPatientInRoom();

        EvydLog.d2File(TAG, "updateUIForRoomState[" + source + "] : " +
                "activeCount = " + activeMemberCount + ", isOnlyPatient = " + isOnlyPatient);

        // ================= 场景：房间没有其他人（activeCount < 1） =================
        if (activeMemberCount < 1) {
            return;
        }

        // ================= 场景：房间只有我一个患者在（activeCount = 1 且当前用户是患者） =================
        if (isOnlyPatient) {
            // 显示"等待大夫加入"提示
            FrameLayout waitingLayout = waitingRoomLayout;
            if (waitingLayout != null) {
                waitingLayout.setVisibility(View.VISIBLE);
            }

            // 隐藏视频通话相关UI
            if (cameraButton != null) cameraButton.setVisibility(View.GONE);
            if (cameraLandButton != null) cameraLandButton.setVisibility(View.GONE);
            if (fullScreenButton != null) fullScreenButton.setVisibility(View.GONE);
            if (fullScreenLandButton != null) fullScreenLandButton.setVisibility(View.GONE);
            if (closeButton != null) closeButton.setVisibility(View.GONE);
            if (closeLandButton != null) closeLandButton.setVisibility(View.GONE);
            if (closeBtnDesc != null) closeBtnDesc.setVisibility(View.GONE);
            if (timeText != null) timeText.setVisibility(View.GONE);
            if (landTimeText != null) landTimeText.setVisibility(View.GONE);

            // 根据当前屏幕方向显示相应的等待按钮
            if (isPortrait) {
                if (waitingExitButton != null) waitingExitButton.setVisibility(View.VISIBLE);
                if (waitingExitLandButton != null) waitingExitLandButton.setVisibility(View.GONE);
                if (waitingExitDesc != null) waitingExitDesc.setVisibility(View.VISIBLE);
            } else {
                if (waitingExitButton != null) waitingExitButton.setVisibility(View.GONE);
                if (waitingExitLandButton != null) waitingExitLandButton.setVisibility(View.VISIBLE);
                if (waitingExitDesc != null) waitingExitDesc.setVisibility(View.GONE);
            }
        } else {
            // ================= 场景：不是只有患者一人在房间 =================
            // 移除"等待大夫加入"提示
            FrameLayout waitingLayout = waitingRoomLayout;
            if (waitingLayout != null) {
                waitingLayout.setVisibility(View.GONE);
            }


            // 根据屏幕方向显示相应的操作按钮
            if (isPortrait) {
                if (cameraButton != null) cameraButton.setVisibility(View.VISIBLE);
                if (fullScreenButton != null) fullScreenButton.setVisibility(View.VISIBLE);
                if (closeButton != null) closeButton.setVisibility(View.VISIBLE);
                if (cameraLandButton != null) cameraLandButton.setVisibility(View.GONE);
                if (fullScreenLandButton != null) fullScreenLandButton.setVisibility(View.GONE);
                if (closeLandButton != null) closeLandButton.setVisibility(View.GONE);
            } else {
                if (cameraLandButton != null) cameraLandButton.setVisibility(View.VISIBLE);
                if (fullScreenLandButton != null) fullScreenLandButton.setVisibility(View.VISIBLE);
                if (closeLandButton != null) closeLandButton.setVisibility(View.VISIBLE);
                if (cameraButton != null) cameraButton.setVisibility(View.GONE);
                if (fullScreenButton != null) fullScreenButton.setVisibility(View.GONE);
                if (closeButton != null) closeButton.setVisibility(View.GONE);
            }

            // 根据人数和屏幕方向控制计时器显示
            if (activeMemberCount >= 2) {
                // 两人及以上时显示计时器
                if (timeText != null) {
                    timeText.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
                }
                if (landTimeText != null) {
                    landTimeText.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
                }
                // 启动计时器（如果还没启动）
                startTimerIfNeeded();
            } else {
                // 单人时隐藏计时器
                if (timeText != null) timeText.setVisibility(View.GONE);
                if (landTimeText != null) landTimeText.setVisibility(View.GONE);
                stopTimer();
            }

            // The close description is shown only under the portrait close button.
            if (closeBtnDesc != null) {
                closeBtnDesc.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * 启动计时器（如果还没启动）
     */
    private void startTimerIfNeeded() {
        // Repeated state updates reach this method, and the running flag keeps one task counting
        // instead of stacking several.
        if (isTimerRunning) {
            // 计时器已经在运行，不需要重新启动
            return;
        }

        // A fresh task is needed each time because a cancelled TimerTask cannot be scheduled
        // again. The count restarts at 0 and the first tick runs at once, so the display shows
        // 00:01 straight away.
        if (timer != null) {
            timerTask = createTimerTask();
            time = 0;
            timer.schedule(timerTask, 0, 1000);
            isTimerRunning = true;
        }
    }

    /**
     * 停止计时器
     */
    private void stopTimer() {
        // Only the task is cancelled; the Timer thread stays for the next start, and time is reset
        // there rather than here.
        if (isTimerRunning && timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            isTimerRunning = false;
        }
    }

    /**
     * True between startTimerIfNeeded scheduling a task and stopTimer cancelling it.
     */
    private boolean isTimerRunning = false;

    /**
     * 生成通话计时器的任务
     */
    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                time++;
                String timeText = formatTimeString(time);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = timeText;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * 格式化时间字符串 (MM:SS 或 HH:MM:SS)
     */
    private String formatTimeString(int totalSeconds) {
        DecimalFormat df = new DecimalFormat("00");

        int hourseValue = totalSeconds / 3600;
        int minuteValue = (totalSeconds % 3600) / 60;
        int secondValue = totalSeconds % 60;

        if (hourseValue > 0) {
            return df.format(hourseValue) + ":" + df.format(minuteValue) + ":" + df.format(secondValue);
        } else {
            return df.format(minuteValue) + ":" + df.format(secondValue);
        }
    }

    /**
     * 视频通话计时器，格式：00:00
     */
    private TimerTask timerTask;
    /**
     * Created with the activity and cancelled in onDestroy; all timer tasks share its single
     * thread.
     */
    private Timer timer = new Timer();
    private TextView timeText;
    private TextView landTimeText;
    /**
     * Elapsed call seconds, written only by the timer thread and reset to 0 by startTimerIfNeeded.
     */
    private int time;
    /**
     * Created during field initialization on the thread that builds the activity, the main thread,
     * so handleMessage can touch views. Messages that arrive after finishing are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 1) {
                // The same text goes to both the portrait and landscape labels, so switching
                // orientation shows the current count at once.
                if( timeText != null && landTimeText != null){
                    timeText.setText((String) msg.obj);
                    landTimeText.setText((String) msg.obj);
                }
            }
        }
    };

    /**
     * isShow records the notice state from the last bridge command. isPortrait starts true until
     * onCreate reads the real configuration.
     */
    private boolean isShow = false;
    private boolean isPortrait = true;
    /**
     * True while a doctor's shared screen is being shown; it changes the main-picture choice, tile
     * dragging and switchFlag.
     */
    private boolean isSubAvailable = false;
    private Button cameraButton;
    private Button cameraLandButton;
    private Button fullScreenButton;
    private Button fullScreenLandButton;
    private Button closeButton;
    private Button closeLandButton;
    private Button waitingExitButton;
    private Button waitingExitLandButton;
    private TextView closeBtnDesc;
    private TextView waitingExitDesc;
    private TextView singlePersonTip;
    private FrameLayout waitingRoomLayout;
    /**
     * Set only by startLocalPreview, so it stays null for non-anchor roles.
     */
    private TXCloudVideoView localVideoView;

    // 方向管理相关
    private OrientationEventListener mOrientationEventListener;
    private Runnable mRestoreSensorRunnable;
    /**
     * Orientation the restore task is waiting on; ORIENTATION_UNKNOWN means no restore is pending.
     */
    private int mPendingRestoreOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Local copy of OrientationEventListener.ORIENTATION_UNKNOWN (-1), which is also the value
     * onClick assigns to mButtonClickStartOrientation.
     */
    private static final int ORIENTATION_UNKNOWN = OrientationEventListener.ORIENTATION_UNKNOWN;

    // 标记是否由全屏按钮触发旋转
    private boolean mIsFullscreenButtonTriggered = false;

    // 点击按钮时的方向快照，用于比较是否有自旋转
    private int mButtonClickStartOrientation = ORIENTATION_UNKNOWN;

    @Override
    protected void controlToastByCommand(String commandObject, int isHide, String callbackId) {
        isShow = isHide == 1;

        TextView mTvNoticeToast = findViewById(R.id.noticeToast);
        mTvNoticeToast.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);

        sendResultToBridge(commandObject, 1, callbackId);
    }

    // ========== 房间成员业务逻辑 ==========

    /**
     * 获取房间成员列表
     *
     * 此方法调用 ViewModel 的方法拉取房间成员列表。
     *
     * 场景：
     *   - onEnterRoom 成功后
     *   - onRemoteUserEnterRoom（有人加入房间）
     *   - onUserVideoAvailable（远端视频开启）
     */
    private void fetchRoomMembers(String source) {
        // The source is logged so each member refresh can be traced to the callback that triggered
        // it.
        Map<String, Object> logData = makeAnEmptyMap();
        logData.put("source", source);
        logEvent("fetchRoomMembers", null, logData);
        EvydLog.d2File(TAG, "fetchRoomMembers from " + source);

        if (mViewModel != null) {
            mViewModel.fetchRoomMembers();
        }
    }

    // ========== SDK 封装 & UI 逻辑 ==========

    @Override
    protected boolean isDoctor(String userId) {
        // Without a view model, no user counts as a doctor, so shared screens would stay in the
        // non-doctor path.
        if (mViewModel != null) {
            return mViewModel.isDoctor(userId);
        }
        return false;
    }

    private boolean isCurrentUserPatient() {
        if (mViewModel != null) {
            // The comparison starts from the constant, so a null identity simply gives false.
            return "patient".equals(mViewModel.getCurrentUserIdentity());
        }
        return false;
    }

    private String getUserDisplayName(String userId) {
        if (mViewModel != null) {
            return mViewModel.getUserDisplayName(userId);
        }
        // 如果获取不到，返回空
        return "";
    }

    /**
     * For example, one active member who is a patient shows the waiting screen; one active member
     * with any other identity does not.
     */
    private boolean isOnlyPatientInRoom() {
        // 活跃人数为 1 且当前用户是患者
        int activeCount = getActiveMemberCount();
        return activeCount == 1 && isCurrentUserPatient();
    }

    /**
     * Only members that already have a big-stream tile get their name refreshed. Members without a
     * tile are skipped, so no new view is created here.
     */
    private void updateAllUsersDisplayNameOnly() {
        if (mViewModel != null && mViewModel.getRoomMemberMap().getValue() != null) {

            for (String userId : mViewModel.getRoomMemberMap().getValue().keySet()) {
                if (userId == null || userId.isEmpty()) {
                    continue;
                }

                if (mTRTCVideoLayout.findCloudViewView(userId,
                        TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) == null) {
                    continue;
                }

                // 只更新显示名称文本
                String displayName = getUserDisplayName(userId);
                mTRTCVideoLayout.updateNoVideoLayoutTextOnly(userId, displayName);
            }
        }
    }

    /**
     * 当视频状态发生变化时调用，根据不同的视频流分别更新 UI 显示
     */
    private void onVideoChange(String userId, int streamType, boolean available) {
        // 根据视频状态和视频流类型分别进行处理和显示
        if (available) {
            // 找到对应的view填充视频
            TXCloudVideoView view = mTRTCVideoLayout.findCloudViewView(userId, streamType);
            if (view == null) {
                // 该用户还没有对应的 view
                view = mTRTCVideoLayout.allocCloudVideoView(userId, streamType);
            }
            if (view != null) {
                mTRTCRemoteUserManager.remoteUserVideoAvailable(userId, streamType, view);
            }

            // Net effect: any non-null userId becomes mMainUserId, and a null userId leaves it
            // unchanged.
            if (userId != null && mMainUserId != null) {
                if (!userId.equals(mMainUserId)) {
                    mMainUserId = userId;
                }
            } else if (userId != null) {
                mMainUserId = userId;
            }
        } else {
            // 移除 view
            mTRTCRemoteUserManager.remoteUserVideoUnavailable(userId, streamType);
            if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
                // 辅流关闭时，回收辅流 view
                mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, true);
            }
        }

        //更新是否可以拖放显示顺序
        updatePositionChange();

        // 无视频时显示占位图，仅在大流时调用
        if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
            // Only the big stream drives the no-video placeholder, so a sub stream stopping leaves
            // the user's placeholder as it was.
            if (!available) {
                String displayName = getUserDisplayName(userId);
                mTRTCVideoLayout.updateNoVideoLayout(userId, displayName, View.VISIBLE);
            } else {
                mTRTCVideoLayout.updateNoVideoLayout(userId, "", View.GONE);
            }
        }
        // 更新混流参数（混流开启时）
        if (ConfigHelper.getInstance().getVideoConfig().getCloudMixtureMode() == 1) {
            mTRTCRemoteUserManager.updateCloudMixtureParams();
        }
        // 调整大小画面
        mTRTCCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);

        // 重新更新一遍UI
        updateUIForRoomState("onVideoChange");

        // 根据当前屏幕方向，改变渲染角度
        mTRTCVideoLayout.changeRotation(isPortrait);
    }

    /**
     * 音量评估状态变化时，隐藏所有音量进度条
     */
    @Override
    public void onAudioVolumeEvaluationChange(boolean onUpdate) {
        // The onUpdate value is not checked; any change hides every volume bar.
        mTRTCVideoLayout.hideAllAudioVolumeProgressBar();
    }

    @Override
    public void onStartLinkMic() {
        startLinkMicLoading();
    }

    @Override
    public void onMuteLocalVideo(boolean isMute) {
        // A muted camera shows the own placeholder with the own display name, and unmuting hides
        // it.
        mTRTCVideoLayout.updateNoVideoLayout(mTRTCParams.userId, getUserDisplayName(mTRTCParams.userId), isMute ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMuteLocalAudio(boolean isMute) {

    }

    @Override
    public void onSnapshotLocalView(Bitmap bitmap) {
        showSnapshotImage(bitmap);
    }

    @Override
    public TXCloudVideoView getRemoteUserViewById(String userId, int streamType) {
        TXCloudVideoView view = mTRTCVideoLayout.findCloudViewView(userId, streamType);
        if (view == null) {
            //该用户还没有对应的 view
            view = mTRTCVideoLayout.allocCloudVideoView(userId, streamType);
        }
        return view;
    }

    @Override
    public void onRemoteViewStatusUpdate(String userId, boolean visible) {
        // The placeholder is the inverse of visibility: visible video hides it, hidden video shows
        // it with the user's name.
        mTRTCVideoLayout.updateNoVideoLayout(userId, getUserDisplayName(userId), visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNetStatus(Bundle status) {

    }

    @Override
    public void onSnapshotRemoteView(Bitmap bitmap) {
        showSnapshotImage(bitmap);
    }

    @Override
    public void onPlayEvent(int event, Bundle param) {
        if (event == 2004) {
            dismissLoading();
            ToastUtils.showLong("播放成功：" + event);
        } else if (event == 2012) {
            // 收到消息事件
            if (param != null) {
                byte[] data = param.getByteArray("EVT_GET_MSG");
                String msg = "";
                if (data != null && data.length > 0) {
                    try {
                        msg = new String(data, "UTF-8");
                    } catch (Exception e) {
                        EvydLog.e2File("TRTCVideoRoomActivity",ExceptionUtils.convert(e));
                    }
                }
                ToastUtils.showLong(msg);
            }
        } else if (event < 0) {
            dismissLoading();
            ToastUtils.showLong("播放失败：" + event);
        }
    }

    /**
     * Posted to the UI thread so snapshot callbacks from any thread can show the dialog. A null
     * bitmap shows a failure toast instead.
     */
    private void showSnapshotImage(final Bitmap bmp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bmp == null) {
                    ToastUtils.showLong("截图失败");
                } else {
                    ImageView imageView = new ImageView(TRTCVideoRoomActivity.this);
                    imageView.setImageBitmap(bmp);
                    AlertDialog.Builder builder = new AlertDialog.Builder(TRTCVideoRoomActivity.this)
                            .setView(imageView)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The positive button is looked up only after show, because an AlertDialog
                    // creates its buttons when it is shown.
                    Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nbutton.getLayoutParams();
                    params.gravity = Gravity.CENTER;
                    nbutton.setLayoutParams(params);
                }
            }
        });
    }

    private static final String KEY_EXTRA_USERNAME = "userId";
    private static final String KEY_EXTRA_ROOMNAME = "roomId";

    /**
     * Writes the user and room under the keys above in the private "per_data" store. commit writes
     * synchronously on the calling thread, and any exception is ignored.
     */
    private static void saveUserInfo(Context context, String room, String username) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("per_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_EXTRA_USERNAME, username);
            editor.putString(KEY_EXTRA_ROOMNAME, room);
            editor.commit();
        } catch (Exception e) {

        }
    }

    @Override
    String getLogTag() {
        return TAG;
    }

    @Override
    void logEvent(String state, String action, Map<String, Object> data) {
        IVideoProvider iVideoProvider = IVideoProvider.getVideoProvider();
        if (iVideoProvider != null) {
            Map<String, Object> logData = new HashMap<>();
            logData.put("source", LOG_REPORT_SOURCE);
            logData.put("state", state);
            logData.put("action", action);
            logData.put("screen_portrait", isPortrait);

            Map<String, Object> dataInner = new HashMap<>();
            if (mTRTCParams != null) {
                if (!TextUtils.isEmpty(mTRTCParams.strRoomId)) {
                    dataInner.put("roomId", mTRTCParams.strRoomId);
                }
            }
            if (data != null && !data.isEmpty()) {
                dataInner.putAll(data);
            }
            logData.put("data", dataInner);
            iVideoProvider.logReport4vc("VC_Video", logData);
        }
    }

    @Override
    public void onEnterRoom(long result) {
        super.onEnterRoom(result);
        dismissLoading();
        if (result > 0) {
            //通知更新混流
            if (mTRTCRemoteUserManager != null) {
                mTRTCRemoteUserManager.updateCloudMixtureParams();
            }
            fetchRoomMembers("onEnterRoom");
            updateUIForRoomState("onEnterRoom");
        } else {
            // 进房失败，退出房间并关闭页面
            exitRoom(CLOSE_REASON_ENTER_ROOM_FAILED);
            finish();
        }
    }

    @Override
    public void onExitRoom(int reason) {
        super.onExitRoom(reason);
        if (mViewModel != null) {
            mViewModel.leaveVC(CLOSE_REASON_EXIT_ROOM_CALLBACK);
        } else {
            exitRoom(CLOSE_REASON_EXIT_ROOM_CALLBACK);
            finish();
        }
    }

    @Override
    public void onError(int errorCode, String UserMessage, Bundle extraInfo) {
        super.onError(errorCode, UserMessage, extraInfo);
        if (mViewModel != null) {
            mViewModel.leaveVC(CLOSE_REASON_TRTC_ERROR);
        } else {
            exitRoom(CLOSE_REASON_TRTC_ERROR);
            finish();
        }
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
        super.onRemoteUserEnterRoom(userId);
        fetchRoomMembers("onRemoteUserEnterRoom");
    }

    @Override
    public void onRemoteUserLeaveRoom(String userId, int reason) {
        super.onRemoteUserLeaveRoom(userId, reason);
        mTRTCRemoteUserManager.removeRemoteUser(userId);
        recyclerCloudView(userId);
        //退房后，通知更新混流
        if (ConfigHelper.getInstance().getVideoConfig().getCloudMixtureMode() == 1) {
            mTRTCRemoteUserManager.updateCloudMixtureParams();
        }

        try {
            if (mViewModel != null) {
                int count = mViewModel.removeRoomMember(userId);
                mViewModel.checkActiveMemberCountAndNotify(count);
            }
        } catch (Exception e) {
            EvydLog.e2File("TRTCVideoRoomActivity",ExceptionUtils.convert(e));
        }
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {
        super.onUserVideoAvailable(userId, available);
        onVideoChange(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, available);

        if (available) {
            // 只在远端用户开启视频时才刷新 members
            fetchRoomMembers("onUserVideoAvailable");
            // 远端用户开启视频后，主视频可能需要更新
            updateMainVideoView("onUserVideoAvailable");
        }
    }

    @Override
    public void onUserSubStreamAvailable(String userId, boolean available) {
        super.onUserSubStreamAvailable(userId, available);

        // 仅当辅流是 Doctor 时，才处理全屏逻辑
        if (available && userId != null && isDoctor(userId)) {
            // Doctor 共享屏幕时，全屏显示辅流
            onVideoChange(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, available);
            isSubAvailable = true;
            mShareScreenUserId = userId;

            mTRTCVideoLayout.remakeFullVideoViewByStreamType(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);

            EvydLog.d2File(getLogTag(), "onUserSubStreamAvailable: remakeFullVideoViewByStreamType for SUB stream, userId=" + userId);

            // 更新主视频显示
            updateMainVideoView("onUserSubStreamAvailable(is Doctor)");
            // 数据驱动UI：根据最新状态更新UI
            updateUIForRoomState("onUserSubStreamAvailable(is Doctor)");
        } else if (!available) {
            // 辅流移除时，恢复为大流全屏显示
            isSubAvailable = false;
            mShareScreenUserId = "";
            mTRTCRemoteUserManager.remoteUserVideoUnavailable(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
            mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, false);

            EvydLog.d2File(getLogTag(), "onUserSubStreamAvailable: recycled SUB stream view, userId=" + userId);

            // SUB 流不影响大流状态，需要主动恢复 BIG 流的全屏显示
            if (userId != null && isDoctor(userId)) {
                // 如果是 Doctor 的辅流移除，需要恢复为大流全屏
                mTRTCVideoLayout.remakeFullVideoViewByStreamType(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                EvydLog.d2File(getLogTag(), "onUserSubStreamAvailable: remakeFullVideoViewByStreamType for BIG stream, userId=" + userId);
            }

            // 更新主视频显示
            updateMainVideoView("onUserSubStreamAvailable(is Not Doctor)");
            // 数据驱动UI：根据最新状态更新UI
            updateUIForRoomState("onUserSubStreamAvailable(is Not Doctor)");
        } else {
            // 非医生用户的辅流，不影响大流
            onVideoChange(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, available);
        }
    }

    @Override
    public void onUserAudioAvailable(String userId, boolean available) {
        super.onUserAudioAvailable(userId, available);

        // 当远端用户音频可用且该用户还没有 view 时，分配一个 view（仅音频模式关闭视频时）
        if (available && mTRTCVideoLayout.findCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) == null) {
            // 为该 userId 分配一个 videoView（仅音频）
            TXCloudVideoView videoView = mTRTCVideoLayout.allocCloudVideoView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            if (videoView != null) {
                // 更新显示名称和初始状态（显示无视频占位符）
                String displayName = getUserDisplayName(userId);
                mTRTCVideoLayout.updateNoVideoLayout(userId, displayName, View.VISIBLE);
                EvydLog.d2File(getLogTag(), "onUserAudioAvailable: allocated view for audio-only user: " + userId);
                // 更新主视频显示
                updateMainVideoView("onUserAudioAvailable");
            }
        }
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        super.onUserVoiceVolume(userVolumes, totalVolume);
        for (int i = 0; i < userVolumes.size(); i++) {
            mTRTCVideoLayout.updateAudioVolume(userVolumes.get(i).userId, userVolumes.get(i).volume);
        }
    }

    @Override
    public void onConnectOtherRoom(String userId, int err, String errMsg) {
        super.onConnectOtherRoom(userId, err, errMsg);
        stopLinkMicLoading();
    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
        super.onNetworkQuality(trtcQuality, arrayList);
        mTRTCVideoLayout.updateNetworkQuality(trtcQuality.userId, trtcQuality.quality);

        for (TRTCCloudDef.TRTCQuality item : arrayList) {
            mTRTCVideoLayout.updateNetworkQuality(item.userId, item.quality);
        }
    }

    /**
     * 将方向角度归一化到 0, 90, 180, 270
     *
     * @param orientation 原始方向角度 (0-359)
     * @return 归一化的方向值
     */
    private int normalizeOrientation(int orientation) {
        if (orientation < 45 || orientation >= 315) {
            return 0;   // 正向：0°
        } else if (orientation >= 45 && orientation < 135) {
            return 90;  // 向右倾斜：90°
        } else if (orientation >= 135 && orientation < 225) {
            return 180; // 反向：180°
        } else {
            return 270; // 向左倾斜：270°
        }
    }

    /**
     * Inner, non-static class so it can reach the activity's views and exitRoom. Registered
     * without a handler, so onReceive runs on the main thread, and a broadcast without a TYPE
     * extra is ignored.
     */
    public class VideoRoomReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("TYPE");
            if (type == null) {
                return;
            }
            switch (type) {
                case SHOW_TOASTNOTIFICATIONNAME:
                    String msg = intent.getStringExtra("msg");
                    TextView toast = TRTCVideoRoomActivity.this.findViewById(R.id.noticeToast);
                    toast.setText(msg);
                    toast.setVisibility(View.VISIBLE);
                    break;
                case CLOSE_TOASTNOTIFICATIONNAME:
                    TextView toastHide = TRTCVideoRoomActivity.this.findViewById(R.id.noticeToast);
                    toastHide.setVisibility(View.INVISIBLE);
                    break;
                case CLOSE_VC_NOTIFICATION_NAME:
                    // Tears the room down with CLOSE_REASON_BROADCAST_VC; this branch does not
                    // call finish.
                    TRTCVideoRoomActivity.this.exitRoom(CLOSE_REASON_BROADCAST_VC);
            }
        }
    }

    /**
     * Created and registered in onCreate with receiverFlags, and unregistered in onDestroy.
     */
    VideoRoomReceiver receiver;
    private int receiverFlags;
}
