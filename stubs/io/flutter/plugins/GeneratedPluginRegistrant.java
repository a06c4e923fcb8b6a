// Stand-in for the Flutter embedding (no Dart VM, no rendering): what the Flutter tool would generate
// for this app, registering the native plugins found in the source tree. Each is looked up by name,
// so a plugin class not in the build is skipped; a plugin that fails to attach is logged and skipped.
package io.flutter.plugins;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    private static final String[] PLUGINS = {
            "com.welvolor.mobile.scheme.SchemePlugin",
            "com.ixsanex.mobile.route.RoutePlugin",
            "com.welvolor.ble.bluetooth.BluetoothPlugin",
    };

    private GeneratedPluginRegistrant() {}

    public static void registerWith(FlutterEngine flutterEngine) {
        for (String name : PLUGINS) {
            try {
                Class<?> pluginClass = Class.forName(name);
                flutterEngine.getPlugins().add((FlutterPlugin) pluginClass.getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                Log.w(TAG, name + " is not in the build; skipped");
            } catch (Exception e) {
                Log.e(TAG, "Error registering plugin " + name, e);
            }
        }
    }
}
