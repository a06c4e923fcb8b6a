package com.welvolor.core.compose.ui;

/**
 * 資源
 */
public final class R {
    private R() {
    }
}
