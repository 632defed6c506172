/*
 * Gives the rest of the program typed access to one event dispatcher. Each helper packs its inputs
 * into a numeric event id, an optional action name, an optional Bundle and extra arguments, and
 * sends them through ServiceBridge. It then checks the type of the returned Object and falls back
 * to null, "", "0*0", "0", false or a caller default when the type does not match or anything is
 * thrown. initServerConfig registers DefaultActionCallback and sends event 10 once per process,
 * provided the app key is non-empty. DataCollectorApi is a process-wide singleton that picks
 * between the plain and flagged data paths from a persisted boolean.
 */
package cn.jiguang.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.app.AppKeyUtil;
import cn.jiguang.app.StorageNameUtil;
import cn.jiguang.commons.event.ActionCallback;
import cn.jiguang.commons.event.EventDispatcher;
import cn.jiguang.log.Logger;
import cn.jiguang.storage.ConfigItem;
import cn.jiguang.storage.ConfigStore;
import cn.jiguang.version.SdkVersion;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state: five public key strings and the one-shot init flag. Most public methods
 * catch Throwable themselves, so a failing dispatcher shows up as a default value plus a warning
 * log rather than an exception.
 */
public class JCommonHelper {

    /**
     * These key constants are public, non-final statics; only channelKey is read in the code
     * shown, as the Bundle key in syncChannel.
     */
    public static String disableDataKey = "DISABLE_DATA";
    public static String enableDataKey = "ENABLE_DATA";
    public static String channelKey = "KEY_CHANNEL";
    public static String platformTypeKey = "KEY_PLATFORM_TYPE";
    public static String platformRegIdKey = "KEY_PLATFORM_REGID";
    /**
     * Guards initServerConfig so that the callback registration and event 10 happen at most once
     * per process. It is never reset in the code shown.
     */
    private static AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Forwards numbered events, with an optional action name, bundle and arguments, to the common event dispatcher.
     */
    public static class ServiceBridge {
        /**
         * The only bridge entry that forwards a Context. Within this class it is used only for the
         * init event 10.
         */
        public static Object invokeWithContext(Context ctx, int eventId, String eventName, Bundle extra, Object... args) {
            Logger.d("JCommonHelper", "onEvent c: " + eventId + ", action:" + eventName);
            return EventDispatcher.onEvent(ctx, eventId, eventName, extra, args);
        }

        /**
         * Context-free route that every other helper uses. Exceptions from EventDispatcher are not
         * caught here; each caller wraps the call in its own try/catch.
         */
        public static Object invoke(int eventId, String eventName, Bundle extra, Object... args) {
            Logger.d("JCommonHelper", "onEvent: " + eventId + ", action:" + eventName);
            return EventDispatcher.onEvent(eventId, eventName, extra, args);
        }

        /**
         * Registers the callback with the dispatcher directly. The private outer addCallback adds
         * the exception guard around it.
         */
        public static void addCallback(ActionCallback callback) {
            EventDispatcher.addCallback(callback);
        }
    }

    // No-op.
    public static void placeholder(String channel) {
    }

    // Always returns 0.
    public static long getLongOrZero(String logTag) {
        return 0L;
    }

