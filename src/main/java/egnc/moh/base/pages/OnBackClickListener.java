/*
 * Callback given the clicked view when a back control, set through setOnBackClickListener, is
 * clicked.
 */
package egnc.moh.base.pages;

import android.view.View;

public interface OnBackClickListener {

    void onBackClicked(View view);
}
