/*
 * Keeps one instance for the whole process, and that instance owns a single VideoConfig,
 * AudioConfig and PkConfig. Each getter returns the same object every time, so a flag changed
 * through one caller is seen by every other caller.
 */
package com.tencent.liteav.sdkadapter;

import com.tencent.liteav.sdkadapter.feature.AudioConfig;
import com.tencent.liteav.sdkadapter.feature.PkConfig;
import com.tencent.liteav.sdkadapter.feature.VideoConfig;

/**
 * Process-wide holder of the room's video, audio and PK settings.
 */
public class ConfigHelper {
    /**
     * The instance is created when the class is first loaded, so getInstance never returns null
     * and needs no lazy setup.
     */
    private static final ConfigHelper INSTANCE = new ConfigHelper();

    private final VideoConfig mVideoConfig = new VideoConfig();
    private final AudioConfig mAudioConfig = new AudioConfig();
    private final PkConfig mPkConfig = new PkConfig();

    public static ConfigHelper getInstance() {
        return INSTANCE;
    }

    public VideoConfig getVideoConfig() {
        return mVideoConfig;
    }

    public AudioConfig getAudioConfig() {
        return mAudioConfig;
    }

    public PkConfig getPkConfig() {
        return mPkConfig;
    }
}
