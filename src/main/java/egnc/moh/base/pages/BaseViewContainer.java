/*
 * Contract for a reusable page shell: binding to an activity or a given root, its layout id and
 * its root view.
 */
package egnc.moh.base.pages;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public interface BaseViewContainer {

    void initBaseView(AppCompatActivity mActivity);

    void initBaseView(View rootView, AppCompatActivity mActivity);

    int layoutResId();

    View getRootView();
}
