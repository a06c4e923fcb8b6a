// Stand-in for the Flutter embedding (no Dart VM, no rendering): nothing is ever drawn. It only
// keeps the surface it is told to render to, and has no frame to hand out.
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private Surface surface;

    /** Keeps surface as the render target; keepCurrentSurface changes nothing when nothing draws. */
    public void startRenderingToSurface(Surface surface, boolean keepCurrentSurface) {
        this.surface = surface;
    }

    /** The last rendered frame; null, since no frame is ever rendered. */
    public Bitmap getBitmap() {
        return null;
    }
}
