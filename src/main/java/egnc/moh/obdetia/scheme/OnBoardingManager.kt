/*
 * Stores whether onboarding has finished as one boolean in a private SharedPreferences file,
 * behind a single instance. cacheStatus writes the flag asynchronously with apply,
 * onBoardingFinished reads it back with false as the default, and clearCache wipes the file. The
 * preferences are opened in the constructor, so App.app must be set before the class is first
 * used.
 */
package egnc.moh.obdetia.scheme

import android.content.Context
import android.content.SharedPreferences
import com.welvolor.log.EvydLog
import egnc.moh.obdetia.nativeLib.App

class OnBoardingManager private constructor() {

    public companion object {
        @get:JvmName("instance")
        val instance: OnBoardingManager = SingletonHolder.holder
        @JvmStatic fun getInstance() = instance
        const val KEY_ONBOARDING_FINISHED = "onBoardingFinished"
        const val CACHE_FILE_NAME = "evyd_cache_file"
    }

    fun cacheStatus(isFinished: Boolean) {
        EvydLog.d("OnBoardingManager", "cacheStatus()------>isFinished:$isFinished")
        sharedPreferences.edit().putBoolean(KEY_ONBOARDING_FINISHED, isFinished).apply()
    }

    fun onBoardingFinished(): Boolean {
        val isFinished = sharedPreferences.getBoolean(KEY_ONBOARDING_FINISHED, false)
        EvydLog.d("OnBoardingManager", "onBoardingFinished()------>isFinished:$isFinished")

        return isFinished
    }

    fun clearCache() {
        EvydLog.d("OnBoardingManager", "clearCache()------>")

        // clear() removes every key in evyd_cache_file, not just the onboarding flag.
        sharedPreferences.edit().clear().apply()
    }


    private val sharedPreferences: SharedPreferences = App.app.getSharedPreferences(
        CACHE_FILE_NAME, Context.MODE_PRIVATE
    )

    /**
     * The holder is read when the companion initializes, so the instance is built as soon as the
     * class is first used.
     */
    private object SingletonHolder {
        val holder = OnBoardingManager()
    }

}
