/*
 * Switches an EditText's background between an error shape and a normal shape; Java calls it as
 * EmailDialogKt.status.
 */
@file:JvmName("EmailDialogKt")

package egnc.moh.obdetia.nativeLib.view

import android.widget.EditText

import egnc.moh.obdetia.nativeLib.R

/**
 * 错误框状态
 */
fun EditText.status(error: Boolean) {
    setBackgroundResource(if (error) R.drawable.shape_ffe35b45_corner_round_4 else R.drawable.shape_80cfd4da_corner_round_4)
}
