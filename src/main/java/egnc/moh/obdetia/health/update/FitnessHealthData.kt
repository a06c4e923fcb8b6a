/*
 * Lazily created singleton that routes health data responses to name-filtered sync handlers and
 * resets every handler on logout. Building it registers it with AccountManager, so the first
 * access to instance is what starts the login listening.
 */
package egnc.moh.obdetia.health.update

import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.obdetia.health.model.HealthDataResponse
import egnc.moh.obdetia.health.model.getStartTime

class FitnessHealthData private constructor() :
    OnLoginStateChangeListener {

    companion object {

        @get:JvmName("instance")
        val instance: FitnessHealthData by lazy { FitnessHealthData() }
        @JvmStatic fun getInstance() = instance
    }

    init {
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
    }

    private val syncList: List<IHealthSync> = listOf(FitnessWeight())

    override fun onLoginStateChange(login: Model.UserData?) {
        // Login state is re-read from AccountManager rather than taken from the argument; only a
        // logged-out state triggers reset.
        if (!AccountManager.getInstance().isLogin()) {
            reset()
        }
    }

    private fun reset() {
        syncList.forEach { sync ->
            sync.reset()
        }
    }
    fun sync(params: List<HealthDataResponse>?) {
        if (null != params) {

            for (response in params) {
                // only the first matching syncer handles a response
                for (sync in syncList) {
                    if (sync.filter(response.name ?: "")) {
                        // A missing start time or cycle length becomes 0, and the current
                        // wall-clock time is passed as the third argument.
                        sync.sync(
                            response.getStartTime() ?: 0L,
                            response.fetchCircleSeconds?.toLong() ?: 0L,
                            System.currentTimeMillis(),
                            response.name ?: ""
                        )
                        break

                    }
                }
            }
        }
    }

}
