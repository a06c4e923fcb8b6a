/*
 * Turns a Retrofit reply or a thrown error into one of three subclasses: empty, success or error.
 * Each keeps a code that callers read through getCode, or test with isEmpty.
 */
package egnc.moh.base.net.api;

import android.text.TextUtils;

import retrofit2.Response;

public class ApiResponse {

    private int code;

    ApiResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A failure with no HTTP reply gets code -1 and keeps the throwable's own message, which can
     * be null.
     */
    public static ApiErrorResponse create(Throwable error) {
        return new ApiErrorResponse(-1, error.getMessage(), error);
    }

    /**
     * A 2xx reply with no body, or with status 204, becomes empty and keeps its HTTP code. Any
     * other 2xx becomes success with code 0. Anything else becomes an error with the HTTP code,
     * the reason phrase (or an empty message) and a RuntimeException carrying it.
     */
    public static <T> ApiResponse create(Response<T> response) {
        if (response.isSuccessful()) {
            T body = response.body();
            if (body == null || response.code() == 204) { // 204 http no content
                return new ApiEmptyResponse(null == response ? 1024 : response.code());
            } else {
                return new ApiSuccessResponse<>(body);
            }
        } else {
            String msg = "";
            if (!TextUtils.isEmpty(response.message())) {
                msg = response.message();
            }
            return new ApiErrorResponse(response.code(), msg, new RuntimeException(msg));
        }
    }

    /**
     * A bare code of 1024 or 204 also counts as empty, not only the empty subclass.
     */
    public boolean isEmpty() {
        return this instanceof ApiEmptyResponse || this.code == 1024 || this.code == 204;
    }
}
