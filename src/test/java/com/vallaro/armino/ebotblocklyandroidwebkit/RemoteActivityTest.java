/*
 * Checks the remote screens under Robolectric. BaseRemoteActivity sends keys and keypad presses to
 * the robot double and toggles the link from its logo. RemoteActivity keeps the key under a finger
 * in its static remotekey_pressed while the finger is down. tearDown resets the double's app state
 * and clears that static, because both outlive a single test.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** PLAN.md job 9 (keys, keypad, logo) and the program's remote of job 5 (keys held down). */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    @After
    public void tearDown() {
        Robot.resetApp();
        RemoteActivity.remotekey_pressed = "";
    }

    @Test
    public void keysReachRobotAndLogoDisconnectsThenConnects() {
        Robot robot = Robot.install();
        robot.connectApp();
        BaseRemoteActivity remote = Robolectric.buildActivity(BaseRemoteActivity.class).setup().get();
        TextView label = remote.findViewById(R.id.txtConnect);
        // Already connected, so the label offers to disconnect.
        assertEquals(remote.getString(R.string.disconnect), label.getText().toString());
        // Counting from here ignores whatever the connection itself sent.
        int before = robot.sent().size();

        remote.findViewById(R.id.btnF3).performClick();
        // The switch opens the keypad as a dialog, which becomes the latest dialog.
        remote.findViewById(R.id.remoteSwitch).performClick();
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.rvHash).performClick();
        // The looper is idled so anything the presses posted has run before the robot's list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // F3 sends 3 and the keypad's hash sends #, in the order they were clicked.
        assertEquals(Arrays.asList("3", "#"), robot.sent().subList(before, robot.sent().size()));

        remote.findViewById(R.id.imgLogo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the logo's question drops the link, and the label turns back to connect.
        assertFalse(robot.connected());
        assertEquals(remote.getString(R.string.connect), label.getText().toString());

        // When disconnected, the logo starts the scan screen instead of asking.
        remote.findViewById(R.id.imgLogo).performClick();
        Intent scanIntent = shadowOf(remote).getNextStartedActivity();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, scanIntent).setup().get();
        // Picking row 0 makes the scan screen set its result.
        shadowOf((ListView) scan.findViewById(R.id.ds_lv_devices)).performItemClick(0);
        // The scan screen's result code and intent are handed to the remote as its activity
        // result.
        shadowOf(remote).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(robot.connected());
        assertEquals(remote.getString(R.string.disconnect), label.getText().toString());
    }

    @Test
    public void heldKeySetsRemoteKeyUntilReleased() {
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        View f1 = remote.findViewById(R.id.btnF1);
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and differ only in event time and action.
        f1.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // While F1 is pressed its key is 1, and lifting the finger clears it.
        assertEquals("1", RemoteActivity.remotekey_pressed);
        f1.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("", RemoteActivity.remotekey_pressed);
        // a held key whose touch is cancelled (the window loses focus) is let go as well
        f1.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
        f1.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 150, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals("", RemoteActivity.remotekey_pressed);
    }
}
