/*
 * Shares one lazily built Gson that writes null fields and parses leniently.
 */
package com.welvolor.push

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtils {

    private val gson: Gson by lazy {
        GsonBuilder().serializeNulls().setLenient().create()
    }

    /**
     * 转化为json
     */
    fun toJson(any: Any?): String {
        return gson.toJson(any)
    }

    /**
     * 转化为 clazz 对象
     */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        // Any parse failure returns null instead of throwing, and a JSON null also yields null.
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }
}
