// Stand-in for the Flutter embedding (no Dart VM, no rendering): the part FlutterActivity and
// FlutterFragment share. It finds the engine (the cached one named by "cached_engine_id", else a new
// one the host owns and destroys), attaches it to the host activity, makes the FlutterView and
// forwards lifecycle states to the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformPlugin;

class FlutterActivityAndFragmentDelegate {
    static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    interface Host {
        Activity getActivity();

        RenderMode getRenderMode();

        boolean shouldAttachEngineToActivity();

        PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine);
    }

    private final Host host;
    FlutterEngine flutterEngine;
    FlutterView flutterView;
    PlatformPlugin platformPlugin;
    private boolean ownsEngine;
    private boolean attachedToActivity;

    FlutterActivityAndFragmentDelegate(Host host) {
        this.host = host;
    }

    void onAttach(String cachedEngineId) {
        Activity activity = host.getActivity();
        if (cachedEngineId != null) {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
            if (flutterEngine == null) {
                throw new IllegalStateException("no FlutterEngine is cached under id '" + cachedEngineId + "'");
            }
        } else {
            flutterEngine = new FlutterEngine(activity);
            ownsEngine = true;
        }
        if (host.shouldAttachEngineToActivity()) {
            flutterEngine.getPlatformViewsController()
                    .attach(activity, flutterEngine.getRenderer(), flutterEngine.getDartExecutor());
            attachedToActivity = true;
        }
        platformPlugin = host.providePlatformPlugin(activity, flutterEngine);
    }

    View onCreateView(Context context) {
        flutterView = new FlutterView(context, host.getRenderMode());
        flutterView.attachToFlutterEngine(flutterEngine);
        return flutterView;
    }

    /** An engine of its own starts Dart here; a cached engine is already running. */
    void onStart() {
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
    }

    void onResume() {
        flutterEngine.getLifecycleChannel().appIsResumed();
    }

    void onPause() {
        flutterEngine.getLifecycleChannel().appIsInactive();
    }

    void onStop() {
        flutterEngine.getLifecycleChannel().appIsPaused();
    }

    void onDestroyView() {
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
    }

    /** The default detachFromFlutterEngine() of the hosts. */
    void detachFromEngine() {
        onDestroyView();
        if (attachedToActivity) {
            flutterEngine.getPlatformViewsController().detach();
            attachedToActivity = false;
        }
        if (platformPlugin != null) {
            platformPlugin.destroy();
            platformPlugin = null;
        }
    }

    /** Last step of the host's life: destroys an engine of its own. */
    void release() {
        if (ownsEngine) {
            flutterEngine.destroy();
        }
        flutterEngine = null;
    }
}
