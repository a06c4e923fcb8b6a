package com.ixsanex.mobile.route.plugin.common

import android.app.Activity

/**
 * Decides where a clear-task sweep in RouteActivityLifeCycle begins.
 */
interface ActivityFilter {
    /**
     * 判断activity 是否有效
     * @param ac
     */
    fun isEvydActivity(ac: Activity): Boolean 
}
