/*
 * Sends a passport check for a member. The six fields go into a map keyed by their parameter
 * names, and the service's LiveData is returned directly.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.model.CheckPassportBean

class CheckPassportViewModel : ViewModel() {
    fun checkPassport(
        birthDate: Any?,
        gender: Any?,
        icNumber: Any?,
        memberId: Any?,
        nationality: Any?,
        passport: Any?
    ): LiveData<BaseBean<CheckPassportBean>> {
        val service = ApiClient.create(
            ApiService::class.java
        )
        // The values are typed Any?, so null arguments are stored in the map as null entries
        // rather than left out.
        val params = mutableMapOf<String, Any?>(
            "birthDate" to birthDate,
            "gender" to gender,
            "icNumber" to icNumber,
            "memberId" to memberId,
            "nationality" to nationality,
            "passport" to passport,
        )
        return service.checkPassport(params)
    }
}
