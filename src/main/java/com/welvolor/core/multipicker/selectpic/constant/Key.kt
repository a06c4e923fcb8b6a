/*
 * Constant String keys naming the preview album item index, the preview photo index and the
 * done-button click value.
 */
package com.welvolor.core.multipicker.selectpic.constant

object Key {
    /**
     * 预览界面的相册项索引
     */
    const val PREVIEW_ALBUM_ITEM_INDEX = "keyOfPreviewAlbumItemIndex"

    /**
     * 预览界面的图片索引
     */
    const val PREVIEW_PHOTO_INDEX = "keyOfPreviewPhotoIndex"

    /**
     * 预览点完成按钮
     */
    const val PREVIEW_CLICK_DONE = "keyOfPreviewClickDone"
}
