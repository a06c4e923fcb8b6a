/*
 * handleMediaResult runs on the IO dispatcher and converts the uris one by one through
 * toGalleryBean. It drops every uri that throws or yields null, so the list it returns can be
 * shorter than the input. toGalleryBean copies the content, fills in size and type fields, and
 * looks up a cached thumbnail by the copied file's path. saveThumb makes, moves and caches a new
 * thumbnail when the cache has none or the cached file is gone.
 */
package com.welvolor.core.multipicker.vm

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import com.welvolor.core.multipicker.compress.ExceptionUtils
import com.welvolor.core.multipicker.compress.util.CompressFileUtils
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.core.multipicker.selectpic.bean.GalleryBean
import com.welvolor.core.multipicker.selectpic.util.FileUtils
import com.welvolor.core.multipicker.selectpic.util.GalleryPickerUtil
import com.welvolor.core.multipicker.selectpic.util.Utils
import com.welvolor.core.multipicker.selectpic.util.VideoThumbnailUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Turns the system photo picker's content uris into GalleryBeans: each item is copied into the app's
 * "imPicker" folder (the IM upload works on file paths) and gets a JPEG thumbnail in "imThumb", made
 * and cached the same way as in the legacy grid picker.
 */
class MultiPickerNewViewModel : ViewModel() {

    suspend fun handleMediaResult(context: Context, uris: List<Uri>): List<GalleryBean> = withContext(Dispatchers.IO) {
        uris.mapNotNull { uri ->
            try {
                toGalleryBean(context, uri)
            } catch (e: Exception) {
                // A failure is reported and that uri is skipped, so one bad item does not stop the
                // rest.
                EventLogReport.getInstance().report("MultiPickerNewViewModel.handleMediaResult ," + ExceptionUtils.convert(e))
                null
            }
        }
    }

    private fun toGalleryBean(context: Context, uri: Uri): GalleryBean? {
        // An item with no MIME type cannot be classified or given an extension, so it is skipped.
        val mime = context.contentResolver.getType(uri) ?: return null
        // When MimeTypeMap knows no extension, the MIME subtype is used instead; for example,
        // x/abc gives the extension abc.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: mime.substringAfter('/')
        val dir = FileUtils.getFileDir(context, "imPicker")
        // The millisecond prefix keeps copies of the same source name apart. The base name is the
        // last path segment after any '/', or "media" when the uri has none.
        val copy = File(dir, "${System.currentTimeMillis()}_${uri.lastPathSegment?.substringAfterLast('/') ?: "media"}.$ext")
        // When openInputStream returns null, the elvis operator returns null and the item is
        // skipped.
        context.contentResolver.openInputStream(uri)?.use { input ->
            copy.outputStream().use { input.copyTo(it) }
        } ?: return null
        // From here on, every step uses the file that renameFile returns, not copy.
        val file = CompressFileUtils.renameFile(copy, dir.path)

        val bean = GalleryBean()
        bean.path = file.path
        bean.mimeType = mime
        bean.length = file.length()
        // Any MIME type that contains "video" counts as a video; every other type, audio included,
        // goes down the image branch.
        bean.type = if (mime.contains("video")) "video" else "image"
        // The cache is keyed by the path of the copied media file.
        var thumbPath = GalleryPickerUtil.getInstance(context).get(file.path)
        if (bean.type == "video") {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.path)
                // A missing or non-numeric duration becomes 0.
                bean.videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
                // Grabs the frame at 1 microsecond to learn the video's size. When no frame comes
                // back, width and height stay 0 and are filled in from the thumbnail at the end.
                val frame = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
                bean.width = frame?.width ?: 0
                bean.height = frame?.height ?: 0
            } finally {
                // The retriever is released even when setDataSource throws. The exception still
                // reaches handleMediaResult, which drops the item.
                retriever.release()
            }
            if (thumbPath.isNullOrEmpty() || !FileUtils.isFileExist(thumbPath)) {
                thumbPath = saveThumb(context, file, VideoThumbnailUtils.createVideoThumbnail(file.path, 460, 282, 1))
            }
        } else {
            bean.width = Utils.getImageWidth(file.path)
            bean.height = Utils.getImageHeight(file.path)
            if (thumbPath.isNullOrEmpty() || !FileUtils.isFileExist(thumbPath)) {
                val options = BitmapFactory.Options().apply {
                    // The sample size is the smaller of width/230 and height/142, but at least 1.
                    // A 4000x3000 photo gives min(17, 21) = 17, which the decoder rounds down to a
                    // power of two, 16. An unknown size of 0 gives 1.
                    inSampleSize = maxOf(1, minOf(bean.width / 230, bean.height / 142))
                }
                thumbPath = saveThumb(context, file, BitmapFactory.decodeFile(file.path, options))
            }
        }
        // The thumbnail fields are set only when some thumbnail path exists; otherwise they stay
        // as GalleryBean leaves them.
        if (!thumbPath.isNullOrEmpty()) {
            bean.thumbPath = thumbPath
            bean.thumbWidth = Utils.getImageWidth(thumbPath)
            bean.thumbHeight = Utils.getImageHeight(thumbPath)
            bean.thumbLength = Utils.getImageLength(thumbPath)
            bean.thumbMimeType = FileUtils.getMimeType(File(thumbPath))
        }
        // Videos with no readable frame fall back to the thumbnail size, as in the legacy picker.
        if (bean.width <= 0) bean.width = bean.thumbWidth
        if (bean.height <= 0) bean.height = bean.thumbHeight
        return bean
    }

    private fun saveThumb(context: Context, file: File, bitmap: android.graphics.Bitmap?): String? {
        // When decoding the bitmap or grabbing the frame failed, there is no thumbnail and nothing
        // is cached.
        bitmap ?: return null
        val saved = FileUtils.saveBitmap(context, bitmap, file.path) ?: return null
        // The saved bitmap is moved into the imThumb folder by renameFile, and the path it returns
        // is the one cached and used.
        val thumbPath = CompressFileUtils.renameFile(File(saved), FileUtils.getFileDir(context, "imThumb").path).path
        // Maps the media path to the thumbnail, so a later call for the same path finds it in the
        // lookup at the start of toGalleryBean.
        GalleryPickerUtil.getInstance(context).save(file.path, thumbPath)
        return thumbPath
    }
}
