package com.garvovex.mydolphin;

import static org.junit.Assert.assertEquals;

import com.garvovex.mydolphin.activities.Splash;
import com.garvovex.mydolphin.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSplashOverItself() {
        Device device = new Device().start();
        assertEquals(Splash.class, device.top().getClass());
    }
}
