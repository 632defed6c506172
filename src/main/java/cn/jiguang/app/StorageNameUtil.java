package cn.jiguang.app;

import android.content.Context;

public final class StorageNameUtil {
    /** The suffix of this app's storage names: its package name, the same on every call. */
    public static String getSuffix(Context context) {
        return context.getPackageName();
    }
}
