/*
 * Calls resetIdentifyCards and then updateCardType with the chosen option; the reset always runs
 * first.
 */
package egnc.moh.obdetia.nativeLib.activities

/**
 * 重制识别区域
 */
internal class SwitchTemplateAction(private val activity: OCRRecognitionActivity, private val option: Int) : Function0<Unit> {
    override fun invoke() {
        activity.resetIdentifyCards()
        activity.updateCardType(option)
    }
}
