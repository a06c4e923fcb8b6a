// Stand-in for the Flutter embedding (no Dart VM, no rendering): navigation requests to the Dart
// side on "flutter/navigation".
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class NavigationChannel {
    private final MethodChannel channel;

    public NavigationChannel(DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/navigation");
    }

    public void setInitialRoute(String initialRoute) {
        channel.invokeMethod("setInitialRoute", initialRoute);
    }

    /** The back button: asks Dart to pop its top route. */
    public void popRoute() {
        channel.invokeMethod("popRoute", null);
    }
}
