/*
 * Fetches a member's certificate or authentication entry list. Each call creates a fresh
 * ApiService, sends memberId and pageFrom as a map, and returns the service's LiveData unchanged.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.model.AuthEntryBean

class AuthEntryViewModel : ViewModel() {
    fun getCertificateList(memberId: String, pageFrom: String): LiveData<BaseBean<List<AuthEntryBean>>>? {
        val service = ApiClient.create(
            ApiService::class.java
        )
        return service.getCertificateList(mutableMapOf("memberId" to memberId, "pageFrom" to pageFrom))
    }

    /**
     * This sends the same parameters as getCertificateList to a different service method.
     */
    fun getAuthenticationList(memberId: String, pageFrom: String): LiveData<BaseBean<List<AuthEntryBean>>>? {
        val service = ApiClient.create(
            ApiService::class.java
        )
        return service.getAuthenticationList(mutableMapOf("memberId" to memberId, "pageFrom" to pageFrom))
    }
}
