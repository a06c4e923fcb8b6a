/*
 * Creates a TextView in the given context with a fixed height.
 */
package egnc.moh.routines.sport.ui

import android.content.Context
import android.widget.TextView

private class TrackPageTextViewFactory : (Context, TrackViewModel) -> TextView {
    override fun invoke(c: Context, vm: TrackViewModel): TextView {
        return TextView(c).apply {
            // setHeight pins both minimum and maximum height to 200 pixels.
            height = 200
        }
    }
}
