package egnc.moh.obdetia.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import egnc.moh.obdetia.nativeLib.R

/**
 * Each icon is a composable value, so a dialog can take it as a slot and invoke it inside its own
 * layout. All six use the same fixed 166.12 by 153.39 dp size; change them together to keep the
 * dialogs consistent.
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

/**
 * Differs from cameraPermissionIcon only in its drawable, ic_permission_camera_audio.
 */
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
