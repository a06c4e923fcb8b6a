/*
 * Turns TRTC room callbacks into app logging. Most handlers build a new parameter map and pass it
 * to the subclass's logEvent under an event name and action, then write a line to the file log
 * under the subclass's tag. The two cross-room connection callbacks change nothing but the shared
 * PkConfig from the ConfigHelper singleton. Custom command and SEI payloads are decoded as UTF-8
 * and shown in a long toast. Statistics and audio-effect callbacks are ignored.
 */
package com.welvolor.core.trtcroom.room;

import android.os.Bundle;

import com.blankj.utilcode.util.ToastUtils;
import com.welvolor.core.CommManagerActivity;
import com.welvolor.log.EvydLog;
import com.welvolor.log.ExceptionUtils;
import com.tencent.liteav.sdkadapter.ConfigHelper;
import com.tencent.liteav.sdkadapter.TRTCCloudManagerListener;
import com.tencent.liteav.sdkadapter.feature.PkConfig;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private and abstract, so only a subclass in this package can be used, and it must supply
 * the three hooks below.
 */
abstract class BaseCloudManagerListenerActivity extends CommManagerActivity implements TRTCCloudManagerListener {

  /**
   * Called only from onUserSubStreamAvailable, and only with a non-null userId, because the null
   * check short-circuits before it.
   */
  abstract boolean isDoctor(String userId);

  /**
   * Used as the tag for every file-log line here except the decode failures, which log under a
   * fixed tag.
   */
  abstract String getLogTag();

  /**
   * The action is an empty string in most handlers, "onExitRoom" or "onError" under the shared
   * "auto_finish" event, and null in onUserSubStreamAvailable.
   */
  abstract void logEvent(String eventName, String action, Map<String,Object> paramMap);

  @Override
  public void onEnterRoom(long duration) {
    // The room-entry duration is reported in the map under the key "code", not "duration".
    EvydLog.d2File(getLogTag(), "onEnterRoom duration " + duration);
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("code", duration);
    logEvent("onEnterRoom", "", paramMap);
  }

  @Override
  public void onExitRoom(int reason) {
    // Exit and error both report the event "auto_finish", so only the action field tells the two
    // apart.
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("reason", reason);
    logEvent("auto_finish", "onExitRoom", paramMap);
    EvydLog.d2File(getLogTag(), "onExitRoom reason :" + reason);
  }

  /**
   * Each call returns a fresh mutable map, so no two handlers share parameters. A subclass can
   * override this to change the map every handler starts from.
   */
  protected Map<String,Object> makeAnEmptyMap() {
    return new HashMap<>();
  }

  @Override
  public void onError(int errCode, String errMsg, Bundle extraInfo) {
    EvydLog.d2File(getLogTag(), "onError errCode :" + errCode + ",errMsg: " + errMsg);

    Map<String, Object> paramMap = makeAnEmptyMap();
    paramMap.put("errCode", errCode);
    paramMap.put("errMsg", errMsg);
    logEvent("auto_finish", "onError", paramMap);
  }

