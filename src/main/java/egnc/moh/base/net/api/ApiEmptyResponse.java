/*
 * Marks a successful reply that carried no body, keeping only its status code.
 */
package egnc.moh.base.net.api;

public class ApiEmptyResponse extends ApiResponse {
    ApiEmptyResponse(int code) {
        super(code);
    }
}
