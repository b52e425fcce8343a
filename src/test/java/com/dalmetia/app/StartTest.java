/*
 * Starts MainActivity and checks that the update and push channels are registered and answer,
 * while unknown methods are not implemented.
 */
package com.dalmetia.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void start() throws Exception {
        Device.start();
    }

    @After
    public void stop() throws Exception {
        Device.stop();
    }

    @Test
    public void startRegistersTheChannelsAndAnswersTheVersionCode() {
        Dart dart = new Dart(new Intent(Intent.ACTION_MAIN));
        // The installed version code is reported as 141.
        assertEquals("success 141", dart.call("dalmetia/android_update", "versionCode", null));
        assertEquals("success true", dart.call("dalmetia/recharge_push", "prepare", null));
        assertEquals("not implemented", dart.call("dalmetia/android_update", "unknown", null));
    }
}
