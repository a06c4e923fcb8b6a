package egnc.moh.base.web.executor;

/**
 * Holds executors by request code. remove both returns and drops the entry, and gives null when
 * none exists.
 */
public interface CacheAdapter<T extends ActionExecutor> {

    /**
     * 存储
     *
     * @param requestCode 请求码
     * @param executor 执行器
     */
    boolean put(Integer requestCode, T executor);

    /**
     * 移除指定的执行器，如果不存在返回null
     *
     * @param requestCode 请求码
     * @return 不存在返回null
     */
    T remove(Integer requestCode);
}