  @Override
  public void onRemoteUserEnterRoom(String userId) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    logEvent("onRemoteUserEnterRoom", "", paramMap);
    EvydLog.d2File(getLogTag(), "onRemoteUserEnterRoom userId:" + userId);
  }

  @Override
  public void onRemoteUserLeaveRoom(String userId, int reason) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    paramMap.put("reason", reason);
    logEvent("onRemoteUserLeaveRoom", "", paramMap);
    EvydLog.d2File(getLogTag(), "onRemoteUserLeaveRoom userId:" + userId + " reason:" + reason);
  }

  @Override
  public void onUserVideoAvailable(String userId, boolean available) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    paramMap.put("available", available);
    logEvent("onUserVideoAvailable", "", paramMap);
    EvydLog.d2File(getLogTag(), "onUserVideoAvailable: userId = " + userId + " available = " + available);
  }

  @Override
  public void onUserSubStreamAvailable(String userId, boolean available) {
    // A null userId is written as "" both here and in the map. Because of the short-circuit,
    // isDoctor is never called with null, so a null user gives userId "" and isDoctor false.
    EvydLog.d2File(getLogTag(), "onUserSubStreamAvailable: userId = " + (userId == null ? "" : userId) + " available = " + available);

    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId == null ? "" : userId);
    paramMap.put("available", available);
    paramMap.put("isDoctor", userId != null && isDoctor(userId));
    logEvent("onUserSubStreamAvailable", null, paramMap);
  }

  @Override
  public void onUserAudioAvailable(String userId, boolean available) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    paramMap.put("available", available);
    logEvent("onUserAudioAvailable", "", paramMap);
    EvydLog.d2File(getLogTag(), "onUserAudioAvailable userId:" + userId + " available:" + available);
  }

  @Override
  public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    paramMap.put("streamType", streamType);
    paramMap.put("width", width);
    paramMap.put("height", height);
    logEvent("onFirstVideoFrame", "", paramMap);
    EvydLog.d2File(getLogTag(), "onFirstVideoFrame: userId = " + userId + " streamType = " + streamType + " width = " + width + " height = " + height);
  }

  @Override
  public void onFirstAudioFrame(String userId) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    logEvent("onFirstAudioFrame", "", paramMap);
    EvydLog.d2File(getLogTag(), "onFirstAudioFrame: userId = " + userId);
  }

  @Override
  public void onSendFirstLocalVideoFrame(int streamType) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("streamType", streamType);
    logEvent("onSendFirstLocalVideoFrame", "", paramMap);
    EvydLog.d2File(getLogTag(), "onSendFirstLocalVideoFrame: streamType = " + streamType);
  }

  @Override
  public void onSendFirstLocalAudioFrame() {
    logEvent("onSendFirstLocalAudioFrame", "", makeAnEmptyMap());
    EvydLog.d2File(getLogTag(), "onSendFirstLocalAudioFrame");
  }

  @Override
  public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    // Only the entry count is logged, and userVolumes must be non-null or this throws. totalVolume
    // is unused.
    EvydLog.d2File(getLogTag(), "onUserVoiceVolume: " + userVolumes.size());
  }

  @Override
  public void onConnectOtherRoom(String roomId, int errCode, String errMsg) {
    PkConfig pkConfig = ConfigHelper.getInstance().getPkConfig();
    // Only errCode 0 marks the cross-room link as connected, and any other code clears the flag.
    // errMsg is not recorded.
    if (errCode == 0) {
      pkConfig.setConnected(true);
    } else {
      pkConfig.setConnected(false);
    }
  }

  @Override
  public void onDisConnectOtherRoom(int errCode, String errMsg) {
    // PkConfig is reset on every disconnect, whatever errCode is.
    ConfigHelper.getInstance().getPkConfig().reset();
  }

  @Override
  public void onConnectionLost() {
    logEvent("onConnectionLost", "", makeAnEmptyMap());
    EvydLog.d2File(getLogTag(), "onConnectionLost");
  }

  @Override
  public void onTryToReconnect() {
    logEvent("onTryToReconnect", "", makeAnEmptyMap());
    EvydLog.d2File(getLogTag(), "onTryToReconnect");
  }

  @Override
  public void onConnectionRecovery() {
    logEvent("onConnectionRecovery", "", makeAnEmptyMap());
    EvydLog.d2File(getLogTag(), "onConnectionRecovery");
  }

  /**
   * Left empty on purpose, so periodic statistics produce no logging.
   */
  @Override
  public void onStatistics(TRTCStatistics statistics) {

  }

  @Override
  public void onRemoteVideoStatusUpdated(String userId, int streamType, int status, int reason,
                                         Bundle extraInfo) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    paramMap.put("streamType", streamType);
    paramMap.put("status", status);
    paramMap.put("reason", reason);
    logEvent("onRemoteVideoStatusUpdated", "", paramMap);
    EvydLog.d2File(getLogTag(), "onRemoteVideoStatusUpdated: userId = " + userId + ", streamType = " + streamType
        + ", status = " + status + ", reason = " + reason);
  }

  @Override
  public void onRemoteAudioStatusUpdated(String userId, int status, int reason, Bundle extraInfo) {
    Map<String,Object> paramMap = makeAnEmptyMap();
    paramMap.put("userId", userId);
    paramMap.put("status", status);
    paramMap.put("reason", reason);
    logEvent("onRemoteAudioStatusUpdated", "", paramMap);
    EvydLog.d2File(getLogTag(), "onRemoteAudioStatusUpdated: userId = " + userId + ", status = " + status
        + ", reason = " + reason);
  }

  @Override
  public void onCameraDidReady() {
    logEvent("onCameraDidReady", "", makeAnEmptyMap());
    EvydLog.d2File(getLogTag(), "onCameraDidReady");
  }

  @Override
  public void onMicDidReady() {
    logEvent("onMicDidReady", "", makeAnEmptyMap());
    EvydLog.d2File(getLogTag(), "onMicDidReady");
  }

  @Override
  public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
    // Only the local quality value is logged, so localQuality must be non-null. The remote list is
    // ignored.
    EvydLog.d2File(getLogTag(), "onNetworkQuality: " + localQuality.quality);
  }


  @Override
  public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
    // A null or empty payload is dropped silently, with no toast.
    if (message != null && message.length > 0) {
      String text = "";
      try {
        // UTF-8 is a standard charset on every Java platform, so the catch only satisfies the
        // checked exception. If it ever ran, text would stay "" and the toast would still show.
        text = new String(message, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        EvydLog.e2File("TRTCVideoRoomActivity",
            ExceptionUtils.convert(e));
      }
      // The toast shows the sender's id followed by the decoded text. cmdID and seq are not used.
      ToastUtils.showLong("收到" + userId + "的消息：" + text);
    }
  }

  @Override
  public void onRecvSEIMsg(String userId, byte[] message) {
    // SEI payloads take the same path as custom commands: they are skipped when empty and
    // otherwise decoded and shown in a toast.
    if (message != null && message.length > 0) {
      String text = "";
      try {
        text = new String(message, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        EvydLog.e2File("TRTCVideoRoomActivity",
            ExceptionUtils.convert(e));
      }
      // This toast has the same wording as the custom-command one, so a user cannot tell which
      // channel a message came from.
      ToastUtils.showLong("收到" + userId + "的消息：" + text);
    }
  }

  /**
   * A no-op, so finished audio effects are neither logged nor acted on.
   */
  @Override
  public void onAudioEffectFinished(int effectId, int code) {
  }
}
