/*
 * Defines a sink that reports named actions with parameters and supplies the web URL event config.
 */
package egnc.moh.base.utils.eventlog.manager

import egnc.moh.base.compat.WebURLEvent

interface IReportLog {
    fun report(action: String, params: Map<String, Any>)

    val webUrlEvent: WebURLEvent?
}
