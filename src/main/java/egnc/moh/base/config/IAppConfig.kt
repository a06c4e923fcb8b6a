/*
 * Supplies the Application, a version string, a version code and a language.
 */
package egnc.moh.base.config

import android.app.Application

interface IAppConfig {
    fun getApplication(): Application

    fun getVersion(): String

    fun getLanguage(): String

    fun getVersionCode(): Int
}
