/*
 * Read-only parts of a parsed URI, plus its query as key-value pairs.
 */
package com.welvolor.mobile.scheme.scheme

interface IUri {
    val scheme: String
    val host: String
    val path: String
    val paths: Array<String>
    val query: String
    val fragment: String

    val queryMap: Map<String,String>
}
