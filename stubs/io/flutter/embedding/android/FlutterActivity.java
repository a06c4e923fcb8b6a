// Stand-in for the Flutter embedding (no Dart VM, no rendering): an Activity that shows one Flutter
// page. It is a plain android.app.Activity and its own LifecycleOwner (not a ComponentActivity), so
// subclasses may supply their own owners. The engine is the cached one named by the intent extra
// "cached_engine_id", else a new engine of its own. Back presses go to the Dart side, which answers
// with SystemNavigator.pop (see DartStandIn) through the PlatformPlugin to popSystemNavigator().
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

public class FlutterActivity extends Activity
        implements LifecycleOwner, PlatformPlugin.PlatformPluginDelegate, FlutterActivityAndFragmentDelegate.Host {

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private final String cachedEngineId;

        public CachedEngineIntentBuilder(Class<? extends FlutterActivity> activityClass, String engineId) {
            this.activityClass = activityClass;
            this.cachedEngineId = engineId;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                    .putExtra(FlutterActivityAndFragmentDelegate.EXTRA_CACHED_ENGINE_ID, cachedEngineId);
        }
    }

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    FlutterActivityAndFragmentDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new FlutterActivityAndFragmentDelegate(this);
        delegate.onAttach(getIntent().getStringExtra(FlutterActivityAndFragmentDelegate.EXTRA_CACHED_ENGINE_ID));
        setContentView(delegate.onCreateView(this));
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        delegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        delegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    /** After this, getFlutterEngine() is null. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            detachFromFlutterEngine();
            delegate.release();
            delegate = null;
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public void onBackPressed() {
        FlutterEngine engine = getFlutterEngine();
        if (engine != null) {
            engine.getNavigationChannel().popRoute();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public FlutterEngine getFlutterEngine() {
        return delegate == null ? null : delegate.flutterEngine;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }

    @Override
    public boolean shouldAttachEngineToActivity() {
        return true;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        return new PlatformPlugin(activity, flutterEngine.getPlatformChannel(), this);
    }

    /** Called on destroy: detaches the view, the platform views and the platform plugin. */
    public void detachFromFlutterEngine() {
        delegate.detachFromEngine();
    }

    /** Whether this activity handled Dart's SystemNavigator.pop itself; if not, it is finished. */
    @Override
    public boolean popSystemNavigator() {
        return false;
    }
}
