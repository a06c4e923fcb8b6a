/*
 * Turns a swipeable state's current offset into a purely vertical IntOffset, in the Density-taking
 * form used by lambda offset modifiers.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.SwipeableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterialApi::class)
private class SwipeOffsetProvider(
    private val swipeState: SwipeableState<Int>
) : (Density) -> IntOffset {
    /**
     * The Density argument is unused. The float offset is rounded to the nearest Int, so 12.6
     * becomes 13, and x stays 0.
     */
    override fun invoke(p1: Density): IntOffset = IntOffset(
        x = 0,
        y = swipeState.offset.value.roundToInt()
    )

}
