/*
 * Carries a health call's type, its params string and the caller's result callback as one event
 * posted on LiveEventBus, so the receiver can reply through that callback.
 */
package egnc.moh.base.web.manager.health;

import egnc.moh.base.web.manager.CallMethodManager;

public class HealthStepsBean {
    public String type;
    public String params;
    public CallMethodManager.CallMethodResultCallback callMethodResultCallback;

    public HealthStepsBean(String type, String params, CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
        this.type = type;
        this.params = params;
        this.callMethodResultCallback = callMethodResultCallback;
    }
}
