/*
 * Five methods, each with a message form and a form that adds a throwable; w also takes a tag and
 * a throwable without a message. In the throwable forms msg is non-null, while tag and tr may be
 * null.
 */
package com.welvolor.mobile.scheme.scheme.log

/**
 * Log sink behind RouteLog; each call returns what android.util.Log returns.
 */
interface IRouteLog {
    fun v(tag: String?, msg: String?): Int
    fun v(tag: String?, msg: String, tr: Throwable?): Int
    fun d(tag: String?, msg: String?): Int
    fun d(tag: String?, msg: String, tr: Throwable?): Int
    fun i(tag: String?, msg: String?): Int
    fun i(tag: String?, msg: String, tr: Throwable?): Int
    fun w(tag: String?, msg: String?): Int
    fun w(tag: String?, msg: String, tr: Throwable?): Int
    fun w(tag: String?, tr: Throwable?): Int
    fun e(tag: String?, msg: String?): Int
    fun e(tag: String?, msg: String, tr: Throwable?): Int
}
