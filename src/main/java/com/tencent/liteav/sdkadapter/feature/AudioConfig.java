/*
 * Plain mutable audio flags with no checks on their setters. Audio starts enabled and the other
 * three flags start false. All callers of ConfigHelper share one instance, so each write is seen
 * process-wide.
 */
package com.tencent.liteav.sdkadapter.feature;

/**
 * Audio switches of the current room (held by ConfigHelper for the process).
 */
public class AudioConfig {
    /**
     * Starts true, so audio counts as on until setEnableAudio(false) is called.
     */
    private boolean mEnableAudio = true;
    /**
     * Written by TRTCCloudManager.enableEarMonitoring; a new instance starts with false.
     */
    private boolean mEnableEarMonitoring;
    private boolean mRecording;
    private boolean mAudioEarpieceMode;

    public boolean isEnableAudio() {
        return mEnableAudio;
    }

    public void setEnableAudio(boolean enableAudio) {
        mEnableAudio = enableAudio;
    }

    public boolean isEnableEarMonitoring() {
        return mEnableEarMonitoring;
    }

    public void setEnableEarMonitoring(boolean enableEarMonitoring) {
        mEnableEarMonitoring = enableEarMonitoring;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void setRecording(boolean recording) {
        mRecording = recording;
    }

    public boolean isAudioEarpieceMode() {
        return mAudioEarpieceMode;
    }

    public void setAudioEarpieceMode(boolean audioEarpieceMode) {
        mAudioEarpieceMode = audioEarpieceMode;
    }
}
