/*
 * Shows a modal bottom sheet that opens expanded, with the caller's content in a white rounded
 * panel over a dimmed backdrop. It closes when the backdrop is tapped or the top handle is dragged
 * down. A Material ModalBottomSheetState controls visibility and reports hiding through dismiss. A
 * separate two-anchor swipeable state moves only the panel's offset, and the panel's measured
 * height feeds back into the lower anchor, so the drag range follows the content after the first
 * layout pass.
 */
package com.welvolor.core.compose.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material.rememberSwipeableState
import androidx.compose.material.swipeable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Custom swipe bottom menu implementation.
 * @param dismiss called when the sheet becomes hidden
 * @param stateCallback receives the sheet state
 * @param isFullScreen adds navigation bar padding around the content when true
 * @param content the sheet content
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SwipeBottomSheet(
    dismiss: () -> Unit = {},
    stateCallback: (ModalBottomSheetState) -> Unit = {},
    isFullScreen: Boolean = false,
    content: @Composable () -> Unit = {},
) {
    // Panel height in dp. It starts at 1.dp until onGloballyPositioned reports the real height,
    // and each write recomposes and moves the lower anchor.
    var squareSize by remember {
        mutableStateOf(1.dp)
    }
    val firstState = ModalBottomSheetValue.Expanded
    val coroutineScope = rememberCoroutineScope()
    // This lambda always returns true, so every change is accepted and dismiss runs on each move
    // toward Hidden, whether it comes from the backdrop tap or the drag path below.
    val sheetState = rememberModalBottomSheetState(
        initialValue = firstState,
        confirmValueChange = {
            if (it == ModalBottomSheetValue.Hidden) {
                dismiss()
            }
            true
        }
    )
    // This runs on every recomposition, so the callback gets the same remembered state many times.
    stateCallback(sheetState)
    val systemBottomPxHeight =
        with(LocalDensity.current) { WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().toPx() }
    // The lower anchor adds the navigation bar inset so the panel can travel past the system bar.
    // For example, a 300dp panel at density 2 with a 48px inset gives 648px.
    val pixelSize =
        with(LocalDensity.current) { squareSize.toPx() } + systemBottomPxHeight

    // Value 0 is the top rest position and 1 is the bottom anchor. Settling between them uses a
    // 250ms tween.
    val swipeableState = rememberSwipeableState(
        initialValue = 0,
        animationSpec = tween(
            durationMillis = 250,
            easing = FastOutSlowInEasing
        ),
    )

    // Once dragged to the bottom anchor, either snap back or hide the sheet
    if (swipeableState.currentValue == 1)
        // The effect is keyed on the state object, so it starts when the value becomes 1 and is
        // cancelled if the value leaves 1.
        LaunchedEffect(key1 = swipeableState) {
            // At the bottom anchor the ratio is near 1, so the sheet is usually hidden. The spring
            // back only runs if the offset is still under 20% of pixelSize when the effect runs.
            if ((swipeableState.offset.value / pixelSize) < 0.2) {
                swipeableState.animateTo(0, SpringSpec())
            } else {
                sheetState.hide()
            }
        }

    // The map is rebuilt on each recomposition, so a newly measured height moves anchor 1.
    val anchors = mapOf(/*** Top ***/0f to 0, /*** Bottom ***/pixelSize to 1)
    // Used to turn the measured pixel height back into dp.
    val onePx = with(LocalDensity.current) { 1.dp.toPx() }
    ModalBottomSheetLayout(
        {},
        sheetState = sheetState,
    ) {
        // hide suspends, so the backdrop's click handler launches it in the remembered scope.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.40f)).statusBarsPadding()
                .click { coroutineScope.launch { sheetState.hide() } },
            contentAlignment = Alignment.BottomCenter
        ) {
            // The offset follows the swipe state, so dragging moves the whole panel. Dividing the
            // pixel height by onePx gives the dp value stored in squareSize.
            Column(
                modifier = Modifier
                    .offset { IntOffset(0, swipeableState.offset.value.roundToInt()) }
                    .background(Color.White, shape = RoundedCornerShape(16.dp, 16.dp))
                    .padding(bottom = 12.dp)
                    .fillMaxWidth()
                    .click {  }
                    .onGloballyPositioned { cord ->
                        squareSize = (cord.size.height / onePx).dp
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            )
            {
                // Only this handle row carries the swipeable modifier. The 0.3 FractionalThreshold
                // picks which anchor a release settles to.
                Box(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .fillMaxWidth()
                        .swipeable(
                            state = swipeableState,
                            anchors = anchors,
                            thresholds = { _, _ -> FractionalThreshold(0.3f) },
                            orientation = Orientation.Vertical
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF383D44), RoundedCornerShape(8.dp))
                            .size(30.dp, 3.dp)
                    )
                }

                // Content goes below the handle and gets navigation bar padding only when
                // isFullScreen is true.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = if (isFullScreen) Modifier.navigationBarsPadding()
                    else Modifier
                ) { content() }
            }
        }
    }
}
