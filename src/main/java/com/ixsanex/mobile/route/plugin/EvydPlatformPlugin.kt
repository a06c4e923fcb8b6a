package com.ixsanex.mobile.route.plugin

import android.app.Activity
import io.flutter.Log
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.platform.PlatformPlugin

/**
 * Platform plugin of one container on the shared engine. Each new container's plugin takes over
 * the engine's PlatformChannel, so fix() hands the channel back to this container when it is on
 * top again; destroy() leaves the channel to the container now on top.
 */
class EvydPlatformPlugin(
    private val activity: Activity,
    private val platformChannel: PlatformChannel,
    private val delegate: PlatformPlugin.PlatformPluginDelegate?
) : PlatformPlugin(activity, platformChannel, delegate) {

    /** A new PlatformPlugin for this activity installs its own handler on the channel when made. */
    fun fix() {
        PlatformPlugin(activity, platformChannel, delegate)
    }

    override fun destroy() {
        Log.d("EvydPlatformPlugin", "destroy--->")
    }
}
