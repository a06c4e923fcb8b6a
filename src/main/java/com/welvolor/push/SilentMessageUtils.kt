/*
 * Decides whether a push JSON string is silent, meaning its content-available field is 1 or "1".
 */
package com.welvolor.push

import org.json.JSONObject

object SilentMessageUtils {
    private const val CONTENT_AVAILABLE = "content-available"

    fun isSilentMessage(message: String): Boolean {
        // Invalid JSON throws JSONException here.
        val jsonObj = JSONObject(message)
        return if (jsonObj.has(CONTENT_AVAILABLE)) {
            val contentAvailable = jsonObj[CONTENT_AVAILABLE]
            contentAvailable == 1 || "1" == contentAvailable
        } else {
            false

        }
    }
}
