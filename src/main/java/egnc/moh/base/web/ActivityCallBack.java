/*
 * Contract for passing on an activity result: the request code, the result code and the returned
 * intent.
 */
package egnc.moh.base.web;

import android.content.Intent;

public interface ActivityCallBack {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
