package egnc.moh.obdetia.nativeLib.activities

import com.blankj.utilcode.util.PermissionUtils
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog

class TakePhotoPermissionCallback(private val reminderType: PhotoRemiderDialog.PhotoReminderType, val activity: OCRRecognitionActivity) :
    PermissionUtils.SimpleCallback {
    /**
     * Passes the camera permission result to the activity's grant and deny handlers.
     */
    override fun onGranted() {
        activity.onTakePhotoClickGranted(reminderType, activity)
    }

    override fun onDenied() {
        activity.onTakePhotoClickDenied(activity)
    }
}
