/*
 * Reports a successful certificate commit to event-bus listeners. It posts true on the
 * "Set_Password" channel when the type holder reads "set_certified_pwd", and on "Forgot_password"
 * for any other type.
 */
package egnc.moh.obdetia.nativeLib.activities

import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlin.jvm.internal.Ref

/**
 * The type holder is read only when invoke runs, so a value set on it after construction still
 * picks the channel.
 */
internal class CommitCertificateCallback(
    private val activity: OCRRecognitionActivity,
    private val type: Ref.ObjectRef<String>
) :
    Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        // Nothing is posted unless fromFlutter is null or empty and the result is true; a false
        // result or a non-empty fromFlutter leaves both channels untouched.
        if ((activity.fromFlutter == null || activity.fromFlutter!!.isEmpty()) && result) {
            if (type.element == "set_certified_pwd") {
                EvydLog.d("Set_Password_Bus_Tracker", "OCRRecognitionActivity commitCertificate post true")
                LiveEventBus.get<Any>("Set_Password").post(true)
            } else {
                EvydLog.d("Forgot_Password_Bus_Tracker", "OCRRecognitionActivity commitCertificate post true")
                LiveEventBus.get<Any>("Forgot_password").post(true)
            }

        }
    }
}
