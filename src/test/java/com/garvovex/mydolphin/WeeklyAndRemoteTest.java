/*
 * Covers the weekly timer editor and the manual remote control, checked against the PowerSupply
 * stub at SearchTest.ROBOTS[0]. timeOf finds a day's label, goes up to its row and reads the row's
 * time view only when that view is visible. The weekly test sets Monday to 08:30, sets Friday and
 * then cancels it, ticks repeat, and saves on Back, expecting a one-entry program. The remote test
 * drives the motors first with the joystick and then with the accelerometer, and expects remote
 * mode to end on Back.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvovex.mydolphin.activities.DeviceActivity;
import com.garvovex.mydolphin.activities.ManualModeActivity;
import com.garvovex.mydolphin.activities.WeeklyTimerActivity;

import org.junit.Test;

import stubs.robot.PowerSupply;

public class WeeklyAndRemoteTest extends AppCase {

    /** The time shown on the day's row of the weekly list, or null when it has none. */
    private String timeOf(String day) {
        // Assumes the day label sits directly inside the row that holds its time view.
        View row = (View) device.find(day).getParent();
        View time = row.findViewById(R.id.time);
        // A time view that isn't visible stands for no time set and is reported as null.
        return time.getVisibility() == View.VISIBLE ? ((TextView) time).getText().toString() : null;
    }

    private void openWeekly() {
        open("timer_btn", WeeklyTimerActivity.class, 10000);
    }

    @Test
    public void weeklyProgramIsEditedAndSaved() {
        device = DeviceTest.connectedTo(0);
        PowerSupply robot = SearchTest.ROBOTS[0];
        openWeekly();
        // One child per weekday, seven in all.
        assertEquals(7, ((ViewGroup) device.find("weekly_timer_days_view_ref")).getChildCount());
        assertNotNull("firmware 9.3.1 has the repeat flag", device.find("repeat_checkbox"));

        device.click("Monday", 0);
        assertEquals("Monday", text("day_text"));
        device.type("hours_picker", "8");
        device.type("minutes_picker", "30");
        device.click("set_btn", 0);
        assertEquals("08:30", timeOf("Monday"));
        device.click("Friday", 0);
        device.click("set_btn", 0);
        device.click("Friday", 0);
        // Cancelling Friday's editor must leave Friday with no time.
        device.click("cancel_btn", 0);
        assertNull(timeOf("Friday"));
        device.click("repeat_checkbox", 0);
        // Back from the day picker, and "no" to saving, leave the list with no progress over it.
        device.click("Friday", 0);
        device.back();
        assertNull(device.dialog());
        device.back();
        // button2 declines saving, and the editor must stay on top with no dialog left.
        device.click("button2", 0);
        assertNull(device.dialog());
        assertEquals(WeeklyTimerActivity.class, device.top().getClass());

        device.back();
        // This time button1 saves and the program is sent to the robot.
        device.click("button1", 0);
        assertTrue(device.waitUntil(() -> robot.getWeeklyProgram().size() == 1, 5000));
        // Monday's 08:30 arrives as {0, 8, 30}: the day index, then hours, then minutes.
        assertArrayEquals(new int[]{0, 8, 30}, robot.getWeeklyProgram().get(0));
        assertTrue(device.waitUntil(robot::getWeeklyRepeat, 5000));
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity
                && device.find("next_operation_txt") != null, 15000));

        // The switch turns the timer off: an empty program.
        openWeekly();
        assertEquals("08:30", timeOf("Monday"));
        device.click("timer_switch", 0);
        device.back();
        device.click("button1", 0);
        assertTrue(device.waitUntil(() -> robot.getWeeklyProgram().isEmpty(), 5000));
    }

    @Test
    public void remoteControlDrivesTheMotorsUntilBack() {
        device = DeviceTest.turnedOn();
        PowerSupply robot = SearchTest.ROBOTS[0];
        open("control_btn", ManualModeActivity.class, 5000);
        assertTrue(robot.isRemoteControlled());

        // Dragging up with (0, -1) must run both motors at -25, and releasing must bring them back
        // to 0.
        device.drag("joystickView", 0, -1);
        assertTrue(device.waitUntil(() -> robot.getMotors()[0] == -25 && robot.getMotors()[1] == -25, 2000));
        device.release("joystickView");
        assertTrue(device.waitUntil(() -> robot.getMotors()[0] == 0, 2000));
        device.drag("joystickView", 1, 0);
        // Dragging right with (1, 0) gives opposite values, -25 and 25.
        assertTrue(device.waitUntil(() -> robot.getMotors()[0] == -25 && robot.getMotors()[1] == 25, 2000));
        device.release("joystickView");

        // Tilt mode: the accelerometer drives it instead.
        device.click("tilt_switch", 0);
        // A tilt of (0, 3) must give both motors 25, and a level tilt must stop them.
        device.tilt(0, 3);
        assertTrue(device.waitUntil(() -> robot.getMotors()[0] == 25 && robot.getMotors()[1] == 25, 5000));
        device.tilt(0, 0);
        assertTrue(device.waitUntil(() -> robot.getMotors()[0] == 0 && robot.getMotors()[1] == 0, 5000));

        device.back();
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity, 5000));
        // Back must take the stub out of remote mode.
        assertFalse(robot.isRemoteControlled());
    }
}
