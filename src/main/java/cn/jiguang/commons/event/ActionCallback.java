package cn.jiguang.commons.event;

import android.content.Context;
import android.os.Bundle;

public interface ActionCallback {
    /** Answers one event, or returns null to leave it to the next callback. */
    Object onAction(Context context, int eventId, String actionName, Bundle bundle, Object... args);
}
