/*
 * Wraps a TRTCCloud for the local side of one room, using the room parameters and scene given at
 * construction. The caller first calls initTRTCManager, which registers this object as the SDK
 * listener and sets the default receive mode. Then come enterRoom, the camera and audio calls, and
 * at the end exitRoom and destroy. Each SDK callback this class overrides is passed on unchanged
 * to the TRTCCloudManagerListener, or dropped when none is set. The camera choice is tracked here,
 * so startLocalPreview opens the camera that switchCamera last selected.
 */
package com.tencent.liteav.sdkadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;

/**
 * Drives the local side of a room on a TRTCCloud (enter/exit, camera, microphone) and passes every
 * SDK callback on to the {@link TRTCCloudManagerListener}.
 */
public class TRTCCloudManager extends TRTCCloudListener {

    public interface IView {
        void onAudioVolumeEvaluationChange(boolean enable);

        void onStartLinkMic();

        void onMuteLocalVideo(boolean isMute);

        void onMuteLocalAudio(boolean isMute);

        void onSnapshotLocalView(Bitmap bmp);
    }

    private final Context mContext;
    private final TRTCCloud mTRTCCloud;
    private final TRTCCloudDef.TRTCParams mTRTCParams;
    /**
     * Passed to enterRoom together with mTRTCParams. It is fixed for the life of this manager.
     */
    private final int mAppScene;
    private IView mIView;
    private TRTCCloudManagerListener mTRTCListener;
    private TXCloudVideoView mLocalPreviewView;
    /**
     * true means the front camera. It starts true, switchCamera flips it, and startLocalPreview
     * reads it.
     */
    private boolean mIsFontCamera = true;

    public TRTCCloudManager(Context context, TRTCCloud trtcCloud, TRTCCloudDef.TRTCParams trtcParams, int appScene) {
        mContext = context;
        mTRTCCloud = trtcCloud;
        mTRTCParams = trtcParams;
        mAppScene = appScene;
    }

    public void setViewListener(IView view) {
        mIView = view;
    }

    public void setTRTCListener(TRTCCloudManagerListener listener) {
        mTRTCListener = listener;
    }

    /**
     * Once this object is the SDK listener, the overrides below receive events. Calling this
     * before enterRoom means onEnterRoom and later events are forwarded. The two booleans set
     * whether remote audio and video are received by default.
     */
    public void initTRTCManager(boolean isCustomCapture, boolean isReceivedAudio, boolean isReceivedVideo) {
        mTRTCCloud.setListener(this);
        mTRTCCloud.setDefaultStreamRecvMode(isReceivedAudio, isReceivedVideo);
    }

    public void setSystemVolumeType(int type) {
        mTRTCCloud.setSystemVolumeType(type);
    }

