package egnc.moh.base.compat

/**
 * One typed global config entry, identified by key.
 */
interface IGlobalConfig<T> {

    fun load()

    val config: T?

    val key: String
}
