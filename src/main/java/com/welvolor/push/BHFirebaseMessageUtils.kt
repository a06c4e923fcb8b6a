/*
 * Flattens an intent's extras into a JSON object string, one entry per extra key, and logs the
 * result. An intent with no extras yields {}.
 */
package com.welvolor.push

import android.content.Intent
import com.welvolor.log.EvydLog
import org.json.JSONObject

object BHFirebaseMessageUtils {

    fun toMessageJson(intent: Intent): String {
        val extras = intent.extras
        val jsonObject = JSONObject()
        extras?.let {
            for (key in it.keySet()) {
                jsonObject.put(key, it[key])
            }
        }
        val message = jsonObject.toString()
        EvydLog.d("BHFirebaseMessageUtils", "toMessageJson()---PUSH--->message:$message")
        return message
    }
}
