/*
 * Plain mutable video settings. Video starts enabled and published, the mix flag starts false and
 * the mixing mode starts at 0. Shared process-wide through ConfigHelper.
 */
package com.tencent.liteav.sdkadapter.feature;

/**
 * Video switches of the current room (held by ConfigHelper for the process).
 */
public class VideoConfig {
    private boolean mCurIsMix;
    private boolean mEnableVideo = true;
    private boolean mPublishVideo = true;
    /** 0 = no cloud mixing, 1 = cloud mixing on. */
    private int mCloudMixtureMode;

    public boolean isCurIsMix() {
        return mCurIsMix;
    }

    public void setCurIsMix(boolean curIsMix) {
        mCurIsMix = curIsMix;
    }

    public boolean isEnableVideo() {
        return mEnableVideo;
    }

    public void setEnableVideo(boolean enableVideo) {
        mEnableVideo = enableVideo;
    }

    public boolean isPublishVideo() {
        return mPublishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        mPublishVideo = publishVideo;
    }

    public int getCloudMixtureMode() {
        return mCloudMixtureMode;
    }

    /**
     * Any int is stored as given, with no range check; only 0 and 1 have a documented meaning.
     */
    public void setCloudMixtureMode(int cloudMixtureMode) {
        mCloudMixtureMode = cloudMixtureMode;
    }
}
