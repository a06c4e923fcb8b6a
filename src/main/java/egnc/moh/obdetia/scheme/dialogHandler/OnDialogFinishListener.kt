/*
 * Callback through which the dialog activities pass their tap, keyed "onTap", back to the caller.
 */
package egnc.moh.obdetia.scheme.dialogHandler

interface OnDialogFinishListener {
    fun onFinish(params: Map<String, String>)
}
