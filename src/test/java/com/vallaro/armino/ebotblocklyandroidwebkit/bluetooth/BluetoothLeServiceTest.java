/*
 * Checks that replies sent by the test robot reach the static reply fields of each waiting screen,
 * with MainActivity.isRunning marking the main screen as active. tearDown clears that flag and
 * resets the robot so that the next test starts from a reset robot.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth;

import static org.junit.Assert.assertEquals;

import com.vallaro.armino.ebotblocklyandroidwebkit.DatalabActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.MainActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PLAN.md "Replies from the robot": each waiting reader gets the reply meant for it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    @After
    public void tearDown() {
        MainActivity.isRunning = false;
        Robot.resetApp();
    }

    @Test
    public void repliesReachTheReadersThatWait() {
        Robot robot = Robot.install();
        robot.connectApp();
        // The robot holds 712 on pin 19, so the read of "ar 19" must return 712 as a number, and
        // the lab screen keeps it as the text "712"; the third argument is the delta for the
        // double comparison.
        robot.setPin(19, 712);
        MainActivity.isRunning = true;
        assertEquals(712, MainActivity.ReadEbot("ar 19"), 0);
        assertEquals("712", DatalabActivity.labResponse);
        assertEquals("105", MainActivity.ReadEbotBridgeData("VEF", 50));
        // a late acknowledgement answers WriteEbot only, not the firmware check
        robot.send("$ES#3");
        // The late "$ES#3" lands in responseW, while EbotBridgeData keeps the earlier firmware
        // reply with its newline.
        assertEquals("$ES#3", MainActivity.responseW);
        assertEquals("105\n", MainActivity.EbotBridgeData);
        robot.send("A1\n");
        assertEquals("A1\n", MediaActivity.mediaResponse);
    }
}
