// Stand-in for the Flutter embedding (no Dart VM, no rendering): which kind of view a FlutterView
// would draw into. Nothing is drawn either way.
package io.flutter.embedding.android;

public enum RenderMode {
    surface,
    texture
}
