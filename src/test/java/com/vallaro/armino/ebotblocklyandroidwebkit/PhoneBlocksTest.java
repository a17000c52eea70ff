/*
 * Runs block programs in the editor under Robolectric and checks what they do to the phone: the
 * remote screen, images, audio and video, sensors and the clock. The editor, the page's bridge
 * calls, the robot double and the polling helper come from BlockProgramTest. Each program is a
 * generated script whose loop runs while Ebot.eRunning() is true and pauses in each pass. Results
 * appear asynchronously, so they are awaited with waitFor instead of being asserted at once, and
 * tearDown ends whatever program is still running.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static com.vallaro.armino.ebotblocklyandroidwebkit.BlockProgramTest.editor;
import static com.vallaro.armino.ebotblocklyandroidwebkit.BlockProgramTest.icon;
import static com.vallaro.armino.ebotblocklyandroidwebkit.BlockProgramTest.page;
import static com.vallaro.armino.ebotblocklyandroidwebkit.BlockProgramTest.robotGot;
import static com.vallaro.armino.ebotblocklyandroidwebkit.BlockProgramTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/** PLAN.md job 5: block programs that use the phone (remote screen, media, sensors, time). */
@RunWith(RobolectricTestRunner.class)
public class PhoneBlocksTest {
    // what the page generates for the remote_drive example (see src/test/js/page.test.js)
    static final String REMOTE_DRIVE = "var key;\n\n\nwhile(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\nkey = Ebot.RemoteReadEbot();\n"
            + "if (key == 'U') {\n  Ebot.WriteEbot('m 200 200');\n} else if (key == 'D') {\n  Ebot.WriteEbot('m -200 -200');\n"
            + "} else if (key == 'S') {\n  Ebot.WriteEbot('m 0 0');\n}\nEbot.RemoteReset();\n\n}\n";
    /**
     * A media-store video URI, which the video screen receives as text in its intent.
     */
    static final String VIDEO = "content://media/external/video/media/9";

    @After
    public void tearDown() {
        // BlockProgramTest's shared cleanup runs after every test, whether it passed or failed.
        BlockProgramTest.end();
    }

    /**
     * Waits until the editor has started some activity, checks that it is the expected screen, and
     * returns the intent so the test can build that screen from it.
     */
    private static Intent started(MainActivity main, Class<?> screen) {
        // A one-slot array keeps the intent the lambda took, because getNextStartedActivity
        // removes it from the shadow's queue.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** A file in the phone's media store, as the editor's pickers answer it: its content URI. */
    private static Uri saved(Context context, Uri store, String name, String mime) {
        // Only the display name and the MIME type are filled in. insert returns the new row's
        // content URI, which the programs use as the media address.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        return context.getContentResolver().insert(store, row);
    }

    @Test
    public void remoteDriveProgramDrivesTheRobotWithTheRemoteScreensKeys() throws Exception {
        // The robot double is installed and connected before the editor is built.
        Robot robot = Robot.install();
        robot.connectApp();
        MainActivity main = editor();
        RemoteActivity.remotekey_pressed = ""; // a static: an earlier test's key would be read first
        // Starting the remote-drive program opens the remote screen, whose intent is then used to
        // build it.
        page(main, "RunEbot", REMOTE_DRIVE);
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, started(main, RemoteActivity.class)).setup().get();
        View stick = remote.findViewById(R.id.joystickView);
        // A touch at the top middle of the joystick, with y 0, means up. The view's width comes
        // from the layout that setup performed.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, 0, 0)); // up
        // Waits for two things together: the robot got m 200 200, and RemoteReset cleared the key
        // again. robotGot matches a pattern, and the written line is expected to end with a space,
        // a digit from 1 to 9 and a newline.
        waitFor(() -> robotGot(robot, "m 200 200 [1-9]\n") && RemoteActivity.remotekey_pressed.isEmpty()); // read, then reset
        // Lifting the finger is expected to report S, which the program turns into m 0 0.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stick.getWidth() / 2f, 0, 0)); // centred
        waitFor(() -> robotGot(robot, "m 0 0 [1-9]\n"));
    }

