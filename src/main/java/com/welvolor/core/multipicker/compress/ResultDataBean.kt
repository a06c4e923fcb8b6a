/*
 * Serializable result for one file: ids, size, source and target paths, MIME type, and pixel
 * dimensions of the file and its thumbnail.
 */
package com.welvolor.core.multipicker.compress

import java.io.Serializable

class ResultDataBean : Serializable {
    var fileId: String? = null
    var thumbFileId: String? = null
    var length: Long = 0
    var path: String? = null
    var targetPath: String? = null
    var mimeType: String? = null
    var width: Int = 0
    var height: Int = 0

    /**
     * 视频缩略图宽高
     */
    var thumbWidth: Int = 0
    var thumbHeight: Int = 0
}
