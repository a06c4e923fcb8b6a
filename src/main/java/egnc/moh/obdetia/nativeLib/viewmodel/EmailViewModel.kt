/*
 * Wraps three email requests around one ApiService. saveEmail returns a Retrofit Call, which the
 * caller must enqueue or execute before anything is sent. sendEmail and checkEmailCode return
 * LiveData from the service.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService
import retrofit2.Call

class EmailViewModel : ViewModel() {

    /**
     * This is assigned once in init and shared by all three methods.
     */
    private var mApiService: ApiService

    init {
        mApiService = ApiClient.create(ApiService::class.java)
    }

    fun saveEmail(memberId: String, email: String): Call<BaseBean<Boolean>> {
        val params = mapOf("email" to email, "memberId" to memberId)
        return mApiService.saveEmail(params)
    }

    fun sendEmail(email: String, emailType: Int, memberId: String): LiveData<BaseBean<Map<String, Any>>> {
        // emailType stays an Int, so this map mixes String and Int values.
        val params = mapOf("email" to email, "memberId" to memberId, "emailType" to emailType)
        return mApiService.sendEmail(params)
    }

    fun checkEmailCode(emailRecordId: String, code: String, type: String): LiveData<BaseBean<Map<String, Any>>> {
        val params = mapOf("emailRecordId" to emailRecordId, "code" to code, "type" to type)
        return mApiService.checkEmailCode(params)
    }

}
