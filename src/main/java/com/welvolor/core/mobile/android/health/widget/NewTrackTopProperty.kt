/*
 * A compound view that inflates track_property_top into itself and exposes that layout's value,
 * unit and name TextViews through IProperty, so callers can fill the three texts without looking
 * the views up.
 */
package com.welvolor.core.mobile.android.health.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.newtrack.IProperty

class NewTrackTopProperty @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), IProperty {

    override val valueText: TextView
    override val unitText: TextView
    override val nameText: TextView

    init {
        // With this as the root, the inflated children are added directly to this LinearLayout,
        // which findViewById below then searches.
        LayoutInflater.from(context).inflate(R.layout.track_property_top, this)
        valueText = findViewById(R.id.value)
        unitText = findViewById(R.id.unit)
        nameText = findViewById(R.id.name)
    }


}
