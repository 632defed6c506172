package cn.jiguang.version;

public final class SdkVersion {
    public static final String versionName = "1.0.0";
    public static final int versionCode = 100;
}
