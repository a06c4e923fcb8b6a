// Stand-in for the Flutter embedding (no Dart VM, no rendering): serves the Dart side's platform
// requests for one activity. It installs itself as the PlatformChannel's handler when created
// (replacing any other) and removes the handler in destroy(). On SystemNavigator.pop it asks the
// delegate first and finishes the activity when the delegate does not handle it.
package io.flutter.plugin.platform;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    public interface PlatformPluginDelegate {
        boolean popSystemNavigator();
    }

    private final Activity activity;
    private final PlatformChannel platformChannel;
    private final PlatformPluginDelegate platformPluginDelegate;

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel) {
        this(activity, platformChannel, null);
    }

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel, PlatformPluginDelegate delegate) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        this.platformPluginDelegate = delegate;
        platformChannel.setPlatformMessageHandler(this::popSystemNavigator);
    }

    private void popSystemNavigator() {
        if (platformPluginDelegate != null && platformPluginDelegate.popSystemNavigator()) {
            return;
        }
        activity.finish();
    }

    /** Re-applies the system UI overlays Dart asked for; the stand-in Dart side never asks for any. */
    public void updateSystemUiOverlays() {
    }

    public void destroy() {
        platformChannel.setPlatformMessageHandler(null);
    }
}
