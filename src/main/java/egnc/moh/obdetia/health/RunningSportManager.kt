package egnc.moh.obdetia.health

import android.location.Location

import com.google.android.gms.maps.model.LatLng

/**
 * Process-wide singleton. Every call is forwarded unchanged to one RunSportDelegate, which holds
 * all state and listeners.
 */
class RunningSportManager private constructor() : IRunSportDelegate {
    companion object {
        /**
         * Created on first access. Kotlin's default lazy is synchronized, so concurrent first
         * calls still get one instance.
         */
        val instance by lazy { RunningSportManager() }
    }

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

    override fun getStatus(): SportStatus {
        return delegate.getStatus()
    }

    override fun getCalories(): Double {
        return delegate.getCalories()
    }

    override fun getDistance(): Double {
        return delegate.getDistance()
    }

    override fun getSpeed(): Double {
        return delegate.getSpeed()
    }

    override fun getPath(): List<Pair<Long,Location>> {
        return delegate.getPath()
    }

    override fun addLocation(location: Location) {
        delegate.addLocation(location)
    }

    override fun getHistoryPath(): ArrayList<List<LatLng>> {
        return delegate.getHistoryPath()
    }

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
