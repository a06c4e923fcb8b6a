/*
 * Returns a throwable's full printed stack trace, causes included, as one string.
 */
package egnc.moh.base.utils

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtils {

    @JvmStatic
    fun convert(exception: Throwable): String {
        val stringWriter = StringWriter()
        exception.printStackTrace(PrintWriter(stringWriter))
        return stringWriter.toString()
    }
}
