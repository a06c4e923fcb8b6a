/*
 * Accepts a built JavaScript snippet, such as JSSchemeExecutor's dispatch script.
 */
package egnc.moh.base.web.scheme

interface IJSCallback {
    fun call(script: String)
}
