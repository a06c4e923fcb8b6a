/*
 * On each layout callback, converts the element's pixel height to Dp by dividing by onePx and
 * writes it into the shared state.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp

private class SquareSizeMeasurer(
    private val onePx: Float,
    private val squareSize: MutableState<Dp>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // For example, a height of 300 px with onePx 2.5 stores Dp(120).
        squareSize.value = Dp(coordinates.size.height / onePx)
    }

}