    public void enableAudioHandFree(boolean isHandFree) {
        // true sends audio to the speaker; false sends it to the earpiece.
        mTRTCCloud.setAudioRoute(isHandFree ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    public void startLocalAudio() {
        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
    }

    public void enableEarMonitoring(boolean enable) {
        // Only records the flag in the shared process-wide audio settings; this method makes no
        // TRTCCloud call.
        ConfigHelper.getInstance().getAudioConfig().setEnableEarMonitoring(enable);
    }

    public void enterRoom() {
        mTRTCCloud.enterRoom(mTRTCParams, mAppScene);
    }

    public void exitRoom() {
        // Local audio is stopped before the room is left. The listener stays registered here, so
        // onExitRoom can still be forwarded.
        mTRTCCloud.stopLocalAudio();
        mTRTCCloud.exitRoom();
    }

    public void destroy() {
        // After this call no SDK event reaches the forwarding methods. Call exitRoom first if
        // onExitRoom is still needed.
        mTRTCCloud.setListener(null);
    }

    public void switchCamera() {
        // The flag and the camera flip together. Starting from true, one call leaves false, so the
        // next startLocalPreview asks for the back camera.
        mIsFontCamera = !mIsFontCamera;
        mTRTCCloud.switchCamera();
    }

    public void setLocalVideoRotation(int rotation) {
        mTRTCCloud.setVideoEncoderRotation(rotation);
    }

    /**
     * Must be set before startLocalPreview, which hands this view to the SDK.
     */
    public void setLocalPreviewView(TXCloudVideoView view) {
        mLocalPreviewView = view;
    }

    public void startLocalPreview() {
        // Renders into the view from setLocalPreviewView, using the front camera when
        // mIsFontCamera is true and the back camera otherwise.
        mTRTCCloud.startLocalPreview(mIsFontCamera, mLocalPreviewView);
    }

    public void stopLocalPreview() {
        mTRTCCloud.stopLocalPreview();
    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
        // Every callback below follows the same pattern: it is forwarded with the same arguments
        // when a listener is set, and dropped otherwise.
        if (mTRTCListener != null) mTRTCListener.onError(errCode, errMsg, extraInfo);
    }

    @Override
    public void onEnterRoom(long result) {
        if (mTRTCListener != null) mTRTCListener.onEnterRoom(result);
    }

    @Override
    public void onExitRoom(int reason) {
        if (mTRTCListener != null) mTRTCListener.onExitRoom(reason);
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
        if (mTRTCListener != null) mTRTCListener.onRemoteUserEnterRoom(userId);
    }

    @Override
    public void onRemoteUserLeaveRoom(String userId, int reason) {
        if (mTRTCListener != null) mTRTCListener.onRemoteUserLeaveRoom(userId, reason);
    }

    @Override
    public void onSendFirstLocalAudioFrame() {
        if (mTRTCListener != null) mTRTCListener.onSendFirstLocalAudioFrame();
    }

    @Override
    public void onSendFirstLocalVideoFrame(int streamType) {
        if (mTRTCListener != null) mTRTCListener.onSendFirstLocalVideoFrame(streamType);
    }

    @Override
    public void onFirstAudioFrame(String userId) {
        if (mTRTCListener != null) mTRTCListener.onFirstAudioFrame(userId);
    }

    @Override
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
        if (mTRTCListener != null) mTRTCListener.onFirstVideoFrame(userId, streamType, width, height);
    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
        // Local quality and the quality list for remote users reach the listener in one call, with
        // the list passed on as given.
        if (mTRTCListener != null) mTRTCListener.onNetworkQuality(localQuality, remoteQuality);
    }

    @Override
    public void onStatistics(TRTCStatistics statistics) {
        if (mTRTCListener != null) mTRTCListener.onStatistics(statistics);
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        if (mTRTCListener != null) mTRTCListener.onUserVoiceVolume(userVolumes, totalVolume);
    }

    @Override
    public void onConnectionLost() {
        if (mTRTCListener != null) mTRTCListener.onConnectionLost();
    }

    @Override
    public void onTryToReconnect() {
        if (mTRTCListener != null) mTRTCListener.onTryToReconnect();
    }

    @Override
    public void onConnectionRecovery() {
        if (mTRTCListener != null) mTRTCListener.onConnectionRecovery();
    }

    @Override
    public void onRemoteVideoStatusUpdated(String userId, int streamType, int status, int reason, Bundle extraInfo) {
        if (mTRTCListener != null) mTRTCListener.onRemoteVideoStatusUpdated(userId, streamType, status, reason, extraInfo);
    }

    @Override
    public void onRemoteAudioStatusUpdated(String userId, int status, int reason, Bundle extraInfo) {
        if (mTRTCListener != null) mTRTCListener.onRemoteAudioStatusUpdated(userId, status, reason, extraInfo);
    }

    @Override
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
        if (mTRTCListener != null) mTRTCListener.onRecvCustomCmdMsg(userId, cmdID, seq, message);
    }

    @Override
    public void onRecvSEIMsg(String userId, byte[] data) {
        if (mTRTCListener != null) mTRTCListener.onRecvSEIMsg(userId, data);
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {
        if (mTRTCListener != null) mTRTCListener.onUserVideoAvailable(userId, available);
    }

    @Override
    public void onUserAudioAvailable(String userId, boolean available) {
        if (mTRTCListener != null) mTRTCListener.onUserAudioAvailable(userId, available);
    }

    @Override
    public void onUserSubStreamAvailable(String userId, boolean available) {
        if (mTRTCListener != null) mTRTCListener.onUserSubStreamAvailable(userId, available);
    }

    @Override
    public void onCameraDidReady() {
        if (mTRTCListener != null) mTRTCListener.onCameraDidReady();
    }

    @Override
    public void onMicDidReady() {
        if (mTRTCListener != null) mTRTCListener.onMicDidReady();
    }

    @Override
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
        if (mTRTCListener != null) mTRTCListener.onConnectOtherRoom(userId, errCode, errMsg);
    }

    @Override
    public void onDisConnectOtherRoom(int errCode, String errMsg) {
        if (mTRTCListener != null) mTRTCListener.onDisConnectOtherRoom(errCode, errMsg);
    }

    @Override
    public void onAudioEffectFinished(int effectId, int code) {
        if (mTRTCListener != null) mTRTCListener.onAudioEffectFinished(effectId, code);
    }
}
