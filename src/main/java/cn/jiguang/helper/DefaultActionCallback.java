package cn.jiguang.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.jiguang.commons.event.ActionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the events that JCommonHelper sends, from Android and from the state that the sync,
 * register and login events keep. A read that Android refuses answers null.
 */
public class DefaultActionCallback implements ActionCallback {

    /** Names and data keys of getDeviceInfo; the first DEVICE_ID_COUNT are the device's ids. */
    private static final String[] DEVICE_INFO_NAMES = {"android_id", "imei", "mac", "brand", "model",
            "manufacturer", "fingerprint", "os_version", "product", "resolution", "screen_size", "language",
            "time_zone", "rom_version", "baseband", "network_type", "network_operator"};
    private static final int[] DEVICE_INFO_KEYS = {1001, 2004, 1010, 1002, 1013, 1011, 1007, 1014, 1015, 1017,
            1020, 1009, 1026, 1019, 2001, 1504, 1506};
    private static final int DEVICE_ID_COUNT = 3;
    private static final String[] SU_FOLDERS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};

    private final Bundle state = new Bundle();
    private final JSONArray actions = new JSONArray();
    private final Map<Integer, List<String>> appLists = new HashMap<>();

    @Override
    public synchronized Object onAction(Context context, int eventId, String actionName, Bundle bundle, Object... args) {
        try {
            switch (eventId) {
                case 10: // init
                case 11: // sync
                case 12: // register
                case 13: // login
                case 15: // si
                case 16: // cm
                    if (bundle != null) {
                        state.putAll(bundle);
                    }
                    return null;
                case 14:
                    return getData(context, (Integer) args[0]);
                case 17:
                    return getPackageInfo(context, (String) args[0], (Integer) args[1]);
                case 18:
                    return isConfigEnable(args);
                case 19:
                    return getLastLocation(context);
                case 20:
                    return getAppList(context, false, 0);
                case 21:
                    return getDeviceInfo(context, (Boolean) args[0]);
                case 22:
                    return getAppList(context, (Boolean) args[0], (Integer) args[1]);
                case 24:
                    String config = state.getString(String.valueOf(args[0]));
                    return config == null ? null : new JSONObject(config);
                case 25:
                    keepAction(actionName, bundle, args);
                    return null;
                case 26:
                    return keepAction(actionName, bundle, args);
                case 27:
                    return getChargingStatus(context);
                default:
                    return null;
            }
        } catch (SecurityException | JSONException e) {
            return null;
        }
    }

    private Object getData(Context context, int key) {
        DisplayMetrics metrics;
        try {
            switch (key) {
                case 1001:
                    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                case 1002:
                    return Build.BRAND;
                case 1007:
                    return Build.FINGERPRINT;
                case 1009:
                    return Locale.getDefault().getLanguage();
                case 1010:
                    return getWifiInfo(context).getMacAddress();
                case 1011:
                    return Build.MANUFACTURER;
                case 1013:
                    return Build.MODEL;
                case 1014:
                    return Build.VERSION.RELEASE;
                case 1015:
                    return Build.PRODUCT;
                case 1017:
                    metrics = context.getResources().getDisplayMetrics();
                    return metrics.widthPixels + "*" + metrics.heightPixels;
                case 1019:
                    return Build.DISPLAY;
                case 1020:
                    metrics = context.getResources().getDisplayMetrics();
                    double inches = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
                    return String.format(Locale.US, "%.1f", inches);
                case 1022:
                    return actions;
                case 1026:
                    return TimeZone.getDefault().getID();
                case 1029:
                    return putDeviceData(context, new JSONObject(), 0, DEVICE_ID_COUNT);
                case 1032:
                    return String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
                case 1504:
                    NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
                    return network == null ? null : String.valueOf(network.getType());
                case 1506:
                    return getTelephony(context).getNetworkOperator();
                case 1601:
                    return getWifiInfo(context).getBSSID();
                case 1608:
                    return getWifiInfo(context).getSSID();
                case 2001:
                    return Build.getRadioVersion();
                case 2004:
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? getTelephony(context).getImei() : getTelephony(context).getDeviceId();
                case 2005:
                    return getTelephony(context).getSubscriberId();
                case 2500:
                    for (String folder : SU_FOLDERS) {
                        if (new File(folder + "su").exists()) {
                            return true;
                        }
                    }
                    return false;
                default:
                    // 1900 OAID and 1901 GAID come from ad-id services, which answer nothing here.
                    return null;
            }
        } catch (SecurityException | JSONException e) {
            return null;
        }
    }

    private JSONObject putDeviceData(Context context, JSONObject info, int from, int to) throws JSONException {
        for (int i = from; i < to; i++) {
            info.put(DEVICE_INFO_NAMES[i], getData(context, DEVICE_INFO_KEYS[i]));
        }
        return info;
    }

    private JSONObject getDeviceInfo(Context context, boolean excludeSpecial) throws JSONException {
        return putDeviceData(context, new JSONObject(), excludeSpecial ? DEVICE_ID_COUNT : 0, DEVICE_INFO_KEYS.length);
    }

    private static WifiInfo getWifiInfo(Context context) {
        return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Type 0 lists every installed package, 1 those without FLAG_SYSTEM, 2 those with it. */
    private List<String> getAppList(Context context, boolean fromCache, int type) {
        List<String> cached = appLists.get(type);
        if (fromCache && cached != null) {
            return cached;
        }
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            boolean system = info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (type == 0 || (type == 1 && !system) || (type == 2 && system)) {
                names.add(info.packageName);
            }
        }
        appLists.put(type, names);
        return names;
    }

    /**
     * args: code, then the init, auth, connected, foreground and login flags. Each true flag asks
     * for its state to hold; a code kept under disableDataKey is never enabled.
     */
    private boolean isConfigEnable(Object[] args) {
        int[] disabled = state.getIntArray(JCommonHelper.disableDataKey);
        if (disabled != null) {
            for (int code : disabled) {
                if (code == (Integer) args[0]) {
                    return false;
                }
            }
        }
        return (!(Boolean) args[1] || state.getInt("init_state") != 0)
                && (!(Boolean) args[2] || state.getBoolean("auth"))
                && (!(Boolean) args[3] || state.getBoolean("connected"))
                && (!(Boolean) args[4] || state.getBoolean("isForeground"))
                && (!(Boolean) args[5] || state.containsKey("serverTime"));
    }

    private static Bundle getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            return null;
        }
        Bundle gps = new Bundle();
        gps.putDouble("latitude", newest.getLatitude());
        gps.putDouble("longitude", newest.getLongitude());
        gps.putLong("time", newest.getTime());
        return gps;
    }

    private JSONObject keepAction(String actionName, Bundle bundle, Object[] args) throws JSONException {
        JSONObject action = new JSONObject();
        action.put("name", actionName);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                action.put(key, JSONObject.wrap(bundle.get(key)));
            }
        }
        action.put("args", new JSONArray(args));
        actions.put(action);
        return action;
    }

    private static JSONObject getChargingStatus(Context context) throws JSONException {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        JSONObject charging = new JSONObject();
        charging.put("isCharging", status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        charging.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        return charging;
    }
}
