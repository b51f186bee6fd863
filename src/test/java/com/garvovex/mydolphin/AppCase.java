package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.garvovex.mydolphin.host.Device;
import com.garvovex.mydolphin.util.Constants;
import com.parse.Parse;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test is one run of the app: afterwards the app's static state is cleared, as a new process
 * starts without it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    private static final String[][] STATICS = {
            {"data.GlobalData", "mInstance"}, {"data.NetworkManager", "networkManager"},
            {"data.NetworkManager", "excldudeList"}, {"data.DolphinDataManager", "mInstance"},
            {"model.RegistrationManager", "mInstance"}, {"util.Analytics", "mInstance"},
            {"analytics.TrackerManager", "mInstance"}, {"views.DialogFactory", "mInstance"},
            {"model.FeaturesValidationManager", "mInstance"}, {"model.data.ParametersData", "mInstance"},
            {"model.BluetoothLeService", "mThis"}, {"model.BluetoothLeService", "mBluetoothGatt"},
            {"model.BLEManager", "mInstance"}, {"activities.DolphinApp", "mInstance"},
    };

    protected Device device;

    /** The language is read once a process, when the app first translates. */
    @Before
    public void readLanguage() throws Exception {
        set("com.garvovex.mydolphin.util.HippoTranslation", "LANGUAGE_CODE", Locale.getDefault().toString());
    }

    @After
    public void endProcess() throws Exception {
        if (device != null) {
            device.stop();
        }
        for (String name : new String[]{"destroy", "disableLocalDatastore"}) {
            Method method = Parse.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        }
        for (String[] entry : STATICS) {
            set("com.garvovex.mydolphin." + entry[0], entry[1], null);
        }
        set("com.garvovex.mydolphin.activities.AppActivity", "mBLEManager",
                Class.forName("com.garvovex.mydolphin.model.BLEManager").getMethod("getInstance").invoke(null));
    }

    /** Ends this run of the app and starts the next, whose data (preferences, files) stays. */
    protected Device relaunch() throws Exception {
        endProcess();
        RuntimeEnvironment.getApplication().onCreate();
        return device = new Device().start();
    }

    private static void set(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Clicks a button that opens a screen, which then shows with no dialog left over it. */
    protected void open(String button, Class<?> screen, long timeoutMillis) {
        device.click(button, 0);
        assertEquals(screen, device.top().getClass());
        assertTrue(device.waitUntil(() -> device.dialog() == null, timeoutMillis));
    }

    /** Clicks a view and gives the intent it started for another app (the one a chooser offers). */
    protected Intent started(String idName) {
        device.outsideIntents.clear();
        device.click(idName, 0);
        Intent intent = device.outsideIntents.get(0);
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** The text of the view with this id name on the screen. */
    protected String text(String idName) {
        return ((TextView) device.find(idName)).getText().toString();
    }

    /** A GET on the local Parse server with its master key, for what the app wrote there. */
    protected static String serverGet(String className, String whereJson) throws Exception {
        return request("GET", "classes/" + className + "?where=" + URLEncoder.encode(whereJson, "UTF-8"), null);
    }

    /** Puts these fields back on the first record that matches: what a test changed on the server. */
    protected static void serverRestore(String className, String whereJson, String fieldsJson) throws Exception {
        String id = new JSONObject(serverGet(className, whereJson)).getJSONArray("results").getJSONObject(0).getString("objectId");
        request("PUT", "classes/" + className + "/" + id, fieldsJson);
    }

    /** A request to the local Parse server with its master key; a JSON body, or none. */
    protected static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.PARSE_SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "mydolphin");
        connection.setRequestProperty("X-Parse-Master-Key", "mydolphin-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
