// Stand-in for the Flutter embedding (no Dart VM, no rendering): the type the renderer is passed as
// when platform views are attached. No texture is ever registered here.
package io.flutter.view;

public interface TextureRegistry {
}
