/*
 * Checks that dragging the joystick ends up as drive commands, in two ways. One way goes through
 * the Robot queue on BaseRemoteActivity and the other through the static
 * RemoteActivity.remotekey_pressed field. The touch helper turns a position given in half-widths
 * from the centre into a single MotionEvent sent to the view.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.vallaro.armino.ebotblocklyandroidwebkit.BaseRemoteActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.RemoteActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** PLAN.md job 9 and the program's remote (job 5): the joystick reaches the robot or remotekey_pressed. */
@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest {

    @After
    public void tearDown() {
        // Runs after each test so that whatever Robot.install and connectApp set up is not carried
        // into the next test.
        Robot.resetApp();
    }

    /** Touches the joystick at (dx, dy) times its half width from its centre. */
    private static void touch(JoystickView joystick, int action, float dx, float dy) {
        // With a 200 px wide view, half is 100, so dx 0.9 gives x = 190 and dy 0 gives y = 100.
        // The centre y is computed from the width, so the offsets assume a square joystick.
        float half = joystick.getWidth() / 2f;
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, half + dx * half, half + dy * half, 0);
        joystick.dispatchTouchEvent(event);
        // The event came from the obtain pool, so it goes back to the pool once it has been
        // dispatched.
        event.recycle();
    }

    @Test
    public void dragRightSendsRRepeatedlyAndReleaseSendsS() {
        Robot robot = Robot.install();
        robot.connectApp();
        BaseRemoteActivity remote = Robolectric.buildActivity(BaseRemoteActivity.class).setup().get();
        JoystickView joystick = remote.findViewById(R.id.joystickView);
        // Anything connectApp already sent is counted here, so that the subList below compares
        // only what the joystick produced.
        int before = robot.sent().size();

        touch(joystick, MotionEvent.ACTION_DOWN, 0.9f, 0);
        // Advancing 100 ms of looper time while the finger is held must yield exactly two R
        // commands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(joystick, MotionEvent.ACTION_UP, 0, 0);
        // The extra 300 ms after release shows that no further R is queued after the S.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(Arrays.asList("R", "R", "S"), robot.sent().subList(before, robot.sent().size()));
    }

    @Test
    public void upLeftGivesLUAndReleaseStops() {
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        JoystickView joystick = remote.findViewById(R.id.joystickView);
        // Screen y grows downward, so a negative dy is up. The value is read straight after
        // dispatch, without idling the looper, so it must be set synchronously.
        touch(joystick, MotionEvent.ACTION_DOWN, -0.5f, -0.5f);
        assertEquals("LU", RemoteActivity.remotekey_pressed);
        touch(joystick, MotionEvent.ACTION_UP, 0, 0);
        assertEquals("S", RemoteActivity.remotekey_pressed);
    }
}
