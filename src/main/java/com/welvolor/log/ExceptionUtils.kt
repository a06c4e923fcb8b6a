/*
 * Turns a throwable into the text printStackTrace writes, including its causes, by printing it
 * into an in-memory StringWriter.
 */
package com.welvolor.log

import java.io.PrintWriter
import java.io.StringWriter

/** 异常信息解析工具 */
object ExceptionUtils {

    @JvmStatic
    fun convert(exception: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        exception.printStackTrace(pw)
        return sw.toString()
    }
}
