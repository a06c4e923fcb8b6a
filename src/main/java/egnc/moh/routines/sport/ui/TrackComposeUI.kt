/*
 * Builds the Compose screen for a running track: a scrolling column with the embedded map view and
 * the workout figures, a bottom bar that switches between a pause button and resume/end buttons,
 * and a blocking dialog. TrackPage reads everything it shows from the TrackViewModel it is given
 * and sends user actions out through its callbacks. These composables only render state and
 * forward clicks. PropertyContent lays out the distance block and up to three properties in rows
 * of two, using DoubleProperty and TextProperty. ShowNormalDialog draws a dialog whenever the view
 * model holds one and routes its buttons to leftBtnClick and rightBtnClick together with a
 * remembered coroutine scope.
 */
package egnc.moh.routines.sport.ui

import android.content.Context
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Root screen for the track. AndroidView calls mapBuild from its factory to create the map view
 * and passes in trackVm so the map can bind to it. The defaults let the page be composed with no
 * real data or handlers.
 */
@Composable
fun TrackPage(
    trackVm: TrackViewModel = TrackViewModel(),
    onBackPress: () -> Unit = {},
    mapBuild: (v: Context, m: TrackViewModel) -> View = { context, _ -> View(context) },
    pauseClick: () -> Unit = {},
    resumeClick: () -> Unit = {},
    endClick: () -> Unit = {}
) {
    // The title bar shows trackVm.name, and its back arrow forwards to onBackPress. Both the bar
    // and the body use the theme background colour.
    Scaffold(
        modifier = Modifier.safeDrawingPadding(),
        topBar = {
            TitleBar(trackVm.name, onBackPress)
        },
        backgroundColor = ThemeUIStyle.color.backgroundColor
    ) { _paddingValues ->
        if (trackVm.initData)
            // Only this Box is guarded by initData, so the map, the properties and the bottom bar
            // appear only once data is ready. BottomCenter alignment draws the pause or resume bar
            // over the bottom of the scrolling column instead of below it.
            Box(
                modifier = Modifier.fillMaxHeight(),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The column scrolls vertically, so the map plus the property card can be taller
                // than the screen. The bottom bar stays fixed because it sits outside this column.
                Column(
                    modifier = Modifier
                        .padding(ThemeUIStyle.spacing.spacing2X.dp)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                )
                {
                    //init map
                    AndroidView(
                        factory = { context -> mapBuild(context, trackVm) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    //init property
                    PropertyContent(trackVm)
                    // This 80dp blank block at the end of the scroll content lets the last
                    // property row scroll clear of the bottom bar that overlaps the column.
                    Box(modifier = Modifier.height(80.dp))
                    Spacer(modifier = Modifier.offset(y = 1.dp))
                }
                // isPaused picks the bar. When it is false, a single pause button shows. When it
                // is true, the resume and end pair shows.
                if (!trackVm.isPaused) {
                    PauseUI(trackVm, pauseClick)
                } else {
                    ResumeUI(trackVm, resumeClick, endClick)
                }
            }
        // This sits outside the initData check, so a dialog can show even before the page data is
        // ready. ShowNormalDialog itself draws nothing when there is no dialog.
        ShowNormalDialog(trackVm)
    }

}

/**
 * title bar
 */
@Composable
fun TitleBar(
    titleText: String = "",
    onBackPress: () -> Unit = {}
) {
    // The app bar puts the 24dp back arrow first, with the title nudged right by radiusS. Tapping
    // the arrow calls onBackPress.
    TopAppBar(
        backgroundColor = ThemeUIStyle.color.backgroundColor,
        elevation = 3.dp,
        contentPadding = PaddingValues(
            horizontal = ThemeUIStyle.spacing.spacing5X.dp
        )
    ) {
        //back
        Image(
            painter = painterResource(id = R.drawable.arrow_back),
            contentDescription = null,
            modifier = Modifier
                .size(24.dp, 24.dp)
                .click { onBackPress() }
        )
        // title
        Text(
            text = titleText,
            modifier = Modifier.offset(x = ThemeUIStyle.radius.radiusS.dp),
            color = ThemeUIStyle.color.onSurfaceColor,
            fontSize = 16.sp,
            fontWeight = FontWeight(700),
            fontFamily = FontFamily(Font(R.font.lato_regular)),
        )
    }
}

/**
 * property
 */
@Composable
fun PropertyContent(trackVm: TrackViewModel = TrackViewModel()) {
    // With distance turned off and no properties there is nothing to show, so the function returns
    // before drawing an empty bordered card.
    if (!trackVm.distanceEnable && trackVm.properties.isEmpty()) {
        return
    }
    // The offset moves the card down by spacing2X without changing its measured size. The border
    // is drawn with a rounded 16dp shape around the surface-coloured content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = ThemeUIStyle.spacing.spacing2X.dp)
            .border(
                1.dp,
                Brush.linearGradient(
                    0f to ThemeUIStyle.color.outlineColor,
                    1f to ThemeUIStyle.color.outlineColor,
                    start = Offset(0f, 50f),
                    end = Offset(0f, 100f)
                ),
                shape = RoundedCornerShape(16.dp)
            )
            .background(ThemeUIStyle.color.surfaceColor)
            .padding(ThemeUIStyle.spacing.spacing2X.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        //distance property
        if (trackVm.distanceEnable) {
            //distance
            Box(contentAlignment = Alignment.TopStart) {
                // The distance block is drawn only when distanceEnable is true and always comes
                // before the property rows.
                PropertyDistance(trackVm)
            }
        }
        // The list size picks the layout. With 3 properties, the first row holds [0] and [1] and a
        // second row holds [2] alone. With 2, only the first row is drawn. With 1, a single
        // full-width row holds [0]. Entries past index 2 are never shown.
        val propertySize = trackVm.properties.size
        if (propertySize >= 2) {
            //double property

            Box(
                modifier = Modifier
                    .absolutePadding(
                        top = ThemeUIStyle.spacing.spacingXL.dp
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                DoubleProperty(
                    trackVm.properties[0],
                    trackVm.properties[1],
                )
            }
            // A third property gets its own row, spaced by spacingXL like the first row.
            if (propertySize > 2) {
                Box(
                    modifier = Modifier
                        .absolutePadding(
                            top = ThemeUIStyle.spacing.spacingXL.dp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    DoubleProperty(
                        trackVm.properties[2]
                    )
                }
            }
        } else if (propertySize > 0) {
            //double property
            Box(
                modifier = Modifier
                    .absolutePadding(
                        top = ThemeUIStyle.spacing.spacingXL.dp
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // A single property is passed alone, so DoubleProperty draws one cell across the
                // full width.
                DoubleProperty(
                    trackVm.properties[0]
                )
            }
        }
    }
}

/**
 * distance
 */
@Composable
fun PropertyDistance(trackVm: TrackViewModel = TrackViewModel()) {
    // The column centres its children: a large 36sp value with a smaller unit beside it, offset by
    // spacingXS, and the distanceName label underneath in the secondary colour.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = trackVm.distance,
                color = ThemeUIStyle.color.textPrimaryColor,
                fontSize = 36.sp,
                fontWeight = FontWeight(700),
                fontFamily = FontFamily(Font(R.font.lato_regular)),
            )
            Text(
                text = trackVm.distanceUnit,
                modifier = Modifier.offset(
                    x = ThemeUIStyle.spacing.spacingXS.dp
                ),
                color = ThemeUIStyle.color.textPrimaryColor,
                fontSize = 14.sp,
                fontWeight = FontWeight(500),
                fontFamily = FontFamily(Font(R.font.lato_regular)),
            )
        }
        Text(
            text = trackVm.distanceName,
            color = ThemeUIStyle.color.textSecondaryColor,
            fontSize = 14.sp,
            fontWeight = FontWeight(500),
            fontFamily = FontFamily(Font(R.font.lato_regular)),
        )
    }
}

/**
 * double line property
 */
@Composable
fun DoubleProperty(vararg list: TrackProperty) {
    // This guard ensures list[0] below exists. Calling with no arguments draws nothing.
    if (list.isEmpty()) {
        return
    }
    Row(
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .background(
                    ThemeUIStyle.color.neutral100,
                    RoundedCornerShape(ThemeUIStyle.radius.radiusM.dp)
                )
        ) {
            // The shown value joins the value, a space and the unit. For example, value "5.2" with
            // unit "km" gives "5.2 km". A null unit gives "5.2 " with a trailing space.
            TextProperty(list[0].name, list[0].value + " " + (list[0].unit ?: ""))
        }
        //second
        if (list.size >= 2) {
            // The gap is added only when a second cell exists. Each cell has weight 1, so two
            // cells split the row equally and a lone cell fills it.
            Box(modifier = Modifier.width(ThemeUIStyle.spacing.spacing2X.dp)) {}
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        ThemeUIStyle.color.neutral100,
                        RoundedCornerShape(ThemeUIStyle.radius.radiusM.dp)
                    )
            ) {
                TextProperty(list[1].name, list[1].value + " " + (list[1].unit ?: ""))
            }
        }
    }
}

