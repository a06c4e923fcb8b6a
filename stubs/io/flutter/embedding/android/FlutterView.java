// Stand-in for the Flutter embedding (no Dart VM, no rendering): the view a Flutter page lives in. It
// holds one child to draw into (a FlutterTextureView in texture mode, a SurfaceView in surface mode)
// and knows which engine it is attached to. It draws nothing and forwards no input to Dart.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    private FlutterEngine flutterEngine;

    public FlutterView(Context context, RenderMode renderMode) {
        super(context);
        addView(renderMode == RenderMode.texture ? new FlutterTextureView(context) : new SurfaceView(context),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }

    public boolean isAttachedToFlutterEngine() {
        return flutterEngine != null;
    }
}
