/*
 * Wraps an arbitrary object as an Environment.UserEnvironment and sends the external storage
 * queries it overrides to that object. The constructor gives userId to the superclass and keeps
 * the object unchecked. Each override first tests at call time that the object really is a
 * UserEnvironment, then casts and calls the same method on it. Methods not overridden here still
 * run the superclass code built from userId, not the wrapped object.
 */
package android.os;

import java.io.File;

// Forwards every external storage lookup to the wrapped Environment.UserEnvironment.
public class UserEnvironmentProxy extends Environment.UserEnvironment {
    /**
     * Typed as Object, so its type is only known when an override checks it. It is set once, in
     * the constructor.
     */
    private Object obj;

    public UserEnvironmentProxy(Object obj, int userId) {
        // userId matters only to inherited methods this class does not override. The delegated
        // lookups use whatever user the wrapped object was built for.
        super(userId);
        this.obj = obj;
    }

    @Override
    public File[] getExternalDirs() {
        // A null obj also fails instanceof, so it raises this RuntimeException rather than a
        // NullPointerException.
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        // The array is returned directly from the wrapped object, with no copying or filtering
        // here.
        return ((Environment.UserEnvironment) obj).getExternalDirs();
    }

    @Override
    public File getExternalStorageDirectory() {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).getExternalStorageDirectory();
    }

    @Override
    public File getExternalStoragePublicDirectory(String type) {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        // type is passed through unchanged, null included; any handling of it belongs to the
        // wrapped object.
        return ((Environment.UserEnvironment) obj).getExternalStoragePublicDirectory(type);
    }

    @Override
    public File[] buildExternalStoragePublicDirs(String type) {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).buildExternalStoragePublicDirs(type);
    }

    @Override
    public File[] buildExternalStorageAndroidDataDirs() {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).buildExternalStorageAndroidDataDirs();
    }

    @Override
    public File[] buildExternalStorageAndroidObbDirs() {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).buildExternalStorageAndroidObbDirs();
    }

    @Override
    public File[] buildExternalStorageAppDataDirs(String packageName) {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        // packageName is forwarded as given, with no validation in this class.
        return ((Environment.UserEnvironment) obj).buildExternalStorageAppDataDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppMediaDirs(String packageName) {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).buildExternalStorageAppMediaDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppObbDirs(String packageName) {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).buildExternalStorageAppObbDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppFilesDirs(String packageName) {
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).buildExternalStorageAppFilesDirs(packageName);
    }

    @Override
    public File[] buildExternalStorageAppCacheDirs(String packageName) {
        // Any new override needs this same check before its cast, or a wrong-typed obj fails with
        // a ClassCastException instead.
        if (!(obj instanceof Environment.UserEnvironment)) {
            throw new RuntimeException("proxy must be Environment.UserEnvironment instance");
        }
        return ((Environment.UserEnvironment) obj).buildExternalStorageAppCacheDirs(packageName);
    }
}