/**
 * single property
 */
@Composable
fun TextProperty(name: String = "Duration", value: String = "6 km/h") {
    // Each cell has a fixed height of 70dp, which keeps the cells in a row level whatever the text
    // lengths.
    Column(
        modifier = Modifier
            .padding(
                horizontal = ThemeUIStyle.spacing.spacingM.dp,
                vertical = ThemeUIStyle.spacing.spacingS.dp
            )
            .height(70.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = name,
            color = ThemeUIStyle.color.neutral60,
            fontSize = 14.sp,
            fontWeight = FontWeight(500),
            fontFamily = FontFamily(Font(R.font.lato_regular)),
        )
        // This weighted empty Box takes up the leftover height, pushing the value text to the
        // bottom of the cell while the name stays at the top.
        Box(modifier = Modifier.weight(1f))
        Text(
            text = value,
            color = ThemeUIStyle.color.onSurfaceColor,
            fontSize = 20.sp,
            fontWeight = FontWeight(700),
            fontFamily = FontFamily(Font(R.font.lato_regular)),
        )
    }
}

/**
 * resume view
 */
@Composable
fun ResumeUI(
    vm: TrackViewModel? = null,
    resumeClick: (() -> Unit)? = {},
    endClick: (() -> Unit)? = {}
) {
    // The resume/end bar spans the full width with a faint white tint. Its two pill buttons split
    // the width equally, separated by a spacingXL gap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                top = Border(1.dp, ThemeUIStyle.color.outlineColor)
            )
            .background(Color.White.copy(alpha = 0.1f))
            .padding(ThemeUIStyle.spacing.spacingL.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .border(
                        1.dp,
                        Brush.linearGradient(
                            0f to ThemeUIStyle.color.outlineColor,
                            1f to ThemeUIStyle.color.outlineColor,
                            start = Offset(0f, 50f),
                            end = Offset(0f, 100f)
                        ),
                        shape = RoundedCornerShape(48.dp)
                    )
                    .background(
                        ThemeUIStyle.color.onSecondaryColor,
                        RoundedCornerShape(48.dp)
                    )
                    .click {
                        // The callbacks are nullable. When one is null, tapping the button does
                        // nothing.
                        resumeClick?.invoke()
                    },
                contentAlignment = Alignment.Center
            ) {
                // When vm is null the label is empty. The same fallback applies to endText and
                // pauseText below.
                Text(
                    text = vm?.resumeText ?: "",
                    color = ThemeUIStyle.color.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(500),
                    fontFamily = FontFamily(Font(R.font.lato_regular)),
                )
            }
            Box(modifier = Modifier.width(ThemeUIStyle.spacing.spacingXL.dp))
            // The end button is filled with the primary colour and has no outline, unlike the
            // outlined resume button beside it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .background(
                        ThemeUIStyle.color.primary,
                        RoundedCornerShape(48.dp)
                    )
                    .click({
                        endClick?.invoke()
                    }),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = vm?.endText ?: "",
                    color = ThemeUIStyle.color.neutral100,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(500),
                    fontFamily = FontFamily(Font(R.font.lato_regular)),
                )
            }
        }

    }
}

