// Stand-in for Flutter's embedding (not served by any registry): a named channel whose messages go to the messenger as they are.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        // Sent unencoded; Flutter's encodes with the codec first.
        messenger.send(name, message);
    }
}
