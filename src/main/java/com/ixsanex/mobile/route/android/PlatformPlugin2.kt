/*
 * Subclasses Flutter's PlatformPlugin and passes both constructors straight to the superclass. Its
 * destroy only writes a debug log, so none of the superclass teardown runs when the engine calls
 * destroy.
 */
package com.ixsanex.mobile.route.android

import android.app.Activity
import io.flutter.Log
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.platform.PlatformPlugin

class PlatformPlugin2 : PlatformPlugin {

    constructor(activity: Activity, platformChannel: PlatformChannel) : super(activity, platformChannel){}

    constructor(
        activity: Activity,
        platformChannel: PlatformChannel,
        delegate: PlatformPlugin.PlatformPluginDelegate
    ) : super(activity, platformChannel, delegate)

    // Deliberately does not call super.destroy()
    override fun destroy() {
        Log.d("PlatformPlugin2", "destroy--->")
    }
}
