// Stand-in for the old support library's Fragment (com.android.support is left out of the build);
// ARouter 1.5.2 checks a fragment route's instance against it. No route of the app is one.
package android.support.v4.app;

import android.os.Bundle;

public class Fragment {

    private Bundle arguments;

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }
}
