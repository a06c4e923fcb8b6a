/*
 * Describes a route to open: its name, arguments, unique id, a flag and an orientation, with flag
 * and orientation 0 by default. It is serialized to and from JSON with Gson under the annotated
 * keys.
 */
package com.ixsanex.mobile.route.bean

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic

/**
 * 路由信息
 */
class PageRoute constructor (
    @SerializedName("name")
    var routeName: String?,
    @SerializedName("arguments")
    var arguments: Any?,
    @SerializedName("uniqueId")
    var uniqueId: String?,
    @SerializedName("flag")
    var flag: Int = 0,
    @SerializedName("orientation")
    var orientation: Int = 0,
){

    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: String): PageRoute? {
            // Parse failures print the stack trace and return null.
            return try {
                Gson().fromJson(json, PageRoute::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
