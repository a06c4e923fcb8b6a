/*
 * Thin ViewModel over LoginService for SMS-code login. sendCode requests a code for a region and
 * mobile number, and verifyLogin submits them with the login parameter, returning LiveData of the
 * user data.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import egnc.moh.base.account.model.Model
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.login.remote.LoginService

class VerifyCodeModel:ViewModel() {
    val apiService: LoginService = ApiClient.create(LoginService::class.java)


    fun sendCode(regionCode:String,mobile:String,validate:String): LiveData<BaseBean<String>> {
        val map = mutableMapOf<String, Any>()
        map["regionCode"] = regionCode
        map["mobile"] = mobile
        // validate is passed as a separate argument, not inside the map.
        return apiService.sendCode(map, validate)
    }

    fun verifyLogin(regionCode:String,mobile:String,loginParams:String) : LiveData<BaseBean<Model.UserData>>{
        val map = mutableMapOf<String, Any>()
        map["regionCode"] = regionCode
        map["mobile"] = mobile
        // Sent under the singular key loginParam.
        map["loginParam"] = loginParams
        return apiService.verifyLogin(map)
    }

}
