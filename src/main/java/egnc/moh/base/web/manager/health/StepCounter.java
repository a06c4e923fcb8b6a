/*
 * Contract for a step-data source. Subscribe and unsubscribe report through Callback, the three
 * read methods deliver through OnReadStepsListener, getSource names the source, and
 * handleActivityResult passes activity results on to the implementation.
 */
package egnc.moh.base.web.manager.health;

import android.content.Intent;

public interface StepCounter {

    /**
     * 订阅步数事件
     *
     * @param callback 0 成功 <0 失败
     */
    void subscribe(Callback callback);

    /**
     * 取消事件订阅
     *
     */
    void unsubscribe(Callback callback);

    /**
     * 获取总的步数
     */
    void getTotalSteps(OnReadStepsListener onReadStepsListener);

    /**
     * 获取指定起始时间段内的步数
     */
    void getSegmentsSteps(long startTime, long endTime, OnReadStepsListener onReadStepsListener);

    /**
     * 获取指定起始时间段内的热量
     */
    void getTotalCaloryData(long startTime, long endTime, OnReadStepsListener onReadStepsListener);
    /**
     * 获取数据源
     */
    String getSource();
    /**
     * 处理回到事件触发
     *
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

}
