/*
 * Returns the full text printStackTrace would write for a throwable, including causes, by printing
 * into an in-memory StringWriter.
 */
package com.welvolor.core.camera

import java.io.PrintWriter
import java.io.StringWriter
import kotlin.jvm.JvmStatic

internal object ExceptionUtils {
    @JvmStatic
    fun convert(exception: Throwable): String {
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        exception.printStackTrace(printWriter)
        return stringWriter.toString()
    }
}
