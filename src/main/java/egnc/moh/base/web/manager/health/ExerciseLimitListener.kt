/*
 * Wraps an optional HCLimitErrorListener and forwards errors with the fixed Chinese prefix.
 */
package egnc.moh.base.web.manager.health

class ExerciseLimitListener(private val listener: HCLimitErrorListener?): ExerciseResultListener {
    override fun limitCallback(errorMsg: String) {
        listener?.limitCallback("读取运动记录异常=$errorMsg")
    }
}
