package cn.jiguang.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConfigStore {
    /** The stored value of the item, or its default when nothing is stored under its key. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, ConfigItem<T> item) {
        Object stored = prefs(context, item).getAll().get(item.key);
        return stored == null ? item.defaultValue : (T) stored;
    }

    public static void put(Context context, ConfigItem<?>... items) {
        for (ConfigItem<?> item : items) {
            SharedPreferences.Editor editor = prefs(context, item).edit();
            Object value = item.value;
            if (value instanceof Boolean) {
                editor.putBoolean(item.key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(item.key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(item.key, (Long) value);
            } else {
                editor.putString(item.key, String.valueOf(value));
            }
            editor.apply();
        }
    }

    private static SharedPreferences prefs(Context context, ConfigItem<?> item) {
        return context.getSharedPreferences(item.storageName, Context.MODE_PRIVATE);
    }
}
