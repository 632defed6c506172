package cn.jiguang.storage;

/** One value in the SharedPreferences named storageName, under key, with its default. */
public class ConfigItem<T> {
    final String storageName;
    final String key;
    final T defaultValue;
    T value;

    public ConfigItem(String storageName, String key, T defaultValue) {
        this.storageName = storageName;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public ConfigItem<T> setValue(T value) {
        this.value = value;
        return this;
    }
}
