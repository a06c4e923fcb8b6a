/*
 * Custom view: setLetters supplies the column of letters, onDraw lays them out one per row centred
 * in the view, and onTouchEvent turns the finger's y into a row index. The choose index is shared
 * by drawing, touch and setChooseLetter, so a selection made in code and one made by touch use the
 * same highlight.
 */
package egnc.moh.obdetia.nativeLib.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.blankj.utilcode.util.SizeUtils

/**
 * The letter index at the side of a list: touching or sliding over it reports the letter under
 * the finger; the chosen letter is drawn in the accent colour.
 */
class QuickSideBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnQuickSideBarTouchListener {
        fun onLetterChanged(letter: String?, position: Int, y: Float)
        fun onLetterTouching(touching: Boolean)
    }

    private var letters: List<String> = emptyList()
    /**
     * -1 means no letter is highlighted.
     */
    private var choose = -1
    private var listener: OnQuickSideBarTouchListener? = null
    /**
     * Every row is 18dp tall; the column's total height is this times the letter count.
     */
    private val itemHeight = SizeUtils.dp2px(18f).toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = SizeUtils.sp2px(11f).toFloat()
        textAlign = Paint.Align.CENTER
    }

    fun setLetters(letters: List<String>) {
        this.letters = letters
        choose = -1
        requestLayout()
        invalidate()
    }

    fun setChooseLetter(letter: String) {
        // A letter not in the list gives -1, which clears the highlight.
        val index = letters.indexOf(letter)
        if (index != choose) {
            choose = index
            invalidate()
        }
    }

    fun setOnQuickSideBarTouchListener(listener: OnQuickSideBarTouchListener) {
        this.listener = listener
    }

    /**
     * Centres the column vertically: for a 600px view with 54px rows and 5 letters, top is (600 -
     * 270) / 2 = 165.
     */
    private fun top(): Float = (height - itemHeight * letters.size) / 2

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = top()
        letters.forEachIndexed { index, letter ->
            paint.color = if (index == choose) Color.parseColor("#FF18BAB5") else Color.parseColor("#FF9D9EA0")
            // ascent is negative, so this places the middle of the text at the middle of the row.
            val baseline = top + itemHeight * index + (itemHeight - paint.descent() - paint.ascent()) / 2
            canvas.drawText(letter, width / 2f, baseline, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (letters.isEmpty()) return super.onTouchEvent(event)
        val y = event.y
        // With top 165 and 54px rows, y = 200 gives 35 / 54, so row 0. toInt truncates toward
        // zero, so a y up to one row above the column (e.g. 120, giving -0.83) also maps to row 0.
        val index = ((y - top()) / itemHeight).toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (event.action == MotionEvent.ACTION_DOWN) listener?.onLetterTouching(true)
                // Reports only when the row changes and lies inside the list, so moving within one
                // row does not repeat the callback.
                if (index != choose && index in letters.indices) {
                    choose = index
                    listener?.onLetterChanged(letters[index], index, y)
                    invalidate()
                }
            }
            // Lifting the finger keeps the last chosen letter highlighted.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onLetterTouching(false)
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true
    }
}
