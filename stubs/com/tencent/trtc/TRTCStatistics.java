// Stand-in for the TRTC SDK (LiteAVSDK_TRTC is all native and cannot run here): only the members the app uses.
package com.tencent.trtc;

/** Room statistics; the stand-in has no media, so it reports none. */
public class TRTCStatistics {
}
