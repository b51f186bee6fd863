package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.garvovex.mydolphin.activities.MainActivity;
import com.garvovex.mydolphin.activities.RegistrationActivity;
import com.garvovex.mydolphin.activities.Splash;
import com.garvovex.mydolphin.host.Device;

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
        assertEquals("מחפש רובוטים…", text("looking_for_robots_textView"));

        relaunch();
        assertEquals(Splash.class, device.top().getClass());
        assertEquals("MyDolphin", text("splash_text"));
        device.waitFor(2500);
        assertEquals(Splash.class, device.top().getClass());
        assertTrue(device.waitUntil(() -> device.top() instanceof MainActivity, 2000));
        assertEquals("מחפש רובוטים…", text("looking_for_robots_textView"));
    }

    @Test
    public void englishPhonesGetTheEnglishFile() {
        device = new Device().start();
        assertTrue(device.waitUntil(() -> device.top() instanceof RegistrationActivity, 20000));
        device.click("registration_skip_btn", 0);
        assertEquals("Looking for robots…", text("looking_for_robots_textView"));
    }
}
