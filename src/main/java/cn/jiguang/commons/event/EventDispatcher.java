package cn.jiguang.commons.event;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands numbered events to the registered callbacks in order, with the context of the last
 * context-carrying event, and returns the first non-null answer.
 */
public final class EventDispatcher {
    private static final List<ActionCallback> callbacks = new CopyOnWriteArrayList<>();
    private static volatile Context context;

    public static void addCallback(ActionCallback callback) {
        callbacks.add(callback);
    }

    public static Object onEvent(Context ctx, int eventId, String actionName, Bundle bundle, Object... args) {
        context = ctx.getApplicationContext();
        return onEvent(eventId, actionName, bundle, args);
    }

    public static Object onEvent(int eventId, String actionName, Bundle bundle, Object... args) {
        for (ActionCallback callback : callbacks) {
            Object answer = callback.onAction(context, eventId, actionName, bundle, args);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }
}