/**
 * pause view
 */
@Composable
fun PauseUI(
    vm: TrackViewModel? = null,
    pauseClick: (() -> Unit)? = {}
) {
    // The pause bar uses the same full-width tinted frame as ResumeUI but holds only one button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                top = Border(1.dp, ThemeUIStyle.color.outlineColor)
            )
            .background(Color.White.copy(alpha = 0.1f))
            .padding(ThemeUIStyle.spacing.spacingL.dp),
        contentAlignment = Alignment.Center
    ) {
        // The pause button is a fixed 210x48 pill centred in the bar, so its width does not follow
        // the screen width.
        Box(
            modifier = Modifier
                .size(210.dp, 48.dp)
                .background(
                    ThemeUIStyle.color.primary,
                    RoundedCornerShape(48.dp)
                )
                .click {
                    pauseClick?.invoke()
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = vm?.pauseText ?: "",
                color = ThemeUIStyle.color.neutral100,
                fontSize = 14.sp,
                fontWeight = FontWeight(500),
                fontFamily = FontFamily(Font(R.font.lato_regular)),
            )
        }
    }
}

/**
 * show normal dialog view
 */
@Composable
fun ShowNormalDialog(
    vm: TrackViewModel? = null
) {
    // A null view model means no dialog can be described, so nothing is drawn.
    vm ?: return
    // The scope is remembered before the dialog check, so it is requested on every composition. It
    // is handed to the button handlers so they can launch work that outlives a single click.
    val scope = rememberCoroutineScope()
    // No dialog in the view model means nothing is drawn. Once vm.dialog is set, the dialog
    // appears on the next recomposition that reads it.
    vm.dialog ?: return
    // Back press and outside taps cannot dismiss the dialog, and onDismissRequest does nothing. It
    // stays on screen as long as vm.dialog is non-null.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // The fields are read again with ?. because dialog is a nullable property. A missing title
        // or message becomes "". The button labels are passed through unchanged, and each click
        // goes to its handler with vm and scope.
        DialogContent(
            vm.dialog?.leftBtn, { leftBtnClick(vm, scope) },
            vm.dialog?.rightBtn, { rightBtnClick(vm, scope) },
            vm.dialog?.title ?: "",
            vm.dialog?.msg ?: ""
        )
    }

}
