/*
 * Builds a dismissible bottom panel and a reward card to fill it, plus units scaled by screen
 * width. ShowBottomSheet opens a Material modal sheet that starts expanded and draws its own white
 * panel at the bottom of the sheet's content area. A drag handle at the top of that panel can pull
 * it down to close the sheet. ShowReward fills such a panel through MiddleAdjustLayout, which
 * stacks a title block, a scrollable description and a button, and gives the description only the
 * height left between the other two. The ddp and dsp extensions scale a design size by screen
 * width against 375, and fall back to plain units in previews.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import egnc.moh.obdetia.compose.click
import egnc.moh.obdetia.nativeLib.R
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Callers receive the sheet state through stateCallback, which runs on every recomposition, and
 * are told of closing through dismiss. isFullScreen adds navigation bar padding beneath the
 * content.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ShowBottomSheet(dismiss: () -> Unit = {}, stateCallback: (ModalBottomSheetState) -> Unit = {}, isFullScreen: Boolean = false, content: @Composable () -> Unit = { }) {
    // Height of the white panel in dp, written from its measured size below. It starts at 1.dp
    // until a layout pass reports a real height.
    val squareSize = remember { mutableStateOf(1.dp) }
    val scope = rememberCoroutineScope()
    // Starts expanded, so the sheet shows as soon as it enters composition. confirmValueChange
    // calls dismiss whenever the target is Hidden, and always returns true, so no change is
    // vetoed.
    val sheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Expanded,
        confirmValueChange = {
            if (it == ModalBottomSheetValue.Hidden) {
                dismiss.invoke()
            }
            true
        }
    )
    stateCallback.invoke(sheetState)
    // Bottom navigation inset in pixels. It is added to the panel height so the full drag distance
    // also covers the area under the navigation bar.
    val navigationBarHeight = with(LocalDensity.current) {
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().toPx()
    }
    // Drag distance in pixels that counts as fully pulled down. For a 300.dp panel at density 3
    // with a 48px bar, it is 900 + 48 = 948.
    val maxSquareHeight = with(LocalDensity.current) {
        squareSize.value.toPx() + navigationBarHeight
    }
    // Two states for the drag handle: 0 is resting and 1 is pulled down. Moves between them
    // animate with a 250 ms tween.
    val swipeableState = rememberSwipeableState(
        initialValue = 0,
        animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing)
    )
    // Once dragged down, either snap back or close the sheet depending on how far it went
    if (swipeableState.currentValue == 1) {
        // Keyed on the swipeable state object, so it runs once each time this branch enters
        // composition. diff is the dragged share of the full distance. An offset of 100px over
        // 948px gives about 0.11, which springs the panel back to 0. An offset of 200px gives
        // about 0.21, which hides the sheet.
        LaunchedEffect(swipeableState) {
            val diff = swipeableState.offset.value / maxSquareHeight
            if (diff < 0.2) {
                val spec: SpringSpec<Float> = SpringSpec()
                swipeableState.animateTo(0, spec)
            } else {
                sheetState.hide()
            }
        }
    }
    // Maps pixel offsets to states. The map is rebuilt on each recomposition, so it follows
    // maxSquareHeight once the panel has been measured. The swipe settles to state 1 once it
    // passes 30% of the way, per the threshold given below.
    val anchors = mapOf(0f to 0, maxSquareHeight to 1)
    // Pixels per dp, used to turn the measured pixel height back into dp.
    val onePx = with(LocalDensity.current) {
        1.dp.toPx()
    }
    // The sheet content slot is left empty. Everything visible is drawn in the layout's main
    // content: a dimmed full-screen backdrop, with the panel aligned to its bottom.
    ModalBottomSheetLayout(sheetContent = {

    }, sheetState = sheetState, content = {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(color = Color.Black.copy(alpha = 0.4f))
                .statusBarsPadding()
                .click {
                    // hide suspends while it animates, so it is launched from the remembered scope
                    // rather than called inside the click handler.
                    scope.launch { sheetState.hide() }
                }, contentAlignment = Alignment.BottomCenter
        ) {
            // The offset comes first in the chain, so the rounded white background, the padding
            // and the width all move with the drag. The offset is read inside the lambda, so
            // dragging moves the panel during placement.
            val modifier = Modifier
                .offset { IntOffset(0, swipeableState.offset.value.roundToInt()) }
                .background(
                    shape = RoundedCornerShape(
                        topStart = 16.ddp,
                        topEnd = 16.ddp
                    ), color = Color.White
                )
                .padding(bottom = 12.ddp)
                .fillMaxWidth()
                .click {
                }
            Column(
                modifier.onGloballyPositioned { coordinates ->
                    // 获取方块的高度
                    val height = coordinates.size.height
                    // Zero heights are skipped, so a pass before real measurement cannot collapse
                    // the drag distance. For example, 900px at density 3 gives onePx 3 and stores
                    // 300.dp.
                    if (height > 0) {
                        squareSize.value = (height / onePx).dp
                    }
                }, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only this top strip, which holds the small grey handle, carries the swipeable
                // modifier. Drags elsewhere on the panel do not move swipeableState.
                Box(
                    modifier = Modifier
                        .padding(vertical = 8.ddp)
                        .fillMaxWidth()
                        .swipeable(
                            state = swipeableState, anchors = anchors,
                            thresholds = { _, _ -> FractionalThreshold(0.3f) }, orientation =
                            Orientation.Vertical
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .background(
                                color = Color(0xFF383D44), shape = RoundedCornerShape(8.ddp)
                            )
                            .size(width = 30.ddp, height = 3.ddp)
                    )
                }
                // With isFullScreen the content gets navigation bar padding. Otherwise the panel's
                // own bottom padding is the only space below it.
                Box(
                    if (isFullScreen) Modifier.navigationBarsPadding() else Modifier
                ) {
                    content.invoke()
                }
            }
        }
    })
}

/**
 * bgUrl goes to ShowTitle as the Glide icon model, and textContent as the points number. The
 * button text and callback go to ShowButton. The three calls must stay in this order because
 * MiddleAdjustLayout reads its children by index.
 */
