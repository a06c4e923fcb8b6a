/*
 * Result that receives either a finished response or an error code with payload.
 */
package com.welvolor.mobile.scheme.scheme

interface ISchemeCallback : Result {

    /**
     * 执行动作结束后回调
     */
    fun onResult(schemeResponse: SchemeResponse)

    fun onError(code: Int, eror: Any?)
}
