/*
 * Tells whether the current environment is Product; other code uses it to hide stack traces there.
 */
package egnc.moh.base.config

object EvydEnvWrapper {
    /**
     * 是否生产环境
     */
    fun isProd(): Boolean {
        val environment = EvydEnvironment.getCurrentEnvironment()
        return EvydEnvironment.Environments.Product == environment
    }

}
