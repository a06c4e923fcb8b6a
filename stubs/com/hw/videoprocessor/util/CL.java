// Stand-in for the VideoProcessor library's logger (com.github.yellowcath:VideoProcessor, not served).
package com.hw.videoprocessor.util;

import android.util.Log;

public class CL {

    private static final String TAG = "VideoProcessor";

    public static void e(Throwable e) {
        Log.e(TAG, e.getMessage() == null ? e.toString() : e.getMessage(), e);
    }
}
