/*
 * Logging facade: each call first passes its tag, message and throwable to every registered
 * ILogDispatcher. Then, only while enabled is true, it writes to logcat through android.util.Log,
 * or to LogUtils for the *2File variants. Dispatchers are kept in a copy-on-write list that is
 * changed only through the synchronized add and remove methods. The three init methods set up
 * LogUtils for an in-app, production or other environment. The production one also registers an
 * app status listener that moves to a new time-prefixed log file once the current one reaches 3
 * MB.
 */
package com.welvolor.log

import android.app.Activity
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @Description 日志工具类<p>
 */
object EvydLog {

    /**
     * Receives every log call, including calls made while enabled is false; the list and array
     * variants arrive as the joined string built by formatListMsg.
     */
    interface ILogDispatcher {

        /**
         * 日志通知
         *
         * @param tag 日志tag
         * @param msg 日志内容
         * @param tr 异常
         */
        fun onLog(tag: String?, msg: String?, tr: Throwable? = null)
    }

    /**
     * Copy-on-write, so dispatchLog can iterate without locking; a dispatcher added or removed
     * during a dispatch does not change the loop that is already running.
     */
    private val mILogDispatchers: MutableList<ILogDispatcher> = CopyOnWriteArrayList()

    /**
     * Synchronized so the contains check and the add happen as one step, which keeps each
     * dispatcher in the list at most once even under concurrent registration.
     */
    @Synchronized
    fun addLogDispatcher(interceptor: ILogDispatcher) {
        if (!mILogDispatchers.contains(interceptor)) {
            mILogDispatchers.add(interceptor)
        }
    }

    @Synchronized
    fun removeLogDispatcher(interceptor: ILogDispatcher) {
        if (mILogDispatchers.contains(interceptor)) {
            mILogDispatchers.remove(interceptor)
        }
    }

    /**
     * Runs on the caller's thread; if a dispatcher throws, the exception propagates and skips the
     * remaining dispatchers and the log write that follows.
     */
    private fun dispatchLog(tag: String?, msg: String?, tr: Throwable? = null) {
        for (dispatcher in mILogDispatchers) {
            dispatcher.onLog(tag, msg, tr)
        }
    }

    /**
     * Gates only the logcat and LogUtils output; dispatchers are notified either way.
     */
    var enabled = true

    /**
     * info级别日志打印
     */
    @JvmStatic
    fun i(tag: String, msg: String, tr: Throwable? = null) {
        dispatchLog(tag, msg, tr)
        if (!enabled) return
        Log.i(tag, msg, tr)
    }

    /**
     * debug级别日志打印
     */
    @JvmStatic
    fun d(tag: String, msg: String, tr: Throwable? = null) {
        dispatchLog(tag, msg, tr)
        if (!enabled) return
        Log.d(tag, msg, tr)
    }

    /**
     * warn级别日志打印
     */
    @JvmStatic
    fun w(tag: String, msg: String, tr: Throwable? = null) {
        dispatchLog(tag, msg, tr)
        if (!enabled) return
        Log.w(tag, msg, tr)
    }

