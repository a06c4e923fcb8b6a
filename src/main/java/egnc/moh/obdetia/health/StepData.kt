package egnc.moh.obdetia.health

/**
 * The count is a separate field. Nothing here ties it to the list size.
 */
data class StepData(
    /**
     * 步数
     */
    val step: Int,
    /**
     * 记录数
     */
    val userInputStepCout: Int,
    /*
    * 记录集合
    * */
    val userInputStep: MutableList<UserInputDataRange>,
    /*
    * 开始时间
    * 单位：ms
    */
    val startTime:Long,
    /*
    * 结束时间
    * 单位：ms
    */
    val endTime :Long
)
