/*
 * Wraps a reply body, with the code fixed at 0 instead of the HTTP status.
 */
package egnc.moh.base.net.api;

public class ApiSuccessResponse<T> extends ApiResponse {
    private T body;

    public ApiSuccessResponse(T body) {
        super(0);
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
