// Stand-in for the old support library's ActivityOptionsCompat (com.android.support is left out of the
// build); ARouter 1.5.2's Postcard carries one. Nothing in the app makes one, so it carries no options.
package android.support.v4.app;

import android.os.Bundle;

public class ActivityOptionsCompat {

    public Bundle toBundle() {
        return null;
    }
}
