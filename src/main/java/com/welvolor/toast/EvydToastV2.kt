/*
 * Shows toasts through the Toaster library, choosing the layout from a numeric type and the
 * gravity and offset from a numeric position. init must run first: it stores the Application that
 * the foreground check and offset math use, and sets a failure layout with top gravity. Each show
 * call sets Toaster's view and gravity again before it shows, so those settings carry over to
 * later toasts. The top offset comes from the theme's action bar size. The bottom offset is 150dp
 * plus a navigation bar height taken from window insets, then system resources, then a 48dp
 * fallback.
 */
package com.welvolor.toast

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.blankj.utilcode.util.ActivityUtils
import com.hjq.toast.ToastStrategy
import com.hjq.toast.Toaster

object EvydToastV2 {

    /**
     * Set only by init. While it is null the foreground check yields false, so show returns before
     * any offset code dereferences it.
     */
    private var appContext: Application? = null

    /**
     * Fallbacks used by show when its type, duration or position arguments are out of range or not
     * positive.
     */
    val defaultConfig = ToastV2Config()

    data class ToastV2Config(
        val defaultDuration: Double = 2.0,
        val defaultPosition: ToastV2Position = ToastV2Position.TOP,
        val defaultType: ToastV2Type = ToastV2Type.FAILURE
    )

    /**
     * value is the integer that show accepts as its type argument.
     */
    enum class ToastV2Type(val value: Int, val desc: String) {
        
        SUCCESS(0, "success"),

        FAILURE(1, "failure"),

        CUSTOM(2, "custom")
    }

    /**
     * value matches show's position argument, and gravity is passed straight to
     * Toaster.setGravity.
     */
    enum class ToastV2Position(val value: Int, val gravity: Int) {
        TOP(0, Gravity.TOP),
        CENTER(1, Gravity.CENTER),
        BOTTOM(2, Gravity.BOTTOM)
    }

    fun init(appContext: Application) {
        this.appContext = appContext
        Toaster.init(appContext)
        Toaster.setView(R.layout.layout_toast_failure_v2)
        Toaster.setStrategy(ToastStrategy(1))
        // The top offset is computed here once, and show computes it again each time it places a
        // toast at the top.
        Toaster.setGravity(Gravity.TOP, 0, topOffset(appContext))
    }

    /**
     * An unknown type shows the failure layout, a position outside 0..2 shows at the top, and a
     * duration of zero or less uses 2.0 seconds.
     */
    fun show(
        type: Int = defaultConfig.defaultType.value,
        text: String = "",
        duration: Double = 0.0,
        position: Int = -1,
        disableGestures: Boolean = false,
        completion: (() -> Unit)? = null
    ) {
        Log.d(
            "EvydToastV2",
            "show()------>type:$type, text:$text, duration:$duration, position:$position, disableGestures:$disableGestures"
        )

        // 检查应用是否在前台
        if (!isApplicationInForeground()) {
            Log.d("EvydToastV2", "show()------>app not in foreground, cancel")
            // Hides any toast that is still showing and runs completion at once, so callers still
            // get their callback when nothing is shown.
            Toaster.cancel()
            completion?.invoke()
            return
        }
        
        // 根据类型设置不同的布局
        val toastType = when (type) {
            0 -> ToastV2Type.SUCCESS
            1 -> ToastV2Type.FAILURE
            2 -> ToastV2Type.CUSTOM
            else -> ToastV2Type.FAILURE
        }
        
        // 根据类型选择布局
        val layoutId = when (toastType) {
            ToastV2Type.SUCCESS -> R.layout.layout_toast_success_v2
            ToastV2Type.FAILURE -> R.layout.layout_toast_failure_v2
            ToastV2Type.CUSTOM -> R.layout.layout_toast_custom_v2
        }
        
        // 设置布局
        Toaster.setView(layoutId)
        
        // 根据位置应用不同的偏移量
        val toastPosition = if (position in 0..2) {
            // Each value in 0..2 matches one entry, so the default after ?: is not expected to
            // apply here.
            ToastV2Position.entries.find { it.value == position } ?: defaultConfig.defaultPosition
        } else {
            defaultConfig.defaultPosition
        }
        
        // 根据位置计算实际偏移量
        val offsetValue = when (toastPosition) {
            // appContext cannot be null here, because the foreground check returns false without
            // it and show would have returned early.
            ToastV2Position.TOP -> topOffset(appContext!!)
            ToastV2Position.BOTTOM -> bottomOffset(appContext!!)
            ToastV2Position.CENTER -> 0 // 中间位置不需要偏移
        }
        
        // 设置位置与偏移量
        Toaster.setGravity(toastPosition.gravity, 0, offsetValue)
        
        // 设置持续时间
        val durationValue = if (duration > 0) duration else defaultConfig.defaultDuration
        
        // 显示Toast
        if (durationValue > 2.5) {
            // Duration only picks between the library's two lengths, for example 3.0 gives
            // showLong and the default 2.0 gives showShort.
            Toaster.showLong(text)
        } else {
            Toaster.showShort(text)
        }
        
        // 如果提供了完成回调
        if (completion != null) {
            // The timer runs from this call, for example 2.0 seconds gives 2000 ms, and it does
            // not depend on when the toast actually disappears.
            Handler(Looper.getMainLooper()).postDelayed({
                completion.invoke()
            }, (durationValue * 1000).toLong())
        }
    }

