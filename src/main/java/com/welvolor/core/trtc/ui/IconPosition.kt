/*
 * Where CustomButton places its icon relative to the text.
 */
package com.welvolor.core.trtc.ui

enum class IconPosition {
    Top,
    Left,
    Right,
    Bottom
}
