// Stand-in for the Flutter embedding (no Dart VM, no rendering): no platform view is ever created;
// it only records which host it is attached to. attach replaces an earlier host.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.TextureRegistry;

public class PlatformViewsController {
    private Context context;
    private TextureRegistry textureRegistry;
    private DartExecutor dartExecutor;

    public void attach(Context context, TextureRegistry textureRegistry, DartExecutor dartExecutor) {
        this.context = context;
        this.textureRegistry = textureRegistry;
        this.dartExecutor = dartExecutor;
    }

    public void detach() {
        context = null;
        textureRegistry = null;
        dartExecutor = null;
    }
}
