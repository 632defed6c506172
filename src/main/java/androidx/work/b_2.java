package androidx.work;

import android.util.Log;

public final class b_2 {
    /** Appends the error's message to the builder and logs the whole as a warning under tag. */
    public static void r(Throwable e, StringBuilder message, String tag) {
        message.append(e.getMessage());
        Log.w(tag, message.toString());
    }
}
