/*
 * Four placements for an icon relative to its content: top, left, right or bottom.
 */
package com.welvolor.core.compose.ui.widget

enum class IconPosition {
    Top,
    Left,
    Right,
    Bottom
}
