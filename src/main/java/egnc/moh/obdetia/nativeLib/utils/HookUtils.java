/*
 * Replaces Environment's static sCurrentUser, read by reflection, with a HookEnvironment built
 * from the original object and its mUserId, so later Environment code reads the wrapper instead.
 */
package egnc.moh.obdetia.nativeLib.utils;

import android.os.Environment;

import com.blankj.utilcode.util.ReflectUtils;

import egnc.moh.obdetia.HookEnvironment;

public class HookUtils {
    public static void hookExternal() {
        //获取外部的环境变量实例
        Object sCurrentUser = ReflectUtils.reflect(Environment.class).field("sCurrentUser").get();
        int mUserId = ReflectUtils.reflect(sCurrentUser).field("mUserId").get();
        HookEnvironment hookEnvironment = new HookEnvironment(sCurrentUser, mUserId);
        ReflectUtils.reflect(Environment.class).field("sCurrentUser",hookEnvironment);
    }
}
