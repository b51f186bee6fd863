/*
 * Drives RegistrationActivity through field validation, user creation on the Parse backend,
 * meeting the same email again after a reinstall, skipping, and the no-network dialog. atForm
 * starts a Device only while the inherited field is still null, so a test that relaunched reuses
 * it. It then waits, with a 20000 limit, for the form to reach the top. Server state is checked
 * with serverGet on _User, and flags are read through DolphinApp.getSharedPreferences.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;

import com.garvovex.mydolphin.activities.DolphinApp;
import com.garvovex.mydolphin.activities.MainActivity;
import com.garvovex.mydolphin.activities.RegistrationActivity;
import com.garvovex.mydolphin.host.Device;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppCase {

    private Device atForm() {
        // Reusing an existing device lets a caller relaunch first and still reach the form.
        if (device == null) {
            device = new Device().start();
        }
        assertTrue(device.waitUntil(() -> device.top() instanceof RegistrationActivity, 20000));
        return device;
    }

    private String emailBackground() {
        // Returns the resource id the email field's background was created from, as a string to
        // compare with R.drawable ids.
        return String.valueOf(shadowOf(device.find("registration_email").getBackground()).getCreatedFromResId());
    }

    @Test
    public void invalidFieldsTurnRedWithTheirToasts() {
        atForm();
        // The email is left empty, so the toast names both fields and the email box is expected to
        // turn red.
        device.type("registration_name", "A");
        device.click("registration_submit_btn", 0);
        assertEquals("Please enter your email and full name", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(R.drawable.red_square), emailBackground());

        // The second attempt has a valid name but a malformed email, and the form must stay on top
        // after the rejection.
        device.type("registration_email", "not-an-address");
        device.type("registration_name", "Dana Diver");
        device.click("registration_submit_btn", 0);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertEquals(RegistrationActivity.class, device.top().getClass());
    }

    @Test
    public void validFormCreatesTheUserThenTheSameEmailIsOnlyToldItIsRegistered() throws Exception {
        // The nanoTime suffix gives each run a new address, so a user left on the server by an
        // earlier run can't send pass 0 down the already-registered path.
        String email = "diver" + System.nanoTime() + "@mail.example";
        // Pass 0 registers the email. Pass 1 acts as a fresh install using the same email. Both
        // passes must end on MainActivity with exactly one matching user.
        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                // A new install: no current user, no preferences.
                ParseUser.logOut();
                DolphinApp.getSharedPreferences().edit().clear().commit();
                relaunch();
            }
            atForm();
            device.type("registration_email", email);
            device.type("registration_name", "Dana Diver");
            device.click("registration_submit_btn", 0);
            // Back doesn't skip while the request runs.
            device.back();
            assertEquals(RegistrationActivity.class, device.top().getClass());
            if (run > 0) {
                // Another phone knows no password of the account, so it isn't logged in to it.
                assertTrue(device.waitUntil(() -> device.dialog() != null, 20000));
                assertEquals("This email is already registered", text("message"));
                device.click("button1", 0);
                assertNull(ParseUser.getCurrentUser());
            }
            assertTrue(device.waitUntil(() -> device.top() instanceof MainActivity, 20000));
            // Both passes, registered or told it is taken, expect the skipped flag once the main
            // screen shows.
            assertTrue(DolphinApp.getSharedPreferences().getBoolean("skipped", false));
            String users = serverGet("_User", "{\"email\":\"" + email + "\"}");
            // Splitting on the objectId key yields one more piece than there are records, so one
            // record gives two pieces and 2 - 1 = 1.
            assertEquals(users, 1, users.split("\"objectId\"").length - 1);
            assertTrue(users.contains("\"Name\":\"Dana Diver\""));
        }
    }

    @Test
    public void skipClosesTheFormForGood() throws Exception {
        atForm();
        device.back();
        assertEquals(MainActivity.class, device.top().getClass());
        // Back on the form counts as skipping and must set skippedDolphin.
        assertTrue(DolphinApp.getSharedPreferences().getBoolean("skippedDolphin", false));

        // The next launch, offline, closes the form at once, after the splash's 3 s, and the
        // search runs without asking for the internet.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the relaunch runs as if offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        relaunch();
        assertTrue(device.waitUntil(() -> device.top() instanceof MainActivity, 10000));
        // The 500 ms pause lets a late dialog appear before the null check.
        device.waitFor(500);
        assertNull(device.dialog());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withoutNetworkTheFormOffersSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Here the network is cleared before the first start, so the form itself is expected to
        // show the No Internet Connection dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        atForm();
        assertNotNull(device.dialog());
        assertEquals("No Internet Connection", text("alertTitle"));
    }
}
