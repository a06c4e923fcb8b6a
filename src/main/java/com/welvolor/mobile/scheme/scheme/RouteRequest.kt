/*
 * Wraps a route string with its parsed URI, an optional result receiver, a native flag and a
 * request tag. The paths getter builds one iterator over the URI's path segments on first use, so
 * all readers advance the same cursor.
 */
package com.welvolor.mobile.scheme.scheme

import java.util.UUID

open class RouteRequest(
        uri: String,
        uuid: String?,
        isNative: Boolean = false,
        result: Result?
) {
    constructor(uri: String, result: Result?) : this(uri, null, false, result)

    val uri : IUri = EvydUri(uri)

    val result:Result?

    /**
     * 是否是原生请求
     */
    val isNative:Boolean

    /**
     * 请求标记
     */
    val uuid:String

    init {
        this.result = result
        // Without a given tag, a random UUID with its dashes removed is used.
        this.uuid = uuid ?: UUID.randomUUID().toString().replace("-","")
        this.isNative = isNative
    }

    private var iterator :Iterator<String>? = null
    val paths:Iterator<String>
        get() {
            if (iterator == null){
                iterator = uri.paths.toList().iterator()
            }
            return iterator!!
        }
}
