/*
 * Title bar view that inflates its layout and wires the back control to the host activity's back
 * handling.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.welvolor.core.mobile.android.health.R

class NewTrackTitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    lateinit var back: View
    lateinit var titleView: TextView
    
    init {
        LayoutInflater.from(context).inflate(R.layout.track_title_bar, this)

        back = findViewById(R.id.back)
        titleView = findViewById(R.id.title)
        // This only works when context is itself an Activity; a wrapped context fails the cast and
        // the click does nothing.
        back.setOnClickListener {
            (context as? Activity)?.onBackPressed()
        }
    }
}
