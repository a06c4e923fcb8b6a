// Stand-in for the TRTC SDK (LiteAVSDK_TRTC is all native and cannot run here): the callbacks the app forwards.
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Every callback here has an empty body and nothing in this class calls one, so a subclass
 * receives only the calls that app code or tests make directly.
 */
public abstract class TRTCCloudListener {
    public void onError(int errCode, String errMsg, Bundle extraInfo) {}
    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {}
    public void onEnterRoom(long result) {}
    public void onExitRoom(int reason) {}
    public void onRemoteUserEnterRoom(String userId) {}
    public void onRemoteUserLeaveRoom(String userId, int reason) {}
    public void onSendFirstLocalAudioFrame() {}
    public void onSendFirstLocalVideoFrame(int streamType) {}
    public void onFirstAudioFrame(String userId) {}
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {}
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {}
    public void onStatistics(TRTCStatistics statistics) {}
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}
    public void onConnectionLost() {}
    public void onTryToReconnect() {}
    public void onConnectionRecovery() {}
    public void onRemoteVideoStatusUpdated(String userId, int streamType, int status, int reason, Bundle extraInfo) {}
    public void onRemoteAudioStatusUpdated(String userId, int status, int reason, Bundle extraInfo) {}
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {}
    public void onRecvSEIMsg(String userId, byte[] data) {}
    public void onUserVideoAvailable(String userId, boolean available) {}
    public void onUserAudioAvailable(String userId, boolean available) {}
    public void onUserSubStreamAvailable(String userId, boolean available) {}
    public void onCameraDidReady() {}
    public void onMicDidReady() {}
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {}
    public void onDisConnectOtherRoom(int errCode, String errMsg) {}
    public void onAudioEffectFinished(int effectId, int code) {}
}
