/*
 * Sends the device push token to the registration endpoint with the fixed os value "android". The
 * request is enqueued, so it runs asynchronously and registryPushService returns at once.
 */
package egnc.moh.obdetia.push

import egnc.moh.base.account.AccountManager
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PushProvider {


    fun registryPushService(token: String) {
        val apiService = ApiClient.create(PushApiService::class.java)
        // Despite the variable name, this holds the current user's mobile number. It falls back to
        // an empty string when no user is signed in, so the token is then registered with an empty
        // key.
        val uid = getMobile()

        val map = mutableMapOf<String, Any>()
        map["token"] = token
        map["key"] = uid
        map["os"] = "android"

        apiService.registryPushService(map).enqueue(object : Callback<BaseBean<Any>> {
            override fun onResponse(call: Call<BaseBean<Any>>, response: Response<BaseBean<Any>>) {

            }

            override fun onFailure(call: Call<BaseBean<Any>>, t: Throwable) {

            }
        })
    }

    private fun getMobile(): String {
        return AccountManager.getInstance().getCurrentUser()?.mobile ?: ""
    }

}
