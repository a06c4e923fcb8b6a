/*
 * Wraps an event name with optional typed data for Gson under the keys event and data. The
 * companion holds the event names, and the one-argument constructor leaves data null.
 */
package com.ixsanex.mobile.route.bean

import com.google.gson.annotations.SerializedName

class RouteEvent<T> constructor(@SerializedName("event") var event: String? = null, @SerializedName("data") var data: T? = null) {
    constructor(event: String?) : this(event, null)

    companion object {
        const val openFlutterRoute = "openFlutterRoute"
        const val openFlutterContainer = "openFlutterContainer"
        const val sendActivityState = "sendActivityState"
        const val appState = "appState"
        const val processEvent = "process"
        const val popRoute = "popRoute"
    }
}
