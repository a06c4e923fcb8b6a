/*
 * Opens NewTrackActivity for a record named in the request and can close the calling web page
 * afterwards. Options come from the URI's "params" query value, parsed as a JSON object. Its "id"
 * and "source" become the RECORD_ID and Source extras. A "replace" of true finishes the activity
 * held by a WebViewSchemeCallback result.
 */
package egnc.moh.obdetia.scheme

import android.content.Intent

import com.welvolor.core.mobile.android.health.newtrack.NewTrackActivity
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest

import egnc.moh.base.web.scheme.WebViewSchemeCallback
import egnc.moh.obdetia.nativeLib.App

import org.json.JSONObject

/**
 * 跳转到追踪页
 */
class HealthTrackPage : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val recordId = parseKeyString(request,"id")
        val source = parseKeyString(request, "source")
        EvydLog.e2File("HealthTrackPage", "scheme = ${request.uri}")
        EvydLog.e2File("HealthTrackPage", "recordId = $recordId")
        val app = App.app.applicationContext
        val intent = Intent(app, NewTrackActivity::class.java)
        intent.putExtra("RECORD_ID", recordId)
        intent.putExtra("Source", source)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)
        val replace = parseKey(request,"replace")
        // Only a JSON boolean true closes the page; a missing key, a false, or the string "true"
        // leaves it open.
        if (replace == true) {
            val result = request.result
            if (result != null && result is WebViewSchemeCallback) {
                val topAc = result.ac
                val ac = topAc?.get()
                ac?.finish()
            }
        }
        return true
    }


    /**
     * Returns the value under key as text, so a number 42 comes back as "42". It returns null when
     * params is absent, empty or not valid JSON, or when the key is missing.
     */
    fun parseKeyString(request: RouteRequest, key: String):String? {
        try {
            val params = request.uri.queryMap["params"] as String?
            if (!params.isNullOrEmpty()) {
                val jsonObject = JSONObject(params.trim())
                if (jsonObject.has(key)) {
                    return jsonObject.get(key).toString()
                }
            }
        } catch (e: Exception) {

        }
        return null
    }

    fun parseKey(request: RouteRequest, key: String):Boolean? {
        try {
            val params = request.uri.queryMap["params"] as String?
            if (!params.isNullOrEmpty()) {
                val jsonObject = JSONObject(params.trim())
                if (jsonObject.has(key)) {
                    return jsonObject.get(key) == true
                }
            }
        } catch (e: Exception) {

        }
        return null
    }

}
