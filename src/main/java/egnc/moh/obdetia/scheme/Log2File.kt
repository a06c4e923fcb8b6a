/*
 * Writes a log value to file at a level read from params: 0 and 1 go to debug, 2 to warning and 3
 * to error, while other levels or a null log write nothing.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.log.EvydLog

object Log2File {
    fun log(params: Map<String, Any?>) {
        val level = params["level"] as Int
        val log = params["log"];
        log?.let {
            when (level) {
                0 -> EvydLog.d2File("", listOf(it))
                1 -> EvydLog.d2File("", listOf(it))
                2 -> EvydLog.w2File("", listOf(it))
                3 -> EvydLog.e2File("", listOf(it))
            }
        }
    }
}
