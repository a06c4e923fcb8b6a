/*
 * Scans the external image table, newest modified first, and builds a MediaBean with asset type 0
 * for each row, copying the path into both path and imagePath. filter drops rows whose file is
 * missing or whose size, width or height is not positive. A private helper fetches a thumbnail by
 * media id, using ContentResolver.loadThumbnail on Android 10 and later and the Thumbnails API
 * before that.
 */
package com.welvolor.core.multipicker.selectpic.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Size;

import com.welvolor.core.multipicker.compress.ExceptionUtils;
import com.welvolor.core.multipicker.event.EventLogReport;
import com.welvolor.core.multipicker.selectpic.bean.MediaBean;
import com.welvolor.core.multipicker.selectpic.util.FileUtils;

public class ImageScanner extends AbsMediaScanner<MediaBean> {

    private Context mContext;

    public ImageScanner(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected Uri getScanUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getProjection() {
        return new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.PICASA_ID,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME
        };
    }

    @Override
    protected String getSelection() {
        // With no selection the query returns every row in the table, and rows are then checked
        // one by one in filter.
        return null;
    }

    @Override
    protected String[] getSelectionArgs() {
        return null;
    }

    @Override
    protected String getByOrder() {
        // Sorted by DATE_MODIFIED descending, so the first item is the most recently changed
        // image.
        return MediaStore.Images.Media.DATE_MODIFIED + " desc";
    }

    @Override
    protected MediaBean parse(Cursor cursor) {
        // _ID is read with getColumnIndexOrThrow, so a cursor without that column raises
        // IllegalArgumentException here.
        Integer mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        // BUCKET_ID identifies the containing folder, so images in the same folder share one
        // folderId.
        Integer category = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
        String folderName = cursor.getString(
            cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
        int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
        int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
        MediaBean mediaBean = new MediaBean();
        mediaBean.path = path;
        mediaBean.imagePath = path;
        mediaBean.mime = mime;
        mediaBean.folderId = category;
        mediaBean.folderName = folderName;
        mediaBean.dateModified = dateModified;
        mediaBean.height = height;
        mediaBean.width = width;
        mediaBean.size = size;
        // 0 表示图片
        mediaBean.assetType = 0;
        mediaBean.mediaId = mediaId;
        return mediaBean;
    }

    @Override
    protected boolean filter(MediaBean data) {
        // Checks run in this order: missing file, non-positive size, then non-positive width or
        // height. Any hit returns true, which drops the row.
        if (!FileUtils.isFileExist(data.path)) {
            return true;
        }
        if (data.size <= 0) {
            return true;
        }
        if (data.width <= 0 || data.height <= 0) {
            return true;
        }
        return false;
    }

    private Bitmap getImageThumbnail(int id) {
        try {
            Bitmap bitmap = null;
            // Q is API 29. The content Uri is built from the id and a 460x282 thumbnail is
            // requested; a failure is reported and leaves bitmap null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    bitmap = mContext.getContentResolver()
                        .loadThumbnail(ContentUris.withAppendedId(getScanUri(), id), new Size(460, 282),
                            new CancellationSignal());
                } catch (Exception e) {
                    EventLogReport.getInstance().report("ImageScanner.getImageThumbnail() :" + ExceptionUtils.convert(e));
                }
            } else {
                // MINI_KIND asks the legacy thumbnail store for its small thumbnail, and the null
                // options argument keeps the default decoding.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            return bitmap;
        } catch (Exception e) {
            // Any other exception is reported and yields null, so every failure reaches the caller
            // as null.
            EventLogReport.getInstance().report("ImageScanner.getImageThumbnail Exception :" + ExceptionUtils.convert(e));
            return null;
        }
    }
}
