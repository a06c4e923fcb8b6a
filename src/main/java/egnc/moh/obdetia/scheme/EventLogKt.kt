/*
 * Lets callers parse JSON with Gson by naming only the target type.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils

inline fun <reified T> fromJson(json: String): T {
    return GsonUtils.fromJson(json, T::class.java)
}
