// Stand-in for the TRTC SDK (LiteAVSDK_TRTC is all native and cannot run here): only the members the app uses.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
