/*
 * Handles the photo choice. When isFromCamera is true, it requests the CAMERA permission and hands
 * the outcome to TakePhotoPermissionCallback; otherwise it calls the activity's denied handler
 * directly.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.Manifest
import com.blankj.utilcode.util.PermissionUtils
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog

internal class TakePhotoClickAction(private val reminderType: PhotoRemiderDialog.PhotoReminderType, private val activity: OCRRecognitionActivity) :
    Function1<Boolean, Unit> {
    override fun invoke(isFromCamera: Boolean) {
        if (isFromCamera) {
            PermissionUtils.permission(Manifest.permission.CAMERA)
                .callback(TakePhotoPermissionCallback(reminderType, activity))
                .request()
        } else {
            // The non-camera path reuses the denied handler without asking for any permission.
            activity.onTakePhotoClickDenied(activity)
        }
    }
}
