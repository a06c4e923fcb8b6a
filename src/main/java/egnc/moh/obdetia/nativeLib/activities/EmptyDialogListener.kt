/*
 * A SimpleDialog click listener whose onClick does nothing, for dialogs needing no action.
 */
package egnc.moh.obdetia.nativeLib.activities

import egnc.moh.obdetia.nativeLib.view.SimpleDialog

class EmptyDialogListener : SimpleDialog.SimpleDialogListener {
    override fun onClick() {

    }
}
