// Stand-in for the TRTC SDK (LiteAVSDK_TRTC is all native and cannot run here): rooms and their users are
// plain data kept in this process, callbacks are posted to the main thread, no audio or video is captured.
package com.tencent.trtc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TRTCCloud {
    /** The SDK's "enter room: bad parameter" error code. */
    public static final int ERR_ENTER_ROOM_PARAM_NULL = -3316;

    private static TRTCCloud sInstance;
    /** Room key -> ids of the users in that room (the local user included once entered). */
    private static final Map<String, Set<String>> ROOMS = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private String roomKey;
    private String localUserId;
    private boolean frontCamera = true;
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.leave();
            sInstance.listener = null;
            sInstance = null;
        }
    }

    private static String keyOf(TRTCCloudDef.TRTCParams params) {
        return TextUtils.isEmpty(params.strRoomId) ? String.valueOf(params.roomId) : params.strRoomId;
    }

    /** Users in a room, as data (a remote party is added with {@link #remoteUserEnter}). */
    public static synchronized Set<String> roomUsers(String roomKey) {
        Set<String> users = ROOMS.get(roomKey);
        return users == null ? new LinkedHashSet<>() : new LinkedHashSet<>(users);
    }

    /** A remote user joins a room; the shared cloud, if it is in that room, hears of it. */
    public static synchronized void remoteUserEnter(String roomKey, String userId) {
        if (!ROOMS.computeIfAbsent(roomKey, k -> new LinkedHashSet<>()).add(userId)) {
            return;
        }
        if (sInstance != null && roomKey.equals(sInstance.roomKey)) {
            sInstance.announce(userId);
        }
    }

    /** A remote user leaves a room; the shared cloud, if it is in that room, hears of it. */
    public static synchronized void remoteUserLeave(String roomKey, String userId, int reason) {
        Set<String> users = ROOMS.get(roomKey);
        if (users == null || !users.remove(userId)) {
            return;
        }
        if (sInstance != null && roomKey.equals(sInstance.roomKey)) {
            TRTCCloud cloud = sInstance;
            cloud.remoteViews.remove(userId + "_" + TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            cloud.post(l -> {
                l.onUserVideoAvailable(userId, false);
                l.onUserAudioAvailable(userId, false);
                l.onRemoteUserLeaveRoom(userId, reason);
            });
        }
    }

    /** A remote user in the room starts or stops sharing the screen (the sub stream); the shared cloud hears of it. */
    public static synchronized void remoteScreenShare(String roomKey, String userId, boolean sharing) {
        Set<String> users = ROOMS.get(roomKey);
        if (users == null || !users.contains(userId) || sInstance == null || !roomKey.equals(sInstance.roomKey)) {
            return;
        }
        if (!sharing) {
            sInstance.remoteViews.remove(userId + "_" + TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
        }
        sInstance.post(l -> l.onUserSubStreamAvailable(userId, sharing));
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        final long start = SystemClock.elapsedRealtime();
        if (params == null || params.sdkAppId == 0 || TextUtils.isEmpty(params.userId) || TextUtils.isEmpty(params.userSig)) {
            post(l -> {
                l.onError(ERR_ENTER_ROOM_PARAM_NULL, "enter room param invalid", new Bundle());
                l.onEnterRoom(ERR_ENTER_ROOM_PARAM_NULL);
            });
            return;
        }
        ArrayList<String> others;
        synchronized (TRTCCloud.class) {
            leave();
            roomKey = keyOf(params);
            localUserId = params.userId;
            Set<String> users = ROOMS.computeIfAbsent(roomKey, k -> new LinkedHashSet<>());
            others = new ArrayList<>(users);
            users.add(localUserId);
        }
        post(l -> l.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start)));
        for (String userId : others) {
            if (!userId.equals(localUserId)) {
                announce(userId);
            }
        }
    }

    public void exitRoom() {
        if (leave()) {
            post(l -> l.onExitRoom(0));
        }
    }

    private boolean leave() {
        synchronized (TRTCCloud.class) {
            if (roomKey == null) {
                return false;
            }
            Set<String> users = ROOMS.get(roomKey);
            if (users != null) {
                users.remove(localUserId);
                if (users.isEmpty()) {
                    ROOMS.remove(roomKey);
                }
            }
            roomKey = null;
            remoteViews.clear();
            return true;
        }
    }

    private void announce(String userId) {
        post(l -> {
            l.onRemoteUserEnterRoom(userId);
            l.onUserAudioAvailable(userId, true);
            l.onUserVideoAvailable(userId, true);
        });
    }

    private void post(Callback callback) {
        handler.post(() -> {
            TRTCCloudListener l = listener;
            if (l != null) {
                callback.call(l);
            }
        });
    }

    private interface Callback {
        void call(TRTCCloudListener listener);
    }

    /**
     * No camera is opened here. onCameraDidReady is posted at once, and frontCamera only records
     * the choice. The SDK starts capture and reports readiness once the camera is open.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        if (view != null) {
            view.setUserId(localUserId);
        }
        post(TRTCCloudListener::onCameraDidReady);
    }

    /**
     * The stops and settings from here to the end have empty bodies, except switchCamera, which
     * only flips a field. In the SDK they stop capture, switch the camera, and set the fill mode,
     * encoder rotation, audio route, volume type and receive mode.
     */
    public void stopLocalPreview() {
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    /**
     * No microphone is opened and the quality is ignored; onMicDidReady is posted at once.
     */
    public void startLocalAudio(int quality) {
        post(TRTCCloudListener::onMicDidReady);
    }

    public void stopLocalAudio() {
    }

    /**
     * Only the view and its user id are recorded here, while the SDK renders that user's stream
     * into the view.
     */
    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        if (view != null) {
            view.setUserId(userId);
            remoteViews.put(userId + "_" + streamType, view);
        }
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId + "_" + streamType);
    }

    public void setRemoteViewFillMode(String userId, int mode) {
    }

    public void setVideoEncoderRotation(int rotation) {
    }

    public void setAudioRoute(int route) {
    }

    public void setSystemVolumeType(int type) {
    }

    public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) {
    }
}
