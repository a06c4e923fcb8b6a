/*
 * Holds a dialog's title, message, two button labels and optional click handlers.
 */
package egnc.moh.routines.sport.ui

data class DialogBean(
    val title: String?,
    val msg: String?,
    val leftBtn: String?,
    val rightBtn: String?,
    val leftOnClickListener: (() -> Unit)?,
    val rightOnClickListener: (() -> Unit)?
)
