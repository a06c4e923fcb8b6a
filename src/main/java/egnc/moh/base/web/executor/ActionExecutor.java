/*
 * Runs one named action for a web caller and sends its answer back through a pooled callback. run
 * puts the caller's CallbackContext into CallBackContextManager under its calledId, then calls the
 * subclass's execute with a proxy that shares that id. When the proxy answers, it removes the
 * original from the pool and sends the result wrapped under the action name, so a later lookup for
 * that id finds nothing. When run is asked to wait, the executor is also cached under the proxy's
 * 16-bit id code, and findExecutor later removes it by request code and hands it the activity
 * result through handleResult.
 */
package egnc.moh.base.web.executor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class ActionExecutor {

    protected String action;
    protected JSONObject options;
    private CallbackContext proxy;
    /**
     * Held weakly so a waiting executor does not keep its Activity alive; getActivity can
     * therefore return null, and execute then receives null.
     */
    private WeakReference<Activity> weakReference;
    private CallbackContext context;

    /**
     * @param activity 保留Activity的弱引用
     * @param action   对应JSONArray里面每个元素的action属性值
     * @param options  对应JSONArray里面每个元素的options属性值，没有则为null
     * @param context  原始的CallbackContext实例
     */
    public ActionExecutor(Activity activity, String action, JSONObject options, CallbackContext context) {
        // The proxy reuses the original's calledId, which is what lets its success and error find
        // the original in the pool.
        this.proxy = new CallbackContextProxy(context.getCalledId());
        this.context = context;
        this.weakReference = new WeakReference<>(activity);
        this.action = action;
        this.options = options;
    }

    /**
     * 返回一个CallbackContext代理实例
     */
    public CallbackContext getCallBack() {
        return proxy;
    }

    /**
     * 返回activity的弱引用
     */
    public Activity getActivity() {
        return weakReference.get();
    }

    /**
     * 返回原始的action字符串
     */
    public String getAction() {
        return action;
    }

    /**
     * 返回options对象，没有则为null
     */
    public JSONObject getOptions() {
        return options;
    }

    /**
     * 执行插件对应的action，执行过程中的异常由内部来捕获。execute方法的返回值
     * 需要标识是否有对应的action，如果没有则返回false，此时通过{@link CallbackContext#error(Object)}
     * 通知调用者
     *
     * @param asyncResult 是否暂存当前执行器，等待异步结果
     */
    public void run(boolean asyncResult) {

        // Caching happens before execute so a later activity result can be matched to this
        // executor; findExecutor matches only when the request code used equals
        // getCallBack().getIdCode().
        if (asyncResult) {
            //暂存当前的执行器，等待异步回调
            attach(this);
        }
        //登记原始回调，供代理回调时取出
        CallBackContextManager.attachToPool(getAction(), context);

        try {
            // The original must already be in the pool at this point, because execute may answer
            // synchronously through the proxy.
            if (!execute(getActivity(), action, options, getCallBack())) {

                getCallBack().error("maybe the (" + action + ")action not implementation");

            }
        } catch (Exception e) {
            getCallBack().error(e.getMessage());
        }
    }

    /**
     * 具体的实现留在这个方法内部，该方法也是异常发生最频繁的区域，内部处理。最后的处理结果
     * 统一使用{@link CallbackContext}的成功或失败，子类的回调时机统一交给方法的调用者。
     *
     * @param activity 当前插件所在的上下文
     * @param action   指定的action
     * @param options  对应的options，有可能为null
     * @param context  回调，用于返回最终的结果
     * @return true 有效的action，否则为未捕获的action，应该给一个记录。
     */
    protected abstract boolean execute(Activity activity, String action, JSONObject options, CallbackContext context) throws Exception;


    /**
     * 根据请求码找出对应的执行器，仅仅用于跳转的执行器。不适用于方法执行的结果
     *
     * @param requestCode 请求码
     */
    public static void findExecutor(int requestCode, int resultCode, Intent intent) {
        ActionExecutor executor = null;
        try {
            // If remove yields null, the next call throws, which lands in the catch with executor
            // still null and is only logged.
            executor = ActionExecutorCacheManager.INSTANCE.remove(requestCode);
            executor.handleResult(requestCode, resultCode, intent);
        } catch (Exception e) {
            if (executor != null) {
                // The callback may already be answered and gone from the pool; that is only logged.
                try {
                    executor.getCallBack().error(e.getMessage());
                } catch (Exception ignored) {
                    Log.d("ActionExecutor", "The callback has already been answered");
                }
                return;
            }
            Log.d("ActionExecutor", "Can not found the executor");
        }
    }

    /**
     * 空实现，需要该方法的子类实现该方法
     */
    public void handleResult(int requestCode, int resultCode, Intent intent) {
        Log.d("ActionExecutor", "empty implementation");
    }

    /**
     * 存储对应的执行器，{@link ActionExecutor#findExecutor(int, int, Intent)}取出
     */
    private void attach(ActionExecutor executor) {
        ActionExecutorCacheManager.INSTANCE.put(executor.getCallBack().getIdCode(), executor);

    }

    private class CallbackContextProxy extends CallbackContext {

        public CallbackContextProxy(String calledId) {
            super(calledId);
        }

        @Override
        public void error(Object message) {

            CallbackContext context = CallBackContextManager.getCallBack(getCalledId(),true);

            CallBackContextManager.callErrorResultForAction(context, message);

        }

        @Override
        public void success(Object message) {

            CallbackContext context = CallBackContextManager.getCallBack(getCalledId(), true);

            CallBackContextManager.callSuccessResultForAction(context, message);
        }
    }
}
