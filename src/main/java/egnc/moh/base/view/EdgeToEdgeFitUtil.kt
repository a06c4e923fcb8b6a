/*
 * Lets app windows draw edge to edge and pads the decor view so content stays clear of the system
 * bars. The Flutter and H5 variants act only on API 35 (Android 15) and above, while the native
 * variants act on every version. Each variant turns off decor fitting. All but the Flutter variant
 * also install an insets listener on the decor view that pads the bottom by the navigation bar
 * height and consumes the insets. Exceptions are caught and logged, never rethrown.
 */
package egnc.moh.base.view

import android.os.Build
import android.view.View
import android.view.Window

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.welvolor.log.EvydLog

import io.flutter.embedding.android.FlutterActivity

object EdgeToEdgeFitUtil {
    private const val   LOG_TAG = "EdgeToEdgeFitUtil"

    /**
     * This is true from API level VANILLA_ICE_CREAM (35) onward.
     */
    private fun isAndroid15OrHigh(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }

    /**
     * This only turns off decor fitting and installs no insets listener. Below Android 15 it does
     * nothing.
     */
    fun fitFlutter(activity: FlutterActivity) {
        if      (isAndroid15OrHigh().not()) {
        }
        else    {
            try {
                WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false)
            }
            catch (e: Exception) {
                EvydLog.e(LOG_TAG, "fitFlutter--error = " + e.message)
            }
        }
    }

    fun fitH5(window: Window) {
        if      (isAndroid15OrHigh().not()) {
        }
        else    {
            try {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                // The listener replaces any earlier one on the decor view and runs on each insets
                // dispatch. Padding is recomputed each time rather than accumulated.
                ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), { view: View, insets: WindowInsetsCompat ->
                    val systemBars: Insets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    val pTop:       Int = view.getPaddingTop()
                    // The bottom padding is set to the navigation bar height, not added to it. For
                    // example, a 48px bar gives 48px bottom padding whatever the padding was
                    // before, while the other sides keep their current values.
                    val pBottom:    Int = systemBars.bottom
                    val pLeft:      Int = view.getPaddingLeft()
                    val pRight:     Int = view.getPaddingRight()
                    view.setPadding(pLeft, pTop, pRight, pBottom)
                    EvydLog.d(LOG_TAG, "fitH5--pTop = " + pTop + ", pBottom = " + pBottom + ", pLeft = " + pLeft + ", pRight = " + pRight)
                    // Returning CONSUMED stops the insets from reaching child views, so they do
                    // not pad for the same bars again.
                    WindowInsetsCompat.CONSUMED
                })
            }
            catch (e: Exception) {
                EvydLog.e(LOG_TAG, "fitH5--error = " + e.message)
            }
        }
    }

    /**
     * This matches fitH5 but has no version check, so it also turns off decor fitting below
     * Android 15.
     */
    fun fitNative(window: Window) {
        try {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), { view: View, insets: WindowInsetsCompat ->
                val navigation: Insets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

                val pTop:       Int = view.getPaddingTop()
                val pBottom:    Int = navigation.bottom
                val pLeft:      Int = view.getPaddingLeft()
                val pRight:     Int = view.getPaddingRight()
                view.setPadding(pLeft, pTop, pRight, pBottom)
                EvydLog.d(LOG_TAG, "fitNative--pTop = " + pTop + ", pBottom = " + pBottom + ", pLeft = " + pLeft + ", pRight = " + pRight)
                WindowInsetsCompat.CONSUMED
            })
        }
        catch (e: Exception) {
            EvydLog.e(LOG_TAG, "fitNative--error = " + e.message)
        }
    }



    fun fitNativeWithTop(window: Window) {
        try {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), { view: View, insets: WindowInsetsCompat ->
                val navigation: Insets  = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val status:     Insets  = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                // Unlike fitNative, the top padding is replaced by the status bar height, so
                // content starts below the status bar. Left and right keep their current padding.
                val pTop:       Int     = status.top
                val pBottom:    Int     = navigation.bottom
                val pLeft:      Int     = view.getPaddingLeft()
                val pRight:     Int     = view.getPaddingRight()
                view.setPadding(pLeft, pTop, pRight, pBottom)
                EvydLog.d("ResetPwdAuthenticateActivity", "fitNativeWithTop--pTop = " + pTop + ", pBottom = " + pBottom + ", pLeft = " + pLeft + ", pRight = " + pRight)
                WindowInsetsCompat.CONSUMED
            })
        }
        catch (e: Exception) {
            EvydLog.e("ResetPwdAuthenticateActivity", "fitNativeWithTop--error = " + e.message)
        }
    }


}
