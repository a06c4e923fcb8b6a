/*
 * Buffers log records in one static synchronized list that every instance shares: add appends,
 * query drains it, revert puts a drained batch back, and delete removes the given records.
 */
package egnc.moh.base.utils.eventlog.store;

import egnc.moh.base.utils.eventlog.interfaces.ILogStoreReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MemoryCacheStoreImpl implements ILogStoreReport {
    private final static String TAG = "MemoryCacheStoreImpl";
    /**
     * Static, so records added through one instance are returned by query on any other.
     */
    private static final List<Map> mStoreMaps = Collections.synchronizedList(new ArrayList<>());

    @Override
    public int add(Map data) {
        // 避免自己添加了一个空数据到缓存queue
        if (data != null && !data.isEmpty()) {
            mStoreMaps.add(data);
            // The size after adding; 0 means the data was null or empty and was not stored.
            return mStoreMaps.size();
        }
        return 0;
    }

    @Override
    public void delete(List<Map> data) {
        if (data != null) {
            // removeAll drops every cached element equal to one in the list, so equal maps are all
            // removed.
            mStoreMaps.removeAll(data);
        }
    }

    @Override
    public void revert(List<Map> data) {
        if (data != null && !data.isEmpty()) {
            mStoreMaps.addAll(data);
        }
    }

    @Override
    public List<Map> query() {
        // 取出当前全部缓存的log，并清空缓存
        List<Map> list;
        // Holding the list's lock makes copy and clear one step, so a concurrent add cannot fall
        // between them and be lost.
        synchronized (mStoreMaps) {
            list = new ArrayList<>(mStoreMaps);
            mStoreMaps.clear();
        }
        return list;
    }
}
