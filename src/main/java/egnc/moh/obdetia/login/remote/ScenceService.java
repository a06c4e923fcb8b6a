/*
 * Declares a single POST endpoint that trades a parameter map for user login data.
 */
package egnc.moh.obdetia.login.remote;

import androidx.lifecycle.LiveData;

import egnc.moh.base.account.model.Model;
import egnc.moh.base.model.BaseBean;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ScenceService {
    /**
     * Returns LiveData, so the client needs a LiveData call adapter.
     */
    @POST("/api/wlapp-user/auth/get_token")
    LiveData<BaseBean<Model.UserData>> getToken(@Body Map<String, Object> params);
}
