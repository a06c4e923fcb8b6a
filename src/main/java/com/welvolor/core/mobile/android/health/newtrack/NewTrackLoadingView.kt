/*
 * Overlay view that inflates the shared loading layout into itself and keeps a handle to its
 * image.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.welvolor.core.mobile.android.health.R

class NewTrackLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    var loading: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_loading, this)
        // This is an ARGB color with alpha 0x66, so content underneath stays partly visible.
        setBackgroundColor(0x66000000)
        loading = findViewById(R.id.loading_common)
    }
}
