/*
 * Registered as a lifecycle observer, it acts only on ON_DESTROY. It first resolves three private
 * InputMethodManager fields by reflection, once per process. Then, holding the monitor of the
 * object in mH, it reads mServedView and clears mNextServedView when that view is no longer
 * attached to a window. Any missing field, access failure or null value ends the call without
 * change.
 */
package egnc.moh.obdetia.nativeLib.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.reflect.Field

/**
 * On old systems (API 23 and below) the input method manager keeps the last focused view of a
 * destroyed activity; when the activity is destroyed this lets go of it if it belongs to it.
 */
class ImmLeaksCleaner(private val activity: Activity) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_DESTROY) return
        if (!initFields()) return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The object in mH serves as the lock, so the read and the write below happen under the
        // same monitor.
        val lock = try {
            hField!!.get(imm)
        } catch (e: IllegalAccessException) {
            return
        } ?: return
        synchronized(lock) {
            val servedView = try {
                servedViewField!!.get(imm) as View?
            } catch (e: IllegalAccessException) {
                return
            } catch (e: ClassCastException) {
                return
            } ?: return
            // A view still attached to a window is left alone.
            if (servedView.isAttachedToWindow) return
            try {
                nextServedViewField!!.set(imm, null)
            } catch (e: IllegalAccessException) {
                return
            }
        }
        // The Boolean result is discarded.
        imm.isActive
    }

    companion object {
        /**
         * 0 means not yet tried, 1 means all three fields were found, and 2 means a lookup failed.
         * State 2 is kept, so later calls return false without retrying.
         */
        private var fieldsState = 0
        private var hField: Field? = null
        private var servedViewField: Field? = null
        private var nextServedViewField: Field? = null

        private fun initFields(): Boolean {
            if (fieldsState == 0) {
                fieldsState = try {
                    servedViewField = InputMethodManager::class.java.getDeclaredField("mServedView").apply { isAccessible = true }
                    nextServedViewField = InputMethodManager::class.java.getDeclaredField("mNextServedView").apply { isAccessible = true }
                    hField = InputMethodManager::class.java.getDeclaredField("mH").apply { isAccessible = true }
                    1
                } catch (e: NoSuchFieldException) {
                    2
                }
            }
            return fieldsState == 1
        }
    }
}
