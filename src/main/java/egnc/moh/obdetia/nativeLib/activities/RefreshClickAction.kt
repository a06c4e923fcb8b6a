/*
 * Opens the "/main/camera" route with the reminder type as the "reminder_type" extra. The route is
 * started for a result whose request code the activity derives from that same type.
 */
package egnc.moh.obdetia.nativeLib.activities

import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog

internal class RefreshClickAction(private val reminderType: PhotoRemiderDialog.PhotoReminderType, private val activity: OCRRecognitionActivity) : Function0<Unit> {
    override fun invoke() {
        ARouter.getInstance().build("/main/camera").withSerializable("reminder_type", reminderType)
            .navigation(activity, activity.getRequestCodeByType(reminderType))
    }
}
