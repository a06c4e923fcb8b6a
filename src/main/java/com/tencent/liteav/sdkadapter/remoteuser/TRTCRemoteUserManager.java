package com.tencent.liteav.sdkadapter.remoteuser;

import android.graphics.Bitmap;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

/**
 * Shows and hides the video of the remote users of a room.
 */
public class TRTCRemoteUserManager {

    public interface IView {
        TXCloudVideoView getRemoteUserViewById(String userId, int steamType);

        void onRemoteViewStatusUpdate(String userId, boolean enableVideo);

        void onSnapshotRemoteView(Bitmap bm);
    }

    private final TRTCCloud mTRTCCloud;
    private IView mIView;
    private final boolean mIsCustomCapture;
    private String mMixUserId;

    public TRTCRemoteUserManager(TRTCCloud trtcCloud, IView iView, boolean isCustomCapture) {
        mTRTCCloud = trtcCloud;
        mIView = iView;
        mIsCustomCapture = isCustomCapture;
    }

    /** The user whose stream the cloud mix is built around (the local user). */
    public void setMixUserId(String userId) {
        mMixUserId = userId;
    }

    public void remoteUserVideoAvailable(String userId, int streamType, TXCloudVideoView view) {
        mTRTCCloud.startRemoteView(userId, streamType, view);
        RemoteUserConfigHelper.getInstance().addStream(userId, streamType);
    }

    public void remoteUserVideoUnavailable(String userId, int streamType) {
        mTRTCCloud.stopRemoteView(userId, streamType);
        RemoteUserConfigHelper.getInstance().removeStream(userId, streamType);
    }

    /** The stand-in SDK mixes nothing in the cloud; the shown streams stay as they are. */
    public void updateCloudMixtureParams() {
    }

    public void removeRemoteUser(String userId) {
        for (Integer streamType : RemoteUserConfigHelper.getInstance().removeUser(userId)) {
            mTRTCCloud.stopRemoteView(userId, streamType);
        }
    }

    public void destroy() {
        for (String userId : RemoteUserConfigHelper.getInstance().userIds()) {
            removeRemoteUser(userId);
        }
        mIView = null;
    }
}
