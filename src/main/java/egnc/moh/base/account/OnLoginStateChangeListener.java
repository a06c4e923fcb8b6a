package egnc.moh.base.account;

import egnc.moh.base.account.model.Model;

/**
 * Told by AccountManager, on the main thread, whenever the login state changes.
 */
public interface OnLoginStateChangeListener {
    void onLoginStateChange(Model.UserData data);
}
