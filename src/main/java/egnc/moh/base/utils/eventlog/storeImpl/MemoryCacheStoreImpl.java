/*
 * Keeps log entries as maps in one in-memory list shared by every instance: add appends, query
 * takes a snapshot, delete removes entries that were handled, and revert puts failed ones back.
 */
package egnc.moh.base.utils.eventlog.storeImpl;

import egnc.moh.base.utils.eventlog.interfaces.ILogStoreReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MemoryCacheStoreImpl implements ILogStoreReport {

    public static final String TAG = "MemoryCacheStoreImpl";

    /**
     * Static, so every instance shares this list; the synchronized wrapper guards only single
     * calls, not check-then-act sequences.
     */
    static volatile List<Map> mStoreMaps = Collections.synchronizedList(new ArrayList<>());
    private List<Map> mTmpDatas = new ArrayList<>();

    @Override
    public int add(Map param) {
        if (param == null || param.size() == 0) {
            return 0;
        }
        mStoreMaps.add(param);
        return mStoreMaps.size();
    }

    @Override
    public void delete(List<Map> param) {
        if (mStoreMaps != null) {
            mStoreMaps.removeAll(param);
        }
    }

    /**
     * Puts back entries whose upload failed and that are no longer stored, at the end of the store.
     */
    @Override
    public void revert(List<Map> param) {
        if (param != null && !param.isEmpty()) {
            // Holds the list's lock so each contains check and its add act as one step against
            // other threads.
            synchronized (mStoreMaps) {
                for (Map map : param) {
                    if (!mStoreMaps.contains(map)) {
                        mStoreMaps.add(map);
                    }
                }
            }
        }
    }

    @Override
    public List<Map> query() {
        // Refills and returns the same per-instance list on each call, so a later query overwrites
        // what an earlier caller holds.
        mTmpDatas.clear();
        mTmpDatas.addAll(mStoreMaps);
        return mTmpDatas;
    }
}
