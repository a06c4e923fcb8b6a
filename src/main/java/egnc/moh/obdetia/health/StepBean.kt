package egnc.moh.obdetia.health

/**
 * Times are in milliseconds. endTime minus startTime is the elapsed span.
 */
data class StepBean(
    /**
     * 步数
     */
    val step: Int,
    val userInputStep: Int,
    /*
    * 经过的setTime时间
    * 单位：毫秒
    */
    val startTime:Long,
    /*
    * 经过的setTime+getTime时间
    * 单位：毫秒
    */
    val endTime :Long
)
