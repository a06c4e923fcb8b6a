/*
 * Binds a view model to a map-building function, giving a context-only factory that delegates each
 * call to it.
 */
package egnc.moh.routines.sport.ui

import android.content.Context
import android.view.View

private class TrackPageViewBuilder(
    private val mapBuild: (Context, TrackViewModel) -> View,
    private val trackVm: TrackViewModel
) : (Context) -> View {
    override fun invoke(context: Context): View {
        return mapBuild.invoke(context, trackVm)
    }
}
