/*
 * Merges the "check_member" config with the member's highest level into one LiveData map for the
 * screen, and forwards updates to the service. In loadData, both sources feed a MediatorLiveData.
 * One shared map collects the "config" and "highestLevel" keys, and checkAndNotify publishes it
 * only when both are present. The ApiService is created once for each view model and reused.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.model.config.CommonConfigModel
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.model.HighestLevel

class CheckMemberViewModel : CommonConfigModel() {
    val service: ApiService = ApiClient.create(
        ApiService::class.java
    )

    fun loadData(memberId: String): LiveData<MutableMap<String, Any?>> {
        val data = MediatorLiveData<MutableMap<String, Any?>>()
        val livePhiModel = loadConfig()
        val liveCountry = highestLevel(memberId)
        val liveBase = MediatorLiveData<Any>()
        // Only successful responses reach liveBase. After a failed highest-level call,
        // "highestLevel" stays unset and loadData never emits.
        liveBase.addSource(liveCountry, SimpleObserverFactory.wrap {
            if (it.isSuccess()) liveBase.value = it.data
        })

        // Emitted once both the config and the highest level have arrived
        val dataResult = mutableMapOf<String, Any?>()
        data.addSource(livePhiModel){
            dataResult["config"] = it
            checkAndNotify(dataResult,data)
        }
        data.addSource(liveBase){
            dataResult["highestLevel"] = it
            checkAndNotify(dataResult,data)
        }
        return data
    }

    fun highestLevel(memberId: String): LiveData<BaseBean<HighestLevel>> {
        return service.highestLevel(memberId)
    }

    /**
     * A size of 2 means both keys have arrived. A later value from either source overwrites its
     * key and posts the same map again.
     */
    private fun checkAndNotify(dataResult: MutableMap<String, Any?>, data: MediatorLiveData<MutableMap<String, Any?>>) {
        if (dataResult.size == 2){
            data.postValue(dataResult)
        }
    }

    private fun loadConfig(): LiveData<Map<String,Any?>> {
        return loadConfigData("check_member")
    }

    fun update(params: MutableMap<String, Any?>):LiveData<BaseBean<Any>>{
        return service.update(params)
    }
}
