/*
 * Fetches a member's info by memberId. Each call builds a new ApiService and returns its LiveData
 * directly.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.model.MemberInfo

class MemberViewModel: ViewModel() {
    fun getMemberInfo(memberId:String): LiveData<BaseBean<MemberInfo>> {
        return ApiClient.create(ApiService::class.java).getMemberInfo(memberId)
    }

}