    @Test
    public void mediaBlocksShowPlayAndCloseAndAnEmptyOneIsRefused() throws Exception {
        MainActivity main = editor();
        // A PlayVideo with an empty address stops the program at once, leaving a toast and
        // isRunning false.
        page(main, "RunEbot", "while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\nEbot.PlayVideo('');\n\n}\n");
        assertEquals(main.getString(R.string.no_media_selected_for_multimedia_block), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isRunning);

        // The image row is inserted first and then given real content, an 8 by 8 PNG, so the image
        // dialog has a bitmap to decode.
        Uri image = saved(main, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "ebot.png", "image/png");
        try (OutputStream out = main.getContentResolver().openOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri audio = saved(main, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "beep.mp3", "audio/mpeg");
        // The shadow player gives every source a length of 1000 ms and no preparation delay, so
        // audio can play without real data.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        page(main, "RunEbot", "while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\nEbot.ShowImage('" + image + "');\nEbot.PlayAudio('"
                + audio + "');\nEbot.PlayVideo('" + VIDEO + "');\n\n}\n");
        // The video block starts VideoPlayActivity with the URI as text in the VIDEO_URI extra.
        Intent open = started(main, VideoPlayActivity.class);
        assertEquals(VIDEO, open.getStringExtra("VIDEO_URI"));
        // ShowImage is expected to show a dialog whose image view holds the picked file.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.imageView2);
        assertEquals(8, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth()); // the picked file
        // mp is the editor's media player, which is checked only once it exists.
        waitFor(() -> main.mp != null && main.mp.isPlaying());

        VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, open).setup().get();
        video.findViewById(R.id.btnClose).performClick();
        // A plain click on Close gives result 51. The editor receives it, and the program's next
        // pass starts the video again.
        assertEquals(51, shadowOf(video).getResultCode());
        shadowOf(main).receiveResult(open, 51, shadowOf(video).getResultIntent());
        open = started(main, VideoPlayActivity.class); // the program plays it again

        video = Robolectric.buildActivity(VideoPlayActivity.class, open).setup().get();
        // paused by a double tap, moved on with the controller's seek bar, then a double tap plays on from there
        VideoView view = video.findViewById(R.id.videoView1);
        // Two downs in a row make a double tap, which is expected to pause the video.
        for (int i = 0; i < 2; i++) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(view.isPlaying());
        // The video is moved to 4000 ms while paused, as the controller's seek bar would move it.
        view.seekTo(4000);
        // One more down plays again, and the position stays where the seek left it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(view.isPlaying());
        assertEquals(4000, view.getCurrentPosition());
        // A long press on Close gives result 50, which the editor answers by ending the program,
        // as the checks below show.
        BlockProgramTest.longPress(video.findViewById(R.id.btnClose));
        assertEquals(50, shadowOf(video).getResultCode());
        shadowOf(main).receiveResult(open, 50, shadowOf(video).getResultIntent());
        // The run button returns to the play icon, the image dialog is released and the audio
        // stops.
        waitFor(() -> icon(main) == R.drawable.play);
        assertFalse(MainActivity.isRunning);
        assertNull(main.ImgDialog);
        assertFalse(main.mp.isPlaying());
    }

    @Test
    public void sensorAndTimeBlocksReadThePhoneWhileRunning() throws Exception {
        // Both sensors are added to the shadow SensorManager so that the program's listeners can
        // register on them.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        // The controller is kept so the editor can later be paused, stopped and destroyed.
        ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = editor.get();
        // Each pass logs one line: accelerometer X and Y, gyroscope Z, then the year and the
        // month.
        String program = "while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\nEbot.SrReadEbot(Ebot.AccelerometerReadEbot('X') + ' ' "
                + "+ Ebot.AccelerometerReadEbot('Y') + ' ' + Ebot.GyroReadEbot('Z') + ' ' + Ebot.TimeReadEbot('year') + ' ' "
                + "+ Ebot.TimeReadEbot('month'));\n\n}\n";
        page(main, "RunEbot", program);
        // Events are sent only once the program is running, because its listeners register then.
        waitFor(() -> MainActivity.isRunning);
        // The values are X, Y and Z. The program reads X = 1.5 and Y = -2 from this event and Z =
        // 0.25 from the next.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{1.5f, -2f, 9.75f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{0f, 0f, 0.25f}).build());
        Calendar now = Calendar.getInstance();
        // Worked example: -2 prints without a decimal part, as JavaScript prints numbers, and the
        // month is Calendar's zero-based month plus one.
        String expected = "1.5 -2 0.25 " + now.get(Calendar.YEAR) + " " + (now.get(Calendar.MONTH) + 1);
        waitFor(() -> {
            // Program lines are logged under the tag myScript. Only the latest is compared,
            // because earlier passes may have run before the events arrived.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("myScript");
            return !logs.isEmpty() && logs.get(logs.size() - 1).msg.equals(expected);
        });
        page(main, "StopEbot");
        // Stopping the program unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // leaving the editor with Back twice ends a running program
        page(main, "RunEbot", program);
        // Also waits for the listeners, so the later check proves that leaving removed them.
        waitFor(() -> MainActivity.isRunning && !shadowOf(sensors).getListeners().isEmpty());
        // One Back does not leave; the second finishes the editor.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Taking the editor through destroy ends the program and removes the listeners.
        editor.pause().stop().destroy();
        assertFalse(MainActivity.isRunning);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
