/*
 * Composite view that inflates a two-slot layout into itself and exposes the two TrackProperty
 * children for callers to fill.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.welvolor.core.mobile.android.health.R

class NewTrackDoubleProperty @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    val leftTrackDoubleProperty: TrackProperty?
    val rightTrackDoubleProperty: TrackProperty?

    init {
        LayoutInflater.from(context).inflate(R.layout.track_double_property, this)
        // Both stay null if the inflated layout lacks these ids, and neither is reassigned after
        // construction.
        leftTrackDoubleProperty = findViewById(R.id.property1)
        rightTrackDoubleProperty = findViewById(R.id.property2)
    }
}
