// Stand-in for the Toaster library (com.github.getActivity:Toaster, not served): how toasts follow
// one another.
package com.hjq.toast;

public interface IToastStrategy {

    /** True when a new toast replaces the one on screen; false when it waits its turn. */
    boolean isImmediately();
}