@Composable
fun ShowReward(
    title: String = "",
    description: String = "",
    textAlign: TextAlign = TextAlign.Center,
    bgUrl: String = "",
    btnText: String = "",
    textContent: String = "",
    callBack: () -> Unit = {}
) {
    MiddleAdjustLayout(content = {
        ShowTitle(title, bgUrl, textContent)
        ShowDescription(description, textAlign)
        ShowButton(btnText, callBack)
    })
}

/**
 * Takes its children by position (title, description, button) and stacks them top to bottom at x
 * 0. Any other child count fails the require. The width follows the incoming maximum.
 */
@Composable
fun MiddleAdjustLayout(content: @Composable () -> Unit, modifier: Modifier = Modifier) {
    Layout(
        content = content, modifier = modifier
    ) { measurables, constraints ->
        require(measurables.size == 3) { "ShowReward must have exactly 3 children: title, description, and button" }

        // Measure title and button first; the description gets the remaining height
        val titlePlaceable = measurables[0].measure(constraints.copy(minHeight = 0))
        // Title and button keep the incoming width limits but drop the minimum height, so each
        // takes its natural height before the description is sized.
        val buttonPlaceable = measurables[2].measure(constraints.copy(minHeight = 0))

        // Calculate width constraints
        val containerWidthConstraint = if (constraints.maxWidth > 0 && constraints.maxWidth < Constraints.Infinity) {
            constraints.maxWidth
        } else {
            // An unbounded or zero maximum leaves the width at 0, which later lifts the
            // description's height limit.
            0
        }

        // Measure the description with precise constraints
        val descriptionMaxHeight: Int = if (constraints.maxHeight < Constraints.Infinity) {
            (constraints.maxHeight - titlePlaceable.height - buttonPlaceable.height).coerceAtLeast(0)
        } else {
            // With no height limit, the description asks for the full height its text needs at the
            // container width.
            measurables[1].maxIntrinsicHeight(containerWidthConstraint)
        }
        // The description is forced to exactly the container width. With a bounded height it gets
        // what is left: maxHeight 800 with a 300 title and a 100 button leaves 400, and longer
        // text scrolls inside ShowDescription.
        val descriptionPlaceable = measurables[1].measure(
            Constraints(
                maxWidth = containerWidthConstraint,
                minWidth = containerWidthConstraint,
                maxHeight = if (containerWidthConstraint > 0) descriptionMaxHeight else Constraints.Infinity,
                minHeight = 0
            )
        )

        // Calculate container height
        val containerHeight = if (constraints.maxHeight < Constraints.Infinity)
            // With bounded height, the content height is kept within the constraints.
            (titlePlaceable.height + descriptionPlaceable.height + buttonPlaceable.height).coerceIn(constraints.minHeight, constraints.maxHeight)
            else (titlePlaceable.height + descriptionPlaceable.height + buttonPlaceable.height)

        // Layout placement
        layout(containerWidthConstraint, containerHeight) {
            // Each child starts where the one above it ends. With heights 300, 400 and 100, the
            // button's top is at 700 in an 800 container. If the sum falls outside the incoming
            // bounds, only the container height is clamped; placement still uses the children's
            // own heights.
            titlePlaceable.placeRelative(IntOffset.Zero)
            descriptionPlaceable.placeRelative(0, titlePlaceable.height)
            buttonPlaceable.placeRelative(
                IntOffset(
                    0,
                    titlePlaceable.height + descriptionPlaceable.height
                )
            )
        }
    }
}

