/*
 * Offers static Android-style log calls (v, d, i, w, e) that forward to one lazily created
 * RouteLog instance. That instance's replaceable IRouteLog field receives every call. By default
 * the field writes to android.util.Log, so output can be redirected by assigning another IRouteLog
 * to RouteLog.log.log before logging. Each call returns the delegate's Int result unchanged.
 */
package com.welvolor.mobile.scheme.scheme.log

class RouteLog private constructor() {
    companion object {
        /**
         * Kotlin's lazy uses synchronized initialization by default, so concurrent first calls
         * still share one instance.
         */
        private val lazyLog: Lazy<RouteLog> = lazy { RouteLog() }

        val log: RouteLog
            get() = lazyLog.value

        /**
         * The two-level name resolves to the shared RouteLog instance, then to its IRouteLog
         * field. A null message becomes an empty string before it is forwarded.
         */
        fun v(tag: String?, msg: String?): Int {
            return log.log.v(tag, msg ?: "")
        }

        fun v(tag: String?, msg: String, tr: Throwable?): Int {
            return log.log.v(tag, msg, tr)
        }

        fun d(tag: String?, msg: String?): Int {
            return log.log.d(tag, msg ?: "")
        }

        fun d(tag: String?, msg: String, tr: Throwable?): Int {
            return log.log.d(tag, msg, tr)
        }

        fun i(tag: String?, msg: String?): Int {
            return log.log.i(tag, msg ?: "")
        }

        fun i(tag: String?, msg: String, tr: Throwable?): Int {
            return log.log.i(tag, msg, tr)
        }

        fun w(tag: String?, msg: String?): Int {
            return log.log.w(tag, msg ?: "")
        }

        fun w(tag: String?, msg: String, tr: Throwable?): Int {
            return log.log.w(tag, msg, tr)
        }

        /**
         * This overload passes only the tag and the exception, with no message text.
         */
        fun w(tag: String?, tr: Throwable?): Int {
            return log.log.w(tag, tr);
        }

        fun e(tag: String?, msg: String?): Int {
            return log.log.e(tag, msg ?: "")
        }

        fun e(tag: String?, msg: String, tr: Throwable?): Int {
            return log.log.e(tag, msg, tr)
        }
    }

    // Default implementation writes to android.util.Log
    var log: IRouteLog = object : IRouteLog {
        override fun v(tag: String?, msg: String?): Int {
            // A null message is replaced by an empty string before it reaches android.util.Log.
            // The returned Int is whatever android.util.Log returns.
            return android.util.Log.v(tag, msg ?: "")
        }

        override fun v(tag: String?, msg: String, tr: Throwable?): Int {
            return android.util.Log.v(tag, msg, tr)
        }

        override fun d(tag: String?, msg: String?): Int {
            return android.util.Log.d(tag, msg ?: "")
        }

        override fun d(tag: String?, msg: String, tr: Throwable?): Int {
            return android.util.Log.d(tag, msg, tr)
        }

        override fun i(tag: String?, msg: String?): Int {
            return android.util.Log.i(tag, msg ?: "")
        }

        override fun i(tag: String?, msg: String, tr: Throwable?): Int {
            return android.util.Log.i(tag, msg, tr)
        }

        override fun w(tag: String?, msg: String?): Int {
            return android.util.Log.w(tag, msg ?: "")
        }

        override fun w(tag: String?, msg: String, tr: Throwable?): Int {
            return android.util.Log.w(tag, msg, tr)
        }

        override fun w(tag: String?, tr: Throwable?): Int {
            return android.util.Log.w(tag, tr)
        }

        override fun e(tag: String?, msg: String?): Int {
            return android.util.Log.e(tag, msg ?: "")
        }

        override fun e(tag: String?, msg: String, tr: Throwable?): Int {
            return android.util.Log.e(tag, msg, tr)
        }
    }
}
