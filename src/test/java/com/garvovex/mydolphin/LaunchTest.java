/*
 * Checks that a freshly started Device, kept in the inherited field, shows Splash as its top
 * activity.
 */
package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;

import com.garvovex.mydolphin.activities.Splash;
import com.garvovex.mydolphin.host.Device;

import org.junit.Test;

public class LaunchTest extends AppCase {

    @Test
    public void launcherOpensSplashOverItself() {
        device = new Device().start();
        assertEquals(Splash.class, device.top().getClass());
    }
}
