/*
 * Checks how interface text is localised from translation files held on the backend. The first
 * test runs under the iw-rIL qualifier and expects a download on the first launch. Later launches
 * use the cached file, and Splash stays on top for 2.5 s. The second test posts a newer English
 * file and a Translations record through request, expects the app to show that file's text, and
 * deletes the record in finally.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.garvovex.mydolphin.activities.MainActivity;
import com.garvovex.mydolphin.activities.RegistrationActivity;
import com.garvovex.mydolphin.activities.Splash;
import com.garvovex.mydolphin.host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class TranslationTest extends AppCase {

    @Test
    @Config(qualifiers = "iw-rIL")
    public void firstLaunchDownloadsTheLanguageThenLaterLaunchesUseTheCachedFile() throws Exception {
        device = new Device().start();
        assertEquals("Downloading language...", text("splash_text"));
        assertTrue(device.waitUntil(() -> device.top() instanceof RegistrationActivity, 20000));
        device.click("registration_skip_btn", 0);
        // The Hebrew text proves the downloaded file was applied after the form was skipped.
        assertEquals("מחפש רובוטים…", text("looking_for_robots_textView"));

        relaunch();
        assertEquals(Splash.class, device.top().getClass());
        // With the file cached, the splash shows its plain title instead of the download notice.
        assertEquals("MyDolphin", text("splash_text"));
        // Splash must still be on top after 2.5 s and give way within the following 2 s.
        device.waitFor(2500);
        assertEquals(Splash.class, device.top().getClass());
        assertTrue(device.waitUntil(() -> device.top() instanceof MainActivity, 2000));
        assertEquals("מחפש רובוטים…", text("looking_for_robots_textView"));
    }

    @Test
    public void englishPhonesGetTheNewestEnglishFile() throws Exception {
        // The record below links the file by the name the server returned for it.
        String file = new JSONObject(request("POST", "files/en.json", "{\"Looking for robots…\": \"Looking (newest file)\"}")).getString("name");
        String id = new JSONObject(request("POST", "classes/Translations", "{\"brand\":\"garvovex\",\"Local\":\"_en-EN\","
                + "\"isTesting\":false,\"Android\":{\"__type\":\"File\",\"name\":\"" + file + "\"}}")).getString("objectId");
        try {
            device = new Device().start();
            assertTrue(device.waitUntil(() -> device.top() instanceof RegistrationActivity, 20000));
            device.click("registration_skip_btn", 0);
            assertEquals("Looking (newest file)", text("looking_for_robots_textView"));
        } finally {
            request("DELETE", "classes/Translations/" + id, null);
        }
    }
}
