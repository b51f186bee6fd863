/*
 * Exercises the screen reached through general_btn: its version texts, the outside intents behind
 * each link, the LED settings flow and the search for another robot. Each test first gets a device
 * from DeviceTest, either turnedOn or connectedTo an index of SearchTest.ROBOTS, and then calls
 * openLinks. The LED test reads the PowerSupply stub at SearchTest.ROBOTS[0] directly. It moves
 * from LedSettingsActivity to ColorChooserActivity and back, confirming each exit with button1.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;

import com.garvovex.mydolphin.activities.ColorChooserActivity;
import com.garvovex.mydolphin.activities.GeneralActivity;
import com.garvovex.mydolphin.activities.LedSettingsActivity;
import com.garvovex.mydolphin.activities.MainActivity;
import com.garvovex.mydolphin.model.FeaturesValidationManager;

import org.junit.Test;
import org.robolectric.Shadows;

import stubs.robot.PowerSupply;

public class LinksAndLedTest extends AppCase {

    /**
     * Common entry step for every test here, with 5000 passed as the wait to open.
     */
    private void openLinks() {
        open("general_btn", GeneralActivity.class, 5000);
    }

    @Test
    public void linksAndInfoShowVersionsAndOpenTheLinks() {
        device = DeviceTest.turnedOn();
        openLinks();
        assertEquals("1.0.4", text("appversion"));
        // Unlike the app version, the power-supply version is polled, since it is expected to
        // arrive after the screen opens.
        assertTrue(device.waitUntil(() -> text("psversion").equals("9.3.1"), 5000));
        assertTrue(device.find("led_settings").isEnabled());

        assertEquals(Intent.ACTION_VIEW, started("rate").getAction());
        assertEquals("http://www.example.com/quickguide/99996403", started("quick_guide").getData().toString());
        assertEquals("http://www.example.com/troubleshooting", started("troubleshoot_guide").getData().toString());
        assertEquals("http://www.example.com", started("website").getData().toString());
        Intent mail = started("contact_us");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail data URI is percent-encoded, so it is decoded before looking for the version
        // line.
        assertTrue(Uri.decode(mail.getData().toString()).contains("PS Version: 9.3.1"));
    }

    @Test
    public void aLimitedRobotHasNoLedSettings() {
        device = DeviceTest.connectedTo(1);
        openLinks();
        // The 2 s pause means a led_settings button that appeared late would still fail the null
        // check.
        device.waitFor(2000);
        assertNull(device.find("led_settings"));
    }

    @Test
    public void theGuideOfAReplacementMotorUnitAloneHasNoPartNumber() {
        device = DeviceTest.connectedTo(4);
        openLinks();
        // For robot E the guide link ends at the bare path, with no number appended as it is for
        // robot A.
        assertEquals("http://www.example.com/quickguide/", started("quick_guide").getData().toString());
    }

    @Test
    public void searchingForAnotherRobotForgetsThisOne() {
        device = DeviceTest.connectedTo(0);
        openLinks();
        device.click("search_for_another_dolphin", 0);
        // button1 confirms the dialog that the search button raises.
        device.click("button1", 0);
        assertTrue(device.waitUntil(() -> device.top() instanceof MainActivity, 5000));
        // Forgetting is checked two ways: the saved record must be cleared and a new BLE scan must
        // be registered.
        assertNull(FeaturesValidationManager.getInstance().getSavedParseObject());
        assertFalse(Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(device.waitUntil(() -> device.find("list_view") != null, 15000));
        // After the list appears, the extra 2 s gives any automatic connection time to happen
        // before the check that MainActivity stayed on top.
        device.waitFor(2000);
        assertEquals("no auto-connect to a forgotten robot", MainActivity.class, device.top().getClass());
    }

    @Test
    public void ledSettingsAreChosenAndSaved() {
        device = DeviceTest.turnedOn();
        // The assertions below poll this stub's LED value, because the value changes only after
        // the save is confirmed.
        PowerSupply robot = SearchTest.ROBOTS[0];
        openLinks();
        device.click("led_settings", 0);
        assertEquals(LedSettingsActivity.class, device.top().getClass());

        device.click("blinking_light_button", 0);
        assertEquals(ColorChooserActivity.class, device.top().getClass());
        // The third row of list_colors (index 2) is expected to be Green and to return at once to
        // the settings screen.
        device.click("list_colors", 2);
        assertEquals(LedSettingsActivity.class, device.top().getClass());
        assertEquals("Green", text("button_color_choose_blinking"));
        // Back from the settings screen is expected to ask whether to save, and button1 accepts.
        device.back();
        device.click("button1", 0);
        assertTrue(device.waitUntil(() -> robot.getLed() == 0x21, 5000));

        device.click("led_settings", 0);
        device.click("multi_color_light_button", 0);
        device.back();
        device.click("button1", 0);
        // Only the low four bits are compared here, so the upper bits may hold anything.
        assertTrue(device.waitUntil(() -> (robot.getLed() & 0x0F) == 3, 5000));

        device.click("led_settings", 0);
        device.click("led_switch", 0);
        device.back();
        device.click("button1", 0);
        assertTrue(device.waitUntil(() -> robot.getLed() == 0, 5000));
    }
}
