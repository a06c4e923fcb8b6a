/*
 * Logs each external-storage directory lookup and then returns the superclass's result unchanged.
 * Every override writes one debug line under TAG, naming the method, before it delegates to super
 * with the same arguments. None of them changes the paths that are returned. It can therefore
 * stand in for a UserEnvironmentProxy to trace which storage queries are made and in what order.
 */
package egnc.moh.obdetia;

import android.os.UserEnvironmentProxy;
import android.util.Log;

import java.io.File;

public class HookEnvironment extends UserEnvironmentProxy {
    private static final String TAG = "HookEnvironment";

    /**
     * Passes both arguments through to the superclass constructor untouched and keeps no state of
     * its own.
     */
    public HookEnvironment(Object object, int i) {
        super(object, i);
    }

    @Override
    public File[] getExternalDirs() {
        // Only the method name is logged, never the returned paths, so the log shows which calls
        // happen but not the result.
        Log.d(TAG,"getExternalDirs");
        return super.getExternalDirs();
    }

    @Override
    public File getExternalStorageDirectory() {
        Log.d(TAG,"getExternalStorageDirectory");
        return super.getExternalStorageDirectory();
    }

    @Override
    public File getExternalStoragePublicDirectory(String type) {
        // The type argument is not logged, so calls for different public folders produce identical
        // log lines.
        Log.d(TAG,"getExternalStoragePublicDirectory");
        return super.getExternalStoragePublicDirectory(type);
    }

    @Override
    public File[] buildExternalStoragePublicDirs(String type) {
        Log.d(TAG,"buildExternalStoragePublicDirs");
        return super.buildExternalStoragePublicDirs(type);
    }

    @Override
    public File[] buildExternalStorageAndroidDataDirs() {
        Log.d(TAG,"buildExternalStorageAndroidDataDirs");
        return super.buildExternalStorageAndroidDataDirs();
    }

    @Override
    public File[] buildExternalStorageAndroidObbDirs() {
        Log.d(TAG,"buildExternalStorageAndroidObbDirs");
        return super.buildExternalStorageAndroidObbDirs();
    }

    @Override
    public File[] buildExternalStorageAppDataDirs(String packageName) {
        Log.d(TAG,"buildExternalStorageAppDataDirs");
        return super.buildExternalStorageAppDataDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppMediaDirs(String packageName) {
        Log.d(TAG,"buildExternalStorageAppMediaDirs");
        return super.buildExternalStorageAppMediaDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppObbDirs(String packageName) {
        Log.d(TAG,"buildExternalStorageAppObbDirs");
        return super.buildExternalStorageAppObbDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppFilesDirs(String packageName) {
        Log.d(TAG,"buildExternalStorageAppFilesDirs");
        return super.buildExternalStorageAppFilesDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppCacheDirs(String packageName) {
        Log.d(TAG,"buildExternalStorageAppCacheDirs");
        return super.buildExternalStorageAppCacheDirs(packageName);
    }
}