    /**
     * error级别日志打印
     */
    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        dispatchLog(tag, msg, tr)
        if (!enabled) return
        Log.e(tag, msg, tr)
    }

    /**
     * debug级别日志打印到文件(List)
     */
    @JvmStatic
    fun d2File(tag: String, list: List<Any>? = null) {
        // With a null list the dispatchers get an empty string and LogUtils logs the tag alone.
        dispatchLog(tag, formatListMsg(list))
        if (!enabled) return
        if (list == null) {
            LogUtils.dTag(tag)
        } else {
            LogUtils.dTag(tag, list.toTypedArray())
        }
    }

    /**
     * debug级别日志打印到文件(String)
     */
    @JvmStatic
    fun d2File(tag: String, msg: String) {
        dispatchLog(tag, msg)
        if (!enabled) return
        LogUtils.dTag(tag, msg)
    }

    @JvmStatic
    fun d2File(content: Any) {
        // There is no tag here, so dispatchers receive null and the content's string form.
        dispatchLog(null, "$content")
        if (!enabled) return
        LogUtils.file(content)
    }

    /**
     * error级别日志打印到文件(List)
     */
    @JvmStatic
    fun e2File(tag: String, list: List<Any>? = null) {
        dispatchLog(tag, formatListMsg(list), null)
        if (!enabled) return
        if (list == null) {
            LogUtils.eTag(tag)
        } else {
            LogUtils.eTag(tag, list.toTypedArray())
        }
    }

    /**
     * error级别日志打印到文件(Array)
     */
    @JvmStatic
    fun e2File(tag: String, array: Array<Any>? = null) {
        // The array is turned into a list only to reuse formatListMsg; LogUtils still receives the
        // original array.
        dispatchLog(tag, formatListMsg(array?.toList()), null)
        if (!enabled) return
        if (array == null) {
            LogUtils.eTag(tag)
        } else {
            LogUtils.eTag(tag, array)
        }
    }

    /**
     * error级别日志打印到文件(Throwable)
     */
    @JvmStatic
    fun e2File(tr: Throwable) {
        // Dispatchers get only the throwable, while the file gets its full stack trace as text
        // from ExceptionUtils.convert.
        dispatchLog(null, null, tr)
        if (!enabled) return
        LogUtils.e(ExceptionUtils.convert(tr))
    }

    /**
     * error级别日志打印到文件(String)
     */
    @JvmStatic
    fun e2File(tag: String, msg: String) {
        dispatchLog(tag, msg, null)
        if (!enabled) return
        LogUtils.eTag(tag, msg)
    }

    /**
     * warn级别日志打印到文件(List)
     */
    @JvmStatic
    fun w2File(tag: String, list: List<Any>? = null) {
        dispatchLog(tag, formatListMsg(list))
        if (!enabled) return
        if (list == null) {
            LogUtils.wTag(tag)
        } else {
            LogUtils.wTag(tag, list.toTypedArray())
        }
    }

    /**
     * warn级别日志打印到文件(Throwable)
     */
    @JvmStatic
    fun w2File(tag: String, tr: Throwable?) {
        dispatchLog(tag, null, tr)
        if (!enabled) return
        LogUtils.wTag(tag, tr)
    }

    /**
     * warn级别日志打印到文件
     */
    @JvmStatic
    fun w2File(tag: String, msg: String) {
        dispatchLog(tag, msg)
        if (!enabled) return
        LogUtils.wTag(tag, msg)
    }

    /**
     * 初始化Log配置（应用内）
     *
     */
    @JvmStatic
    fun initLogUtilsWithApp() {
        // Turns on file and console output and turns off the head and border decorations; the
        // general log switch is not touched here.
        LogUtils.getConfig().setLog2FileSwitch(true)
        LogUtils.getConfig().setConsoleSwitch(true)
        LogUtils.getConfig().setLogHeadSwitch(false)
        LogUtils.getConfig().setBorderSwitch(false)
    }

    /**
     * 初始化Log配置（生产环境）
     *
     */
    @JvmStatic
    fun initLogUtilsForProd() {
        LogUtils.getConfig().setLogSwitch(true)
        LogUtils.getConfig().setLog2FileSwitch(true)
        LogUtils.getConfig().setLogHeadSwitch(false)
        // The prefix is the current time, e.g. 14:05:09 gives 14_05_09, so starts in different
        // seconds write to differently named files.
        LogUtils.getConfig().setFilePrefix(SimpleDateFormat("HH_mm_ss").format(Date()))
        // Lets the size check below run on every switch to the foreground or background.
        AppUtils.registerAppStatusChangedListener(onAppStatusChangedListener)
    }

    /**
     * 初始化Log配置（其他环境）
     *
     */
    @JvmStatic
    fun initLogUtilsForOthers() {
        // Turns off all LogUtils output; logcat calls through i, d, w and e still depend only on
        // enabled.
        LogUtils.getConfig().setLogSwitch(false)
        LogUtils.getConfig().setLog2FileSwitch(false)
    }

    /**
     * APP状态变化监听器（生产环境有效）
     */
    private val onAppStatusChangedListener: Utils.OnAppStatusChangedListener = object : Utils.OnAppStatusChangedListener {
        override fun onForeground(activity: Activity) {
            checkLogFile()
        }

        override fun onBackground(activity: Activity) {
            checkLogFile()
        }

        /** 检查并以时间命名新文件，防止日志太大 */
        private fun checkLogFile() {
            val logFile = LogUtils.getCurrentLogFilePath()
            val file = File(logFile)
            // 1024 * 1024 * 3 = 3,145,728 bytes.
            val maxSize = 1024 * 1024 * 3
            // A missing file or one under the limit is left alone; at or past the limit, a fresh
            // time prefix gives later writes a new file name.
            if (file.exists() && file.length() >= maxSize) {
                LogUtils.getConfig().setFilePrefix(SimpleDateFormat("HH_mm_ss").format(Date()))
            }
        }
    }

    /** 组装打印Msg */
    private fun formatListMsg(list: List<Any>?): String {
        // Appends each element's toString followed by >>, so [a, 1] becomes a>>1>>; a null or
        // empty list yields an empty string.
        val buffer = StringBuffer()
        list?.forEach {
            buffer.append(it.toString())
            buffer.append(">>")
        }
        return buffer.toString()
    }
}
