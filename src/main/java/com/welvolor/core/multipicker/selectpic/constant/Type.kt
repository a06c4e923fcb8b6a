/*
 * String constants naming the gif and video media types.
 */
package com.welvolor.core.multipicker.selectpic.constant

object Type {
    /**
     * gif 类型
     */
    const val GIF = "gif"

    /**
     * 视频类型
     */
    const val VIDEO = "video"
}
