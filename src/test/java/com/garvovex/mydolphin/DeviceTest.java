/*
 * Robolectric tests of the device screen against simulated robots from SearchTest. Each test
 * scans, connects to a robot by index and checks the buttons, texts and icons the screen shows as
 * the simulated power supply changes. connectedTo and turnedOn are shared helpers that wait on the
 * screen and on DolphinDataManager with timeouts. AppCase stops the device and clears static state
 * after each test. Robot 0 serves as the full model and robot 1 as the limited one.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.garvovex.mydolphin.activities.CleanModeActivity;
import com.garvovex.mydolphin.activities.CycleTimeActivity;
import com.garvovex.mydolphin.activities.DelayActivity;
import com.garvovex.mydolphin.activities.DeviceActivity;
import com.garvovex.mydolphin.activities.GeneralActivity;
import com.garvovex.mydolphin.activities.ManualModeActivity;
import com.garvovex.mydolphin.activities.WeeklyTimerActivity;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.host.Device;

import org.junit.Test;

import stubs.robot.PowerSupply;

public class DeviceTest extends AppCase {

    /** The device screen of the robot, its power supply off. */
    static Device connectedTo(int robot) {
        // The wait needs exactly one listed result, so clicking row 0 picks that robot.
        Device device = SearchTest.searching(true, robot);
        assertTrue(device.waitUntil(() -> device.find("list_view") != null && ((ListView) device.find("list_view")).getCount() == 1, 15000));
        device.click("list_view", 0);
        // The dialog does not always appear, so its button is clicked only when present.
        if (device.find("button1") != null) {
            device.click("button1", 0); // the weak signal warning
        }
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity, 5000));
        // Waits until the power supply version has been read, so callers get the screen with
        // connection data loaded.
        assertTrue(device.waitUntil(() -> DolphinDataManager.getInstance().getmPSver() != null, 10000));
        return device;
    }

    /** The device screen of the Pro robot, turned on and its data read. */
    static Device turnedOn() {
        Device device = connectedTo(0);
        assertTrue(device.waitUntil(() -> device.find("turn_on_button") != null, 15000));
        device.click("turn_on_button", 0);
        // Both conditions are needed: the enabled button alone does not mean the clean mode has
        // been read.
        assertTrue(device.waitUntil(() -> device.find("clean_btn").isEnabled()
                && DolphinDataManager.getInstance().getCleanMode() != null, 20000));
        return device;
    }

    private String image(String idName) {
        ImageView view = (ImageView) device.find(idName);
        // Maps the drawable back to the entry name of the resource it was made from, using
        // Robolectric's shadow, so icons can be compared by name.
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aLimitedRobotGetsTheLimitedButtons() {
        device = connectedTo(1);
        assertNotNull(device.find("main_screen_action_buttons_limited_ref"));
        // The limited layout replaces the full one and has no cycle button.
        assertNull(device.find("main_screen_action_buttons_ref"));
        assertNull(device.find("cycle_btn"));
    }

    @Test
    public void statusTurnOnAndOff() {
        device = connectedTo(0);
        assertNotNull(device.find("main_screen_action_buttons_ref"));
        assertTrue(device.find("timer_btn").isEnabled());
        assertTrue(device.find("delay_btn").isEnabled());
        // This is the version read during connection from the simulated power supply.
        assertEquals("9.3.1", DolphinDataManager.getInstance().getmPSver());
        assertTrue(device.waitUntil(() -> device.find("txtStatusStr") != null && text("txtStatusStr").equals("Off"), 25000));
        assertEquals("ic_ble_blue", image("bluetooth_btn"));
        assertEquals("ic_error_grey", image("alert_btn"));
        assertEquals("ic_trash", image("bag_img"));

        device.click("turn_on_button", 0);
        // The click reaches the simulated robot at once, while the screen shows a progress bar
        // until data arrives.
        assertTrue(SearchTest.ROBOTS[0].isPowered());
        assertNotNull(device.find("receiving_data_progress_bar"));
        assertTrue(device.waitUntil(() -> device.find("clean_btn").isEnabled(), 20000));
        assertTrue(device.waitUntil(() -> device.find("next_operation_txt") != null, 5000));
        assertEquals("Regular Mode", text("next_operation_txt"));
        assertTrue(device.waitUntil(() -> text("operation_cycle_time_txt").equals(": 2.0 Hours"), 25000));
        assertEquals("On", text("txtStatusStr"));

        device.click("txtStatusStr", 0);
        // Turning off goes through the status text's menu and its off button.
        device.click("off_btn", 0);
        assertFalse(SearchTest.ROBOTS[0].isPowered());
        assertTrue(device.waitUntil(() -> device.find("turn_on_button") != null, 15000));
        assertFalse(device.find("clean_btn").isEnabled());
    }

    @Test
    public void alertShowsTheRobotsErrorAndResetClearsIt() {
        device = turnedOn();
        device.click("alert_btn", 0);
        assertEquals("No errors", text("message"));
        device.click("button1", 0);

        // A fault while the robot runs shows with the status the app keeps polling.
        SearchTest.ROBOTS[0].setFault(14);
        // The timeout is long because the fault only shows up at a later status poll.
        assertTrue(device.waitUntil(() -> "ic_error".equals(image("alert_btn")), 40000));
        device.click("alert_btn", 0);
        assertTrue(text("message").contains("Error 14"));
        device.click("button1", 0);
        // Asks the simulated robot directly, so the check does not depend on the screen; it passes
        // once byte 4 of the answer differs from 2 within 5 seconds.
        assertTrue(device.waitUntil(() -> SearchTest.ROBOTS[0].answer(PowerSupply.FFFC, new byte[]{(byte) 0xAB, 1})[4] != 2, 5000));
    }

    @Test
    public void eachActionButtonOpensItsScreen() {
        device = turnedOn();
        String[] buttons = {"clean_btn", "control_btn", "cycle_btn", "timer_btn", "general_btn", "delay_btn"};
        Class<?>[] screens = {CleanModeActivity.class, ManualModeActivity.class, CycleTimeActivity.class,
                WeeklyTimerActivity.class, GeneralActivity.class, DelayActivity.class};
        // buttons and screens are parallel arrays, and the button name is the assertion message,
        // so a failure names the button.
        for (int i = 0; i < buttons.length; i++) {
            device.click(buttons[i], 0);
            assertEquals(buttons[i], screens[i], device.top().getClass());
            // Finishing the screen and routing returns to DeviceActivity, so each click starts
            // from the device screen.
            device.top().finish();
            device.route();
            assertEquals(DeviceActivity.class, device.top().getClass());
        }
    }

    @Test
    public void featuresTheRecordGrantsAreSwitchedOnInThePowerSupply() {
        device = connectedTo(0);
        // Waits for the feature mask on the simulated power supply to become 0x0F after the app
        // connects.
        assertTrue(device.waitUntil(() -> SearchTest.ROBOTS[0].getFeatures() == 0x0F, 15000));
    }
}
