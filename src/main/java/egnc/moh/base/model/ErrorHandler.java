/*
 * Turns every API response into a BaseBean result, applies default error handling and forwards the
 * result to the next observer. Error and empty responses become an ApiSuccessResponse wrapping a
 * BaseBean with a code and message, so the next observer always sees the same shape. Without
 * interception, a failing BaseBean logs the account out on code 401 and shows a toast for other
 * codes. With interception, only the ErrorInterceptor decides whether forwarding stops.
 */
package egnc.moh.base.model;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.lifecycle.Observer;

import com.welvolor.toast.EvydToast;

import egnc.moh.base.R;
import egnc.moh.base.account.AccountManager;
import egnc.moh.base.compat.ResourceManager;
import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.net.api.ApiEmptyResponse;
import egnc.moh.base.net.api.ApiErrorResponse;
import egnc.moh.base.net.api.ApiSuccessResponse;

public class ErrorHandler<T> implements ErrorDispatcher<T> {

    private static final String TAG = "ErrorHandler";

    /**
     * Code-to-message table shared by all instances; each constructor writes the same 1024 entry
     * again.
     */
    private static final SparseArray<String> ERROR_MESSAGES = new SparseArray<>();

    private Observer<T> next;

    /**
     * When true, the default logout and toast handling are skipped, and the interceptor, if there
     * is one, decides instead.
     */
    private boolean intercept;

    private ErrorInterceptor<T> errorInterceptor;

    public ErrorHandler(Observer<T> next, boolean intercept, ErrorInterceptor<T> interceptor) {
        this.intercept = intercept;
        this.next = next;
        this.errorInterceptor = interceptor;
        ERROR_MESSAGES.put(1024, "no data");
    }

    public ErrorHandler(Observer<T> next, boolean intercept) {
        this(next, intercept, null);
    }

    public ErrorHandler(boolean intercept, ErrorInterceptor<T> errorInterceptor) {
        this(null, intercept, errorInterceptor);
    }

    public ErrorHandler() {
        this(null, false, null);
    }

    @Override
    public void onChanged(T t) {
        if (t instanceof ApiErrorResponse) {
            BaseBean error = new BaseBean<>();
            error.setCode(((ApiErrorResponse) t).getCode());
            error.setMsg(ResourceManager.getString(EvydEnvironment.getApp(), R.string.network_poor));
            if (checkErrorIfIntercept(t, error)) {
                return;
            }
            t = (T) new ApiSuccessResponse<BaseBean>(error);

        } else if (t instanceof ApiEmptyResponse) {
            BaseBean error = new BaseBean<>();
            error.setCode(1024);
            error.setMsg(ERROR_MESSAGES.get(error.getCode()));
            if (checkErrorIfIntercept(t, error)) {
                return;
            }
            t = (T) new ApiSuccessResponse<BaseBean>(error);
        } else {
            // Any value that is neither an error nor an empty response is taken to be an
            // ApiSuccessResponse whose body is a BaseBean; other types fail these casts.
            T body = ((ApiSuccessResponse<T>) t).getBody();
            if (checkErrorIfIntercept(t, (BaseBean) body)) {
                return;
            }
        }
        if (null != next) {
            next.onChanged(t);
        }
    }

    /**
     * Returns true only when intercept is set, an interceptor exists and the interceptor returns
     * true. With intercept set but no interceptor, it returns false and runs no default handling.
     */
    private boolean checkErrorIfIntercept(T t, BaseBean bean) {
        if (intercept) {
            if (null != errorInterceptor) {
                return errorInterceptor.onIntercept(t);
            }
        } else {
            handle(bean);
        }
        return false;
    }

    private void handle(BaseBean error) {

        if (error.isSuccess()) {
            return;
        }

        switch (error.getCode()) {
            case 401:
                AccountManager.getInstance().logout();
                break;
            default:
                toast(error.getCode(), error.getMsg());
                break;
        }
    }

    private void toast(int code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            // An empty message falls back to a text formatted with the code; for example, code 500
            // is passed in as "500".
            msg = ResourceManager.getString(EvydEnvironment.getApp(), R.string.failed_Load, code + "");
        }
        EvydToast.INSTANCE.showLong(msg);
    }

    @Override
    public boolean intercept() {
        return intercept;
    }
}
