/*
 * Retrofit endpoint that POSTs a batch map as the request body and leaves the response untyped as
 * Object.
 */
package egnc.moh.base.utils.eventlog.interfaces;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 统计
 */
public interface LogService {

    @POST("api/eventlog/multi_action")
    Call<Object> uploadEventLog(@Body Map<String, Object> data);

}
