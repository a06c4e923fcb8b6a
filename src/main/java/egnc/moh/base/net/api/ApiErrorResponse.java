/*
 * Holds a failed call's code with its message and throwable; ApiResponse.create uses code -1 for a
 * thrown error and the HTTP status for a non-2xx reply.
 */
package egnc.moh.base.net.api;

public class ApiErrorResponse extends ApiResponse {
    private String errorMessage;
    private Throwable thrown;

    ApiErrorResponse(int code, String errorMessage, Throwable thrown) {
        super(code);
        this.errorMessage = errorMessage;
        this.thrown = thrown;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Throwable getThrown() {
        return thrown;
    }

}
