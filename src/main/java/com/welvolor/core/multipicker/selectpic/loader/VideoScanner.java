/*
 * Scans the external video table, newest first, and builds a MediaBean with asset type 1 for each
 * row, copying path, size and duration into both the generic and the video fields. When the stored
 * duration is 0 for a supported MIME type, parse measures it from the file with Utils.getVideoTime
 * before filter runs. filter then drops rows with no file, a non-positive duration or size, or an
 * unsupported MIME type. Two private helpers look up or create thumbnails, one from a cursor of
 * video ids and one from a file path.
 */
package com.welvolor.core.multipicker.selectpic.loader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.welvolor.core.multipicker.selectpic.bean.MediaBean;
import com.welvolor.core.multipicker.selectpic.util.FileUtils;
import com.welvolor.core.multipicker.selectpic.util.Utils;
import com.welvolor.core.multipicker.selectpic.util.VideoThumbnailUtils;
import com.welvolor.log.EvydLog;
import com.hw.videoprocessor.util.CL;

public class VideoScanner extends AbsMediaScanner<MediaBean> {
    private Context mContext;

    public VideoScanner(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected Uri getScanUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getProjection() {
        return new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.MINI_THUMB_MAGIC,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
    }

    @Override
    protected String getSelection() {
        return null;
    }

    @Override
    protected String[] getSelectionArgs() {
        return null;
    }

    @Override
    protected String getByOrder() {
        // Descending DATE_MODIFIED, the same order ImageScanner uses.
        return MediaStore.Video.Media.DATE_MODIFIED + " desc";
    }

    @Override
    protected MediaBean parse(Cursor cursor) {
        // _ID, SIZE, WIDTH and HEIGHT use getColumnIndexOrThrow, so a cursor missing any of them
        // raises IllegalArgumentException.
        int mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
        Integer dirId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
        String dirName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
        long dateToken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
        int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
        MediaBean item = new MediaBean();
        item.path = path;
        item.videoPath = path;
        item.mime = mime;
        item.folderId = dirId;
        item.folderName = dirName;
        item.duration = duration;
        item.videoDuration = duration;
        item.size = size;
        item.videoSize = size;
        item.width = width;
        item.height = height;
        // Logs every row at warning level with its modification time and path.
        EvydLog.w("VideoScanner", "video dateToken=" + dateToken + ",path=" + path, null);
        item.dateModified = dateToken;
        // 1 表示视频
        item.assetType = 1;
        item.mediaId = mediaId;
        // Must run before filter, which drops a duration of 0. A video whose stored duration is 0
        // is kept only if measuring returns a positive value.
        doParseVideoInfo(item);
        return item;
    }

    private void doParseVideoInfo(MediaBean bean) {
        // Unsupported types are skipped, since filter drops them anyway, and so are videos that
        // already have a duration.
        if (FileUtils.isMimeSupported(bean.mime) && bean.duration == 0) {
            String videoPath = bean.videoPath;
            EvydLog.w("VideoScanner", "doParseVideoInfo mimeSupported, duration is 0", null);
            bean.duration = Utils.getVideoTime(mContext, videoPath);
            bean.videoDuration = bean.duration;
        }
    }

    @Override
    protected boolean filter(MediaBean data) {
        if (!FileUtils.isFileExist(data.path)) {
            return true;
        }
        // A zero or negative duration or size drops the row, even when the file exists.
        if (data.duration <= 0 || data.size <= 0) {
            return true;
        }
        return !FileUtils.isMimeSupported(data.mime);
    }

    /**
     * Walks every row of the given cursor from the first one and queries the thumbnail table for
     * each video id. path ends as the DATA of the last row that had a thumbnail, or empty if none
     * had one. The finally block closes the passed cursor in every case, and any exception returns
     * null.
     */
    private String getVideoThumb(Cursor cursor) {
        String path = "";
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                Cursor c = mContext.getApplicationContext().getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id,
                        null,
                        null
                );
                if (c.moveToFirst()) {
                    path = c.getString(c.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    BitmapFactory.decodeFile(path);
                }
                c.close();
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CL.e(e);
            return null;
        } finally {
            cursor.close();
        }
        return path;
    }

    private Bitmap getVideoThumb(String path) {
        // Builds the thumbnail from the video file at the given path rather than from the media
        // store.
        return VideoThumbnailUtils.createVideoThumbnail(path, 0, 0, 1);
    }
}
