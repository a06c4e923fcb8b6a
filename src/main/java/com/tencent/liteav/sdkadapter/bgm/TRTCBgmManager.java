package com.tencent.liteav.sdkadapter.bgm;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

/**
 * Background music of the room. The app plays none, so it only holds the room it belongs to.
 */
public class TRTCBgmManager {
    private TRTCCloud mTRTCCloud;
    private TRTCCloudDef.TRTCParams mTRTCParams;

    public TRTCBgmManager(TRTCCloud trtcCloud, TRTCCloudDef.TRTCParams trtcParams) {
        mTRTCCloud = trtcCloud;
        mTRTCParams = trtcParams;
    }

    public void destroy() {
        mTRTCCloud = null;
        mTRTCParams = null;
    }
}
