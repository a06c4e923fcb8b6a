/*
 * Declares an empty singleton object with no members or behavior.
 */
package com.welvolor.core.mobile.android.health.sync.google

object GooglePermissionCheck
