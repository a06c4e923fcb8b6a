package egnc.moh.obdetia.login.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.login.remote.LoginService

/**
 * Tells the server whether biometric login is on for this device.
 */
class BiometricSettingSyncModel : ViewModel() {
    fun syncSetting(params: Map<String, Any>): LiveData<BaseBean<Boolean>> =
        ApiClient.create(LoginService::class.java).syncBiometricSetting(params)
}
