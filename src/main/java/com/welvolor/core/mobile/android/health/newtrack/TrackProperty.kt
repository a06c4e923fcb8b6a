/*
 * A compound view that inflates the track_property layout into itself and exposes its value, unit
 * and name text views through IProperty.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.welvolor.core.mobile.android.health.R

class TrackProperty @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes),
    IProperty {

    /**
     * These are assigned in init; the private setter means only this class can reassign them.
     */
    override lateinit var valueText: TextView
        private set
    override lateinit var unitText: TextView
        private set
    override lateinit var nameText: TextView
        private set

    init {
        // Passing this as the root attaches the inflated children, so the findViewById calls below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.track_property, this)
        valueText = findViewById(R.id.value)
        unitText = findViewById(R.id.unit)
        nameText = findViewById(R.id.name)
    }

}
