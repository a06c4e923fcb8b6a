/*
 * Draws letter headers for CountryCodeWithHeaderAdapter. A row starts a group when its header id
 * differs from the row above. getItemOffsets reserves one header height above each group start.
 * onDrawOver paints headers into those gaps, then paints a pinned header for the first visible row
 * over the top. The pinned header is pushed up as the next group's header arrives.
 * lastStickyPosition remembers the last first-visible row, so the observer hears only of letter
 * changes.
 */
package egnc.moh.obdetia.nativeLib.itemdecoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import egnc.moh.obdetia.nativeLib.adapter.CountryCodeWithHeaderAdapter

/**
 * Draws a letter header above the first row of each letter group, keeps the current group's
 * header pinned at the top, and tells the observer when the pinned group changes. The header of
 * highLightLetter is drawn in the accent colour.
 */
class StickyRecyclerHeadersDecoration(private val adapter: CountryCodeWithHeaderAdapter) :
    RecyclerView.ItemDecoration() {

    /**
     * Compared with each header letter ignoring case. Setting it does not redraw the list by
     * itself.
     */
    var highLightLetter: String? = null
    private var observe: OnStickyHeaderObserve? = null
    /**
     * NO_POSITION before the first draw, so the first pinned header is always reported.
     */
    private var lastStickyPosition = RecyclerView.NO_POSITION
    /**
     * The same height is used for the offset and the drawn header, so each header exactly fills
     * its gap.
     */
    private val headerHeight = SizeUtils.dp2px(28f)
    private val textStart = SizeUtils.dp2px(16f).toFloat()
    private val backgroundPaint = Paint().apply { color = Color.parseColor("#FFF2F2F2") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = SizeUtils.sp2px(13f).toFloat()
    }

    interface OnStickyHeaderObserve {
        fun onStickHeaderChange(position: Int)
    }

    fun setOnStickyHeaderObserve(observe: OnStickyHeaderObserve) {
        this.observe = observe
    }

    /**
     * Position 0 always starts a group. Any later row starts one only when its letter differs from
     * the row before.
     */
    private fun startsGroup(position: Int): Boolean =
        position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views without an adapter position, such as rows being removed, get no header gap.
        if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (adapter.itemCount == 0 || parent.childCount == 0) return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
                // The header is drawn in the gap reserved above the child, from child.top minus
                // the header height down to child.top.
                drawHeader(c, parent, adapter.getHeaderText(position), child.top - headerHeight)
            }
        }
        // The first attached child is taken as the top visible row.
        val first = parent.getChildAdapterPosition(parent.getChildAt(0))
        if (first == RecyclerView.NO_POSITION) return
        var top = 0
        // The next group's header pushes the pinned one up.
        if (first + 1 < adapter.itemCount && startsGroup(first + 1) && parent.childCount > 1) {
            // Example with a 28px header: if the second child's top is 40, nextTop is 12. Since 12
            // is under 28, top becomes 12 - 28 = -16, so the pinned header ends at 12, just where
            // the incoming header begins.
            val nextTop = parent.getChildAt(1).top - headerHeight
            if (nextTop < headerHeight) top = nextTop - headerHeight
        }
        // Drawn after the inline headers, so the pinned header covers any header scrolled under
        // the top.
        drawHeader(c, parent, adapter.getHeaderText(first), top)
        // Moving from one A row to another A row updates the position silently. Only a change of
        // letter calls the observer.
        if (first != lastStickyPosition) {
            val changed = lastStickyPosition == RecyclerView.NO_POSITION ||
                adapter.getHeaderId(first) != adapter.getHeaderId(lastStickyPosition)
            lastStickyPosition = first
            if (changed) observe?.onStickHeaderChange(first)
        }
    }

    private fun drawHeader(c: Canvas, parent: RecyclerView, letter: String, top: Int) {
        c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(),
            (top + headerHeight).toFloat(), backgroundPaint)
        textPaint.color = if (letter.equals(highLightLetter, ignoreCase = true)) {
            Color.parseColor("#FF18BAB5")
        } else {
            Color.parseColor("#FF9D9EA0")
        }
        // ascent is negative, so (height - descent - ascent) / 2 centres the text vertically
        // within the header band.
        val baseline = top + (headerHeight - textPaint.descent() - textPaint.ascent()) / 2
        c.drawText(letter, parent.paddingLeft + textStart, baseline, textPaint)
    }
}
