// Stand-in for the Flutter embedding (no Dart VM, no rendering): one engine = a DartExecutor (whose
// DartStandIn plays the Dart app), its system channels, a renderer that draws nothing, a platform
// views controller and the plugins attached to it. Like the real engine, the constructor registers
// the app's plugins by calling io.flutter.plugins.GeneratedPluginRegistrant.registerWith(this)
// through reflection, when that class is present.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.Log;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates all of its parts up front and gives one DartExecutor to the navigation, lifecycle and
 * platform channels. Plugins share a single binding built on the application context, or on the
 * given context when that is null.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor);
    private final PlatformChannel platformChannel = new PlatformChannel(dartExecutor);
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        Context applicationContext = context.getApplicationContext();
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                applicationContext != null ? applicationContext : context, dartExecutor));
        registerGeneratedPlugins();
    }

    private void registerGeneratedPlugins() {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, this);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "no io.flutter.plugins.GeneratedPluginRegistrant; no plugins registered");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "GeneratedPluginRegistrant.registerWith failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "GeneratedPluginRegistrant.registerWith is not callable", e);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public PlatformChannel getPlatformChannel() {
        return platformChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin and stops all channel traffic. */
    public void destroy() {
        // Only the plugins, the platform views and the executor are shut down here, with no native
        // resources to release. After this, the getters still return the same objects.
        plugins.removeAll();
        platformViewsController.detach();
        dartExecutor.destroy();
    }

    private static final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> attached = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            if (has(plugin.getClass())) {
                Log.w(TAG, plugin.getClass().getName() + " is already attached; not added again");
                return;
            }
            // Only onAttachedToEngine is called here. The real engine's registry also hands the
            // current activity to ActivityAware plugins, but nothing in this engine tracks an
            // activity.
            plugin.onAttachedToEngine(binding);
            attached.put(plugin.getClass(), plugin);
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return attached.containsKey(pluginClass);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return attached.get(pluginClass);
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = attached.remove(pluginClass);
            if (plugin != null) {
                plugin.onDetachedFromEngine(binding);
            }
        }

        @Override
        public void removeAll() {
            for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(attached.keySet())) {
                remove(pluginClass);
            }
        }
    }
}
