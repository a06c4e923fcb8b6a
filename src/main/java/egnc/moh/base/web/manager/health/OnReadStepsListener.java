/*
 * Listener for a step or calorie read: data with its time range and statistics, or an error code.
 */
package egnc.moh.base.web.manager.health;

/**
 * 读取步数回调
 *
 */
public interface OnReadStepsListener<T> {
    void onGetSteps(T steps, long startTime, long endTime, StepsStaticsBean staticsBean);

    void onError(int errorCode, Exception e);
}
