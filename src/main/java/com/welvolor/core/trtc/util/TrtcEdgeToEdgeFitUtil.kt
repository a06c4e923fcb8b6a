/*
 * Handles edge-to-edge display for a window. Each function turns off decor fitting so content
 * draws under the system bars, then installs an insets listener on the decor view that pads it for
 * the navigation bar and consumes the insets. fitNative keeps the view's existing top, left and
 * right padding and sets only the bottom. fitNativeWithOrientation pads the sides in landscape and
 * the bottom in portrait, with top always zero. Exceptions are only logged.
 */
package com.welvolor.core.trtc.util

import android.os.Build
import android.view.Window

import androidx.annotation.ChecksSdkIntAtLeast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.welvolor.log.EvydLog

object TrtcEdgeToEdgeFitUtil {

    private const val LOG_TAG = "EdgeToEdgeFitUtil"

    /**
     * 当前手机系统的版本是否为 Android 15 或以上
     */
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private fun isAndroid15OrHigh(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }

    fun fitNative(window: Window) {
        try {
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // 2. 监听 decorView (根视图) 的安全区变化
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
                // 获取导航栏高度
                val navInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())

                // 保持上、左、右原生 padding，只修改下方
                val pTop = view.paddingTop
                // Bottom padding follows the navigation bar inset, for example 48px with a 48px
                // bar and 0 when the bar is hidden, so it resets on every insets pass.
                val pBottom = navInsets.bottom
                val pLeft = view.paddingLeft
                val pRight = view.paddingRight

                view.setPadding(pLeft, pTop, pRight, pBottom)

                EvydLog.d(LOG_TAG,"fitNative--pTop = $pTop, pBottom = $pBottom, pLeft = $pLeft, pRight = $pRight")

                // Consuming the insets stops them reaching child views, so children do not pad for
                // the navigation bar a second time.
                WindowInsetsCompat.CONSUMED
            }

        } catch (error: Exception) {
            // On failure the window keeps whatever state the steps reached before the throw.
            EvydLog.e(LOG_TAG,"fitNative--error = ${error.message}")
        }
    }

    /**
     * 针对多方业态优化的 Edge-to-Edge 处理
     * 核心逻辑：横屏时左右留边（避让），竖屏时下方留边（避让）
     */
    fun fitNativeWithOrientation(window: Window) {
        // Each call replaces any listener set earlier by fitNative or by a previous call.
        try {
            // 1. 重置之前的监听器
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)

            // 2. 开启 Edge-to-Edge 模式
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // 3. 监听 decorView (根视图) 的安全区变化
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
                // 获取导航栏高度
                val navInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())

                // 判断当前屏幕方向
                val isLandscape = view.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

                // 横屏时左右留边，竖屏时下方留边
                val pTop = 0
                // Example: portrait with a 48px bottom bar gives padding (0,0,0,48); landscape
                // with a 48px bar on the right gives (0,0,48,0). Top is always 0, so any earlier
                // top padding is overwritten.
                val pBottom = if (!isLandscape) navInsets.bottom else 0
                val pLeft = if (isLandscape) navInsets.left else 0
                val pRight = if (isLandscape) navInsets.right else 0

                view.setPadding(pLeft, pTop, pRight, pBottom)

                EvydLog.d(LOG_TAG, "fitNativeWithOrientation--isLandscape=$isLandscape, pTop=$pTop, pBottom=$pBottom, pLeft=$pLeft, pRight=$pRight")

                WindowInsetsCompat.CONSUMED
            }
        } catch (error: Exception) {
            EvydLog.e(LOG_TAG, "fitNativeWithOrientation--error = ${error.message}")
        }
    }
}
