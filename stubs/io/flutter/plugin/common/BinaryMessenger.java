// Stand-in for the Flutter engine's BinaryMessenger: it keeps each channel's handler and records
// what Java invokes towards Dart, as "channel method arguments" lines.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<String> sent = new ArrayList<>();

    /**
     * Only records a text line, where Flutter would encode the call and send it to Dart.
     */
    public synchronized void send(String channel, String method, Object arguments) {
        sent.add(channel + " " + method + " " + arguments);
    }

    /** Delivers a call from the Dart side to the channel's handler. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
