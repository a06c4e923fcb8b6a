// Stand-in for the Toaster library (com.github.getActivity:Toaster, not served).
package com.hjq.toast;

/**
 * Keeps only the show mode, while the library class also creates, shows and cancels the toasts.
 */
public class ToastStrategy implements IToastStrategy {

    public static final int SHOW_STRATEGY_TYPE_IMMEDIATELY = 0;

    public static final int SHOW_STRATEGY_TYPE_QUEUE = 1;

    private final int type;

    public ToastStrategy() {
        this(SHOW_STRATEGY_TYPE_IMMEDIATELY);
    }

    public ToastStrategy(int type) {
        this.type = type;
    }

    @Override
    public boolean isImmediately() {
        return type == SHOW_STRATEGY_TYPE_IMMEDIATELY;
    }
}
