/*
 * Scans one MediaStore table: queryMedia runs a single content query built from the subclass hooks
 * and turns each row into an item with parse. It skips the rows that filter rejects and returns
 * the rest in cursor order. Setting ConfigManager.isRunningCheckData to false, as
 * ConfigManager.clear does, ends the loop at the next row and returns the partial list.
 */
package com.welvolor.core.multipicker.selectpic.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welvolor.core.multipicker.selectpic.config.ConfigManager;

import java.util.ArrayList;

public abstract class AbsMediaScanner<T> {
    private static final String TAG = AbsMediaScanner.class.getSimpleName();

    private Context mContext;

    public AbsMediaScanner(Context context) {
        this.mContext = context;
    }

    public ArrayList<T> queryMedia() {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(getScanUri(), getProjection(), getSelection(), getSelectionArgs(),
            getByOrder());
        // A null cursor yields an empty list.
        if (cursor != null) {
            Log.d(TAG, "AbsMediaScanner:" + String.valueOf(cursor.getCount()));
            // Set to true before the loop; if it is reset during the scan, the check below stops
            // early.
            ConfigManager.isRunningCheckData = true;
            while (cursor.moveToNext()) {
                if (!ConfigManager.isRunningCheckData) {
                    Log.d(TAG, "多图相册-停止查询");
                    break;
                }
                T item = parse(cursor);
                // filter returns true to skip a row, not to keep it.
                if (filter(item)) {
                    continue;
                }
                list.add(item);
            }
            cursor.close();
        }
        return list;
    }

    protected abstract Uri getScanUri();

    protected abstract boolean filter(T data);

    protected abstract String[] getProjection();

    protected abstract String getSelection();

    protected abstract String[] getSelectionArgs();

    protected abstract String getByOrder();

    protected abstract T parse(Cursor cursor);

}
