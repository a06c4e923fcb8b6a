/*
 * Splits a URI string into scheme, host, path, path segments, query, fragment and a decoded query
 * map, once, from init. Any exception is printed and swallowed, so parts set before the failure
 * remain and the rest stay empty.
 */
package com.welvolor.mobile.scheme.scheme

import java.net.URLDecoder

/**
 *  scheme://{host}{path}?{query}#{fragment}
 */

class EvydUri(private val uriString: String):IUri {
    override var scheme: String = ""
        private set
    override var host: String = ""
        private set
    override var path: String = ""
        private set
    override var paths: Array<String> = arrayOf()
        private set
    override var query: String = ""
        private set
    override var fragment: String = ""
        private set
    override var queryMap: Map<String, String> = mapOf()
        private set

    init {
        parseUri()
    }

    override fun toString(): String {
        return uriString
    }

    private fun parseUri() {
        try {
            val schemeEndIndex = uriString.indexOf(':')
            if (schemeEndIndex == -1) {
                throw IllegalArgumentException("Invalid URI: missing scheme")
            }
            scheme = uriString.substring(0, schemeEndIndex)
            var remaining = uriString.substring(schemeEndIndex + 1)

            if (remaining.startsWith("//")) {
                // Searches start at 2, past "//": in "//home/a?x=1" '/' is at 6 and '?' at 8, so
                // host is "home".
                val pathEndIndex = remaining.indexOf('/', 2).takeIf { it != -1 }
                val queryEndIndex = remaining.indexOf('?', 2).takeIf { it != -1 }
                // the host ends at whichever of '/' or '?' comes first
                val hostEndIndex =
                    (pathEndIndex ?: queryEndIndex).let { end -> queryEndIndex?.takeIf { end != null && it < end } ?: end }
                host = remaining.substring(2, hostEndIndex ?: remaining.length)
                remaining = remaining.substring(hostEndIndex ?: remaining.length)
            }

            val queryStartIndex = remaining.indexOf('?').takeIf { it != -1 } ?: remaining.length
            // Query starts at the first '?', fragment at the last '#'.
            val fragmentStartIndex = remaining.lastIndexOf('#').takeIf { it != -1 } ?: remaining.length
            val pathEndIndex = minOf(queryStartIndex, fragmentStartIndex)

            // Index 0, the slash after the host, is dropped: "/a/b?x=1" gives path "a/b", paths
            // [a, b]; a lone "/" leaves both empty.
            if (pathEndIndex > 1) {
                path = remaining.substring(1, pathEndIndex)
                paths = path.split("/").toTypedArray()
            }

            // Needs a character after '?'; a later '#' ends the query, so "/a?x=1#top" gives query
            // "x=1", fragment "top".
            if (remaining.length > queryStartIndex + 1) {
                query = if (fragmentStartIndex >= queryStartIndex + 1) {
                    remaining.substring(queryStartIndex + 1, fragmentStartIndex)
                } else {
                    remaining.substring(queryStartIndex + 1)
                }
                queryMap = parseQuery(query)
            }

            if (remaining.length > fragmentStartIndex + 1) {
                fragment = remaining.substring(fragmentStartIndex + 1)
            }
        } catch (e: Exception) {
            // Bad percent escapes from URLDecoder also end up here.
            e.printStackTrace()
        }
    }

    /**
     * Pieces split on the first '=' and are URL-decoded; a piece without '=' maps "" to "", and
     * repeated keys keep the last value.
     */
    private fun parseQuery(queryString: String): Map<String, String> {
        return queryString.split("&").associate { param ->
            val parts = param.split("=", limit = 2)
            if (parts.size == 2) {
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
            } else {
                "" to ""
            }
        }
    }
}
