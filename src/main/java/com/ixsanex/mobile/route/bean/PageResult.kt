/*
 * Holds a route's name, arguments, unique id and result under the JSON keys name, arguments,
 * uniqueId and result, and both toString and fromJson convert through Gson.
 */
package com.ixsanex.mobile.route.bean

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic

/**
 * 路由结果bean
 */
class PageResult constructor(
    @SerializedName("name")
    var routeName: String?,
    @SerializedName("arguments")
    var arguments: Any?,
    @SerializedName("uniqueId")
    var uniqueId: String?,
    @SerializedName("result")
    var result: Any?) {


    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: String): PageResult? {
            // Malformed JSON prints the stack trace and gives null instead of throwing.
            return try {
                Gson().fromJson(json, PageResult::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
