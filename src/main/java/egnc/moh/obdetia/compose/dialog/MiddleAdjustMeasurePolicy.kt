/*
 * Stacks exactly three children vertically, so the first and last keep their natural height and
 * the middle one gets only what remains. The first and last are measured first with the parent's
 * constraints. The middle is then measured with a capped height and inserted at index 1, which
 * keeps the list in visual order. The layout height is the sum of the child heights, and each
 * child is placed at x 0 directly below the previous one.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

private object MiddleAdjustMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val placeables = mutableListOf<Placeable>()
        // Indices 0, 1 and 2 are read directly, so fewer than three measurables throws
        // IndexOutOfBoundsException.
        placeables += measurables[0].measure(
            constraints
        )
        placeables += measurables[2].measure(
            constraints
        )
        // The middle child only gets the height left over by the first and last child
        val middleMaxHeight = (constraints.maxHeight - placeables.sumOf {
            it.height
        }).coerceAtLeast(0)
        placeables.add(
            1,
            measurables[1].measure(
                constraints.copy(
                    minHeight = constraints.minHeight.coerceAtMost(middleMaxHeight),
                    maxHeight = middleMaxHeight
                )
            )
        )

        return layout(constraints.maxWidth, placeables.sumOf { it.height }) {
            var y = 0
            placeables.forEach {
                it.placeRelative(
                    x = 0,
                    y = y
                )
                y += it.height
            }
        }
    }

}
