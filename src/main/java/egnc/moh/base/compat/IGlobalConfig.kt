package egnc.moh.base.compat

/**
 * One typed global config entry, identified by the string that getKey returns.
 */
interface IGlobalConfig<T> {

    fun load()

    fun getConfig(): T

    fun getKey(): String
}
