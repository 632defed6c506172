// Stand-in for the Flutter push plugin's Android class (outside code that no registry here serves):
// attached to an engine, it opens its channel there and caches it under the binding's id.
package com.jiguang.jpush;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ConcurrentHashMap;

public class JPushPlugin {
    public static final ConcurrentHashMap<String, MethodChannel> bindingChannelCache = new ConcurrentHashMap<>();

    public void onAttachedToEngine(BinaryMessenger messenger) {
        bindingChannelCache.put(String.valueOf(System.identityHashCode(messenger)), new MethodChannel(messenger, "jpush"));
    }
}
