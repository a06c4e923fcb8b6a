/*
 * Limits an int page type to the three constants below.
 */
package egnc.moh.obdetia.login.fragments;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention means lint checks the values only at compile time, and nothing of the
 * annotation survives at runtime.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({
        PageType.TYPE_NON_RESIDENT,
        PageType.TYPE_RESIDENT,
        PageType.TYPE_IC
})
public @interface PageType {
    int TYPE_NON_RESIDENT = 1; //非新生儿 非居民
    int TYPE_RESIDENT = 2;         //非新生儿 居民
    int TYPE_IC = 3;                   //新生儿 和IC双号输入页面合并
}
