/*
 * Reports the outcome of a step-counter operation: success, or a numeric error code with the
 * exception.
 */
package egnc.moh.base.web.manager.health;

/**
 * 事件接口
 *
 */
public interface Callback {

    void onSuccess();

    void onError(int code, Exception exception);
}
