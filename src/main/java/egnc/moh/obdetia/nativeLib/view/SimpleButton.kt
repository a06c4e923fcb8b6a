/*
 * Provides a text view used as a button that switches between a faded look and a normal look.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import egnc.moh.obdetia.nativeLib.R

class SimpleButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Only clickability, background and text color change; isEnabled stays the same. Because
     * setOnClickListener makes a view clickable again, call this after attaching the listener.
     */
    fun isDisable(isDisable: Boolean) {
        if (isDisable) {
            isClickable = false
            background =
                AppCompatResources.getDrawable(context, R.drawable.shape_8056e1c8_801cd0ca_corner_20)
            setTextColor(AppCompatResources.getColorStateList(context, R.color.c80FFFFFF))
        } else {
            isClickable = true
            background =
                AppCompatResources.getDrawable(context, R.drawable.shape_56e1c8_1cd0ca_corner_20)
            setTextColor(AppCompatResources.getColorStateList(context, R.color.white))
        }
    }
}
