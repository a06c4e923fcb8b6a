/*
 * Wraps the Toaster library so that toasts appear only while the app is in the foreground, drawn
 * from a layout and pinned near the top of the screen. init must run first, because it stores the
 * Application that the foreground check and the offset calculation need. Until then every show
 * call shows nothing. show(msg, level) swaps Toaster's layout for the given level. Every other
 * show method first calls useDefault, which puts back the warning layout and top gravity before
 * displaying.
 */
package com.welvolor.toast

import android.app.Application
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import com.hjq.toast.ToastStrategy
import com.hjq.toast.Toaster

object EvydToast {
    private var appContext: Application? = null

    fun init(appContext: Application) {
        this.appContext = appContext
        Toaster.init(appContext)
        // useDefault reads appContext, so the assignment above must come first; otherwise the
        // gravity step would be skipped.
        useDefault()
        // 设置 Toast 显示策略
        Toaster.setStrategy(ToastStrategy(1))
    }

    private fun useDefault() {
        useDefaultLayout()
        useDefaultGravity()
    }

    private fun useDefaultLayout() {
        Toaster.setView(R.layout.layout_toast_warning)
    }

    /* 调整 Toast 位置: 顶部显示, y 偏移由 topOffset 计算 */
    private fun useDefaultGravity() {
        // With no stored Application, for example before init, the gravity is left unchanged.
        appContext?.let {
            Toaster.setGravity(Gravity.TOP, 0, topOffset(it))
        }
    }

    fun show(
        msg: String,
        level: Int,
    ) {
        Log.d(
            TAG,
            "show()------>level:$level, msg:$msg",
        )
        // In the background a toast already on screen is cancelled instead of a new one being
        // shown.
        if (isApplicationInForeground()) {
            // A level that matches none of the three ToastType levels keeps whatever layout was
            // set last.
            if (level == ToastType.INFO.level) {
                Toaster.setView(R.layout.layout_toast_info)
            } else if (level == ToastType.WARNING.level) {
                Toaster.setView(R.layout.layout_toast_warning)
            } else if (level == ToastType.ERROR.level) {
                Toaster.setView(R.layout.layout_toast_error)
            }
            useDefaultGravity()
            Toaster.show(msg)
        } else {
            Toaster.cancel()
        }
    }

    fun show(msgId: Int) {
        if (isApplicationInForeground()) {
            // Restores the warning layout, since show(msg, level) may have switched to the info or
            // error layout.
            useDefault()
            Toaster.show(msgId)
        }
    }

    fun showLong(msg: String) {
        if (isApplicationInForeground()) {
            useDefault()
            Toaster.showLong(msg)
        }
    }

    fun showLong(msgId: Int) {
        if (isApplicationInForeground()) {
            useDefault()
            Toaster.showLong(msgId)
        }
    }

    fun showShort(msg: String) {
        if (isApplicationInForeground()) {
            useDefault()
            Toaster.showShort(msg)
        }
    }

    fun showShort(msgId: Int) {
        if (isApplicationInForeground()) {
            useDefault()
            Toaster.showShort(msgId)
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when no such
     * resource id exists.
     */
    private fun getStatusBarHeight(appContext: Application): Int {
        val resourceId =
            appContext.resources.getIdentifier(
                "status_bar_height",
                "dimen",
                "android",
            )
        return if (resourceId > 0) {
            appContext.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    private fun getTitleBarHeight(appContext: Application): Int {
        val value = TypedValue()
        // Resolves the theme's actionBarSize attribute and converts its complex dimension to
        // pixels with the current display metrics; it gives 0 when the theme has no value.
        return if (appContext.theme.resolveAttribute(
                android.R.attr.actionBarSize,
                value,
                true,
            )
        ) {
            TypedValue.complexToDimensionPixelSize(
                value.data,
                appContext.resources.displayMetrics,
            )
        } else {
            0
        }
    }

    private fun topOffset(appContext: Application): Int {
        val statusBarHeight = getStatusBarHeight(appContext)
        val titleBarHeight = getTitleBarHeight(appContext)
        Log.d(
            TAG,
            "topOffset()------>statusBarHeight:$statusBarHeight, titleBarHeight:$titleBarHeight",
        )
        // Only the title bar height is added; the status bar height is read just for the log.
        // Example: a 56dp action bar at density 3.0 gives 168 + 20 = 188 px from the top.
        return titleBarHeight + 20 // 额外增加20像素的偏移
    }

    private fun isApplicationInForeground(): Boolean {
        // A null appContext counts as background, so before init this is always false.
        val isForeground = appContext?.run { PackageUtils.isApplicationInForeground(applicationContext) } ?: false
        Log.d(
            TAG,
            "isApplicationInForeground()------> app in foreground is $isForeground",
        )
        return isForeground
    }

    private const val TAG = "EvydToast"
}
