// Stand-in for the Flutter push plugin's helper (outside code that no registry here serves): it holds
// the notifications that arrive before Dart is ready and sends them to Dart through its channel.
package com.jiguang.jpush;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JPushHelper {
    private static final JPushHelper instance = new JPushHelper();

    private final List<Map<String, Object>> heldNotifications = new ArrayList<>();
    private MethodChannel channel;
    private String bindingId;
    private Context context;
    private boolean dartIsReady;

    public static JPushHelper getInstance() {
        return instance;
    }

    public synchronized void setMethodChannel(MethodChannel channel, String bindingId) {
        this.channel = channel;
        this.bindingId = bindingId;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setDartIsReady(boolean ready) {
        dartIsReady = ready;
    }

    /** A notification that arrived: sent at once when Dart is ready and a channel is set, else held. */
    public synchronized void onNotificationArrived(Map<String, Object> notification) {
        heldNotifications.add(notification);
        dispatchNotification();
    }

    public synchronized void dispatchNotification() {
        if (!dartIsReady || channel == null) {
            return;
        }
        for (Map<String, Object> notification : heldNotifications) {
            channel.invokeMethod("onReceiveNotification", notification);
        }
        heldNotifications.clear();
    }
}
