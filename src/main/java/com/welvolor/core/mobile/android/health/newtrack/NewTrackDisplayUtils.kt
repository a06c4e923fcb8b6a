/*
 * Pins the font scale to 1.0 so text sizes ignore the system font setting, either for a single
 * Resources or for a whole base Context.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

object NewTrackDisplayUtils {
    @JvmStatic
    fun getResources(context: Context, res: Resources): Resources {
        if (res.configuration.fontScale == 1.0f) {
            return res
        }

        // Works on a copy, so a system scale of 1.3 yields Resources measured at 1.0 while res
        // itself stays unchanged.
        val configuration = Configuration(res.configuration)
        configuration.fontScale = 1.0f

        return context.createConfigurationContext(configuration).resources
    }

    @JvmStatic
    fun attachBaseContext(newBase: Context): Context {
        var context = newBase
        // Applies only above API 24; otherwise newBase is returned unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            val configuration: Configuration? = newBase.resources?.configuration?.let { Configuration(it) }
            configuration?.run {
                context = newBase.createConfigurationContext(configuration.apply { fontScale = 1f })
            }
        }
        return context
    }
}
