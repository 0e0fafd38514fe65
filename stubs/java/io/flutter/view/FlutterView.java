// Stand-in for Flutter's engine view (not served by any registry): it keeps each channel's handler and every message sent,
// and lets the Dart side (tests, the start run) call a method channel with invoke and read a message channel with sent.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterView extends View implements BinaryMessenger {
    /** What invoke returns when the handler answered notImplemented. */
    public static final Object NOT_IMPLEMENTED = new Object();

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> messages = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    @Override
    public synchronized void send(String channel, Object message) {
        // Only stored for sent to read; Flutter's send passes the bytes to Dart.
        messages.computeIfAbsent(channel, c -> new ArrayList<>()).add(message);
    }

    @Override
    public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // Flutter's takes a BinaryMessageHandler, not a method-call handler.
        handlers.put(channel, handler);
    }

    public Object invoke(String channel, String method, Object arguments) {
        Object[] answer = new Object[1];
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    public synchronized List<Object> sent(String channel) {
        return new ArrayList<>(messages.getOrDefault(channel, new ArrayList<>()));
    }
}
