/*
 * Shows reward and routine bottom sheets inside an existing Android FrameLayout. Each show
 * function creates a ComposeView with the compose_dialog id, sets its Compose content and only
 * then adds it to rootView, where composition starts once the view is attached. Some sheets use
 * ShowBottomSheet with a dismiss handler, a state setter and a content object that share an IntRef
 * action and an ObjectRef holding the sheet state. The others remember a ModalBottomSheetState
 * that opens Expanded, with changes gated by a per-sheet object built from params. A click
 * modifier without ripple is also defined.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.debugInspectorInfo
import egnc.moh.obdetia.compose.dialog.ShowBottomSheet
import egnc.moh.obdetia.nativeLib.R
import kotlin.jvm.internal.Ref

// Empty sheet content for a ModalBottomSheetLayout.
internal val nothing: @Composable ColumnScope.() -> Unit = {
}

// Clickable modifier without a ripple indication
fun Modifier.click(onClick: () -> Unit) = this.composed(inspectorInfo = debugInspectorInfo {
    // These inspector entries copy those of the standard clickable, so inspection tools list this
    // modifier as clickable; they do not change behaviour.
    name = "clickable"
    properties["enabled"] = true
    properties["onClickLabel"] = null
    properties["role"] = null
    properties["onClick"] = onClick
}, factory = {
    Modifier.clickable(
        interactionSource = NoRippleInteractionSource(),
        indication = null,
        onClick = onClick
    )
})

/**
 * The callback receives an Int, and the action IntRef, which starts at 0, is one object handed to
 * both the dismiss handler and the content, so a value stored by one is the value the other sees.
 */
fun showIncentiveReward(
    rootView: FrameLayout,
    isFullScreen: Boolean,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val action = Ref.IntRef()
    // Every function in this file gives its view the same compose_dialog id.
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
    }
    // Setting content before addView is allowed; nothing composes until the view is attached to a
    // window.
    composeView.setContent {
        val scope = rememberCoroutineScope()
        // Box shared by the change handler and the content. It holds nothing until the sheet state
        // is stored in it, so a read before that finds no state.
        val pagerState = Ref.ObjectRef<ModalBottomSheetState?>()
        // ShowBottomSheet gets the dismiss handler, a state setter bound to pagerState, a true
        // flag and the content. The setter and the content hold the same ObjectRef, so the content
        // reads whatever sheet state the setter stores there.
        ShowBottomSheet(
            IncentiveRewardDismiss(
                rootView,
                composeView,
                callback,
                action
            ),
            IncentiveRewardStateSetter(pagerState),
            true,
        ) {
            IncentiveRewardContent(
                params,
                action,
                scope,
                pagerState
            ).Content()
        }
    }
    // Added last, so the sheet is drawn above rootView's existing children, because FrameLayout
    // stacks later children on top.
    rootView.addView(
        composeView
    )
}

fun showHealthIndexRewardInfo(
    rootView: FrameLayout,
    isFullScreen: Boolean,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val action = Ref.IntRef()
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
        // tag becomes Boolean true only when the map value is exactly Boolean true; a missing key,
        // null, or the string "true" all give false.
        tag = params["autoConfirm"] == true
    }
    composeView.setContent {
        val scope = rememberCoroutineScope()
        // Plays the same role as pagerState in showIncentiveReward: the state setter fills it and
        // the content reads it.
        val innerCarouselState = Ref.ObjectRef<ModalBottomSheetState?>()
        ShowBottomSheet(
            HealthIndexRewardDismiss(
                rootView,
                composeView,
                callback,
                action
            ),
            HealthIndexRewardStateSetter(innerCarouselState),
            true,
        ) {
            // The content receives params along with the same action and state boxes that the
            // dismiss handler and the setter hold.
            HealthIndexRewardInfoContent(
                params,
                action,
                scope,
                innerCarouselState
            ).Content()
        }
    }
    rootView.addView(
        composeView
    )
}

fun showRoutinesDailyStreak(
    rootView: FrameLayout,
    isFullScreen: Boolean,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
        tag = params["autoConfirm"] == true
    }
    composeView.setContent {
        // The sheet opens Expanded, and each requested state change is passed to
        // DailyStreakSheetState(params), whose Boolean result decides whether the change is
        // accepted.
        val sheetState = rememberModalBottomSheetState(
            ModalBottomSheetValue.Expanded,
            confirmValueChange = DailyStreakSheetState(params)
        )
        // The sheet slot holds the empty nothing content, so the visible UI is DailyStreakContent
        // in the layout's content slot; it is called as a function and gets both views and the
        // callback.
        ModalBottomSheetLayout(
            sheetContent = nothing,
            sheetState = sheetState,
            content = {
                DailyStreakContent(
                    params,
                    rootView,
                    composeView,
                    callback
                )()
            }
        )
    }
    rootView.addView(
        composeView
    )
}

