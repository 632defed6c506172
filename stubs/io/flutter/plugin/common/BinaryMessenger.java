// Stand-in for Flutter's binary messenger, with no codec and no Dart: it keeps each channel's
// handler, so that a caller can play the Dart side, and keeps what native code sends to Dart.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<String> sentToDart = new CopyOnWriteArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler native code registered for the channel, or null: what Dart's calls reach. */
    public MethodChannel.MethodCallHandler getHandler(String channel) {
        // Flutter's BinaryMessenger has no such lookup; there, Dart's calls reach a handler only
        // as encoded messages.
        return handlers.get(channel);
    }

    void send(String channel, MethodCall call) {
        sentToDart.add(channel + " " + call.method + " " + call.arguments);
    }

    /** Each message native code sent to Dart, as "channel method arguments", oldest first. */
    public List<String> getSentToDart() {
        return sentToDart;
    }
}
