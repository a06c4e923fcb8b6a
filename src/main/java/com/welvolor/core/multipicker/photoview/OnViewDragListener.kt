/*
 * Callback that receives the horizontal and vertical movement of a drag.
 */
package com.welvolor.core.multipicker.photoview

interface OnViewDragListener {
    fun onDrag(dx: Float, dy: Float)
}
