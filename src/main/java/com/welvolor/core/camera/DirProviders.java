/*
 * Resolves app-specific external storage locations for a folder name and file name, creating an
 * empty file when it is missing. getFilePathStr wraps getFilePath and falls back to internal
 * storage when nothing could be resolved.
 */
package com.welvolor.core.camera;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welvolor.log.EvydLog;

import java.io.File;

public class DirProviders {

    /**
     * 獲取資料夾
     */
    public static File getFileDir(Context context, String childPath) {
        // The platform returns null when external storage is unavailable and creates the folder
        // when needed.
        return context.getExternalFilesDir(childPath);
    }

    /**
     * 獲取檔案完整路徑簡寫
     */
    public static String getFilePathStr(Context context, String dirName, String fileName) {
        File file = getFilePath(context, dirName, fileName);
        if (file != null) {
            return file.getAbsolutePath();
        }
        // Falls back to a file in the internal app files directory when no app-specific external path could be resolved.
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }

    /**
     * 獲取檔案完整路徑，檔案不存在時會建立
     */
    public static File getFilePath(Context context, String dirName, String fileName) {
        File fileDir = getFileDir(context, dirName);
        if (fileDir != null && fileDir.exists()) {
            File file = new File(fileDir, fileName);
            if (!file.exists()) {
                try {
                    boolean createResult = file.createNewFile();
                    Log.e("DirProviders", "createResult:" + createResult);
                } catch (Exception e) {
                    // A failed creation is only logged to file, and the File object is still
                    // returned even if it does not exist on disk.
                    EvydLog.e2File("DirProviders", ExceptionUtils.convert(e));
                }
            }
            return file;
        }
        // Reached when the folder is null or absent. The folder value itself is returned in place
        // of a file, so it may be null.
        return fileDir;
    }
}
