package egnc.moh.obdetia.login.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import egnc.moh.base.account.model.Model
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.login.remote.ScenceService

/**
 * Exchanges a scene code (and the flow's identifiers) for the user's login data.
 */
class SceneViewModel : ViewModel() {
    fun getToken(params: Map<String, Any>): LiveData<BaseBean<Model.UserData>> =
        ApiClient.create(ScenceService::class.java).getToken(params)
}
