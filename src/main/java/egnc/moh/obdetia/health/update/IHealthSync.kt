/*
 * Contract for a health syncer: name filter, windowed sync, and reset.
 */
package egnc.moh.obdetia.health.update

interface IHealthSync {

    fun filter(name: String): Boolean


    /**
     * sync health data
     */
    fun sync(starTime: Long, period: Long, endTime: Long, whichJob: String)

    fun reset()
}
