/*
 * Implements press-back-twice-to-exit when only one activity is open: the first press shows a
 * toast and arms a 2000 ms window, and a second press within it stops log upload and runs the
 * given action. With more activities open, every press does this at once.
 */
package egnc.moh.obdetia.compone

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.toast.EvydToast
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R

class PressedHooker {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * -1 means no first press is pending; the stored time is never compared, only tested against
     * -1.
     */
    private var mBackPressRecord: Long = -1L

    private val mResetRecorder: Runnable = object : Runnable {
        override fun run() {
            mBackPressRecord = -1L
        }
    }

    fun onBackPressed(runnable: Runnable) {
        if (ActivityUtils.getActivityList().size == 1) {
            if (mBackPressRecord == -1L) {
                mBackPressRecord = SystemClock.uptimeMillis()
                handler.postDelayed(mResetRecorder, 2000)
                EvydToast.showShort(
                    ResourceManager.getString(
                        App.app,
                        R.string.press_ag_exit
                    )
                )
            } else {
                LogReportUtils.getInstance().stopUploadLog()
                runnable.run()
            }
        } else {
            LogReportUtils.getInstance().stopUploadLog()
            runnable.run()
        }
    }
}
