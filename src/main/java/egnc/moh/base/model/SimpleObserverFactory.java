/*
 * Puts an ErrorHandler in front of a BaseBeanWrapAdapter, so the caller's observer receives a
 * BaseBean after errors are handled or intercepted.
 */
package egnc.moh.base.model;

import androidx.lifecycle.Observer;

public class SimpleObserverFactory {

    public static <T> Observer<T> wrap(Observer<T> observer) {
        // Default handling applies here: failures show a toast, and code 401 logs out.
        return new ErrorHandler<T>(new BaseBeanWrapAdapter(observer), false);
    }

    public static <T> Observer<T> wrap(Observer<T> observer, boolean intercept) {
        return new ErrorHandler<T>(new BaseBeanWrapAdapter(observer), intercept);
    }

    public static <T> Observer<T> wrap(Observer<T> observer, boolean intercept, ErrorInterceptor<T> interceptor) {
        return new ErrorHandler<T>(new BaseBeanWrapAdapter(observer), intercept, interceptor);
    }

}
