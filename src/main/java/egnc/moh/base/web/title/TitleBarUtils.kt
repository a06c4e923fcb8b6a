/*
 * Sets Activity window chrome. configActivityStatusBar paints the status bar a given colour and
 * uses isLightColor to pick dark or light icons from that colour's brightness.
 * configActivityTransparent makes the status bar transparent and lets content draw behind it. Both
 * request a light navigation bar appearance, the transparent variant only from Android O.
 */
package egnc.moh.base.web.title

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object TitleBarUtils {

    /**
     * color is hex with or without the leading #, e.g. "FF0000". Null, empty or an invalid value
     * gives white.
     */
    fun configActivityStatusBar(activity: Activity, windowColor: Int, color: String?) {
        val statusBarColor = if (color != null && color.length > 0) {
            try {
                // Stripping one # and then adding it back makes "FF0000" and "#FF0000" parse the
                // same way.
                Color.parseColor("#${color.removePrefix("#")}")
            } catch (e: IllegalArgumentException) {
                Color.WHITE
            }
        } else {
            Color.WHITE
        }
        val window = activity.window
        window.setBackgroundDrawable(ColorDrawable(windowColor))
        // Clearing and then adding the flag leaves it set. The window needs this flag for
        // statusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Assignment replaces earlier flags, including the fullscreen layout flag set by
        // configActivityTransparent, so content sits below the status bar again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = statusBarColor
        val windowInsetsController = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.isAppearanceLightStatusBars = isLightColor(statusBarColor)
        windowInsetsController.isAppearanceLightNavigationBars = true
    }

    fun isLightColor(color: Int): Boolean {
        // Weighted luminance L on a 0..1 scale; the colour counts as light when 1 - L < 0.5, i.e.
        // L > 0.5. Example: pure red gives L = 0.299, so it is dark and gets light icons.
        val redLightRatio = 0.299
        val greenLightRatio = 0.587
        val blueLightRatio = 0.114
        val red = Color.red(color) * redLightRatio
        val green = Color.green(color) * greenLightRatio
        val blue = Color.blue(color) * blueLightRatio
        val col =
            if (1 - (red + green + blue) / 255 < 0.5) {
                // light,
                true
            } else {
                // dark,
                false
            }
        return col
    }

    /**
     * back the activity status bar to transparent
     */
    fun configActivityTransparent(activity: Activity) {

        val window = activity.window
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KITKAT (4.4) and Up
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        window.statusBarColor = Color.TRANSPARENT
        // Fullscreen layout lets page content draw under the transparent status bar.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = Color.TRANSPARENT
            // From Android M, the light status bar flag requests dark icons over the transparent
            // bar.
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = Color.WHITE
                val windowInsetsController = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
                windowInsetsController.isAppearanceLightNavigationBars = true
            }
        }
    }
}
