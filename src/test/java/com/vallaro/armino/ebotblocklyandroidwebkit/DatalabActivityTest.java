/*
 * Robolectric tests of the data lab screen, opened through the editor's bridge. The screen reads a
 * robot pin a set number of times at a set interval, charts the values and beeps above a
 * threshold. Tests fill the three fields, press Start and poll with await while sampling runs off
 * the main thread, then count commands in robot.sent(). setUp clears recorded tones so each test
 * counts only its own beeps, and tearDown restores isRunning, the board and app state. Native
 * graphics mode lets the first test render the screen into a PNG.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** PLAN.md job 7: the data lab, opened from the editor's Data lab button, sampling the robot stand-in's pin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatalabActivityTest {
    private Robot robot;

    @Before
    public void setUp() {
        robot = Robot.install();
        // Tone history is static, so it is cleared before each test.
        ShadowToneGenerator.reset();
    }

    @After
    public void tearDown() {
        MainActivity.isRunning = false;
        // Sets the board back to EBOT8 after the test that switches it to EBOT4.
        MainActivity.EbotBoard = "EBOT8";
        Robot.resetApp();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls like BlockProgramTest.waitFor but asserts nothing; callers check afterwards. One
        // more idle at the end applies UI updates posted by the last sample.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor page's Data lab button: EbotAndroid.OpenDatalab(); returns the screen it starts. */
    private static Intent dataLabButton() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object bridge = shadowOf((WebView) main.findViewById(R.id.activity_main_webview)).getJavascriptInterface("EbotAndroid");
        // Calls the no-argument OpenDatalab as the page would. Robolectric only records the
        // started intent, and that intent is returned.
        bridge.getClass().getMethod("OpenDatalab").invoke(bridge);
        return shadowOf(main).getNextStartedActivity();
    }

    private static DatalabActivity openLab() throws Exception {
        Intent intent = dataLabButton();
        assertEquals(DatalabActivity.class.getName(), intent.getComponent().getClassName());
        // Starts the lab with the same intent the editor sent.
        return Robolectric.buildActivity(DatalabActivity.class, intent).setup().get();
    }

    private static void fill(DatalabActivity lab, String reads, String interval, String beep) {
        ((EditText) lab.findViewById(R.id.txtnoReads)).setText(reads);
        ((EditText) lab.findViewById(R.id.txtReadEvery)).setText(interval);
        ((EditText) lab.findViewById(R.id.txtBeepOnEvery)).setText(beep);
    }

    private static String field(DatalabActivity lab, int id) {
        return ((EditText) lab.findViewById(id)).getText().toString();
    }

    private static void back(DatalabActivity lab) {
        // Sends both down and up, as a real Back press delivers them.
        lab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private int reads(String command) {
        // Counts exact matches, newline included, for example "ar 19\n".
        return Collections.frequency(robot.sent(), command);
    }

    @Test
    public void tenReadsOfThePinBecomeTheChartsPointsAndBeepAboveTheThreshold() throws Exception {
        robot.connectApp();
        DatalabActivity lab = openLab();
        ((Spinner) lab.findViewById(R.id.spPin)).setSelection(5); // A5 = pin 19
        // 10 reads every 50 ms, with a beep above 500.
        fill(lab, "10", "50", "500");
        // 700 is above 500, so every read made before the pin drops to 300 beeps.
        robot.setPin(19, 700);
        Button start = lab.findViewById(R.id.btnStart);
        start.performClick();
        assertEquals("Stop", start.getText().toString());
        LineChart chart = lab.findViewById(R.id.mp_chart);
        // Waits for at least five points before lowering the pin, so both values appear in the
        // chart.
        await(() -> chart.getLineData().getDataSets().size() > 0 && chart.getLineData().getDataSetByIndex(0).getEntryCount() >= 5);
        robot.setPin(19, 300);
        // The run ends by itself after the tenth read, and the button returns to Start.
        await(() -> start.getText().toString().equals("Start"));

        assertEquals("Start", start.getText().toString());
        assertFalse(MainActivity.isRunning);
        assertEquals(10, reads("ar 19\n"));
        List<Entry> points = chart.getLineData().getDataSetByIndex(0).getEntries();
        assertEquals(10, points.size());
        int high = 0;
        for (int i = 0; i < points.size(); i++) {
            // The x index follows read order, from 0 to 9.
            assertEquals(i, points.get(i).getXIndex());
            float v = points.get(i).getVal();
            assertTrue(v == 700f || v == 300f);
            if (v == 700f) high++;
        }
        // The last point was read after the pin dropped to 300.
        assertTrue(high >= 5 && points.get(9).getVal() == 300f);
        // One tone for each value above the threshold; points at 300 never beep.
        assertEquals(high, ShadowToneGenerator.getPlayedTones().size());

        View root = lab.getWindow().getDecorView();
        // Draws the whole window into a bitmap, which is written to target/datalab.png.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "datalab.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void emptyAndSmallValuesFallBackAndStopOrBackStops() throws Exception {
        robot.connectApp();
        MainActivity.EbotBoard = "EBOT4";
        DatalabActivity lab = openLab();
        // The EBOT4 board offers 6 pins in the spinner.
        assertEquals(6, ((Spinner) lab.findViewById(R.id.spPin)).getCount()); // pin_arrays_4
        Button start = lab.findViewById(R.id.btnStart);

        start.performClick(); // all empty: 5 reads of A0 (pin 14) every 50 ms, beep above 5
        assertEquals("5", field(lab, R.id.txtnoReads));
        assertEquals("50", field(lab, R.id.txtReadEvery));
        assertEquals("5", field(lab, R.id.txtBeepOnEvery));
        await(() -> start.getText().toString().equals("Start"));
        assertEquals(5, reads("ar 14\n"));

        fill(lab, "2", "20", "1"); // raised to the minimums, then Stop
        start.performClick();
        assertEquals("5", field(lab, R.id.txtnoReads));
        assertEquals("50", field(lab, R.id.txtReadEvery));
        assertEquals("5", field(lab, R.id.txtBeepOnEvery));
        // A second click while running stops the run, and the button shows Start at once.
        start.performClick();
        assertEquals("Start", start.getText().toString());
        // Two 400 ms windows: the read count must not grow after the stop, and fewer than 10 reads
        // happened in all.
        Thread.sleep(400);
        int stoppedAt = reads("ar 14\n");
        Thread.sleep(400);
        assertEquals(stoppedAt, reads("ar 14\n"));
        assertTrue(stoppedAt < 10);
        shadowOf(Looper.getMainLooper()).idle();

        fill(lab, "100", "", ""); // Stop, then Start at once while the stopped run sleeps: the new run reads
        start.performClick();
        // 120 ms lets the 100-read run start reading before it is stopped.
        Thread.sleep(120);
        start.performClick();
        // The new run asks for only 5 reads.
        fill(lab, "5", "", "");
        int before = reads("ar 14\n");
        start.performClick();
        await(() -> start.getText().toString().equals("Start"));
        stoppedAt = reads("ar 14\n");
        assertTrue(stoppedAt - before == 5 || stoppedAt - before == 6); // 6: a read already in flight

        fill(lab, "100", "", ""); // Back while running stops; the next Back leaves
        start.performClick();
        back(lab);
        // The first Back during a run stops it and shows "Stopped" without leaving the screen.
        assertEquals("Stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(lab.isFinishing());
        await(() -> start.getText().toString().equals("Start"));
        // Back ended the 100-read run early, with fewer than 5 reads after the previous count.
        assertTrue(reads("ar 14\n") < stoppedAt + 5);
        back(lab);
        // The second Back, with nothing running, finishes the screen.
        assertTrue(lab.isFinishing());
    }

    @Test
    public void notConnectedAsksToConnect() throws Exception {
        // Without a connection, the bridge opens the scan screen instead of the lab.
        assertEquals(DeviceScanActivity.class.getName(), dataLabButton().getComponent().getClassName());
        // A lab built directly, with no intent, still refuses to start while not connected.
        DatalabActivity lab = Robolectric.buildActivity(DatalabActivity.class).setup().get();
        Button start = lab.findViewById(R.id.btnStart);
        start.performClick();
        assertEquals("Please Connect to Ebot", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", start.getText().toString());
        assertFalse(MainActivity.isRunning);
        assertTrue(robot.sent().isEmpty());
    }
}
