/*
 * Forwards each error message, with a fixed Chinese prefix added, to an optional
 * HCLimitErrorListener.
 */
package egnc.moh.base.web.manager.health

class AllHealthLimitListener(private val listener: HCLimitErrorListener?) : ExerciseResultListener{
    override fun limitCallback(errorMsg: String) {
        listener?.limitCallback("读取运动记录异常=$errorMsg")
    }
}
