// Stand-in for Flutter's embedding (not served by any registry): messages pass as they are, with no encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message);

    /**
     * Flutter's takes a BinaryMessageHandler here.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
