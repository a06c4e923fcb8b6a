/*
 * Adds a tappable text label on top of an activity's content by inserting views into the window's
 * decor FrameLayout, and forwards taps to a caller-supplied DoAction. addEnter positions a
 * horizontal container using gravity and dp margins, puts a styled TextView inside it and listens
 * for clicks on the container. Nothing is tracked, so every call adds another label.
 */
package egnc.moh.obdetia.nativeLib.utils

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils

/**
 * Description:  添加入口
 */
object SimpleEnterUtils {

    @JvmStatic
    fun addEnter(
        activity: Activity,
        action: DoAction?,
        enterName: String = "",
        marginTop: Float = 31f,
        marginRight: Float = 31f,
        marginLeft: Float = 31f,
        marginBottom: Float = 31f,
        gravity: Int = Gravity.TOP or Gravity.RIGHT,
        fontSize: Float = 16f,
        textColor: Long = 0xff9d9ea0,
        fontWeight: Int = 400,
    ) {
        // 加到根布局
        val decorView = activity.window.decorView as FrameLayout
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).also {
            // The status bar height is added so the label sits below the status bar; with the
            // default this is the bar height plus 31 dp in pixels.
            it.topMargin = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(marginTop)
            it.rightMargin = SizeUtils.dp2px(marginRight)
            it.leftMargin = SizeUtils.dp2px(marginLeft)
            it.bottomMargin = SizeUtils.dp2px(marginBottom)
            it.gravity = gravity
        }
        val world = LinearLayout(activity)
        world.gravity = Gravity.CENTER
        world.orientation = LinearLayout.HORIZONTAL
        decorView.addView(world, params)
        // tv
        val textParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tv = TextView(activity)
        tv.layoutParams = textParams
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        // A Long lets the ARGB literal 0xff9d9ea0 exceed Int.MAX_VALUE; toInt keeps the low 32
        // bits, which is the color int that TextView takes.
        tv.setTextColor(textColor.toInt())
        if (fontWeight > 400) {
            val bold = tv.typeface
            // On API 28 and above the exact weight is applied; older versions fall back to plain
            // bold, so weights 500 and 700 look the same there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                tv.setTypeface(Typeface.create(bold, fontWeight, false))
            } else {
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            }
        }
        tv.text = enterName
        world.addView(tv, textParams)
        world.setOnClickListener {
            action?.doAction(it)
        }
    }

    interface DoAction {
        fun doAction(v: View)
    }
}
