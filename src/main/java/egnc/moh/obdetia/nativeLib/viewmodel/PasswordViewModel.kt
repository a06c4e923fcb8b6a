/*
 * Builds the password request and returns the service's LiveData of a Boolean reply. memberId,
 * type and newPwd are always sent, and type decides which of the remaining arguments join them;
 * the others are dropped.
 */
package egnc.moh.obdetia.nativeLib.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService

class PasswordViewModel : ViewModel() {

     fun setPassword(type:String,memberId:String,
                     oldPwd:String,newPwd:String,authenticateLogId:String,
                     authenticateType:String,emailRecordId:String): LiveData<BaseBean<Boolean>> {
        val apiService = ApiClient.create(ApiService::class.java)
         val map = mutableMapOf<String, Any>()
         map["memberId"] = memberId
         map["type"] = type
         map["newPwd"] = newPwd
         // Email reset adds emailRecordId. Auth reset and first set add authenticateType, plus
         // authenticateLogId only when the type is "identity". Any other type, even an empty
         // string, counts as a change and sends oldPwd.
         when (type) {
             "reset_certified_pwd_by_email"-> {
                 map["emailRecordId"] = emailRecordId
             }
             "reset_certified_pwd_by_auth", "set_certified_pwd"->{
                 map["authenticateType"] = authenticateType
                 if(authenticateType== "identity") {
                     map["authenticateLogId"] = authenticateLogId
                 }
             }
             else -> {
                 //修改密码
                 map["oldPwd"] = oldPwd
             }
         }
         return apiService.setPassword(map)
    }


}
