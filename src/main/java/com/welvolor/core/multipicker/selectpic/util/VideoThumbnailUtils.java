/*
 * Makes thumbnails from a video. createVideoThumbnail opens the source and grabs a frame, scaling
 * it if asked. buildThumbnailData compresses that frame to bytes, and buildThumbnailFile writes
 * those bytes to disk and returns the path. One integer format code picks both the compression,
 * through intToFormat, and the file extension, through formatExt, so the two switches must stay in
 * step.
 */
package com.welvolor.core.multipicker.selectpic.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import com.hw.videoprocessor.util.CL;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class VideoThumbnailUtils {

    public final static String TAG = "VideoThumbnailUtils";

    /**
     * Returns an empty array rather than null when no frame was taken; the bitmap is recycled
     * after compressing and can't be used afterwards.
     */
    public static byte[] buildThumbnailData(String vpath, int format, int maxHeight, int maxWidth, int timeUs, int quality) {
        Log.d(TAG, String.format("buildThumbnailData( format:%d, maxh:%d, maxw:%d, timeUs:%d, quality:%d )",
                format, maxHeight, maxWidth, timeUs, quality));
        Bitmap bitmap = createVideoThumbnail(vpath, maxHeight, maxWidth, timeUs);
        if (bitmap == null) {
            return new byte[0];
        }

        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        bitmap.compress(VideoThumbnailUtils.intToFormat(format), quality, oStream);
        bitmap.recycle();

        return oStream.toByteArray();
    }

    public static String buildFirstThumbnailFile(String vpath) {
        // Writes a JPEG at quality 90 and native size, from the frame at 1 microsecond, next to
        // the video.
        return buildThumbnailFile(vpath, null, 0, 0, 0, 1, 90);
    }

    public static String buildThumbnailFile(String vpath, String out, int format, int maxHeight, int maxWidth, int timeUs, int quality) {
        Log.d(TAG, String.format("buildThumbnailFile( format:%d, maxh:%d, maxw:%d, timeUs:%d, quality:%d )",
                format, maxHeight, maxWidth, timeUs, quality));
        byte[] data = buildThumbnailData(vpath, format, maxHeight, maxWidth, timeUs, quality);

        String outPath = formatExt(format);
        // The default output swaps the video's extension, so /v/clip.mp4 becomes /v/clip.jpg.
        outPath = vpath.substring(0, vpath.lastIndexOf(".") + 1) + outPath;
        if (out != null) {
            // An out that ends in the format's extension is taken as the full target path; any
            // other out is a directory that gets the default name appended, so /out/ and /out both
            // give /out/clip.jpg.
            if (out.endsWith(formatExt(format))) {
                outPath = out;
            } else {
                int i = outPath.lastIndexOf("/");
                if (out.endsWith("/")) {
                    outPath = out + outPath.substring(i + 1);
                } else {
                    outPath = out + outPath.substring(i);
                }

            }
        }

        // Empty data from a failed frame grab still produces a zero-length file; write errors are
        // logged and rethrown unchecked.
        try (FileOutputStream oStream = new FileOutputStream(outPath)) {
            oStream.write(data);
        } catch (java.io.IOException e) {
            CL.e(e);
            throw new RuntimeException(e);
        }

        Log.d(TAG, String.format("buildThumbnailFile( written:%d )", data.length));

        return outPath;
    }

    public static Bitmap createVideoThumbnail(String vpath, int maxHeight, int maxWidth, int timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;

        try {
            if (vpath.startsWith("/")) {
                retriever.setDataSource(vpath);
            } else if (vpath.startsWith("file://")) {
                retriever.setDataSource(vpath.substring(7));
            } else {
                retriever.setDataSource(vpath, new HashMap<String, String>());
            }

            // With both bounds 0 the frame keeps its native size; with both set on API 27 or later
            // the retriever does the scaling; every other case grabs the full frame and scales it
            // here.
            if (maxHeight == 0 && maxWidth == 0) {
                bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
            } else if (Build.VERSION.SDK_INT >= 27 && maxHeight != 0 && maxWidth != 0) {
                bitmap = retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, maxWidth, maxHeight);
            } else {
                float ow, oh, w, h;
                bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                if (bitmap != null) {
                    ow = bitmap.getWidth();
                    oh = bitmap.getHeight();
                    w = maxWidth;
                    h = maxHeight;
                    // keep the aspect ratio when only one bound is given
                    if (w == 0) {
                        // For a 1920x1080 frame with maxHeight 360 and maxWidth 0, w becomes
                        // round(360/1080*1920) = 640. With both bounds set on an older API neither
                        // branch runs, and the frame is scaled to exactly maxWidth by maxHeight.
                        w = (Math.round((h / oh) * ow));
                    }
                    if (h == 0) {
                        h = (Math.round((w / ow) * oh));
                    }
                    Log.d(TAG, String.format("original w:%d, h:%d => %d, %d", (int) ow, (int) oh, (int) w, (int) h));
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
                }

            }
        } catch (RuntimeException ex) {
            CL.e(ex);
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException ex2) {
                CL.e(ex2);
            } catch (IOException ex3) {
                CL.e(ex3);
            }
        }

        // A runtime failure is only logged, and the bitmap assigned so far is returned, which is
        // null when the source couldn't be opened.
        return bitmap;
    }


    /**
     * Code 1 picks PNG and code 2 picks WEBP; any other value, including 0, falls back to JPEG,
     * matching the extensions in formatExt.
     */
    private static Bitmap.CompressFormat intToFormat(int f) {
        switch (f) {
            case 1:
                return Bitmap.CompressFormat.PNG;
            case 2:
                return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    private static String formatExt(int f) {
        switch (f) {
            case 1:
                return "png";
            case 2:
                return "webp";
        }
        return "jpg";
    }
}
