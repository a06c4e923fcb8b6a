/*
 * Contract for one bridge-call handler: handle returns true when it takes the given call type and
 * false otherwise.
 */
package egnc.moh.base.web.manager.filter

import android.app.Activity
import egnc.moh.base.web.manager.CallMethodManager

interface IFilter {
    fun handle(
        type: String?,
        id: String?,
        args: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback,
        activity: Activity?
    ): Boolean
}
