/*
 * Supplies swipe thresholds: for any pair of Int anchor states it returns the same fractional
 * threshold and ignores both arguments.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.ThresholdConfig

@OptIn(ExperimentalMaterialApi::class)
private object FractionalThresholdProvider : (Int, Int) -> ThresholdConfig {
    /**
     * A new FractionalThreshold object is built on each call, set at 0.3 of the distance between
     * the two anchors.
     */
    override fun invoke(p1: Int, p2: Int): ThresholdConfig = FractionalThreshold(0.3f)
}
