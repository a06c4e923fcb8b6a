/*
 * Activity shown with the activity_main layout. It keeps the base page's bar setup, then makes
 * both system bars transparent with dark status-bar icons.
 */
package egnc.moh.obdetia.nativeLib;

import com.gyf.immersionbar.ImmersionBar;

import egnc.moh.base.pages.EmptyActivity;

/**
 * The main activity for the app holder.
 */
public class MainActivity extends EmptyActivity {


    @Override
    protected void initImmersionBar() {
        // The base setup runs first, so the settings below replace any bar colours it applied.
        super.initImmersionBar();
        ImmersionBar.with(this)
                .navigationBarColor(android.R.color.transparent)
                .statusBarColor(android.R.color.transparent)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }
}
