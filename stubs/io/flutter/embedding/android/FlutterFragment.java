// Stand-in for the Flutter embedding (no Dart VM, no rendering): a Fragment that shows one Flutter
// page, on the cached engine named by the argument "cached_engine_id", else an engine of its own.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

/**
 * A Fragment that passes each lifecycle step to a FlutterActivityAndFragmentDelegate. The delegate
 * resolves the engine from the "cached_engine_id" argument in onAttach, so an id with no cached
 * engine throws there.
 */
public class FlutterFragment extends Fragment
        implements PlatformPlugin.PlatformPluginDelegate, FlutterActivityAndFragmentDelegate.Host {

    public static class CachedEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> fragmentClass;
        private final String engineId;

        public CachedEngineFragmentBuilder(Class<? extends FlutterFragment> subclass, String engineId) {
            this.fragmentClass = subclass;
            this.engineId = engineId;
        }

        protected Bundle createArgs() {
            Bundle args = new Bundle();
            args.putString(FlutterActivityAndFragmentDelegate.EXTRA_CACHED_ENGINE_ID, engineId);
            return args;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            try {
                T fragment = (T) fragmentClass.getDeclaredConstructor().newInstance();
                fragment.setArguments(createArgs());
                return fragment;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("could not create " + fragmentClass.getName(), e);
            }
        }
    }

    FlutterActivityAndFragmentDelegate delegate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        delegate = new FlutterActivityAndFragmentDelegate(this);
        delegate.onAttach(args == null ? null : args.getString(FlutterActivityAndFragmentDelegate.EXTRA_CACHED_ENGINE_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return delegate.onCreateView(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        delegate.onDestroyView();
    }

    /** After this, getFlutterEngine() is null. */
    @Override
    public void onDetach() {
        super.onDetach();
        if (delegate != null) {
            detachFromFlutterEngine();
            delegate.release();
            delegate = null;
        }
    }

    public FlutterEngine getFlutterEngine() {
        return delegate == null ? null : delegate.flutterEngine;
    }

    @Override
    public RenderMode getRenderMode() {
        // Always surface here, whatever the arguments hold; the real FlutterFragment reads its
        // render mode from its arguments and falls back to surface.
        return RenderMode.surface;
    }

    @Override
    public boolean shouldAttachEngineToActivity() {
        // Fixed to true here; the real fragment reads this choice from its arguments and defaults
        // to true.
        return true;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        return activity == null ? null : new PlatformPlugin(activity, flutterEngine.getPlatformChannel(), this);
    }

    /** Called on detach: detaches the view, the platform views and the platform plugin. */
    public void detachFromFlutterEngine() {
        delegate.detachFromEngine();
    }

    @Override
    public boolean popSystemNavigator() {
        return false;
    }
}
