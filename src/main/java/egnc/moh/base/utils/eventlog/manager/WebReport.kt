/*
 * Reports web page events (back, resume and URL load) through a lazily created singleton. The
 * static entry points delegate to that singleton. URL loads are filtered by remote config and are
 * skipped when the config is missing or disabled. Outside URLs must start with a listed domain
 * prefix. Base-URL and file URLs must match a regex rule.
 */
package egnc.moh.base.utils.eventlog.manager

import egnc.moh.base.config.EvydEnvironment

import kotlin.jvm.JvmStatic

class WebReport private constructor() {

    companion object {
        @JvmStatic
        val instance: WebReport by lazy {
            WebReport()
        }

        @JvmStatic
        fun reportBack(url: String) {
            instance.back(url)
        }

        @JvmStatic
        fun reportResume(url: String?) {
            instance.resume(url)
        }
    }

    fun back(url: String) {
        if (url.isEmpty()) {
            return
        }
        reportLog.report("back", mutableMapOf("pageid" to url))
    }

    /**
     * A null or empty URL is dropped, just as back drops an empty one.
     */
    fun resume(url: String?) {
        val pageId = url
        if (!pageId.isNullOrEmpty()) {
            reportLog.report("resume", mutableMapOf("pageid" to pageId))
        }
    }

    /**
     * This is mutable, and every report call reads its current value, so assigning a new log
     * redirects all later reports.
     */
    var reportLog: WebReportLog = WebReportLog()

    /**
     * support h5 and assets
     */
    fun reportUrlLoad(url: String) {
        val event = reportLog.webUrlEvent
        fun report() {
            reportLog.report("url_load", mutableMapOf("pageid" to url))
        }
        (event != null && event.enable == true) || return
        // A URL that is neither a file URL nor under the base URL is reported only if it matches
        // the first listed domain prefix. Otherwise it is skipped without a rules check.
        if (url.startsWith("file:///").not() and url.startsWith(EvydEnvironment.getBaseUrl()).not()) {
            event.domainList?.forEach {
                if (url.startsWith(it)) {
                    report()
                    return
                }
            }
            return
        }
        var rules = event.rules ?: ""
        if (rules.startsWith("/")) {
            rules = rules.substring(1)
        }
        if (rules.endsWith("/")) {
            rules = rules.substring(0, rules.length - 1)
        }
        // matches requires the whole URL to fit the pattern, not just a substring.
        if (Regex(rules).matches(url)) {
            report()
            return
        }
        if (url.startsWith("file:///")) {

            if (url == "file:///android_asset/www/index.html") {
                report()
                return
            }

            url.replace("file:///", "https://").run {
                if (Regex(rules).matches(this)) {
                    report()
                }
            }
        }
    }

}
