/*
 * Calls the push SDK helper's static methods one after another under Robolectric and prints what
 * each returns, in the order shown. initServerConfig gets the application before anything else.
 * Several queries are printed twice, before and after a change made between them. This applies to
 * isConfigEnabledBasic(7) around the init and auth syncs, and to the DataCollectorApi getters
 * around setConfigControl. Any difference between the two printouts comes from the calls in
 * between.
 */
package example;

import android.app.Application;
import android.os.Bundle;

import cn.jiguang.helper.JCommonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A short example of the push SDK helper, under Robolectric as the Android host: it does a
 * caller's part and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        JCommonHelper.initServerConfig(app);
        print("brand", JCommonHelper.getBrand());
        print("model", JCommonHelper.getModel());
        print("manufacturer", JCommonHelper.getManufacturer());
        print("os version", JCommonHelper.getOsVersionName());
        print("resolution", JCommonHelper.getResolution());
        print("screen size", JCommonHelper.getScreenSize());
        print("language", JCommonHelper.getLanguage());
        print("time zone", JCommonHelper.getTimeZone());
        print("boot time", JCommonHelper.getFirstBootDefault());
        print("root", JCommonHelper.getRootState());
        // The string "refused" is passed as given; the label records that no permission was
        // granted.
        print("imei (no permission)", JCommonHelper.getImei("refused"));
        print("device info without ids", JCommonHelper.getDeviceInfo(true));
        // Passes -2 as the argument exactly as written.
        print("charged status", JCommonHelper.getChargedStatus(-2));
        print("gps", JCommonHelper.getGps());

        // The same query is printed again after the two syncs, so a changed answer comes from
        // them.
        print("isConfigEnabledBasic(7) before syncs", JCommonHelper.isConfigEnabledBasic(7, true));
        JCommonHelper.syncInitState(1);
        JCommonHelper.syncAuthState(true);
        print("isConfigEnabledBasic(7) after syncs", JCommonHelper.isConfigEnabledBasic(7, true));
        Bundle config = new Bundle();
        // Stored under the string "1100" with JSON text as the value; it is read back with the int
        // 1100 just below.
        config.putString("1100", "{\"sc\":30}");
        JCommonHelper.syncUserConfig(config);
        print("getConfig(1100)", JCommonHelper.getConfig(1100));
        print("getConfigSc(1100)", JCommonHelper.getConfigSc(1100));

        Bundle order = new Bundle();
        order.putInt("orderId", 42);
        // The Bundle carries orderId 42, so getActionArray below shows whatever the helper kept
        // from this action.
        JCommonHelper.sendAction("order_accepted", order);
        print("getActionArray", JCommonHelper.getActionArray());
        // Looks up the app's own package with flags 0; a null result would throw here when
        // packageName is read.
        print("getPackageInfo(app)", JCommonHelper.getPackageInfo(app.getPackageName(), 0).packageName);

        JCommonHelper.DataCollectorApi api = JCommonHelper.DataCollectorApi.getInstance(app);
        print("DataCollectorApi.isConfigControl", api.isConfigControl());
        print("DataCollectorApi.getResolution", api.getResolution());
        api.setConfigControl();
        // Both getters are printed again, so any change made by setConfigControl shows up in the
        // printout.
        print("DataCollectorApi.isConfigControl after setConfigControl", api.isConfigControl());
        print("DataCollectorApi.getResolution", api.getResolution());
    }

    private static void print(String name, Object value) {
        // String concatenation prints a null value as "null".
        System.out.println(name + ": " + value);
    }
}
