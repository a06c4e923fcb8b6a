/*
 * Builds and checks the {code, message, data} result maps that CommonConfigModel passes around.
 */
package egnc.moh.base.model.config

import kotlin.collections.mutableMapOf
import kotlin.to

fun <T> genCommonModel(code:Int, message:String?, data:T):Map<String, Any?> = mutableMapOf("code" to code, "message" to (message ?: "unkown error:" + code), "data" to data)
/**
 * Only an Int code equal to 0 succeeds; a missing code fails.
 */
fun isSuccess(result:Map<String, Any?>):Boolean = result["code"] == 0
fun errorModel(code: Int, message:String):Map<String, Any?> = genCommonModel(code, message, null)
/**
 * A null throwable message becomes "unkown error:" plus the code.
 */
fun errorModel(code: Int, error: Throwable):Map<String, Any?> = genCommonModel(code, error.message, null)
fun emptyModel():Map<String, Any?> = genCommonModel(1024, "no data", null)
