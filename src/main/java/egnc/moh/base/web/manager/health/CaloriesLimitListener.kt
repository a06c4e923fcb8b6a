/*
 * Adds the same fixed prefix to each error and forwards it; a null listener drops it.
 */
package egnc.moh.base.web.manager.health

class CaloriesLimitListener(private val listener: HCLimitErrorListener?) : ExerciseResultListener {
    override fun limitCallback(errorMsg: String) {
        listener?.limitCallback("读取运动记录异常=$errorMsg")
    }
}
