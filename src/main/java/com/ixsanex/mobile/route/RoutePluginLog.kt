/*
 * Routes every log call to a single replaceable function instead of writing to Logcat. Each static
 * level helper passes an android.util.Log priority to the lazy singleton, which calls logger if
 * one is set and otherwise discards the message. Nothing is output until a host assigns logger.
 */
package com.ixsanex.mobile.route

import android.util.Log

/// 日志管理
class RoutePluginLog private constructor() {

    companion object {

        @JvmStatic
        @get:JvmName("instance")
        val instance: RoutePluginLog by lazy { RoutePluginLog() }
        /**
         * Java callers get both an instance() accessor from the JvmName and a conventional
         * getInstance().
         */
        @JvmStatic fun getInstance() = instance

        @JvmStatic
        fun v(tag: String?, msg: String?) {
            instance.logger(tag, msg, Log.VERBOSE, null)
        }

        @JvmStatic
        fun v(tag: String?, msg: String?, tr: Throwable?) {
            instance.logger(tag, msg, Log.VERBOSE, tr)
        }

        @JvmStatic
        fun w(tag: String?, msg: String?) {
            instance.logger(tag, msg, Log.WARN, null)
        }

        @JvmStatic
        fun w(tag: String?, msg: String?, tr: Throwable?) {
            instance.logger(tag, msg, Log.WARN, tr)
        }

        @JvmStatic
        fun i(tag: String?, msg: String?) {
            instance.logger(tag, msg, Log.INFO, null)
        }

        @JvmStatic
        fun i(tag: String?, msg: String?, tr: Throwable?) {
            instance.logger(tag, msg, Log.INFO, tr)
        }

        @JvmStatic
        fun d(tag: String?, msg: String?) {
            instance.logger(tag, msg, Log.DEBUG, null)
        }

        @JvmStatic
        fun d(tag: String?, msg: String?, tr: Throwable?) {
            instance.logger(tag, msg, Log.DEBUG, tr)
        }

        @JvmStatic
        fun e(tag: String?, msg: String?) {
            instance.logger(tag, msg, Log.ERROR, null)
        }

        @JvmStatic
        fun e(tag: String?, msg: String?, tr: Throwable?) {
            instance.logger(tag, msg, Log.ERROR, tr)
        }
    }


    /**
     * Receives the tag, message, Log priority and throwable; the throwable is null for the
     * two-argument helpers.
     */
    var logger: ((String?, String?, Int, Throwable?) -> Unit)? = null

    /**
     * This function shares its name with the property, so the four-argument call resolves here,
     * while logger?.invoke inside targets the property.
     */
    fun logger(tag: String?, msg: String?, level: Int, tr: Throwable?) {
        logger?.invoke(tag, msg, level, tr)
    }
}
