// Stand-in for the Flutter embedding (no Dart VM, no rendering): requests from the Dart side to the
// platform on "flutter/platform". The only one the stand-in Dart side makes is SystemNavigator.pop,
// which goes to the handler a PlatformPlugin installed (the latest one wins).
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class PlatformChannel {
    public interface PlatformMessageHandler {
        void popSystemNavigator();
    }

    private PlatformMessageHandler platformMessageHandler;

    public PlatformChannel(DartExecutor dartExecutor) {
        new MethodChannel(dartExecutor, "flutter/platform").setMethodCallHandler((call, result) -> {
            PlatformMessageHandler handler = platformMessageHandler;
            if ("SystemNavigator.pop".equals(call.method) && handler != null) {
                handler.popSystemNavigator();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public void setPlatformMessageHandler(PlatformMessageHandler platformMessageHandler) {
        this.platformMessageHandler = platformMessageHandler;
    }
}
