// Stand-in for the Flutter embedding (no Dart VM, no rendering): the link between named channels on
// the native side and the engine's Dart side. The stand-in carries decoded method calls, not bytes;
// the one implementation is DartExecutor (see there for threading and value rules).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a call to the Dart side of a channel; reply gets Dart's answer and may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Installs the native handler for calls Dart makes on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