/**
 * verticalScroll comes before the width and padding, so the padding scrolls with the text. Text
 * taller than the height MiddleAdjustLayout allows can be scrolled within that space.
 */
@Composable
private fun ShowDescription(description: String = "", descriptionTextAlign: TextAlign = TextAlign.Center) {
    val scrollState = rememberScrollState()
    Text(
        text = description,
        modifier = Modifier
            .verticalScroll(scrollState)
            .fillMaxWidth()
            .padding(horizontal = 16.ddp)
            .padding(bottom = 24.ddp),
        style = TextStyle(
            color = Color(0xFF7D8593),
            fontSize = 14.dsp,
            fontWeight = FontWeight.W400,
            fontFamily = FontFamily(Font(R.font.dmsans)),
            letterSpacing = (-0.28).sp,
            lineHeight = 20.dsp,
            textAlign = descriptionTextAlign
        )
    )
}

/**
 * Shows the title above a 200-unit square. In that square, the reward background image, the
 * rotated "+points" label and an icon loaded by Glide from the icon string are drawn in that
 * order, so the icon lies on top.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun ShowTitle(title: String = "", icon: String = "", points: String = "") {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = title,
            modifier = Modifier
                .padding(top = 24.ddp)
                .padding(horizontal = 16.ddp),
            style = TextStyle(
                color = Color(0xFF383D44),
                fontSize = 24.dsp,
                fontWeight = FontWeight.W500,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                letterSpacing = (-0.48).sp,
                lineHeight = 32.dsp,
                textAlign = TextAlign.Center,
            )
        )
        Box(modifier = Modifier.size(200.ddp), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.bg_reward_dialog),
                contentDescription = null,
                modifier = Modifier.size(200.ddp)
            )
            // The bottom and start padding shift the label up and to the right of the box centre.
            // The -15 degree rotation then tilts it.
            Text(
                text = "+${points}", modifier = Modifier
                    .padding(
                        bottom = 31.33.ddp, start = 15.459999999999994.ddp
                    )
                    .rotate(-15f),
                style = TextStyle(
                    color = Color(0xFFF79009),
                    fontSize = 37.517.sp,
                    fontWeight = FontWeight.W700,
                    fontFamily = FontFamily(Font(R.font.dmsans)),
                    letterSpacing = (-0.75).sp,
                    lineHeight = 58.36.sp,
                )
            )
            // The padded box is centred as a whole, so the start and top padding put the 56-unit
            // icon in the lower right part of the square.
            Box(
                modifier = Modifier
                    .padding(
                        top = 56.ddp, start = 110.ddp
                    )
                    .size(56.ddp)
            ) {
                GlideImage(
                    model = icon,
                    contentDescription = "",
                    modifier = Modifier.size(56.ddp)
                )
            }
        }
    }
}

/**
 * Draws a thin grey divider with 12 units of space above and below it, then a full-width pill
 * button inset 16 units from each side.
 */
