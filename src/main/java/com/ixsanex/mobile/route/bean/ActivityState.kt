/*
 * Lifecycle stages that ActivityLifeState sorts into alive and detached timestamps.
 */
package com.ixsanex.mobile.route.bean

enum class ActivityState {
    OnStart,
    OnCreate,
    OnResume,
    OnPause,
    OnStop,
    OnDestory
}
