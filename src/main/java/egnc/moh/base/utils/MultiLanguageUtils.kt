package egnc.moh.base.utils

import android.content.Context
import android.view.ViewGroup
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import java.util.Locale

/**
 * The language the user picked for the app, kept under Constants.LANGUAGE. Before any pick it
 * follows the device when the device speaks Malay, else English.
 */
object MultiLanguageUtils {

    enum class TypeLanguage(val language: String) {
        ENGLISH("en"),
        MALAYU("ms");

        companion object {
            @JvmStatic
            fun typeLanguage(language: String): TypeLanguage? =
                values().firstOrNull { it.language.equals(language, true) }
        }
    }

    @JvmStatic
    fun getCurrentLanguage(context: Context): TypeLanguage {
        val saved = SPUtils.getInstance().getString(Constants.LANGUAGE)
        return TypeLanguage.typeLanguage(saved)
            ?: TypeLanguage.typeLanguage(CommonUtils.getLanguage(context.resources.configuration.locale))
            ?: TypeLanguage.ENGLISH
    }

    /**
     * Stores the language, drops the strings cached in the old one and rebuilds every open
     * activity, whose base context then applies it. enterId is the id of the language switch view
     * (0 for none), taken off each screen before it is rebuilt.
     */
    @JvmStatic
    fun switchLanguage(language: TypeLanguage, enterId: Int) {
        SPUtils.getInstance().put(Constants.LANGUAGE, language.language, true)
        Locale.setDefault(Locale(language.language))
        ResourceManager.clearCache()
        ActivityUtils.getActivityList().forEach { activity ->
            if (enterId != 0) {
                val decor = activity.window.decorView as ViewGroup
                decor.findViewById<android.view.View>(enterId)?.let { decor.removeView(it) }
            }
            activity.recreate()
        }
    }
}
