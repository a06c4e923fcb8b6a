/*
 * Holds the TRTCCloud it was built for and the last level passed to setBeautyLevel; the level is
 * only stored.
 */
package com.tencent.liteav.sdkadapter.beauty;

import com.tencent.trtc.TRTCCloud;

/**
 * Beauty filter settings of the room.
 */
public class TRTCBeautyKit {
    private final TRTCCloud mTRTCCloud;
    private int mBeautyLevel;

    public TRTCBeautyKit(TRTCCloud trtcCloud) {
        mTRTCCloud = trtcCloud;
    }

    public void setBeautyLevel(int level) {
        mBeautyLevel = level;
    }
}
