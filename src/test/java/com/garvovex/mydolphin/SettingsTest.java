/*
 * Checks the cleaning mode, cycle time and delay screens by opening each one from the device
 * screen, choosing an option and reading the result from the PowerSupply stub at
 * SearchTest.ROBOTS[0]. Every setting change in these tests goes through confirm, which taps the
 * choice, requires a dialog and accepts it with button1. Values written to the robot and labels on
 * screen are polled, because both change only after the write. One test uses the limited robot 1
 * and checks only which mode menu entries exist.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.garvovex.mydolphin.activities.CleanModeActivity;
import com.garvovex.mydolphin.activities.CycleTimeActivity;
import com.garvovex.mydolphin.activities.DelayActivity;
import com.garvovex.mydolphin.activities.DeviceActivity;

import org.junit.Test;

import stubs.robot.PowerSupply;

public class SettingsTest extends AppCase {

    /**
     * Fails when the choice opens no dialog, so it also proves a confirmation is asked for.
     */
    private void confirm(String choice) {
        device.click(choice, 0);
        assertNotNull(device.dialog());
        device.click("button1", 0);
    }

    @Test
    public void cleaningModeShowsTheRobotsModesAndSetsOne() {
        device = DeviceTest.turnedOn();
        PowerSupply robot = SearchTest.ROBOTS[0];
        open("clean_btn", CleanModeActivity.class, 8000);
        assertEquals("Regular Mode", text("clean_mode_text"));
        assertNull("the record excludes the waterline", device.find("menu_water_mode"));
        assertNotNull(device.find("menu_ultra_mode"));

        device.click("info", 0);
        // The info text is compared with the string resource itself rather than a literal.
        assertEquals(device.top().getString(R.string.regular_info), text("message"));
        device.click("button1", 0);

        confirm("Fast Mode");
        assertTrue(device.waitUntil(() -> robot.getCleanMode() == 5, 5000));
        assertTrue(device.waitUntil(() -> text("clean_mode_text").equals("Fast Mode"), 5000));

        // In fast mode the cycle time can't be changed.
        device.back();
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity, 5000));
        open("cycle_btn", CycleTimeActivity.class, 8000);
        // Passes if at least one of the two longer presets is disabled, and the cycle_alert view
        // must also be present.
        assertFalse(device.find("2.0 Hours").isEnabled() && device.find("2.5 Hours").isEnabled());
        assertNotNull(device.find("cycle_alert"));
        device.back();

        open("clean_btn", CleanModeActivity.class, 8000);
        confirm("Floor Only");
        assertTrue(device.waitUntil(() -> robot.getCleanMode() == -1, 5000));
    }

    @Test
    public void aRefusedModeShowsAnError() {
        device = DeviceTest.turnedOn();
        // Set after turnedOn, so the stub refuses the write. The mode must stay at 1 and an error
        // message must appear.
        SearchTest.ROBOTS[0].acceptsSettings = false;
        open("clean_btn", CleanModeActivity.class, 8000);
        confirm("Ultra Clean");
        // The find check keeps text from reading a message view that isn't shown yet.
        assertTrue(device.waitUntil(() -> device.find("message") != null
                && text("message").equals("Failed to set the cleaning mode"), 15000));
        assertEquals(1, SearchTest.ROBOTS[0].getCleanMode());
    }

    @Test
    public void aLimitedRobotOffersTwoModes() {
        device = DeviceTest.connectedTo(1);
        // Robot 1 is only connected, not on, so it is turned on here first, and the test waits for
        // clean_btn and an enabled control_btn.
        device.click("turn_on_button", 0);
        assertTrue(device.waitUntil(() -> device.find("clean_btn") != null && device.find("control_btn").isEnabled(), 20000));
        open("clean_btn", CleanModeActivity.class, 8000);
        assertNotNull(device.find("menu_fast_mode"));
        assertNull(device.find("menu_floor_mode"));
        assertNull(device.find("menu_ultra_mode"));
    }

    @Test
    public void cycleTimeOffersThreePresetsAndSetsOne() {
        device = DeviceTest.turnedOn();
        open("cycle_btn", CycleTimeActivity.class, 8000);
        // Polls until the 2.0 Hours button is disabled, then requires 1.5 Hours to stay enabled.
        assertTrue(device.waitUntil(() -> !device.find("2.0 Hours").isEnabled(), 5000));
        assertTrue(device.find("1.5 Hours").isEnabled());
        confirm("2.5 Hours");
        // 2.5 hours is expected as 150 minutes, 2.5 × 60.
        assertTrue(device.waitUntil(() -> SearchTest.ROBOTS[0].getCycleMinutes() == 150, 5000));
        assertTrue(device.waitUntil(() -> text("current_cycle_time_text").contains("2.5"), 5000));
    }

    @Test
    public void delayHoldsTheRobotUntilItIsTurnedOff() {
        device = DeviceTest.turnedOn();
        PowerSupply robot = SearchTest.ROBOTS[0];
        open("delay_btn", DelayActivity.class, 8000);
        confirm("3 Hours");
        // 3 Hours is expected as 180 minutes, 3 × 60.
        assertTrue(device.waitUntil(() -> robot.getDelayMinutes() == 180, 5000));
        assertTrue(device.waitUntil(() -> text("txtStatusStr").equals("Hold"), 5000));
        // Either 03:00 or 02:59 is accepted, because the countdown may lose a minute before the
        // text is read.
        assertTrue(device.waitUntil(() -> text("current_delay_time_text").contains("03:00") || text("current_delay_time_text").contains("02:59"), 10000));
        device.back();
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity && device.find("next_operation_txt") != null, 10000));

        open("delay_btn", DelayActivity.class, 8000);
        // Delay Off must set the stub's delay back to 0 minutes.
        confirm("Delay Off");
        assertTrue(device.waitUntil(() -> robot.getDelayMinutes() == 0, 5000));
    }
}
