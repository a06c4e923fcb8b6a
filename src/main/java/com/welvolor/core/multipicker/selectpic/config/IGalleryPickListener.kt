/*
 * Declares a callback that receives the picker's selection result as one String.
 */
package com.welvolor.core.multipicker.selectpic.config

/**
 * 选择结果回调监听
 */
interface IGalleryPickListener {
    fun onPick(data: String);
}
