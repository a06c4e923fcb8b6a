/*
 * Sends uploadLogFiles calls from dartStandIn to the native side and records their replies in
 * answers, while the test backend collects each log upload with its fields, file name and zip
 * bytes. Network state is switched by giving Robolectric's ConnectivityManager new capabilities
 * and firing onAvailable on its registered callbacks, so the native side sees a move from cellular
 * to Wi-Fi. Log files are written under the dispatcher's cache directory, one folder per day. The
 * test checks the zipped uploads, then the empty-range and expired cases, and last that an
 * uncaught exception on another thread is logged through CustomUncaughtExceptionHandler.
 */
package egnc.moh.obdetia.nativeLib.log

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.CustomUncaughtExceptionHandler
import egnc.moh.obdetia.nativeLib.TestApp
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Dart's uploadLogFiles waits for Wi-Fi, then zips each log file of the range and uploads it with
 * the task id (the last one finishes the task); a range without files sends one finishing request; an
 * expired task sends nothing; an uncaught exception goes through the crash handler into the log file.
 */
@RunWith(RobolectricTestRunner::class)
class LogRecoveryTest {

    /**
     * Holds what each uploadLogFiles call replied, in call order; errors and missing handlers are
     * stored as strings so that they show up in the list compare.
     */
    private val answers = mutableListOf<Any?>()
    private val reply = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(code: String, message: String?, details: Any?) { answers += "error $code" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    /**
     * Sets the transport on the active network and then notifies every registered callback, so
     * listeners learn of the change as well as any later capability query.
     */
    private fun network(transport: Int) {
        val connectivity = ApplicationProvider.getApplicationContext<App>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    /**
     * Writes a log into a folder named after the day, as <day>-<time>.log; for example 10-00-00
     * two days ago becomes the logsStartTime "<day> 10:00:00" of that upload.
     */
    private fun log(day: LocalDate, time: String, text: String) =
        File(LogRecoveryDispatcher.getLogCacheDir(), "$day").apply { mkdirs() }.resolve("$day-$time.log").writeText(text)

    /**
     * Reads only the first entry of the zip and returns its name and UTF-8 text; each upload is
     * expected to hold a single log file.
     */
    private fun unzip(bytes: ByteArray): Pair<String, String> = ZipInputStream(bytes.inputStream()).use {
        val entry = it.nextEntry!!
        entry.name to it.readBytes().toString(Charsets.UTF_8)
    }

    @Test
    fun theLogsOfTheRangeAreZippedAndUploadedOnWifiAndACrashIsLogged() {
        // Marks the install as not the first one before the splash starts.
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val today = LocalDate.now()
        // This file lies one day before startTime, so it must not be uploaded; the two files after
        // it must be.
        log(today.minusDays(3), "08-00-00", "before the range")
        log(today.minusDays(2), "10-00-00", "first day")
        log(today.minusDays(1), "09-30-00", "second day")
        val uploads = TestApp.BACKEND.config.logUploads
        val dart = flutterEngine!!.dartExecutor.dartStandIn

        dart.nativeEvent("uploadLogFiles", mapOf("taskId" to "t-1", "startTime" to "${today.minusDays(2)}",
            "endTime" to "${today.minusDays(1)}"), reply)
        idle()
        // Gives the native side a second to act: on cellular it must already have answered true
        // but not uploaded anything.
        Thread.sleep(1000)
        assertEquals(listOf<Any?>(true), answers)
        assertEquals(0, uploads.size)

        network(NetworkCapabilities.TRANSPORT_WIFI)
        // Waits for both uploads and for isUploading to drop, so the last request, the one with
        // finish Y, has completed.
        waitUntil("two uploads of t-1") { uploads.size == 2 && !LogRecoveryManager.getInstance().isUploading.value }
        // finish is N for every file except the last, which is Y, so two files give N and then Y.
        assertEquals(listOf("t-1" to "N", "t-1" to "Y"), uploads.map { it.fields["taskId"] to it.fields["finish"] })
        assertEquals("${today.minusDays(2)} 10:00:00", uploads[0].fields["logsStartTime"])
        assertEquals("${today.minusDays(2)}-10-00-00.log.zip", uploads[0].fileName)
        assertEquals("${today.minusDays(2)}-10-00-00.log" to "first day", unzip(uploads[0].zip))
        assertEquals("${today.minusDays(1)}-09-30-00.log" to "second day", unzip(uploads[1].zip))

        // An expirationTime in the past must make this task send nothing; that is checked by the
        // total count after t-2.
        dart.nativeEvent("uploadLogFiles", mapOf("taskId" to "t-expired", "startTime" to "${today.minusDays(2)}",
            "endTime" to "${today.minusDays(1)}", "expirationTime" to "2020-01-01 00:00:00"), reply)
        // A range without log files still sends one request carrying the dates as given, finish Y
        // and no zip.
        dart.nativeEvent("uploadLogFiles", mapOf("taskId" to "t-2", "startTime" to "2020-01-01", "endTime" to "2020-01-02"), reply)
        waitUntil("the upload of t-2") { uploads.size == 3 && !LogRecoveryManager.getInstance().isUploading.value }
        assertEquals(mapOf("taskId" to "t-2", "logsStartTime" to "2020-01-01", "logsEndTime" to "2020-01-02", "finish" to "Y"),
            uploads[2].fields)
        assertEquals(null, uploads[2].zip)
        assertEquals(3, uploads.size) // the expired task sent nothing

        // A thread that dies with no handler of its own goes to this default handler, which the
        // test thread below relies on.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CustomUncaughtExceptionHandler)
        val crash = Thread { throw IllegalStateException("a crash") } // TestApp refuses the handler's exit
        crash.start()
        // The 10-second limit on join keeps the test from hanging if the handler blocks the dying
        // thread.
        crash.join(10_000)
        // The three RECOVERY_TAG lines trace the handler's steps; containsAll ignores their order
        // and any other lines.
        waitUntil("the crash in the log file") {
            ShadowLog.getLogsForTag("RECOVERY_TAG").map { it.msg }.containsAll(listOf(
                "needForceFlush 为true，立刻调用flushLogs", "发现崩溃日志，正在写入文件", "正在退出： System.exit(0)"))
        }
    }
}
