package com.tencent.liteav.sdkadapter;

import android.os.Bundle;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;

/**
 * 腾讯云trtc监听回调
 */

public interface TRTCCloudManagerListener {

    /**
     * 用户选择了关闭而结束房间
     */
    int CloseReasonTypeInitiative = 99000;

    /**
     * 接受（被动）而结束房间
     */
    int CloseReasonTypePassive = 99001;

    /**
     * 关闭类型错误
     */
    int CloseReasonTypeError = 99002;

    /**
     * 主动销毁房间
     */
    int CloseReasonTypeDestroy = 99003;

    /**
     * 结束不是远端标记
     */
    int CloseReasonNotRemote = 99004;

    /**
     * 聊天室没有成员
     */
    int CloseReasonRoomMemberEmpty = 99011;

    /**
     * 用户手动关闭房间
     */
    int CloseReasonUserClickClose = 99010;

    /**
     * 回答进入房间二次确认页面时解析错误
     */
    int CloseReasonAnswerVCFailed = 99012;

    /**
     * 进入房间失败
     */
    int CloseReasonEnterRoomFailed = 99013;

    /**
     * sdk错误
     */
    int CloseReasonSDKError = 99014;

    /**
     * 接受到广播断开房间
     */
    int CloseReasonBroadcastClose = 99015;

    /**
     * Activity析构关闭房间
     */
    int CloseReasonActivityDestroy = 99016;


    /**
     * sdk退出自动退出房间
     */
    int CloseReasonSDKExitRoom = 99017;

    /**
     * 进入房间时视频房间提供者为空
     */
    int CloseReasonVideoProviderNull = 99018;

    /**
     * 进入房间时订单id为空
     */
    int CloseReasonOrderIdNull = 99019;

    /**
     * 进入房间时房间id为空
     */
    int CloseReasonRoomIdNull = 99020;

    /**
     * 获取房间成员失败
     */
    int CloseReasonGetRoomMemberFailed = 99021;

    /**
     * 获取房间成员异常
     */
    int CloseReasonGetRoomMemberException = 99022;


    /**
     * 点击back关闭房间
     */
    int CloseReasonBackPress = 99040;


    /**
     * 点击离开
     */
    int CloseReasonLeave = 99030;

    /**
     * 点击离开时异常
     */
    int CloseReasonLeaveException = 99031;

    /**
     * 错误回调
     *错误信息回调
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     * @param extraInfo    携带信息
     */
    void onError(int errorCode, String errorMessage, Bundle extraInfo);

    /**
     * 进入房间结果
     *加入房间结果
     * @param result 进入房间时长
     */
    void onEnterRoom(long result);

    /**
     * 退出房间回调
     *离开房间的事件回调
     * @param reason
     */
    void onExitRoom(int reason);

    /**
     * 远端用户进入房间
     *
     * 其它用户的 userId
     */
    void onRemoteUserEnterRoom(String userId);

    /**
     * 某用户离开
     *远程用户离开房间事件回调
     * @param userId userId
     * @param reason reason
     */
    void onRemoteUserLeaveRoom(String userId, int reason);

    /**
     * 开始传送音频
     *
     */
    void onSendFirstLocalAudioFrame();

    /**
     * 开始传送视频
     */
    void onSendFirstLocalVideoFrame(int streamType);

    /**
     * 接收到音频数据
     *
     * userId userId
     */
    void onFirstAudioFrame(String userId);

    /**
     * 接收到视频数据
     *
     * @param userId     userID
     * @param streamType 推流类型
     * @param width      视频宽度
     * @param height     视频高度
     */
    void onFirstVideoFrame(String userId, int streamType, int width, int height);

    /**
     * 网络质量监测
     *网络质量监测
     * @param trtcQuality         trtc网络情况
     * @param arrayList trtc网络质量情况参数
     */
    void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality,
                          ArrayList<TRTCCloudDef.TRTCQuality> arrayList);

    /**
     * 通话质量监测
     *通话质量监测
     * @param trtcStatistics trtcStatistics
     */
    void onStatistics(TRTCStatistics trtcStatistics);

    /**
     * 其它用户的声音波动
     *用来反馈其他用户的声音音量大小
     * @param arrayList
     * @param i
     */
    void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> arrayList, int i);

    /**
     * 连接丢失
     */
    void onConnectionLost();

    /**
     * 尝试重新连接
     */
    void onTryToReconnect();

    /**
     * 重新连接完成
     */
    void onConnectionRecovery();

    /**
     * 远端视频状态变化
     *
     * @param userId         其它主播的id
     * @param streamType     类型 主流或辅流
     * @param available      是否有视频流开启
     * @param reason         原因
     * @param extraInfo      扩展信息
     */
    void onRemoteVideoStatusUpdated(String userId, int streamType, int available, int reason,
                                    Bundle extraInfo);

    /**
     * @param userId
     * @param available  当前是否有音频流
     * @param reason
     * @param extraInfo  具体的参数
     */
    void onRemoteAudioStatusUpdated(String userId, int available, int reason,
                                    Bundle extraInfo);

    /**
     * 自定义消息的回调 on 方法
     *
     * @param userId
     * @param cmdId
     * @param seq
     * @param cmd
     */
    void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] cmd);

    /**
     * SEI消息的回调 on 方法
     *
     * @param userId
     * @param data
     */
    void onRecvSEIMsg(String userId, byte[] data);

    /**
     * 用户是否开启视频
     *
     * @param userId
     * @param available
     */
    void onUserVideoAvailable(String userId, boolean available);

    /**
     * 其它主播的音频数据回调方法
     *
     * @param userId     userId
     * @param available  boolean
     */
    void onUserAudioAvailable(String userId, boolean available);

    /**
     * Declared with no default body, like every method here, so each implementer must supply one,
     * even if it is empty. It takes no arguments, so an implementer that needs to know which
     * camera became ready has to track that itself.
     */
    void onCameraDidReady();

    /**
     * Also takes no arguments. An implementer that reacts to both ready events cannot tell their
     * order from the arguments and must track it itself.
     */
    void onMicDidReady();

    /**
     * Reports the outcome of connecting to another room through errCode and errMsg together with
     * the userID. Unlike onError, no Bundle is passed, so any extra detail must come from errMsg.
     */
    void onConnectOtherRoom(String userID, int errCode, String errMsg);

    /**
     * Carries no user id, unlike onConnectOtherRoom. An implementer holding several cross-room
     * links cannot tell from these arguments which one ended and has to keep that mapping itself.
     */
    void onDisConnectOtherRoom(int errCode, String errMsg);

    /**
     * 音效回调
     */
    void onAudioEffectFinished(int effectId, int code);

    /**
     * 用户辅流状态
     *
     * @param userId    userID
     * @param available 状态
     */
    void onUserSubStreamAvailable(String userId, boolean available);
}