    /**
     * The parameter shadows the static channelKey field. The action name sent with event 25 is
     * therefore whatever the caller passes, not "KEY_CHANNEL".
     */
    public static void sendAction(String channelKey, Bundle bundle) {
        try {
            ServiceBridge.invoke(25, channelKey, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in sendAction: " + e.getMessage());
        }
    }

    /**
     * Thin guard around ServiceBridge.addCallback that logs and swallows any Throwable. Only
     * initServerConfig calls it.
     */
    private static void addCallback(ActionCallback lAction) {
        try {
            ServiceBridge.addCallback(lAction);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in addCallback: " + e.getMessage());
        }
    }

    /**
     * Preconditions: the app key must be non-empty, and only the first call that passes that check
     * does any work. A call with an empty key returns before the flag is set, so a later call with
     * a valid key still initialises.
     */
    public static void initServerConfig(Context context) {
        try {
            Logger.d("JCommonHelper", "initServerConfig");
            String appKey = AppKeyUtil.getAppKey(context);
            // An empty or null key returns without touching the flag, so the init can be retried
            // once the key is available.
            if (TextUtils.isEmpty(appKey)) {
                Logger.w("JCommonHelper", "initServerConfig appKey: " + appKey);
                return;
            }
            if (initialized.get()) {
                return;
            }
            // The flag is set before the callback and the dispatch run. A failure in either still
            // leaves the helper marked as initialised, and later calls return immediately.
            initialized.set(true);
            // The callback is registered before event 10 is sent, so it is already in place when
            // the init event is dispatched.
            addCallback(new DefaultActionCallback());
            initServerConfigInternal(context, appKey, SdkVersion.versionName, SdkVersion.versionCode);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in initServerConfig: " + e.getMessage());
        }
    }

    /**
     * Builds the init payload with three keys: appKey, jversion_name and jversion. It sends them
     * as event 10 with a null action name. Its own catch logs "Exception in init".
     */
    private static void initServerConfigInternal(Context context, String appKey, String jversionName, int jversion) {
        try {
            Logger.d("JCommonHelper", "initServerConfig imp");
            Bundle bundle = new Bundle();
            bundle.putString("appKey", appKey);
            bundle.putString("jversion_name", jversionName);
            bundle.putInt("jversion", jversion);
            ServiceBridge.invokeWithContext(context, 10, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in init: " + e.getMessage());
        }
    }

    /**
     * Same as getDeviceInfo(false), so special fields are not excluded.
     */
    public static JSONObject getDeviceInfoDefault() {
        return getDeviceInfo(false);
    }

    /**
     * Sends event 21 with the boolean as the only extra argument. A non-JSONObject result,
     * including null, or any Throwable gives null.
     */
    public static JSONObject getDeviceInfo(boolean isExcludeSpecialField) {
        try {
            Object result = ServiceBridge.invoke(21, null, null, isExcludeSpecialField);
            if (result instanceof JSONObject) {
                Logger.d("JCommonHelper", "getDeviceInfo: " + result);
                return (JSONObject) result;
            } else {
                Logger.w("JCommonHelper", "getDeviceInfo() returned non-JSONObject object: " + result);
                return null;
            }
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getDeviceInfo: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads through event 14 with key 1022, the same shape as getData(1022), but it returns only a
     * JSONArray. Null, any other type or a Throwable all give null.
     */
    public static JSONArray getActionArray() {
        try {
            Object result = ServiceBridge.invoke(14, null, null, 1022);
            if (result == null) {
                return null;
            }
            if (result instanceof JSONArray) {
                return (JSONArray) result;
            }
            return null;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in sendAction: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the caller's Bundle unchanged as event 11. The same event also carries the foreground,
     * auth, connected, channel and init_state updates below, each under its own key.
     */
    public static void syncUserConfig(Bundle bundle) {
        try {
            Logger.d("JCommonHelper", "syncUserConfig");
            ServiceBridge.invoke(11, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in syncUserConfig: " + e.getMessage());
        }
    }

    /**
     * Sends a Bundle with the single boolean key "isForeground" as event 11.
     */
    public static void syncForegroundState(boolean isForeground) {
        try {
            Logger.d("JCommonHelper", "syncForegroundState");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isForeground", isForeground);
            ServiceBridge.invoke(11, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in syncForegroundState: " + e.getMessage());
        }
    }

    /**
     * Same event 11 path with the key "auth". It does not log at debug level before sending.
     */
    public static void syncAuthState(boolean success) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("auth", success);
            ServiceBridge.invoke(11, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in syncAuthState: " + e.getMessage());
        }
    }

    /**
     * Same event 11 path with the key "connected".
     */
    public static void syncConnectedState(boolean isSuccessed) {
        try {
            Logger.d("JCommonHelper", "syncConnectedState");
            Bundle bundle = new Bundle();
            bundle.putBoolean("connected", isSuccessed);
            ServiceBridge.invoke(11, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in syncConnectedState: " + e.getMessage());
        }
    }

    /**
     * Sends the server timestamp under "serverTime" as event 13. The value is passed through
     * unchanged.
     */
    public static void onLogin(long serverSyncTimestamp) {
        try {
            Logger.d("JCommonHelper", "onLogin");
            Bundle bundle = new Bundle();
            bundle.putLong("serverTime", serverSyncTimestamp);
            ServiceBridge.invoke(13, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in onLogin: " + e.getMessage());
        }
    }

    /**
     * Sends event 12 with three keys: uin goes under "uid", regId under "regId" and sid under
     * "password".
     */
    public static void onRegister(long uin, String sid, String regId) {
        try {
            Logger.d("JCommonHelper", "onRegister");
            Bundle bundle = new Bundle();
            bundle.putLong("uid", uin);
            bundle.putString("regId", regId);
            bundle.putString("password", sid);
            ServiceBridge.invoke(12, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in onRegister: " + e.getMessage());
        }
    }

    /**
     * Reads key 1029 through getData and keeps only a JSONObject. A null or differently typed
     * result is logged and gives null.
     */
    public static JSONObject getNcidBox() {
        try {
            Object result = getData(1029);
            if (result instanceof JSONObject) {
                return (JSONObject) result;
            }
            Logger.w("JCommonHelper", "getNcidBox() returned non-JSONObject object: " + result);
            return null;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getNcidBox: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends event 14 with the key and a boolean as extra arguments. The *Api readers in
     * DataCollectorApi, getModel and getManufacturerApi call it with true.
     */
    public static Object getDataWithFlag(int key, boolean withFlag) {
        try {
            return ServiceBridge.invoke(14, null, null, key, withFlag);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getData: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends event 14 with only the key, without the boolean that getDataWithFlag adds. Most device
     * readers below go through this method and then check the type.
     */
    public static Object getData(int key) {
        try {
            return ServiceBridge.invoke(14, null, null, key);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getData: " + e.getMessage());
            return null;
        }
    }

    /**
     * A string result is returned as is, even when empty. Any other result or a Throwable gives
     * "".
     */
    public static String getAndroidId() {
        try {
            Object result = getData(1001);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getAndroidId() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getAndroidId: " + e.getMessage());
            return "";
        }
    }

    public static String getBrand() {
        try {
            Object result = getData(1002);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getBrand() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getBrand: " + e.getMessage());
            return "";
        }
    }

    /**
     * A Boolean result from key 2500 is unboxed. Any other type, including null, is logged and
     * reported as false.
     */
    public static boolean getRootState() {
        try {
            Object result = getData(2500);
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            Logger.w("JCommonHelper", "getRootState() returned non-Boolean object: " + result);
            return false;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getRootState: " + e.getMessage());
            return false;
        }
    }

    /**
     * Uses the flagged lookup getDataWithFlag(1013, true), while getModelName uses the unflagged
     * getData(1013). Both log under the getModel name.
     */
    public static String getModel() {
        try {
            // Example: if the dispatcher returns the String "X1", that string is returned; if it
            // returns null, the warning logs "null" and the method returns "".
            Object result = getDataWithFlag(1013, true);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getModel() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getModel: " + e.getMessage());
            return "";
        }
    }

    public static String getModelName() {
        try {
            Object result = getData(1013);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getModel() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getModel: " + e.getMessage());
            return "";
        }
    }

    public static String getManufacturer() {
        try {
            Object result = getData(1011);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getManufacturer() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getManufacturer: " + e.getMessage());
            return "";
        }
    }

    /**
     * Flagged counterpart of getManufacturer: key 1011 with true.
     */
    public static String getManufacturerApi() {
        try {
            Object result = getDataWithFlag(1011, true);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getManufacturerApi() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getManufacturerApi: " + e.getMessage());
            return "";
        }
    }

    public static String getFingerprint() {
        try {
            Object result = getData(1007);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getFingerprint() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getFingerprint: " + e.getMessage());
            return "";
        }
    }

    public static String getOsVersionName() {
        try {
            Object result = getData(1014);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getOsVersionName() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getOsVersionName: " + e.getMessage());
            return "";
        }
    }

    public static String getProduct() {
        try {
            Object result = getData(1015);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getProduct() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getProduct: " + e.getMessage());
            return "";
        }
    }

    /**
     * Key 1017. A non-string result gives "0*0" rather than "", so callers always receive a string
     * in that shape.
     */
    public static String getResolution() {
        try {
            Object result = getData(1017);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getResolution() returned non-String object: " + result);
            return "0*0";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getResolution: " + e.getMessage());
            return "0*0";
        }
    }

    /**
     * Key 1020. A non-string result falls back to "0".
     */
    public static String getScreenSize() {
        try {
            Object result = getData(1020);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getScreenSize() returned non-String object: " + result);
            return "0";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getScreenSize: " + e.getMessage());
            return "0";
        }
    }

    public static String getMac() {
        try {
            Object result = getData(1010);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getMac() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getMac: " + e.getMessage());
            return "";
        }
    }

    /**
     * Uses "" as the fallback for getImei.
     */
    public static String getImeiDefault() {
        return getImei("");
    }

    /**
     * The caller chooses the fallback. Both the wrong-type branch and the Throwable branch return
     * defaultValue unchanged, even if it is null.
     */
    public static String getImei(String defaultValue) {
        try {
            Object result = getData(2004);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getImei() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getImei: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Key 2005. It has the same fallback rule as getImei.
     */
    public static String getImsi(String defaultValue) {
        try {
            Object result = getData(2005);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getImsi() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getImsi: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Uses "" as the fallback for getFirstBoot.
     */
    public static String getFirstBootDefault() {
        return getFirstBoot("");
    }

    public static String getFirstBoot(String defaultValue) {
        try {
            Object result = getData(1032);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getFirstBoot() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getFirstBoot: " + e.getMessage());
            return defaultValue;
        }
    }

    public static String getLanguage() {
        try {
            Object result = getData(1009);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getLanguage() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getLanguage: " + e.getMessage());
            return "";
        }
    }

    public static String getTimeZone() {
        try {
            Object result = getData(1026);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getTimeZone() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getTimeZone: " + e.getMessage());
            return "";
        }
    }

    public static String getBaseBand() {
        try {
            Object result = getData(2001);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getBaseBand() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getBaseBand: " + e.getMessage());
            return "";
        }
    }

    /**
     * Uses "" as the fallback for getNetworkOperator.
     */
    public static String getNetworkOperatorDefault() {
        return getNetworkOperator("");
    }

    public static String getNetworkOperator(String defaultValue) {
        try {
            Object result = getData(1506);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getNetworkOperator() returned non-String object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getNetworkOperator: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Parses the string from getIntNetworkType. When the lookup fails, the fallback "-1" is parsed
     * to -1. This wrapper has no try/catch of its own.
     */
    public static int getIntNetworkTypeDefault() {
        return Integer.parseInt(getIntNetworkType("-1"));
    }

    /**
     * Key 1504. Only a String result passes; an Integer result would fall to defaultValue.
     */
    public static String getIntNetworkType(String defaultValue) {
        try {
            Object result = getData(1504);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getIntNetworkType() returned non-Integer object: " + result);
            return defaultValue;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getIntNetworkType: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Example traces: {"isCharging":false} gives -1. {"isCharging":true,"plugged":2} gives 2.
     * {"isCharging":true} with no plugged field gives -1. A non-JSONObject result gives
     * defaultValue.
     */
    public static int getChargedStatus(int defaultValue) {
        try {
            Object result = ServiceBridge.invoke(27, null, null);
            if (result instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) result;
                // optBoolean returns false when the field is missing, so a JSONObject without
                // "isCharging" takes the not-charging branch and returns -1.
                boolean isCharging = jsonObject.optBoolean("isCharging");
                if (!isCharging) {
                    return -1;
                } else {
                    // -1 is also returned here when "plugged" is missing. Callers therefore cannot
                    // tell "not charging" from "charging, source unknown".
                    return jsonObject.optInt("plugged", -1);
                }
            } else {
                // defaultValue is reached only when the dispatcher result is not a JSONObject. It
                // is not used for missing fields.
                Logger.w("JCommonHelper", "getChargedStatus() returned non-Integer object: " + result);
                return defaultValue;
            }
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getChargedStatus: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Key 1608. A non-string result falls back to "".
     */
    public static String getLocalSsid() {
        try {
            Object result = getData(1608);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getLocalSsid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getLocalSsid: " + e.getMessage());
            return "";
        }
    }

    /**
     * Key 1601, with the same "" fallback.
     */
    public static String getLocalBssid() {
        try {
            Object result = getData(1601);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getLocalBssid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getLocalBssid: " + e.getMessage());
            return "";
        }
    }

    /**
     * Sends event 19 with false as the only extra argument. A non-Bundle result or a Throwable
     * gives null.
     */
    public static Bundle getGps() {
        try {
            Object result = ServiceBridge.invoke(19, null, null, false);
            if (result instanceof Bundle) {
                return (Bundle) result;
            }
            Logger.w("JCommonHelper", "getGps() returned non-Bundle object: " + result);
            return null;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getGps: " + e.getMessage());
            return null;
        }
    }

    public static String getRomVersion() {
        try {
            Object result = getData(1019);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getRomVersion() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getRomVersion: " + e.getMessage());
            return "";
        }
    }

    /**
     * Key 1900, with the same "" fallback as the other string readers.
     */
    public static String getOaid() {
        try {
            Object result = getData(1900);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getOaid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getOaid: " + e.getMessage());
            return "";
        }
    }

    /**
     * Key 1901, with the same "" fallback.
     */
    public static String getGaid() {
        try {
            Object result = getData(1901);
            if (result instanceof String) {
                return (String) result;
            }
            Logger.w("JCommonHelper", "getGaid() returned non-String object: " + result);
            return "";
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getGaid: " + e.getMessage());
            return "";
        }
    }

    /**
     * Sends event 24 with the key. There is no instanceof check: a null result is returned as
     * null, and another type throws ClassCastException, which the catch turns into null.
     */
    public static JSONObject getConfig(int key) {
        try {
            Object result = ServiceBridge.invoke(24, null, null, key);
            JSONObject jsonObject = (JSONObject) result;
            Logger.d("JCommonHelper", "getConfig: " + jsonObject);
            return jsonObject;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getConfig: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the "sc" field of the config. A missing config gives 0. A present config without "sc"
     * also gives 0, because optLong defaults to 0.
     */
    public static long getConfigSc(int key) {
        JSONObject config = getConfig(key);
        if (config != null) {
            return config.optLong("sc");
        }
        return 0L;
    }

    /**
     * Sends event 20 with no arguments. Any List passes the check, and its element type is not
     * verified before the unchecked cast to List<String>.
     */
    public static List<String> getAppPackageNames() {
        try {
            Object result = ServiceBridge.invoke(20, null, null);
            if (result instanceof List) {
                return (List<String>) result;
            } else {
                Logger.w("JCommonHelper", "getAppPackageNames() returned non-List object: " + result);
                return null;
            }
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getAppPackageNames: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends event 22 with the cache flag and the type. A null result, a non-List result or a
     * Throwable all give null.
     */
    public static List<String> getAppListFiltered(boolean bCache, int inType) {
        try {
            Object result = ServiceBridge.invoke(22, null, null, bCache, inType);
            if (result == null) {
                return null;
            }
            if (result instanceof List) {
                return (List<String>) result;
            }
            return null;
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getAppList: " + e.getMessage());
            return null;
        }
    }

    /**
     * Always passes bCache = false to getAppListFiltered.
     */
    public static List<String> getAppList(int inType) {
        return getAppListFiltered(false, inType);
    }

    /**
     * Sends event 17 with the package name and flag. A result that is not a PackageInfo throws
     * ClassCastException inside the try, and the method returns null.
     */
    public static PackageInfo getPackageInfo(String pkgName, int flag) {
        try {
            return (PackageInfo) ServiceBridge.invoke(17, null, null, pkgName, flag);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in getPackageInfo: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends event 26, passing the varargs through as they are, and returns the raw result without
     * any type check.
     */
    public static Object invokeAction(Bundle params, Object... args) {
        try {
            return ServiceBridge.invoke(26, null, params, args);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in sendAction: " + e.getMessage());
            return null;
        }
    }

    /**
     * Forwards the Bundle as event 15 and ignores the result.
     */
    public static void syncSi(Bundle bundle) {
        try {
            Logger.d("JCommonHelper", "si");
            ServiceBridge.invoke(15, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in si: " + e.getMessage());
        }
    }

    /**
     * Forwards the Bundle as event 16 and ignores the result.
     */
    public static void syncCm(Bundle bundle) {
        try {
            Logger.d("JCommonHelper", "cm");
            ServiceBridge.invoke(16, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in cm: " + e.getMessage());
        }
    }

    /**
     * The five booleans are forwarded, in order, after configCode as extra arguments to event 18.
     * Only a Boolean result is honoured; null, another type or a Throwable all give false.
     */
    @SuppressLint("DefaultLocale")
    public static boolean isConfigEnable(int configCode, boolean initState, boolean authState, boolean connectedState, boolean fgState, boolean onLogin) {
        try {
            Logger.d("JCommonHelper", String.format(
                    "Checking isConfigEnable, params: configId=%d, useUserConfig=%b, useRegisterPro=%b, useForeground=%b, useMethodFrq=%b, useMethodCount=%b",
                    configCode, initState, authState, connectedState, fgState, onLogin));
            // The argument order must match what the event 18 handler expects: code, then the five
            // flags in their declared order.
            Object result = ServiceBridge.invoke(18, null, null, configCode, initState, authState, connectedState, fgState, onLogin);
            if (result instanceof Boolean) {
                boolean enabled = (Boolean) result;
                Logger.d("JCommonHelper", "isConfigEnable result: " + enabled);
                return enabled;
            } else {
                Logger.w("JCommonHelper", "isConfigEnable returned non-Boolean: " + result);
                return false;
            }
        } catch (Throwable e) {
            Logger.w("JCommonHelper", String.format(
                    "Exception in isConfigEnable (configId=%d): %s",
                    configCode, e.getMessage()));
            return false;
        }
    }

    /**
     * Example: isConfigEnableDefault(5) goes to isConfigEnabledBasic(5, true), which calls
     * isConfigEnable(5, true, true, false, false, false).
     */
    public static boolean isConfigEnableDefault(int configCode) {
        return isConfigEnabledBasic(configCode, true);
    }

    /**
     * Fixes authState to true and the last three flags to false. Only initState comes from the
     * caller.
     */
    public static boolean isConfigEnabledBasic(int code, boolean initState) {
        return isConfigEnable(code, initState, true, false,false, false);
    }

    /**
     * Like isConfigEnabledBasic, but connectedState is also true.
     */
    public static boolean isConfigEnabledForeground(int code, boolean initState) {
        return isConfigEnable(code, initState, true, true,false, false);
    }

    /**
     * Identical to isConfigEnableDefault: both delegate to isConfigEnabledBasic with initState
     * true.
     */
    public static boolean isConfigEnabledDefault(int code) {
        return isConfigEnabledBasic(code, true);
    }


    /**
     * Puts the channel under the value of the static channelKey field, "KEY_CHANNEL" unless it has
     * been reassigned, and sends it on event 11.
     */
    public static void syncChannel(String channel) {
        try {
            Logger.d("JCommonHelper", "syncChannel");
            Bundle bundle = new Bundle();
            bundle.putString(channelKey, channel);
            ServiceBridge.invoke(11, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCommonHelper", "Exception in syncChannel: " + e.getMessage());
        }
    }

    /**
     * Sends the int under "init_state" on event 11. Unlike the other sync methods, it does not log
     * on failure.
     */
    public static void syncInitState(int state) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("init_state", state);
            ServiceBridge.invoke(11, null, bundle);
        } catch (Throwable e) {
            // Failures are ignored silently.
        }
    }

    /**
     * Reads data either through the configured collectors or directly through the API,
     * depending on a flag persisted in local storage.
     */
    public static class DataCollectorApi {

        /**
         * Mirrors the persisted "load_config" flag. When it is true, reads go through the plain
         * JCommonHelper getters; when it is false, they go through the flagged *Api readers.
         */
        private boolean isConfigControl = false;

        /**
         * volatile makes the double-checked locking in getInstance publish a fully constructed
         * instance to other threads.
         */
        private static volatile DataCollectorApi instance;

        /**
         * Only the Context from the first getInstance call is kept. Contexts passed in later calls
         * are ignored.
         */
        private Context mContext;

        /**
         * Lazy singleton: only the thread that sees null while holding the class lock constructs
         * the instance, so the constructor runs at most once per process.
         */
        public static DataCollectorApi getInstance(Context context) {
            if (instance == null) {
                synchronized (DataCollectorApi.class) {
                    if (instance == null) {
                        instance = new DataCollectorApi(context);
                    }
                }
            }
            return instance;
        }


        /**
         * Reads the persisted flag once, at construction. A value stored afterwards is picked up
         * only through setConfigControl on this same instance.
         */
        private DataCollectorApi(Context context) {
            this.mContext = context;
            isConfigControl = ConfigStore.get(mContext, loadConfigItem(mContext));
            Logger.d("DataCollectorDefaultApi", "isConfigControl:" + isConfigControl);
        }

        /**
         * The key combines a fixed prefix with a suffix from StorageNameUtil, so each storage
         * suffix keeps its own flag. The item name is "load_config" and its default is false.
         */
        private static ConfigItem<Boolean> loadConfigItem(Context context) {
            String storageKey = "cn.jiguang.sdk.common.core_middle_common_" + StorageNameUtil.getSuffix(context);
            return new ConfigItem<>(storageKey, "load_config", false);
        }

        /**
         * Works one way only: it writes true to storage and to the field the first time it is
         * called. Once the flag is set it does nothing, and nothing shown sets the flag back to
         * false.
         */
        public void setConfigControl() {
            Logger.d("DataCollectorDefaultApi", "setConfigControl:" + isConfigControl);
            if (!isConfigControl) {
                ConfigStore.put(mContext, loadConfigItem(mContext).setValue(true));
                isConfigControl = true;
            }
        }

        public boolean isConfigControl() {
            return isConfigControl;
        }

        /**
         * Example: with the flag false, this ends in getDataWithFlag(2001, true); with it true, it
         * ends in getData(2001) through the outer getBaseBand.
         */
        public String getBaseBand() {
            if (isConfigControl) {
                return JCommonHelper.getBaseBand();
            } else {
                Logger.d("DataCollectorDefaultApi", "getBaseBandApi:" + isConfigControl);
                return getBaseBandApi();
            }
        }

        /**
         * Any Throwable is caught, so this never propagates a failure to getBaseBand.
         */
        private static String getBaseBandApi() {
            try {

                Logger.d("DataCollectorDefaultApi", "getBaseBandApi");

                // Passing true selects the flagged form of event 14, the same form used by
                // getModel and getManufacturerApi.
                Object data = JCommonHelper.getDataWithFlag(2001, true);

                if (data instanceof String) {
                    return (String) data;
                } else {
                    Logger.w("DataCollectorDefaultApi", "getBaseBandApi() returned non-String object: " + data);
                    return "";
                }

            } catch (Throwable e) {
                Logger.w("DataCollectorDefaultApi", "Exception in getBaseBandApi: " + e.getMessage());
                return "";
            }
        }

        /**
         * Same switch as getBaseBand: the outer getAndroidId when the flag is set, otherwise the
         * flagged call with true.
         */
        public String getAndroidId() {
            if (isConfigControl) {
                return JCommonHelper.getAndroidId();
            } else {
                return getAndroidIdApi();
            }
        }

        /**
         * Reads key 1001 through the flagged lookup. A non-string result or a Throwable gives "".
         */
        private static String getAndroidIdApi() {
            try {

                Logger.d("DataCollectorDefaultApi", "getAndroidIdApi");

                Object data = JCommonHelper.getDataWithFlag(1001, true);

                if (data instanceof String) {
                    return (String) data;
                } else {
                    Logger.w("DataCollectorDefaultApi", "getAndroidIdApi() returned non-String object: " + data);
                    return "";
                }

            } catch (Throwable e) {
                Logger.w("DataCollectorDefaultApi", "Exception in getAndroidIdApi: " + e.getMessage());
                return "";
            }
        }

        /**
         * Switches on isConfigControl: the outer getResolution when the flag is true, otherwise
         * getResolutionApi. Both fall back to "0*0".
         */
        public String getResolution() {
            if (isConfigControl) {
                return JCommonHelper.getResolution();
            } else {
                Logger.d("DataCollectorDefaultApi", "getResolutionApi:" + isConfigControl);
                return getResolutionApi();
            }
        }

        private static String getResolutionApi() {
            try {

                Logger.d("DataCollectorDefaultApi", "getAndroidIdApi");

                // Key 1017 is the one the outer getResolution reads without the flag.
                Object data = JCommonHelper.getDataWithFlag(1017, true);

                if (data instanceof String) {
                    return (String) data;
                } else {
                    Logger.w("DataCollectorDefaultApi", "getResolutionApi() returned non-String object: " + data);
                    // Uses the same "0*0" fallback as the outer getResolution, so callers see the
                    // same shape whichever path is taken.
                    return "0*0";
                }

            } catch (Throwable e) {
                Logger.w("DataCollectorDefaultApi", "Exception in getResolutionApi: " + e.getMessage());
                return "0*0";
            }
        }
    }
}
