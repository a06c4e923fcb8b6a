/*
 * Serializable record of a picked media item and its thumbnail: paths, MIME types, pixel sizes,
 * byte lengths and video duration, as filled by MediaBean.toGalleryBean.
 */
package com.welvolor.core.multipicker.selectpic.bean

import java.io.Serializable

class GalleryBean : Serializable {
    @JvmField
    var path: String? = null
    /**
     * toGalleryBean sets this to either "video" or "image".
     */
    @JvmField
    var type: String? = null

    @JvmField
    var width = 0
    @JvmField
    var height = 0
    @JvmField
    var thumbWidth = 0
    @JvmField
    var thumbHeight = 0
    @JvmField
    var mimeType: String? = null
    @JvmField
    var thumbLength: Long = 0
    @JvmField
    var thumbPath: String? = null
    @JvmField
    var thumbMimeType: String? = null
    @JvmField
    var length: Long = 0
    @JvmField
    var videoDuration: Long = 0

    /**
     * Prints only type, path, thumbPath and mimeType; type and path are wrapped in quotes, while
     * thumbPath gets only a trailing quote.
     */
    override fun toString(): String {
        return "GalleryBean{" +
                "type='" + type + '\''.toString() +
                ", path='" + path + '\''.toString() +
                ", thumbPath=" + thumbPath + '\''.toString() +
                ", mimeType=" + mimeType +
                '}'.toString()
    }
}
