/*
 * One flag for the cross-room link. It starts false, and reset sets it back to false, with the
 * same effect as setConnected(false).
 */
package com.tencent.liteav.sdkadapter.feature;

/**
 * Cross-room (PK) link state.
 */
public class PkConfig {
    private boolean mConnected;

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    public void reset() {
        mConnected = false;
    }
}
