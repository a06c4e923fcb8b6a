package egnc.moh.base.web.scheme

/**
 * Abstraction for running a script string inside some script host.
 */
interface IJSExecutor {
    /**
     * 执行 JavaScript 代码
     * @param js JavaScript 代码
     */
    fun execute(js: String)
}
