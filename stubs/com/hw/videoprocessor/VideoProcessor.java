// Stand-in for the VideoProcessor library (com.github.yellowcath:VideoProcessor, not served). process()
// re-encodes the video track to H.264 at the requested size, bit rate and frame rate (decoder output is
// scaled onto the encoder's input surface, frames above the frame rate are dropped) and copies the audio
// track unchanged. Progress runs from 0 to 1 over the video track.
package com.hw.videoprocessor;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoProcessor {

    private static final long TIMEOUT_US = 10_000;

    public static Processor processor(Context context) {
        return new Processor(context);
    }

    /**
     * Only the input, output, size, bit rate, frame rate and listener can be set; the library's
     * Processor also takes trim start and end times and a playback speed.
     */
    public static class Processor {
        private final Context context;
        private String input;
        private String output;
        private int outWidth;
        private int outHeight;
        private int bitrate;
        private int frameRate;
        private VideoProgressListener listener;

        Processor(Context context) {
            this.context = context;
        }

        public Processor input(String input) { this.input = input; return this; }

        public Processor output(String output) { this.output = output; return this; }

        public Processor outWidth(int width) { this.outWidth = width; return this; }

        public Processor outHeight(int height) { this.outHeight = height; return this; }

        public Processor bitrate(int bitrate) { this.bitrate = bitrate; return this; }

        public Processor frameRate(int frameRate) { this.frameRate = frameRate; return this; }

        public Processor progressListener(VideoProgressListener listener) { this.listener = listener; return this; }

        public void process() throws Exception {
            VideoProcessor.process(this);
        }
    }

    private static int trackOf(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    private static void process(Processor p) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(p.input);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        retriever.release();

        MediaExtractor video = new MediaExtractor();
        video.setDataSource(p.input);
        int videoTrack = trackOf(video, "video/");
        if (videoTrack < 0) throw new IllegalArgumentException("no video track in " + p.input);
        video.selectTrack(videoTrack);
        MediaFormat inFormat = video.getTrackFormat(videoTrack);
        long durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;

        MediaExtractor audio = new MediaExtractor();
        audio.setDataSource(p.input);
        int audioTrack = trackOf(audio, "audio/");

        // A width, height or bit rate left unset stays 0 and goes into the format as it is, while
        // the library falls back to the source video's own values.
        MediaFormat outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, p.outWidth / 2 * 2, p.outHeight / 2 * 2);
        outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outFormat.setInteger(MediaFormat.KEY_BIT_RATE, p.bitrate);
        outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, p.frameRate);
        outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = encoder.createInputSurface();
        encoder.start();
        MediaCodec decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inFormat, surface, null, 0);
        decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        decoder.start();

        MediaMuxer muxer = new MediaMuxer(p.output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (rotation != null) muxer.setOrientationHint(Integer.parseInt(rotation));
        int muxVideo = -1;
        int muxAudio = -1;
        long frameGapUs = p.frameRate > 0 ? 1_000_000L / p.frameRate : 0;
        long lastRenderedUs = Long.MIN_VALUE;
        boolean inputDone = false;
        boolean decoderDone = false;
        boolean encoderDone = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        if (p.listener != null) p.listener.onProgress(0f);
        try {
            while (!encoderDone) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = video.readSampleData(decoder.getInputBuffer(in), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, video.getSampleTime(), 0);
                            video.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (out >= 0) {
                        boolean render = info.size > 0 && (lastRenderedUs == Long.MIN_VALUE || info.presentationTimeUs - lastRenderedUs >= frameGapUs);
                        if (render) lastRenderedUs = info.presentationTimeUs;
                        decoder.releaseOutputBuffer(out, render);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
                int enc = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (enc == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxVideo = muxer.addTrack(encoder.getOutputFormat());
                    if (audioTrack >= 0) muxAudio = muxer.addTrack(audio.getTrackFormat(audioTrack));
                    muxer.start();
                } else if (enc >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(enc);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxVideo >= 0) {
                        muxer.writeSampleData(muxVideo, data, info);
                        if (p.listener != null && durationUs > 0) {
                            p.listener.onProgress(Math.min(0.99f, (float) info.presentationTimeUs / durationUs));
                        }
                    }
                    encoder.releaseOutputBuffer(enc, false);
                    encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            if (muxAudio >= 0) {
                audio.selectTrack(audioTrack);
                ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
                MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                int size;
                while ((size = audio.readSampleData(buffer, 0)) >= 0) {
                    audioInfo.set(0, size, audio.getSampleTime(), audio.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    muxer.writeSampleData(muxAudio, buffer, audioInfo);
                    audio.advance();
                }
            }
            if (muxVideo >= 0) muxer.stop();
        } finally {
            decoder.release();
            encoder.release();
            surface.release();
            muxer.release();
            video.release();
            audio.release();
        }
        if (p.listener != null) p.listener.onProgress(1f);
    }
}