    fun dismissCurrent() {
        Log.d("EvydToastV2", "dismissCurrent()------>")
        Toaster.cancel()
    }

    private fun getStatusBarHeight(appContext: Application): Int {
        // Returns 0 when the platform has no such dimension resource.
        val resourceId = appContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return appContext.resources.getDimensionPixelSize(resourceId)
        }
        return 0
    }

    private fun getTitleBarHeight(appContext: Application): Int {
        val typedValue = TypedValue()
        // Uses the application theme's action bar size, and gives 0 if the theme does not define
        // one.
        if (appContext.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(
                typedValue.data,
                appContext.resources.displayMetrics
            )
        }
        return 0
    }

    private fun topOffset(appContext: Application): Int {
        val statusBarHeight = getStatusBarHeight(appContext)
        val titleBarHeight = getTitleBarHeight(appContext)
        
        Log.d("EvydToastV2", "topOffset()------>statusBarHeight:$statusBarHeight, titleBarHeight:$titleBarHeight")
        
        // The status bar height is only logged. For example, a 56dp action bar at density 3 gives
        // 168 + 20 = 188 px.
        return titleBarHeight + 20
    }
    
    private fun bottomOffset(appContext: Application): Int {
        // 正确测量并计算底部可用空间，避免被底部导航按钮遮挡

        val baseOffset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            150.0f,
            appContext.resources.displayMetrics
        ).toInt()

        val navigationBarHeight = getNavigationBarHeight(appContext)
        val totalOffset = baseOffset + navigationBarHeight
        Log.d("EvydToastV2", "bottomOffset()------>baseOffset:$baseOffset, navigationBarHeight:$navigationBarHeight, totalOffset:$totalOffset")
        return totalOffset
    }

    private fun getNavigationBarHeight(appContext: Application): Int {
        // 尝试从Activity获取准确的导航栏高度
        try {
            // Tries the top activity's live insets first. A missing activity, missing insets or a
            // zero bottom inset all fall through to the resource lookup.
            val activity = ActivityUtils.getTopActivity()
            activity?.let {
                // API 30 and above reads platform WindowInsets, and API 23–29 reads
                // WindowInsetsCompat. Older versions go straight to the fallbacks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = it.window
                    window.decorView.rootView?.rootWindowInsets?.let { insets ->
                        val navInsets = insets.getInsets(WindowInsets.Type.navigationBars())
                        if (navInsets.bottom > 0) {
                            Log.d("EvydToastV2", "getNavigationBarHeight()------>from WindowInsets: ${navInsets.bottom}")
                            return navInsets.bottom
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val window = it.window
                    val decorView = window.decorView
                    val rootView = decorView.rootView
                    ViewCompat.getRootWindowInsets(rootView)?.let {
                        val navInsets = it.getInsets(WindowInsetsCompat.Type.navigationBars())
                        if (navInsets.bottom > 0) {
                            Log.d("EvydToastV2", "getNavigationBarHeight()------>from WindowInsetsCompat: ${navInsets.bottom}")
                            return navInsets.bottom
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception here is logged and ignored, so the resource and default fallbacks
            // still run.
            Log.d("EvydToastV2", "getNavigationBarHeight()------>failed to get from Activity: ${e.message}")
        }
        
        // 备用方法：从系统资源获取
        val resourceId = appContext.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            val height = appContext.resources.getDimensionPixelSize(resourceId)
            Log.d("EvydToastV2", "getNavigationBarHeight()------>from resources: $height")
            return height
        }
        
        // 默认高度
        val defaultHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            48.0f,
            appContext.resources.displayMetrics
        ).toInt()
        // 48dp, for example 144 px at density 3.
        Log.d("EvydToastV2", "getNavigationBarHeight()------>using default: $defaultHeight")
        return defaultHeight
    }
    
    private fun isApplicationInForeground(): Boolean {
        // Delegates to PackageUtils with the application context. It is false whenever init has
        // not run.
        val isInForeground = appContext?.applicationContext?.let { PackageUtils.isApplicationInForeground(it) }
            ?: false
        
        Log.d("EvydToastV2", "isApplicationInForeground()------> app in foreground is $isInForeground")
        return isInForeground
    }
}
