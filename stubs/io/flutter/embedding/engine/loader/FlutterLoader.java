// Stand-in for the Flutter embedding (no Dart VM, no rendering): there is no compiled Dart bundle,
// so the loader only names the conventional asset folder that a DartEntrypoint points at.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
