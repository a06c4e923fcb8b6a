// Stand-in for the video compressor library's event hook (a fork of fishwjy VideoCompressor, not
// served): what the compressor reports about a run.
package com.vincent.videocompressor;

public interface IVideoEventReport {
    void reportFileSizeError(String file, long size);

    void reportDurationError(String file, long size, long duration);

    void reportException(Throwable exception);

    void reportResult(boolean result, String src, String dest);
}
