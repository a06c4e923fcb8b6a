// Stand-in for the Flutter embedding (no Dart VM, no rendering): the TextureView child of a
// FlutterView in texture mode. It only keeps the Surface it is given.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.Surface;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {
    private Surface renderSurface;

    public FlutterTextureView(Context context) {
        super(context);
    }

    public void setRenderSurface(Surface renderSurface) {
        this.renderSurface = renderSurface;
    }
}
