/*
 * Produces a context whose configuration carries the language chosen in the app's multi-language
 * settings, and optionally wraps it again in this class using the new context's theme.
 */
package egnc.moh.base.config;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.view.ContextThemeWrapper;

import egnc.moh.base.utils.CommonUtils;
import egnc.moh.base.utils.MultiLanguageUtils;

import java.util.Locale;

/**
 * Applies the app's current language to a context.
 */
public class EvydContextWrapper extends ContextThemeWrapper {

    public EvydContextWrapper(Context base) {
        super(base, null);
    }

    public EvydContextWrapper(Context base, Resources.Theme theme) {
        super(base, theme);
    }

    /**
     * Resolves a locale from the current language code and falls back to the default locale when
     * CommonUtils gives none, so newLocal is never null below.
     */
    public static Context wrap(Context context, boolean needContextWrapper) {
        String currentLanguage = MultiLanguageUtils.getCurrentLanguage(context).getLanguage();
        Locale newLocal = CommonUtils.getLocale(currentLanguage);

        if (newLocal == null) {
            newLocal = Locale.getDefault();
        }
        Configuration res = context.getResources().getConfiguration();
        Context newContext;
        // On API 24 and up the process-wide default locale list and default Locale are replaced
        // too, so later Locale.getDefault calls anywhere return the app language. Older versions
        // only set the single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(newLocal);
            LocaleList.setDefault(localeList);
            Locale.setDefault(newLocal);
            res.setLocale(newLocal);
            res.setLocales(localeList);
            newContext = context.createConfigurationContext(res);
        } else {
            res.setLocale(newLocal);
            newContext = context.createConfigurationContext(res);
        }
        // Passing true returns an EvydContextWrapper around the new context with that context's
        // theme; false returns the configuration context itself.
        return needContextWrapper ? new EvydContextWrapper(newContext, newContext.getTheme()) : newContext;
    }

}
