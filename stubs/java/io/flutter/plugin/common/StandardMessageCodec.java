// Stand-in for Flutter's embedding (not served by any registry): no encoding, messages pass as they are.
package io.flutter.plugin.common;

/**
 * Lacks the encode and decode methods of Flutter's codec.
 */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
