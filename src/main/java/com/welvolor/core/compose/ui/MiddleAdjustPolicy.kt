/*
 * Stacks the first three children vertically at x = 0. The children at indices 0 and 2 are
 * measured first with the full incoming constraints. The middle child is then measured against the
 * height that remains, and all three are placed top to bottom.
 */
package com.welvolor.core.compose.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

internal object MiddleAdjustPolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val itemCount = measurables.size
        val placeables = mutableListOf<Placeable>()
        placeables.add(measurables[0].measure(constraints))
        placeables.add(measurables[2].measure(constraints))
        val maxHeight = constraints.maxHeight
        val placeableHeight = placeables.sumOf { it.height }
        // The middle item only gets the height left over by the first and last items.
        val middlePlaceable = measurables[1].measure(
            constraints = constraints.copy(
                minHeight = constraints.minHeight.coerceAtMost((maxHeight - placeableHeight).coerceAtLeast(0)),
                maxHeight = (maxHeight - placeableHeight).coerceAtLeast(0)
            )
        )
        // Inserting at index 1 puts the list in top, middle, bottom order for placement.
        placeables.add(1, middlePlaceable)
        val layoutWidth = constraints.maxWidth
        val layoutHeight = placeables.sumOf { it.height }
        return layout(layoutWidth, layoutHeight) {
            var y = 0
            placeables.forEach {  placeable ->
                placeable.placeRelative(0, y)
                y += placeable.height
            }
        }
    }
}
