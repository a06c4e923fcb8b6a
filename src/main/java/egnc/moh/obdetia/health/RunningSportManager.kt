/*
 * Provides one shared IRunSportDelegate for the whole process by forwarding every method call and
 * property read to a single private RunSportDelegate. The instance is created lazily on first
 * access, and getInstance gives Java callers a static way to reach it. Because all state sits in
 * that one delegate, every caller of the manager reads and changes the same sport status, path,
 * history and listeners.
 */
package egnc.moh.obdetia.health

import android.location.Location

import com.google.android.gms.maps.model.LatLng

class RunningSportManager private constructor() : IRunSportDelegate {
    companion object {
        /**
         * Names the Kotlin getter "instance" for Java, alongside the static getInstance.
         */
        @get:JvmName("instance")
        val instance by lazy { RunningSportManager() }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Created once with the singleton and never replaced.
     */
    private val delegate: RunSportDelegate = RunSportDelegate()

    override fun update(status: SportStatus, startTime: Long) {
        delegate.update(status, startTime)
    }

    override fun clearLocation() {
        delegate.clearLocation()
    }

    override fun setActivityInfo(name: String, id: String) {
        delegate.setActivityInfo(name, id)
    }

    override val status: SportStatus
        get() = delegate.status

    override val calories: Double
        get() = delegate.calories

    override val distance: Double
        get() = delegate.distance

    override val speed: Double
        get() = delegate.speed

    override val path: List<Pair<Long,Location>>
        get() = delegate.path

    override fun addLocation(location: Location) {
        delegate.addLocation(location)
    }

    override val historyPath: ArrayList<List<LatLng>>
        get() = delegate.historyPath

    override fun addListener(listener: IRunSportListener) {
        delegate.addListener(listener)
    }

    override fun removeListener(listener: IRunSportListener) {
        delegate.removeListener(listener)
    }

    override fun clearListener() {
        delegate.clearListener()
    }

    override fun forceUpload() {
        delegate.forceUpload()
    }

    override fun cacheApiPath(path: List<LatLng>) {
        delegate.cacheApiPath(path)
    }


}
