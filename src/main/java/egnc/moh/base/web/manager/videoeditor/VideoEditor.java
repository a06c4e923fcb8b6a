/*
 * Grabs a JPEG frame from a video, reads its size, rotation, duration and bitrate, or copies a
 * time range of its audio and video tracks into a new MP4, without re-encoding. execute parses the
 * request on the caller's thread, then does the work on the ThreadUtils I/O pool and answers
 * through the callback from that pool thread. The input is reached by path: a file URI gives its
 * path, and any other string is used as given. Outputs go to a video_editor folder in the cache,
 * named by output.
 */
package egnc.moh.base.web.manager.videoeditor;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import egnc.moh.base.web.manager.AbstractManager;
import egnc.moh.base.web.manager.CallMethodManager;

/**
 * Video helpers for a page, the way the Cordova video-editor plugin does. Actions:
 * createThumbnail (options fileUri, outputFileName, atTime in s, quality) answers {action, path};
 * getVideoInfo (options fileUri) answers {action, width, height, orientation, duration (s), size,
 * bitrate}; trim (options fileUri, trimStart and trimEnd in s, outputFileName) copies that part
 * of the tracks without re-encoding and answers {action, path}. Files are written to the cache.
 */
public class VideoEditor extends AbstractManager {

    public VideoEditor() {
        bridgeType = "video_editor";
    }

    @Override
    public void execute(String bridgeType, String args, CallMethodManager.CallMethodResultCallback callback) {
        try {
            JSONObject obj = getJSONObjectWithAction(bridgeType, args);
            JSONObject options = obj.optJSONObject("options");
            // Missing options become an empty object, so each opt call falls back to its default.
            JSONObject opts = options == null ? new JSONObject() : options;
            String action = obj.optString("action");
            // Media work runs on the I/O pool, and errors there are caught inside the task because
            // the outer try has already returned.
            ThreadUtils.getIoPool().execute(() -> {
                try {
                    Map<String, Object> data = getReturnValue(action);
                    String input = path(opts.optString("fileUri"));
                    switch (action) {
                        case "createThumbnail":
                            data.put("path", thumbnail(input, opts));
                            break;
                        case "getVideoInfo":
                            info(input, data);
                            break;
                        case "trim":
                            data.put("path", trim(input, opts));
                            break;
                        default:
                            // Unknown actions answer failure with no data and skip the success
                            // answer below.
                            callback.onCallMethodResult(bridgeType, null, -1, "failure");
                            return;
                    }
                    callback.onCallMethodResult(bridgeType, data, 0, "success");
                } catch (Exception e) {
                    callback.onCallMethodResult(bridgeType, e.getMessage(), -1, "failure");
                }
            });
        } catch (Exception e) {
            callback.onCallMethodResult(bridgeType, e.getMessage(), -1, "failure");
        }
    }

    private static String path(String fileUri) {
        Uri uri = Uri.parse(fileUri);
        return "file".equals(uri.getScheme()) ? uri.getPath() : fileUri;
    }

    /**
     * Only the last path part of outputFileName is kept, so a/b/clip becomes clip plus the
     * extension, for example clip.jpg. Without a name, video_ followed by the current milliseconds
     * is used.
     */
    private static File output(JSONObject options, String extension) {
        File dir = new File(Utils.getApp().getCacheDir(), "video_editor");
        dir.mkdirs();
        String name = options.optString("outputFileName", "video_" + System.currentTimeMillis());
        return new File(dir, new File(name).getName() + extension);
    }

    private static String thumbnail(String input, JSONObject options) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input);
            // atTime in seconds becomes microseconds, so 2.5 gives 2500000; OPTION_CLOSEST_SYNC
            // takes the nearest sync frame, which may lie off that exact time.
            Bitmap frame = retriever.getFrameAtTime((long) (options.optDouble("atTime", 0) * 1_000_000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                throw new IllegalStateException("no frame at that time");
            }
            File out = output(options, ".jpg");
            // FileOutputStream truncates a file that already has this name.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // quality defaults to 100; a value outside 0 to 100 makes compress throw, which is
                // answered as failure.
                frame.compress(Bitmap.CompressFormat.JPEG, options.optInt("quality", 100), fos);
            }
            return out.getAbsolutePath();
        } finally {
            retriever.release();
        }
    }

    private static void info(String input, Map<String, Object> data) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input);
            data.put("width", number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            data.put("height", number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            data.put("orientation", number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
            // Milliseconds divided by 1000.0 give fractional seconds; for example, 61500 gives
            // 61.5.
            data.put("duration", number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0);
            data.put("bitrate", number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
            // File.length gives 0 when the input is not an existing file, such as a URI string.
            data.put("size", new File(input).length());
        } finally {
            retriever.release();
        }
    }

    /**
     * Missing or non-numeric metadata counts as 0.
     */
    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String trim(String input, JSONObject options) throws Exception {
        // trimStart and trimEnd in seconds become microseconds, and without trimEnd the copy runs
        // to the end. For example, trimStart 1.5 and trimEnd 4 keep samples timed up to 4000000.
        long startUs = (long) (options.optDouble("trimStart", 0) * 1_000_000);
        long endUs = options.has("trimEnd") ? (long) (options.optDouble("trimEnd") * 1_000_000) : Long.MAX_VALUE;
        File out = output(options, ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            extractor.setDataSource(input);
            // trackMap maps an input track index to its muxer track, or to -1 for a track that is
            // neither audio nor video; such tracks are never selected, so they yield no samples.
            int[] trackMap = new int[extractor.getTrackCount()];
            // The read buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE declared
            // by any kept track, so that each sample fits.
            int maxSize = 1024 * 1024;
            for (int i = 0; i < trackMap.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        maxSize = Math.max(maxSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                } else {
                    trackMap[i] = -1;
                }
            }
            // The muxer accepts addTrack only before start, so every track is added in the loop
            // above first.
            muxer.start();
            // Seeking to the sync sample at or before trimStart makes the copy begin on a
            // keyframe, possibly a little earlier than asked.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(maxSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                // readSampleData returns a negative size at the end of the input; the loop also
                // stops at the first sample timed after endUs.
                if (info.size < 0 || time > endUs) {
                    break;
                }
                int track = trackMap[extractor.getSampleTrackIndex()];
                info.offset = 0;
                // Times are shifted so the output starts at 0, and samples before startUs that
                // come from the earlier keyframe are clamped to 0; for example, a keyframe at 1.0
                // s with trimStart 1.5 gets time 0.
                info.presentationTimeUs = Math.max(0, time - startUs);
                // Sync samples are marked as key frames for the muxer, and all other samples carry
                // no flags.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (track >= 0) {
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            // stop finishes the MP4 file, and the releases in finally run even when copying
            // throws.
            muxer.stop();
        } finally {
            muxer.release();
            extractor.release();
        }
        return out.getAbsolutePath();
    }
}
