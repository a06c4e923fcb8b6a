/*
 * Holds one media entry's folder, file, video, thumbnail and selection data, and converts it into
 * the smaller GalleryBean. Width and height are nullable here and become zero in the copy.
 */
package com.welvolor.core.multipicker.selectpic.bean

import android.graphics.Bitmap
import java.io.Serializable

class MediaBean : Serializable {
    @JvmField
    var bitmap: Bitmap? = null

    @JvmField
    var position = 0

    @JvmField
    var folderName: String? = null
    @JvmField
    var folderId: Int? = null

    @JvmField
    var path: String? = null
    @JvmField
    var size: Long = 0
    @JvmField
    var duration: Long = 0

    @JvmField
    var width: Int? = null
    @JvmField
    var height: Int? = null

    @JvmField
    var videoPath: String? = null
    @JvmField
    var videoSize: Long = 0
    @JvmField
    var videoDuration: Long = 0

    @JvmField
    var dateModified: Long = 0

    @JvmField
    var mediaId: Int = 0
    @JvmField
    var assetType: Int = 0

    @JvmField
    var mime: String? = null

    @JvmField
    var imagePath: String? = null
    @JvmField
    var thumbWidth: Int = 0
    @JvmField
    var thumbHeight: Int = 0

    /**
     * Neither selection flag is carried over by toGalleryBean.
     */
    @JvmField
    var selected: Boolean = false

    @JvmField
    var selectedOriginal: Boolean = false

    /**
     * Returns null when mime is null, because the !! throws inside the try block and the catch
     * swallows the exception.
     */
    fun toGalleryBean(): GalleryBean? {
        try {
            val bean = GalleryBean()
            bean.path = this.path
            // Any MIME type containing "video", such as video/mp4, gives "video"; every other
            // type, including image/gif, gives "image".
            bean.type = if (this.mime!!.contains("video")) "video" else "image"
            // The length comes from size, not from videoSize.
            bean.length = this.size
            bean.videoDuration = this.videoDuration
            // imagePath becomes the thumbnail path of the copy.
            bean.thumbPath = this.imagePath

            bean.width = this.width ?: 0
            bean.height = this.height ?: 0
            bean.thumbWidth = this.thumbWidth
            bean.thumbHeight = this.thumbHeight
            bean.mimeType = this.mime
            return bean
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
