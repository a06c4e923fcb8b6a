/*
 * An Observer that also reports whether its error handling is intercepted.
 */
package egnc.moh.base.model;

import androidx.lifecycle.Observer;

public interface ErrorDispatcher<T> extends Observer<T> {

    boolean intercept();
}
