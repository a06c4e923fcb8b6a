/*
 * A TextureView that sizes itself to a stored width-to-height ratio; setAspectRatio saves the
 * ratio and onMeasure applies it on the next layout pass.
 */
package egnc.moh.obdetia.nativeLib.view.camera

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class AutoFitTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TextureView(context, attrs, defStyle) {
    /**
     * If either value is zero the ratio is turned off and onMeasure uses the parent's sizes.
     * requestLayout starts the pass that applies the new ratio.
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height)
        } else {
            // The side that already exceeds the ratio is kept and the other is scaled to fit it,
            // so the view covers the offered area. For example, a 1000x500 spec with a 4:3 ratio
            // gives 1000 > 666, which measures as 1000x750. Integer division truncates the result.
            if (width > height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, ratioHeight * width / ratioWidth)
            } else {
                setMeasuredDimension(ratioWidth * height / ratioHeight, height)
            }
        }
    }

    private var ratioWidth = 0
    private var ratioHeight = 0
}
