/*
 * Tests the terminal screen against a robot double that is installed before each test and reset
 * after it. The tests cover connecting through the scan screen, losing the link and getting it
 * back across pause and resume, disconnecting from the label, sending typed text and listing the
 * reply, and refusing to send while disconnected. Activity results are handed back by hand from
 * the scan screen, and the main looper is idled after each step so that posted work has run before
 * the assertions.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** PLAN.md job 2 (connect from the terminal's Connect, the robot dropping the link) and job 10 (the BLE terminal). */
@RunWith(RobolectricTestRunner.class)
public class TerminalActivityTest {
    /**
     * Installed fresh in setUp, while Robot.resetApp clears the app-side state after each test.
     */
    private Robot robot;

    @Before
    public void setUp() {
        robot = Robot.install();
    }

    @After
    public void tearDown() {
        Robot.resetApp();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectPicksTheRobotAndDisconnectTurnsBack() {
        // The home screen is built first and kept alive, and the toast later shows how it handled
        // the dropped link.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class).setup();
        TerminalActivity terminal = controller.get();
        TextView label = terminal.findViewById(R.id.ta_tv_connect);
        // When disconnected, the label opens the scan screen.
        label.performClick();
        Intent scanIntent = shadowOf(terminal).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), scanIntent.getComponent().getClassName());

        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, scanIntent).setup().get();
        ListView devices = scan.findViewById(R.id.ds_lv_devices);
        // The double offers exactly one device.
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        // Picking it finishes the scan with result 56 and the robot's address in the extra.
        assertEquals(56, shadowOf(scan).getResultCode());
        assertEquals(Robot.ADDRESS, shadowOf(scan).getResultIntent().getStringExtra(Util.EXTRA_DEVICE_ADDRESS));

        shadowOf(terminal).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idle();
        assertTrue(robot.connected());
        assertEquals(terminal.getString(R.string.disconnect), label.getText().toString());
        // The connected device's name is stored in the static WelcomeActivity.wDeviceName.
        assertEquals(Robot.NAME, WelcomeActivity.wDeviceName);

        // the user steps back to the home screen and the robot drops the link: home says so
        controller.pause();
        robot.dropLink();
        idle();
        assertFalse(robot.connected());
        assertEquals(terminal.getString(R.string.disonnected), ShadowToast.getTextOfLatestToast());
        // back in the terminal, its resume connects again
        controller.resume();
        // Resuming connects to the robot again with no further picking.
        idle();
        assertTrue(robot.connected());

        label.performClick();
        // The label asks before disconnecting, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(robot.connected());
        assertEquals(terminal.getString(R.string.connect), label.getText().toString());
    }

    @Test
    public void typedTextReachesTheRobotAndItsReplyIsListed() {
        robot.connectApp();
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        idle();
        ((EditText) terminal.findViewById(R.id.txtSend)).setText("hello");
        ((CheckBox) terminal.findViewById(R.id.cb_nl)).setChecked(true);
        // With the newline box checked, a line ending is added to the text.
        terminal.findViewById(R.id.btnSend).performClick();
        idle();

        List<String> sent = robot.sent();
        // hello with its newline arrives as a single write.
        assertEquals("hello\n", sent.get(sent.size() - 1));
        ListView rows = terminal.findViewById(R.id.rv_Main);
        // There are two rows, and the reply is row 1.
        assertEquals(2, rows.getAdapter().getCount());
        TextView reply = rows.getAdapter().getView(1, null, rows).findViewById(R.id.dli_tv_data);
        assertEquals("hello", reply.getText().toString());
        // Replies are drawn in ter_blue.
        assertEquals(terminal.getResources().getColor(R.color.ter_blue), reply.getCurrentTextColor());

        // a text longer than one write goes out in 19-byte pieces
        ((EditText) terminal.findViewById(R.id.txtSend)).setText("forward 100 then turn left");
        terminal.findViewById(R.id.btnSend).performClick();
        idle();
        sent = robot.sent();
        // Worked example: the 26 characters plus the newline, since the box is still checked, make
        // 27 bytes, sent as the first 19 and then the remaining 8.
        assertEquals(Arrays.asList("forward 100 then tu", "rn left\n"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void sendWhileDisconnectedOpensTheScanScreen() {
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        ((EditText) terminal.findViewById(R.id.txtSend)).setText("hello");
        // Without a link, Send opens the scan screen and writes nothing.
        terminal.findViewById(R.id.btnSend).performClick();
        assertEquals(DeviceScanActivity.class.getName(),
                shadowOf(terminal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(robot.sent().isEmpty());
    }
}