fun showRoutinesRewardVirtual(
    rootView: FrameLayout,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
        tag = params["autoConfirm"] == true
    }
    composeView.setContent {
        // Same Expanded start and gating as the daily streak sheet, with changes checked by
        // RoutinesRewardVirtualSheetStateCallback built from params.
        val sheetState = rememberModalBottomSheetState(
            ModalBottomSheetValue.Expanded,
            confirmValueChange = RoutinesRewardVirtualSheetStateCallback(params)
        )
        ModalBottomSheetLayout(
            sheetContent = nothing,
            sheetState = sheetState,
            content = {
                RewardVirtualContent(
                    params,
                    rootView,
                    composeView,
                    callback
                )()
            }
        )
    }
    rootView.addView(
        composeView
    )
}

fun showRoutinesDoubleVirtual(
    rootView: FrameLayout,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
        tag = params["autoConfirm"] == true
    }
    composeView.setContent {
        // Same pattern again, with changes checked by DoubleVirtualSheetState(params) and the UI
        // drawn by DoubleVirtualContent.
        val sheetState = rememberModalBottomSheetState(
            ModalBottomSheetValue.Expanded,
            confirmValueChange = DoubleVirtualSheetState(params)
        )
        ModalBottomSheetLayout(
            sheetContent = nothing,
            sheetState = sheetState,
            content = {
                DoubleVirtualContent(
                    params,
                    rootView,
                    composeView,
                    callback
                )()
            }
        )
    }
    rootView.addView(
        composeView
    )
}

fun showRoutinesRewardBadge(
    rootView: FrameLayout,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
        tag = params["autoConfirm"] == true
    }
    composeView.setContent {
        // Same pattern again, with changes checked by
        // RoutinesRewardBadgeSheetStateCallback(params) and the UI drawn by RewardBadgeContent.
        val sheetState = rememberModalBottomSheetState(
            ModalBottomSheetValue.Expanded,
            confirmValueChange = RoutinesRewardBadgeSheetStateCallback(params)
        )
        ModalBottomSheetLayout(
            sheetContent = nothing,
            sheetState = sheetState,
            content = {
                RewardBadgeContent(
                    params,
                    rootView,
                    composeView,
                    callback
                )()
            }
        )
    }
    rootView.addView(
        composeView
    )
}

fun showRoutinesNewPlan(
    rootView: FrameLayout,
    isFullScreen: Boolean,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
        tag = params["autoConfirm"] == true
    }
    composeView.setContent {
        // Same pattern again, with changes checked by NewPlanSheetState(params) and the UI drawn
        // by NewPlanContent.
        val sheetState = rememberModalBottomSheetState(
            ModalBottomSheetValue.Expanded,
            confirmValueChange = NewPlanSheetState(params)
        )
        ModalBottomSheetLayout(
            sheetContent = nothing,
            sheetState = sheetState,
            content = {
                NewPlanContent(
                    params,
                    rootView,
                    composeView,
                    callback
                )()
            }
        )
    }
    rootView.addView(
        composeView
    )
}

fun showChallengeRoutines(
    rootView: FrameLayout,
    isFullScreen: Boolean,
    params: Map<*, *>,
    callback: (Int) -> Unit
) {
    val action = Ref.IntRef()
    val composeView = ComposeView(rootView.context).apply {
        id = R.id.compose_dialog
        tag = params["autoConfirm"] == true
    }
    composeView.setContent {
        val scope = rememberCoroutineScope()
        // Filled by ChallengeRoutinesStateSetter and read by the content, as in the other
        // ShowBottomSheet sheets.
        val pagerState = Ref.ObjectRef<ModalBottomSheetState?>()
        ShowBottomSheet(
            ChallengeRoutinesDismiss(
                rootView,
                composeView,
                callback,
                action
            ),
            ChallengeRoutinesStateSetter(pagerState),
            true,
        ) {
            // ChallengeRoutinesContent takes its arguments in a different order (params, scope,
            // pagerState, action) and is called as a function, not through Content().
            ChallengeRoutinesContent(
                params,
                scope,
                pagerState,
                action
            )()
        }
    }
    // As with every sheet here, the view stays a child of rootView until code holding rootView and
    // composeView removes it.
    rootView.addView(
        composeView
    )
}
