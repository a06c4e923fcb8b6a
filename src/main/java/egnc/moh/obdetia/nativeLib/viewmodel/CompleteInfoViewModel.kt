/*
 * Merges the "member_complete_info_config" config with the member's short fields into one LiveData
 * map, and forwards updates to the service. In loadData, both sources feed a MediatorLiveData. A
 * shared map collects "config" and "base", and checkAndNotify posts it once both are present. The
 * ApiService is built once for each view model.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.model.config.CommonConfigModel
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService

class CompleteInfoViewModel : CommonConfigModel() {
    val service: ApiService = ApiClient.create(
        ApiService::class.java
    )

    fun loadData(memberId: String): LiveData<MutableMap<String, Any?>> {
        val data = MediatorLiveData<MutableMap<String, Any?>>()
        val livePhiModel = loadConfig()
        val liveBase = loadBase(memberId)

        val liveOtherInfo = MediatorLiveData<Any>()
        // Only a successful short-fields response reaches liveOtherInfo. After a failure, "base"
        // stays unset and loadData does not emit.
        liveOtherInfo.addSource(liveBase, SimpleObserverFactory.wrap {
            if (it.isSuccess()){
                liveOtherInfo.value = it.data
            }else{
                val params = mutableMapOf<String,Any?>()
            }
        })

        // Emitted once both the config and the base fields have arrived
        val dataResult = mutableMapOf<String, Any?>()
        data.addSource(livePhiModel){
            dataResult["config"] = it
            checkAndNotify(dataResult,data)
        }
        data.addSource(liveOtherInfo){
            dataResult["base"] = it
            checkAndNotify(dataResult,data)
        }
        return data
    }

    fun update(params: MutableMap<String, Any?>):LiveData<BaseBean<Any>>{
        return service.update(params)
    }

    /**
     * Once both keys are in, each later update posts the same map again. Because postValue is
     * used, several posts queued before the main thread runs deliver only the latest value.
     */
    private fun checkAndNotify(dataResult: MutableMap<String, Any?>, data: MediatorLiveData<MutableMap<String, Any?>>) {
        if (dataResult.size == 2){
            data.postValue(dataResult)
        }
    }

    private fun loadConfig(): LiveData<Map<String,Any?>> {
        return loadConfigData("member_complete_info_config")
    }

    /**
     * memberId is the only request parameter.
     */
    private fun loadBase(memberId: String): LiveData<BaseBean<MutableMap<String,Any?>>>{
        val params = mutableMapOf("memberId" to memberId)
        return service.getShortFields(params)
    }
}
