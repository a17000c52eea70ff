/*
 * Robolectric tests that drive the editor screen through its WebView bridge, the way the page
 * does, and check what reaches the robot through the Robot helper. Each test installs a Robot,
 * optionally connects it, builds MainActivity and calls bridge methods by reflection with
 * generated JavaScript. waitFor polls while a background script thread runs. tearDown ends any
 * running program and resets app state through end, so static fields and script threads do not
 * carry over into the next test.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** PLAN.md job 4: block programs run from the editor screen on the robot (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class BlockProgramTest {
    // what the page generates for the light_meter example (see src/test/js/page.test.js)
    static final String LIGHT_METER = "var light, level;\n\n\nwhile(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\n"
            + "light = Ebot.ReadEbot('ar 19');\nlevel = Ebot.Constrain(Ebot.Map(light, 0, 1023, 0, 255), 0, 255);\n"
            + "Ebot.SrReadEbot(level);\nif (light > 500) {\n  Ebot.WriteEbot('tn 8 1000 200');\n}\nEbot.DelayEbot(500);\n\n}\n";
    /**
     * A loop that only waits and never talks to the robot; the editor answers it with
     * make_some_logic.
     */
    static final String IDLE = "while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\n\n}\n";
    /**
     * Created fresh before each test by setUp.
     */
    private Robot robot;

    @Before
    public void setUp() {
        robot = Robot.install();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones too, so a script still looping does not outlive its
        // test.
        end();
    }

    /** Ends a program still running (its Rhino thread) and the link, as a new process would have them. */
    static void end() {
        // The flag is cleared first. waitFor then polls until no thread has runScript on its
        // stack, so resetApp never runs while a script thread is still using the state.
        MainActivity.isRunning = false;
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("runScript")));
        Robot.resetApp();
    }

    static MainActivity editor() {
        // setup drives the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper during startup so they have finished before the
        // test continues.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities(); // the home screen's (connectApp)
        return main;
    }

    /** Calls the page's bridge, EbotAndroid.method(args), as the page does. */
    static void page(MainActivity main, String method, String... args) throws Exception {
        // Fetches the object the activity registered under "EbotAndroid", the same one the page's
        // JavaScript calls.
        Object bridge = shadowOf((WebView) main.findViewById(R.id.activity_main_webview)).getJavascriptInterface("EbotAndroid");
        Class<?>[] types = new Class<?>[args.length];
        // Every parameter is assumed to be a String, so one argument finds, for example,
        // RunEbot(String).
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Allows invoke to work even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /**
     * Polls up to 2000 times with 10 ms sleeps, about 20 s plus looper time. The main looper runs
     * between checks so callbacks posted by background threads are handled. Fails if the condition
     * never held.
     */
    static void waitFor(BooleanSupplier done) {
        boolean ok = false;
        // ok keeps the last result; the loop stops as soon as done returns true.
        for (int i = 0; i < 2000 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(ok);
    }

    static void longPress(View view) {
        // idleFor moves the looper clock on by one second between down and up, so a pending
        // long-press callback fires before the finger lifts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int icon(MainActivity main) {
        // Reads which drawable resource the play button shows, to compare it with R.drawable.play
        // or R.drawable.pause.
        return shadowOf(((ImageView) main.findViewById(R.id.btn_fa)).getDrawable()).getCreatedFromResId();
    }

    static boolean robotGot(Robot robot, String regex) {
        // True when any sent command matches the whole regex, since String.matches needs a full
        // match.
        return robot.sent().stream().anyMatch(s -> s.matches(regex));
    }

    @Test
    public void lightMeterReadsThePinWritesTheCommandAndStops() throws Exception {
        robot.connectApp();
        // Pin 19 reads 800, above LIGHT_METER's 500 threshold, so the script takes the tn branch.
        robot.setPin(19, 800);
        MainActivity main = editor();
        page(main, "RunEbot", LIGHT_METER);
        // Three commands: the read, the tone, then the next loop's read.
        waitFor(() -> robot.sent().size() >= 3);
        List<String> sent = robot.sent();
        assertEquals("ar 19\n", sent.get(0));
        // The written command arrives with one extra trailing digit from 1 to 9.
        assertTrue(sent.get(1), sent.get(1).matches("tn 8 1000 200 [1-9]\n"));
        assertEquals("ar 19\n", sent.get(2)); // the $ES# acknowledgement ended WriteEbot's wait
        // Map scales 0..1023 to 0..255: 800 × 255 / 1023 ≈ 199.4, logged as 199, already inside
        // Constrain's range.
        assertEquals("199", ShadowLog.getLogsForTag("myScript").get(0).msg); // 800 mapped to 0-255
        // The pause icon shows while the program runs.
        assertEquals(R.drawable.pause, icon(main));

        page(main, "StopEbot");
        waitFor(() -> !MainActivity.isRunning && icon(main) == R.drawable.play);
        // Stopping sends XX to the robot.
        assertTrue(robotGot(robot, "XX\n"));
        assertEquals(main.getString(R.string.stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playButtonChecksFirmwareThenRunsThePageProgramAndStopsIt() throws Exception {
        robot.connectApp();
        MainActivity main = editor();
        WebView web = main.findViewById(R.id.activity_main_webview);
        // Reports the local page as finished loading to the screen's WebViewClient.
        shadowOf(web).getWebViewClient().onPageFinished(web, Util.EBOT_LOCAL_URL);
        // Firmware 90 is refused below; 105 is accepted further down.
        robot.firmware = 90;
        longPress(main.findViewById(R.id.btn_fa)); // asks to disconnect, and plays nothing
        assertEquals(main.getString(R.string.disconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A short click, unlike the long press, starts the firmware check.
        main.findViewById(R.id.btn_fa).performClick();
        waitFor(() -> main.getString(R.string.no_firmware_available).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        robot.firmware = 105;
        main.findViewById(R.id.btn_fa).performClick();
        // Once the check passes, the button asks the page for its generated code through RunEbot.
        waitFor(() -> "javascript:EbotAndroid.RunEbot(Code.generateCpp());".equals(shadowOf(web).getLastLoadedUrl()));
        // Each of the two clicks sent one VEF command, the refused one and the accepted one.
        assertEquals(2, robot.sent().stream().filter("VEF\n"::equals).count());

        // The shadow WebView runs no JavaScript, so the test plays the page's part and calls
        // RunEbot itself.
        page(main, "RunEbot", "while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\nEbot.WriteEbot('m 100 100');\n}\n");
        waitFor(() -> robotGot(robot, "m 100 100 [1-9]\n"));
        // A click while a program runs stops it.
        main.findViewById(R.id.btn_fa).performClick();
        waitFor(() -> robotGot(robot, "XX\n") && icon(main) == R.drawable.play);
        assertFalse(MainActivity.isRunning);
    }

    @Test
    public void refusedProgramsOpenTheScanScreenOrAskForLogic() throws Exception {
        MainActivity main = editor();
        // Without a connection, a program that uses the robot opens the scan screen instead.
        page(main, "RunEbot", LIGHT_METER);
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // IDLE is refused with a toast because it does nothing.
        page(main, "RunEbot", IDLE);
        assertEquals(main.getString(R.string.make_some_logic), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isRunning);
        // Neither refused program sent anything to the robot.
        assertTrue(robot.sent().isEmpty());
    }
}
