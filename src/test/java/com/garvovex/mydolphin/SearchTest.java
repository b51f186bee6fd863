/*
 * Exercises the robot search screen using stub power supplies in radio range and a live backend.
 * searching rebuilds ROBOTS, puts the chosen indexes in range, writes the skip flags, starts a
 * Device and waits until MainActivity shows its status view. Other test classes read ROBOTS later,
 * and rebuilding it on each call resets flags such as accepting or acceptsSettings set by an
 * earlier test. listed gives list_view's row count and treats a missing list as zero. Tests that
 * change server records restore them in finally blocks.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.garvovex.mydolphin.activities.DeviceActivity;
import com.garvovex.mydolphin.activities.DolphinApp;
import com.garvovex.mydolphin.activities.MainActivity;
import com.garvovex.mydolphin.activities.RegistrationActivity;
import com.garvovex.mydolphin.host.Device;
import com.garvovex.mydolphin.model.BluetoothLeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.robot.PowerSupply;
import stubs.robot.Radio;

public class SearchTest extends AppCase {

    /**
     * A and B (weak signal) are known to the backend, C is of another brand, D unknown, E a
     * replacement motor unit for A.
     */
    static PowerSupply[] ROBOTS;

    /** The search screen, registration skipped earlier, with these new power supplies in range. */
    static Device searching(boolean bluetoothOn, int... robots) {
        // Fresh stubs on every call; the third constructor argument differs per robot, and B's -90
        // is the lowest.
        ROBOTS = new PowerSupply[]{
                new PowerSupply("110C22054142", "00:11:22:33:44:01", -60),
                new PowerSupply("12384E094344", "00:11:22:33:44:02", -90),
                new PowerSupply("130B0B015A5A", "00:11:22:33:44:03", -65),
                new PowerSupply("140D0F034445", "00:11:22:33:44:04", -70),
                new PowerSupply("113620014D55", "00:11:22:33:44:05", -60)};
        List<PowerSupply> inRange = new ArrayList<>();
        // An empty index list leaves no robot in range, which the nothing-found test relies on.
        for (int robot : robots) {
            inRange.add(ROBOTS[robot]);
        }
        Radio.setInRange(inRange);
        // Written before start, so the launch sees a returning user who has already skipped
        // registration.
        DolphinApp.getSharedPreferences().edit().putBoolean("firstTime", false).putBoolean("skippedDolphin", true).putBoolean("skipped", true).commit();
        Device device = new Device().start(bluetoothOn);
        // Waiting for the status view as well as MainActivity lets callers read it straight away.
        assertTrue(device.waitUntil(() -> device.top() instanceof MainActivity && device.find("status") != null, 10000));
        return device;
    }

    private int listed() {
        ListView list = (ListView) device.find("list_view");
        // A null list counts as 0, so waitUntil predicates can run before the list view exists.
        return list == null ? 0 : list.getCount();
    }

    @Test
    public void listsTheRobotsTheBackendKnows() {
        device = searching(true, 0, 1, 2, 3);
        // Only A and B of the four robots in range should be listed. The extra 3 s checks that the
        // count doesn't grow once C and D have been looked up.
        assertTrue(device.waitUntil(() -> listed() == 2, 15000));
        device.waitFor(3000);
        assertEquals(2, listed());
        assertEquals("(2) Devices", text("status"));
        ListView list = (ListView) device.find("list_view");
        assertEquals("Dolphin Pro", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("RB0000002", ((TextView) list.getChildAt(1).findViewById(R.id.serial_number)).getText().toString());
        // Row 1 holds B, the weak-signal robot, so its signal icon must be the red one.
        assertEquals(R.drawable.ic_robot_ble_red,
                shadowOf(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.rssiPict)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nothingFoundOffersRetryAndContact() {
        device = searching(true);
        // Advancing 31000 ms lets the empty search time out and raise its dialog.
        device.fastForward(31000);
        assertNotNull(device.dialog());
        assertTrue(text("message").startsWith("No robot found"));
        // Retry (button1) must dismiss the dialog and register a new scan callback.
        device.click("button1", 0);
        assertNull(device.dialog());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        device.fastForward(31000);
        // On the second timeout, button2 is the contact option. Its mail intent is the first one
        // captured outside the app.
        device.click("button2", 0);
        Intent mail = device.outsideIntents.get(0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:XX@mail.example"));
    }

    @Test
    public void robotsFoundButNoneValidAreReported() {
        // C and D are in range but not accepted, so the list stays empty and the timeout message
        // names the database instead.
        device = searching(true, 2, 3);
        device.waitFor(5000);
        assertEquals(0, listed());
        device.fastForward(31000);
        assertEquals("Robot does not exist in DB,Please contact your dealer", text("message"));
    }

    @Test
    public void tappingARobotConnectsAndOpensItsScreen() {
        device = searching(true, 0, 1);
        assertTrue(device.waitUntil(() -> listed() == 2, 15000));
        device.click("list_view", 0);
        // The text is read straight after the tap, while the connection is still being made.
        assertEquals("Connecting…", text("message"));
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity, 5000));
        assertEquals("00:11:22:33:44:01", BluetoothLeService.getBtGatt().getDevice().getAddress());

        // Leaving the device screen other than by Back drops the connection and searches again.
        ShadowBluetoothGatt gatt = shadowOf(BluetoothLeService.getBtGatt());
        // Finishing the activity directly, rather than pressing Back, is the exit that must drop
        // the GATT link and restart the scan.
        device.top().finish();
        device.route();
        assertEquals(MainActivity.class, device.top().getClass());
        assertFalse(gatt.isConnected());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // The saved robot is found again and connected by itself; Back then leaves the app.
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity, 15000));
        device.back();
        // A null top means no activity is left, so the app has closed.
        assertNull(device.top());
    }

    @Test
    public void aReplacementMotorUnitTakesRobotAsPlaceAfterFourUses() throws Exception {
        // Query for robot A's record. Its CurrentMUSerial is checked on each pass and put back in
        // finally.
        String robotA = "{\"RobotSerial\":\"RA0000001\"}";
        try {
            device = DeviceTest.connectedTo(0);
            Radio.setInRange(Collections.singletonList(ROBOTS[4]));
            // Each of the five passes first confirms the server still holds A's original motor
            // unit, then relaunches and connects to E. The swap to E's serial is checked only
            // after the loop.
            for (int launch = 1; launch <= 5; launch++) {
                assertTrue(serverGet("Dolphins1", robotA).contains("\"CurrentMUSerial\":\"A12345AB\""));
                relaunch();
                assertTrue(device.waitUntil(() -> listed() == 1, 20000));
                device.click("list_view", 0);
                assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity, 5000));
            }
            device.click("general_btn", 0);
            assertTrue(Uri.decode(started("contact_us").getData().toString()).contains("Motor Unit: A54321MU"));
            // Server calls can throw inside the predicate, so an exception counts as not yet true
            // and polling continues.
            assertTrue(device.waitUntil(() -> {
                try {
                    return serverGet("Dolphins1", robotA).contains("\"CurrentMUSerial\":\"A54321MU\"")
                            && serverGet("MotorUnits", "{\"MUSerial\":\"A12345AB\"}").contains("objectId");
                } catch (Exception e) {
                    return false;
                }
            }, 5000));
        } finally {
            // Both records are restored even when an assertion fails. The second query uses $in so
            // that it matches a motor unit with either serial.
            serverRestore("Dolphins1", robotA, "{\"CurrentMUSerial\":\"A12345AB\"}");
            serverRestore("MotorUnits", "{\"MUSerial\":{\"$in\":[\"A12345AB\",\"A54321MU\"]}}", "{\"MUSerial\":\"A54321MU\"}");
        }
    }

    @Test
    public void aWeakSignalAsksFirstAndAFailedConnectShowsRed() {
        device = searching(true, 1);
        // Set after searching built the stubs, so this B refuses the connection.
        ROBOTS[1].accepting = false;
        assertTrue(device.waitUntil(() -> listed() == 1, 15000));
        device.click("list_view", 0);
        // Tapping B first asks for confirmation because of its weak signal, and button1 goes on to
        // a connect that fails.
        assertTrue(text("message").contains("weak"));
        device.click("button1", 0);
        device.waitFor(1000);
        assertEquals(MainActivity.class, device.top().getClass());
        // The failed connect must leave the search screen with its status text in red.
        assertEquals(Color.RED, ((TextView) device.find("status")).getCurrentTextColor());
    }

    @Test
    public void bluetoothOffAtStartIsTurnedOnThenTheScanStarts() {
        // Starting with Bluetooth off must send an enable request, which is the first captured
        // outside intent, and leave the adapter enabled.
        device = searching(false, 0);
        device.waitFor(500);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, device.outsideIntents.get(0).getAction());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(device.waitUntil(() -> listed() == 1, 15000));
    }

    @Test
    public void bluetoothTurnedOffOpensTheRegistrationOverTheRobotAndOnSearchesAgain() {
        device = DeviceTest.connectedTo(0);
        // A user who registered, so the form stays open.
        DolphinApp.getSharedPreferences().edit().putBoolean("skippedDolphin", false).putBoolean("registered", true).commit();
        ShadowBluetoothGatt gatt = shadowOf(BluetoothLeService.getBtGatt());
        // Turning Bluetooth off must drop the GATT link and bring the form over the device screen.
        device.bluetooth(false);
        device.route();
        assertEquals(RegistrationActivity.class, device.top().getClass());
        assertFalse(gatt.isConnected());

        device.bluetooth(true);
        device.route();
        // Skipping the form with Bluetooth back on must end in a fresh connection to the same
        // robot.
        device.click("registration_skip_btn", 0);
        assertTrue(device.waitUntil(() -> device.top() instanceof DeviceActivity, 20000));
    }
}
