/*
 * Builds permission and settings prompts in Compose on top of EVYDStyleDialog. Each permission
 * wrapper reads its title, its message and the shared cancel and confirm labels from string
 * resources. It passes them, with the caller's click lambdas, to ShowDialog, which adds fixed
 * colours and text styles and forwards everything to EVYDStyleDialog by position. All text sizes
 * go through the fitSp extension, which rescales a number against the current screen width in dp.
 * Fixed-size permission icon lambdas for the same kinds of prompt are also declared here.
 */
package egnc.moh.obdetia.compose

import android.util.DisplayMetrics
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvolor.core.compose.dialog.EVYDStyleDialog
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R

/**
 * The six icon lambdas differ only in drawable id; each draws its image in a fixed 166.12 by
 * 153.39 dp box with an empty content description.
 */
internal val locationnPermissionIcon: @Composable () -> Unit = {
    Image(
        painterResource(id = R.drawable.ic_permission_location),
        modifier = Modifier.size(166.12.dp, 153.39.dp),
        contentDescription = ""
    )
}

internal val cameraPermissionIcon: @Composable () -> Unit = {
    Image(
        painterResource(id = R.drawable.ic_permission_camera),
        modifier = Modifier.size(166.12.dp, 153.39.dp),
        contentDescription = ""
    )
}

internal val cameraVideoPermissionIcon: @Composable () -> Unit = {
    Image(
        painterResource(id = R.drawable.ic_permission_camera_audio),
        modifier = Modifier.size(166.12.dp, 153.39.dp),
        contentDescription = ""
    )
}

internal val bluetoothPermissionIcon: @Composable () -> Unit = {
    Image(
        painterResource(id = R.drawable.ic_permission_bluetooth),
        modifier = Modifier.size(166.12.dp, 153.39.dp),
        contentDescription = ""
    )
}

internal val activityPermissionIcon: @Composable () -> Unit = {
    Image(
        painterResource(id = R.drawable.ic_permission_activity),
        modifier = Modifier.size(166.12.dp, 153.39.dp),
        contentDescription = ""
    )
}

internal val calenderPermissionIcon: @Composable () -> Unit = {
    Image(
        painterResource(id = R.drawable.ic_permission_calendar),
        modifier = Modifier.size(166.12.dp, 153.39.dp),
        contentDescription = ""
    )
}

/**
 * The location strings and the shared cancel and sure labels are read through ResourceManager with
 * the composition's current Context. An empty but non-null icon lambda is passed, not the null
 * that ShowDialog would use by default.
 */
@Composable
fun ShowLocationPermissionDialog(
    confirmClick: () -> Unit = { },
    cancelClick: () -> Unit = { },
) {
    val title = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_location_title)
    val message = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_location_message)
    ShowDialog(
        icon = { },
        title = title,
        message = message,
        cancelText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_cancel),
        confirmText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_sure),
        confirmClick = confirmClick,
        cancelClick = cancelClick
    )
}

/**
 * Same flow as the location dialog, using the camera title and message strings; both click lambdas
 * default to empty lambdas.
 */
@Composable
fun ShowCameraPermissionDialog(
    confirmClick: () -> Unit = { },
    cancelClick: () -> Unit = { },
) {
    val title = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_camera_title)
    val message = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_camera_message)
    ShowDialog(
        icon = { },
        title = title,
        message = message,
        cancelText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_cancel),
        confirmText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_sure),
        confirmClick = confirmClick,
        cancelClick = cancelClick
    )
}

/**
 * Same flow again with the camera-and-audio strings; only the two resource ids differ from the
 * camera dialog.
 */
@Composable
fun ShowCameraAudioPermissionDialog(
    confirmClick: () -> Unit = { },
    cancelClick: () -> Unit = { },
) {
    val title = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_camera_audio_title)
    val message = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_camera_audio_message)
    ShowDialog(
        icon = { },
        title = title,
        message = message,
        cancelText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_cancel),
        confirmText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_sure),
        confirmClick = confirmClick,
        cancelClick = cancelClick
    )
}


/**
 * Unlike the permission wrappers, this takes already-resolved strings and passes no icon, so
 * ShowDialog's null default reaches EVYDStyleDialog. All four strings default to empty, and those
 * empty values override ShowDialog's "Allow" defaults: a caller that gives no confirmTextStr gets
 * an empty confirm label, not "Allow".
 */
@Composable
fun ShowGoSettingDialog(
    titleStr: String = "",
    messageStr: String = "",
    confirmTextStr: String = "",
    cancelTextStr: String = "",
    confirmClick: () -> Unit = { },
    cancelClick: () -> Unit = { },
) {
    ShowDialog(
        title = titleStr,
        message = messageStr,
        cancelText = cancelTextStr,
        confirmText = confirmTextStr,
        confirmClick = confirmClick,
        cancelClick = cancelClick
    )
}

/**
 * Same flow as the location dialog with the bluetooth title and message strings.
 */
