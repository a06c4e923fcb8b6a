// Stand-in for the video compressor library (fishwjy VideoCompressor, not served): only its listener is used.
package com.vincent.videocompressor;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }
}
