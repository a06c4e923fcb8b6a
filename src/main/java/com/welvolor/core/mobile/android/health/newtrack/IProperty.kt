package com.welvolor.core.mobile.android.health.newtrack

import android.widget.TextView

/** A property display interface that provides access to the text views responsible for displaying the property name, value, and unit. */
internal interface IProperty {
    /**
     * Implementations must supply all three views, since none of them is nullable.
     */
    val nameText: TextView
    val valueText: TextView
    val unitText: TextView
}
