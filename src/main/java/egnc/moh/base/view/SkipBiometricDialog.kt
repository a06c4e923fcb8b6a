/*
 * Builds a non-cancellable alert about enabling biometric recognition and forwards the button
 * pressed to the listener set with setOnOptListener. With no listener set, either button only
 * closes the dialog.
 */
package egnc.moh.base.view

import android.app.AlertDialog
import android.content.Context
import egnc.moh.base.R
import egnc.moh.base.compat.ResourceManager

/**
 * Asks whether to skip turning on biometric login: skip() skips it, dotSkip() goes on without
 * asking again.
 */
class SkipBiometricDialog(context: Context) : AlertDialog(context) {

    private var mListener: CommonDialogListener? = null

    fun setOnOptListener(listener: CommonDialogListener?) {
        mListener = listener
    }

    init {
        // Back press and outside touches can't close it, so the user has to answer with one of the
        // two buttons.
        setCancelable(false)
        setTitle(ResourceManager.getString(context, R.string.enable_biometric_recognize))
        // The listener is read when a button is pressed, so setOnOptListener may be called after
        // construction.
        setButton(BUTTON_POSITIVE, ResourceManager.getString(context, R.string.skip)) { _, _ -> mListener?.skip() }
        setButton(BUTTON_NEGATIVE, ResourceManager.getString(context, R.string.cancel)) { _, _ -> mListener?.dotSkip() }
    }

    interface CommonDialogListener {
        fun skip()

        fun dotSkip()
    }
}
