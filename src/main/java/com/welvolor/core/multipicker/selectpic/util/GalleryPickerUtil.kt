/*
 * Process-wide wrapper over one private SharedPreferences file that stores and reads String values
 * by key.
 */
package com.welvolor.core.multipicker.selectpic.util

import android.content.Context
import android.content.SharedPreferences

class GalleryPickerUtil(context: Context) {
    private val mPrefs: SharedPreferences = context.getSharedPreferences(GALLERY_PICKER_FILE, Context.MODE_PRIVATE)

    fun save(key: String?, value: String?) {
        val editor = mPrefs.edit()
        editor.putString(key, value)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // later get sees the value even before it is persisted.
        editor.apply()
    }

    fun get(key: String?): String? {
        // A missing key returns the empty string rather than null.
        return mPrefs.getString(key, "")
    }

    companion object {
        private const val GALLERY_PICKER_FILE = "GalleryPickerFile"

        @Volatile
        private var _instance: GalleryPickerUtil? = null
        @JvmStatic
        fun getInstance(context: Context): GalleryPickerUtil {
            // Double-checked locking with the volatile field creates one instance; only the first
            // caller's context is used, and later contexts are ignored.
            if (_instance == null) {
                synchronized(GalleryPickerUtil::class.java) {
                    if (_instance == null) {
                        _instance = GalleryPickerUtil(context)
                    }
                }
            }
            return _instance!!
        }
    }
}