@Composable
fun ShowBluetoothPermissionDialog(
    confirmClick: () -> Unit = { },
    cancelClick: () -> Unit = { },
) {
    val title = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_bluetooth_title)
    val message = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_bluetooth_message)
    ShowDialog(
        icon = { },
        title = title,
        message = message,
        cancelText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_cancel),
        confirmText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_sure),
        confirmClick = confirmClick,
        cancelClick = cancelClick
    )
}

/**
 * Same flow as the location dialog with the activity title and message strings.
 */
@Composable
fun ShowActivityPermissionDialog(
    confirmClick: () -> Unit = { },
    cancelClick: () -> Unit = { },
) {
    val title = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_activity_title)
    val message = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_activity_message)
    ShowDialog(
        icon = { },
        title = title,
        message = message,
        cancelText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_cancel),
        confirmText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_sure),
        confirmClick = confirmClick,
        cancelClick = cancelClick
    )
}

/**
 * Same flow as the location dialog with the calendar title and message strings.
 */
@Composable
fun ShowCalendarPermissionDialog(
    confirmClick: () -> Unit = { },
    cancelClick: () -> Unit = { },
) {
    val title = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_calendar_title)
    val message = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_calendar_message)
    ShowDialog(
        icon = { },
        title = title,
        message = message,
        cancelText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_cancel),
        confirmText = ResourceManager.getString(LocalContext.current, R.string.permission_dialog_btn_sure),
        confirmClick = confirmClick,
        cancelClick = cancelClick
    )
}



/**
 * Turns plain strings and callbacks into the styled dialog, building four TextStyles on each
 * composition, each sized with fitSp. The label defaults apply only when an argument is omitted;
 * every wrapper in this file passes both labels explicitly.
 */
@Composable
fun ShowDialog(
    icon: (@Composable() () -> Unit) ?= null,
    title: String = "",
    message: String = "",
    confirmText: String = "Allow",
    confirmClick: () -> Unit = { },
    cancelText: String = "Dont't Allow",
    cancelClick: () -> Unit = { },
) {
    // Title style is 20 fitSp with a 24 fitSp line height, weight 700 and centred; on a 360 dp
    // wide screen the size is (20 - 1) * 360 / 375 = 18.24 sp.
    val titleTxtStyle = TextStyle(
        color = Color(0xFF272829),
        fontSize = 20.fitSp,
        fontWeight = FontWeight.W700,
        fontStyle = FontStyle(R.font.lato_regular),
        textAlign = TextAlign.Center,
        lineHeight = 24.fitSp
    )
    // Message style is 14 fitSp with a 16 fitSp line height, weight 500 and centred, in a grey
    // slightly lighter than the title's.
    val messageTxtStyle = TextStyle(
        color = Color(0xFF3C3C3C),
        fontSize = 14.fitSp,
        fontWeight = FontWeight.W500,
        fontStyle = FontStyle(R.font.lato_bold),
        textAlign = TextAlign.Center,
        lineHeight = 16.fitSp
    )
    // close is passed right after cancelText and cancelClick, so by position it goes with the
    // cancel button.
    val close = TextStyle(
        color = Color(0xFF3C51BE),
        fontSize = 14.fitSp,
        fontWeight = FontWeight.W500,
        fontStyle = FontStyle(R.font.lato_regular),
        textAlign = TextAlign.Center,
        lineHeight = 16.fitSp
    )
    // showMore is passed between confirmClick and cancelText, so by position it goes with the
    // confirm button.
    val showMore = TextStyle(
        color = Color(0xFFF4F8F7),
        fontSize = 14.fitSp,
        fontWeight = FontWeight.W500,
        fontStyle = FontStyle(R.font.lato_regular),
        textAlign = TextAlign.Center,
        lineHeight = 16.fitSp
    )
    // Every argument is positional, so swapping two strings or two styles here, or changing
    // EVYDStyleDialog's parameter order, still compiles but exchanges labels or styles.
    EVYDStyleDialog(icon, title, titleTxtStyle, message,
            messageTxtStyle, confirmText, confirmClick,
            showMore,
            cancelText,cancelClick,close)
}

// Scales the size to the screen width relative to a 375dp wide design.
val Int.fitSp: TextUnit
    /**
     * The getter is composable, so fitSp can only be read during composition, where LocalContext
     * and LocalInspectionMode are available.
     */
    @Composable
    get() {
        // In preview or inspection mode the number is returned unscaled as sp, and the device
        // display metrics are never read.
        if (LocalInspectionMode.current) {
            return this.sp
        }

        // The metrics come from the resources of the composition's current Context, so the result
        // follows that context's current screen width.
        val displayMetrics: DisplayMetrics = (LocalContext.current).resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenDensity = displayMetrics.density
        // Pixels divided by density gives the screen width in dp; for example 1080 px at density
        // 3.0 is 360.
        val screenDpi = screenWidth / screenDensity
        // The value is lowered by one, then multiplied by width / 375. For example, 14.fitSp is 13
        // sp on a 375 dp screen and 13 * 411.4 / 375 ≈ 14.26 sp on a 411.4 dp screen, while
        // 1.fitSp is 0 sp on any screen.
        return TextUnit((this.toFloat() - 1) * screenDpi / 375f, TextUnitType.Sp)
    }
