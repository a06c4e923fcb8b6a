/*
 * Loads a thumbnail Bitmap for a MediaStore image id, picking the API by platform version. Any
 * failure is reported through EventLogReport and yields null instead of an exception, so callers
 * must handle a null result.
 */
package com.welvolor.core.multipicker.selectpic.util

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import com.welvolor.core.multipicker.compress.ExceptionUtils
import com.welvolor.core.multipicker.event.EventLogReport

object ImageThumbnailUtils {

    fun getImageThumbnail(context: Context, id: Int): Bitmap? {
        var thumbnail: Bitmap? = null
        try {
            val sdk = Build.VERSION.SDK_INT
            // Android Q and later use ContentResolver.loadThumbnail with a size derived from
            // screen density; older versions fall back to the legacy MINI_KIND thumbnail lookup.
            if (sdk >= Build.VERSION_CODES.Q) {
                try {
                    val displayMetrics = context.resources.displayMetrics
                    val density = displayMetrics.density
                    // The 230 by 142 dp size is converted to pixels and truncated; at density 2.0
                    // this requests 460 by 284, and at 1.5 it requests 345 by 213.
                    val width: Int = (230 * density).toInt()
                    val height: Int = (142 * density).toInt()
                    // A fresh CancellationSignal that is never cancelled, so the load runs until
                    // it completes or throws.
                    thumbnail = context.contentResolver.loadThumbnail(
                            ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong()),
                            Size(width, height), CancellationSignal())
                } catch (e: Exception) {
                    EventLogReport.getInstance().report("ImageScanner.getImageThumbnail() :" + ExceptionUtils.convert(e))
                }
            } else {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id.toLong(),
                        MediaStore.Images.Thumbnails.MINI_KIND, null)
            }
        } catch (e: Exception) {
            // This outer catch covers the pre-Q path, since that branch has no handler of its own.
            EventLogReport.getInstance().report("ImageScanner.getImageThumbnail Exception :" + ExceptionUtils.convert(e))
        }
        return thumbnail
    }
}
