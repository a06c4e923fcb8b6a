// Stand-in for the video compressor library's report holder (a fork of fishwjy VideoCompressor,
// not served): the app installs its IVideoEventReport in the public field report.
package com.vincent.videocompressor;

public class LogReport {

    private static final LogReport INSTANCE = new LogReport();

    public IVideoEventReport report;

    public static LogReport getInstance() {
        return INSTANCE;
    }

    public void setReport(IVideoEventReport report) {
        this.report = report;
    }
}
