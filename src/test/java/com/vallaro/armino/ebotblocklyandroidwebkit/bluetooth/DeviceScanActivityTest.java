/*
 * Tests the scan screen in two states. With the static auto-connect flag set and the test robot
 * installed, setup alone must finish the screen and return the robot's address and signal strength
 * as extras. The flag is put back in finally because it is static. With the adapter turned off,
 * the status shows the Bluetooth-off text. After the adapter is turned on and the screen resumes,
 * it shows the scanning text, and ten seconds later, with no robot installed in this test, the
 * no-device text.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** PLAN.md job 2: the scan screen's auto-connect and what it says when nothing can be found. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    @Test
    public void autoConnectPicksTheFirstDeviceWithoutATap() {
        Robot.install();
        WelcomeActivity.wAutoConnect = true;
        try {
            // No device is tapped: setup must already have finished the screen, because
            // auto-connect takes the first device found.
            DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
            assertTrue(scan.isFinishing());
            assertEquals(56, shadowOf(scan).getResultCode());
            assertEquals(Robot.ADDRESS, shadowOf(scan).getResultIntent().getStringExtra(Util.EXTRA_DEVICE_ADDRESS));
            // The signal strength travels as a string extra, hence String.valueOf on the robot's
            // number.
            assertEquals(String.valueOf(Robot.RSSI), shadowOf(scan).getResultIntent().getStringExtra(Util.EXTRA_DEVICE_RSSI));
        } finally {
            WelcomeActivity.wAutoConnect = false;
        }
    }

    @Test
    public void bluetoothOffAndNoDeviceAreSaid() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is turned off before setup, so the very first status the screen shows is the
        // Bluetooth-off text.
        shadowOf(manager.getAdapter()).setEnabled(false);
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        TextView status = controller.get().findViewById(R.id.ds_tv_status);
        assertEquals(controller.get().getString(R.string.bluetooth_is_off), status.getText().toString());

        shadowOf(manager.getAdapter()).setEnabled(true);
        // Pausing and resuming makes the screen look at the adapter again, as the status change
        // right after this call shows; changing the shadow's state alone is not expected to update
        // it.
        controller.pause().resume();
        assertEquals(controller.get().getString(R.string.scanning), status.getText().toString());
        // Within ten seconds of main-looper time the scan must give up and report that no device
        // was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(controller.get().getString(R.string.no_device_found), status.getText().toString());
    }
}
