/*
 * Single-method callback that hands an integer result back to its caller.
 */
package egnc.moh.obdetia.compose

/**
 * 回调接口
 */
fun interface OnCoinsRewardDialogCallback {
    fun onResult(result:Int)
}
