/*
 * Contract for a bridge action handler, which takes the raw JSON arguments, the action type, an
 * optional id and an optional callback, and reports whether it handled the call.
 */
package egnc.moh.base.web.manager.bridges

import egnc.moh.base.web.manager.CallMethodManager
import java.io.UnsupportedEncodingException
import org.json.JSONException

interface IBridgeDispatcher {
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun process(
        args: String,
        type: String,
        id: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback?
    ): Boolean
}