@Composable
private fun ShowButton(button: String = "", onClick: () -> Unit = {}) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The padding comes before the background, so only the 1.dp line is grey and the 12 units
        // on each side stay clear.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.ddp, bottom = 12.ddp)
                .background(color = Color(0xFFE0E3E8))
                .height(1.dp)
        )
        // Click handling sits inside the background but outside the vertical padding. The whole
        // pill, padding included, is the tap area, while the 16-unit side margins are not.
        Text(
            text = button,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.ddp)
                .background(
                    color = Color(0xFF0C4F4A),
                    shape = RoundedCornerShape(size = 24.ddp)
                )
                .click(onClick)
                .padding(vertical = 12.ddp),
            style = TextStyle(
                color = Color.White,
                fontSize = 16.dsp,
                fontWeight = FontWeight.W600,
                fontFamily = FontFamily(Font(R.font.dmsans)),
                letterSpacing = (-0.32).sp,
                lineHeight = 24.dsp,
                textAlign = TextAlign.Center,
            )
        )
    }
}


/**
 * Converts a design size to sp scaled by screen width against a 375-wide design. Screen width in
 * dp is widthPixels divided by density, and the result is (value - 1) times that width over 375.
 * On a 360-wide screen, 14.dsp gives 13 × 360 / 375 = 12.48sp.
 */
val Int.dsp: TextUnit
    @Composable get() {
        // In inspection mode the value is returned as plain sp, without reading any activity.
        if (LocalInspectionMode.current) {
            return this.sp
        }
        // Metrics come from whichever activity is on top when this runs, not from the
        // composition's own context.
        val metrics = ActivityUtils.getTopActivity().resources.displayMetrics
        return TextUnit(((this - 1) * (metrics.widthPixels / metrics.density)) / 375, TextUnitType.Sp)
    }

/**
 * Same width scaling as dsp, but yields Dp. On a 360-wide screen, 16.ddp gives 15 × 360 / 375 =
 * 14.4dp.
 */
inline val Int.ddp: Dp
    @Composable get() {
        if (LocalInspectionMode.current) {
            return this.dp
        }
        val metrics = ActivityUtils.getTopActivity().resources.displayMetrics
        return ((((this - 1) * (metrics.widthPixels / metrics.density)) / 375).dp)
    }

/**
 * Float form of the same scaling, so fractional design sizes keep their fraction.
 */
inline val Float.ddp: Dp
    @Composable get() {
        if (LocalInspectionMode.current) {
            return this.dp
        }
        val metrics = ActivityUtils.getTopActivity().resources.displayMetrics
        return ((((this - 1) * (metrics.widthPixels / metrics.density)) / 375).dp)
    }

/**
 * Double form for literals such as 31.33. The value is converted to Float both before scaling and
 * in inspection mode.
 */
inline val Double.ddp: Dp
    @Composable get() {
        if (LocalInspectionMode.current) {
            return this.toFloat().dp
        }
        val metrics = ActivityUtils.getTopActivity().resources.displayMetrics
        return ((((this.toFloat() - 1) * (metrics.widthPixels / metrics.density)) / 375).dp)
    }
