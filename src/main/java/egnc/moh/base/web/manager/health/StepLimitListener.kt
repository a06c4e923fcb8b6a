/*
 * The same prefix-and-forward adapter as the other limit listeners; a null listener ignores
 * errors.
 */
package egnc.moh.base.web.manager.health

class StepLimitListener(private val listener: HCLimitErrorListener?) : ExerciseResultListener {
    override fun limitCallback(errorMsg: String) {
        listener?.limitCallback("读取运动记录异常=$errorMsg")
    }
}
