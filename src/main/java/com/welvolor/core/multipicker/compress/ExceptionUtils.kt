/*
 * Turns a throwable's full stack trace, causes included, into one string for logs and event
 * reports.
 */
package com.welvolor.core.multipicker.compress

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtils {

    @JvmStatic
    fun convert(exception: Throwable) : String {
        val writer = StringWriter()
        exception.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
