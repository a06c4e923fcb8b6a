// Stand-in for the VideoProcessor library (com.github.yellowcath:VideoProcessor, not served): progress from 0 to 1.
package com.hw.videoprocessor;

public interface VideoProgressListener {

    void onProgress(float progress);
}
