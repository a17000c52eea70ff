package com.vallaro.armino.ebotblocklyandroidwebkit.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.robot.Robot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** PLAN.md job 12 (media projects), job 13 (the media editor) and job 14 (a project's view). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActivityTest {
    /**
     * Set again in setUp for each test; sendUntil uses it to send commands as the robot would.
     */
    private Robot robot;

    /**
     * Stands for the system media store the pickers answer from: a picked media Uri gives the file
     * behind it (its data column) and its content type.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static and shared by all tests in the class: keys are media Uris, and each value holds
         * the file path at index 0 and the mime type at index 1. One test removes an entry to make
         * a file vanish.
         */
        static final Map<Uri, String[]> FILES = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Ignores the projection, selection and order, and always answers with a single _data
         * column, so a screen asking for that column gets the file path or, for an unknown Uri, an
         * empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            if (FILES.containsKey(uri)) cursor.addRow(new Object[]{FILES.get(uri)[0]}); // a removed item has no row
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the registered path read-only, so a screen reading the Uri's stream reads the
            // PNG bytes written by media().
            return ParcelFileDescriptor.open(new File(FILES.get(uri)[0]), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * An unregistered or removed Uri has no type, just as its query has no row.
         */
        @Override public String getType(Uri uri) { return FILES.containsKey(uri) ? FILES.get(uri)[1] : null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        robot = Robot.install();
        // Registers the provider under the authority "media", the authority of every Uri that
        // media() builds, so resolver calls on those Uris come here.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
    }

    @After
    public void tearDown() {
        // isMediaRunning is static; clearing it and resetting the robot keeps one test's playback
        // from leaking into the next.
        MediaActivity.isMediaRunning = false;
        Robot.resetApp();
    }

    private static void idle() {
        // Runs only the tasks already due without advancing the clock; the timed steps below use
        // idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File folder() {
        // The media project folder under external storage: the grid lists projects from here, and
        // Save writes here, as the tests check by listing it.
        return new File(Environment.getExternalStorageDirectory(), Util.EBOT_FOLDER + File.separator + Util.MEDIA_PROJECT_FOLDER);
    }

    /** Writes a media file as a gallery app would, and returns the Uri its picker hands back. */
    private static Uri media(String kind, int id, String name, String mime) throws Exception {
        // The name is relative to the storage root; every file gets the same 4 x 4 PNG content
        // whatever its mime type, and the image checks later rely on that width of 4.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + id);
        MediaStoreStandIn.FILES.put(uri, new String[]{file.getPath(), mime});
        // Audio and video files get a 7000 ms duration keyed by file path; the editor test also
        // registers durations keyed by Uri, since ShadowMediaPlayer matches by the data source it
        // was given.
        if (!mime.startsWith("image")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(7000, 0));
        }
        return uri;
    }

    /** A saved project file, as the editor writes it. */
    private static File project(File dir, String name, String files) throws Exception {
        // The 8 x 4 icon is wider than tall, so a card showing it can be told apart from the
        // square placeholder.
        String icon = Base64.encodeToString(Util.getByteArrayFromBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888)), Base64.DEFAULT);
        // files must be the text of one JSON object, for example row() results joined by commas
        // inside braces, or "{}" for none.
        JSONObject json = new JSONObject().put(Util.NAME, name).put(Util.ICON, icon).put(Util.FILES, new JSONObject(files));
        dir.mkdirs();
        // The file is the project name plus Util.EBOT_MEDIA_EXTENSION, so an existing name such as
        // "Taken" is already on disk for the name check.
        File file = new File(dir, name + Util.EBOT_MEDIA_EXTENSION);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes());
        }
        return file;
    }

    private static String row(String cmd, String type, Uri uri, int time) {
        // One member of the files object, keyed by command: row("A", "Image", uri, 2) gives
        // "A":{"path":"<uri>","type":"Image","never":false,"time":2}, where time is in seconds, as
        // the timed checks below show.
        return "\"" + cmd + "\":{\"path\":\"" + uri + "\",\"type\":\"" + type + "\",\"never\":false,\"time\":" + time + "}";
    }

    private static View row(Activity editor, int i) {
        // Idles first so pending layout is done; getChildAt counts only the views on screen, so
        // this reaches only visible rows.
        idle();
        return ((ListView) editor.findViewById(R.id.ame_lv_files)).getChildAt(i);
    }

    /** Picks a file for row i of the type at spinner position type (Audio, Video, Image, Background). */
    private static void pick(Activity editor, int i, int type, Uri uri) {
        ((Spinner) row(editor, i).findViewById(R.id.lime_spin_type)).setSelection(type);
        // The file field starts a picker; its intent is taken from the shadow and answered with
        // RESULT_OK and the Uri as data.
        row(editor, i).findViewById(R.id.lime_tv_file).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Types a command into row i; it is kept when the field loses focus (Save clears it). */
    private static void command(Activity editor, int i, String cmd) {
        EditText text = row(editor, i).findViewById(R.id.lime_txt_cmd);
        text.requestFocus();
        text.setText(cmd);
    }

    /** The robot sends cmd until the show reacts (a read cleared before the send misses it). */
    private void sendUntil(String cmd, BooleanSupplier shown) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds of real time; each round sends the command,
        // sleeps so other threads can work, then runs due looper tasks, and stops as soon as the
        // condition holds. The assert after the loop fails if it never does.
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            robot.send(cmd + "\n");
            Thread.sleep(50);
            idle();
        }
        assertTrue(shown.getAsBoolean());
    }

    /** A screen's private state, to check what it keeps. */
    private static Object field(Object screen, String name) {
        try {
            // getDeclaredField looks only at the screen's own class, not its superclasses, so the
            // field must be declared there.
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an assertion error instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    private static boolean showing(int id) {
        // True only when the latest dialog is open and contains that view; a closed dialog, or an
        // open one of another kind, gives false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    @Test
    public void gridListsSavedProjectsAndOpenLoadsAFileIntoTheEditor() throws Exception {
        // Zoo sits in the media project folder, while Shared sits one level up in the Ebot folder,
        // so the grid shows only Zoo, yet the open dialog must still offer Shared.
        project(folder(), "Zoo", "{" + row("A", "Image", media("images", 1, "face.png", "image/png"), 2) + "}");
        File other = project(new File(Environment.getExternalStorageDirectory(), Util.EBOT_FOLDER), "Shared", "{"
                + row("A", "Image", Uri.parse("content://media/external/images/media/1"), 2) + ","
                + row("B", "Audio", media("audio", 2, "song.mp3", "audio/mpeg"), 7) + "}");
        MediaActivity list = Robolectric.buildActivity(MediaActivity.class).setup().get();
        idle();
        GridView grid = list.findViewById(R.id.am_gv_container);
        // Two cards: position 0 is the new-project card and position 1 is Zoo.
        assertEquals(2, grid.getAdapter().getCount());
        View card = grid.getChildAt(1);
        assertEquals(Util.NEW_PROJECT, ((TextView) grid.getChildAt(0).findViewById(R.id.lim_tv_name)).getText().toString());
        assertEquals("Zoo", ((TextView) card.findViewById(R.id.lim_tv_name)).getText().toString());
        // the saved icon is 8 x 4 (the placeholder is square)
        ImageView icon = card.findViewById(R.id.lim_iv_icon);
        // Sleeps real time as well as idling, so work off the main thread can finish; it waits up
        // to 400 rounds until the drawable is twice as wide as it is high, which is the saved icon
        // rather than the placeholder.
        for (int i = 0; i < 400 && icon.getDrawable().getIntrinsicWidth() != 2 * icon.getDrawable().getIntrinsicHeight(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(2 * icon.getDrawable().getIntrinsicHeight(), icon.getDrawable().getIntrinsicWidth());

        list.findViewById(R.id.am_btn_open).performClick();
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.dfs_lv_files);
        idle();
        // The open dialog's position for Shared is found by name instead of being assumed; if the
        // name were missing, the index would run past the adapter and getItem would fail the test.
        int at = 0;
        while (!other.getName().equals(files.getAdapter().getItem(at))) at++;
        shadowOf(files).performItemClick(at);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaEditActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the started intent, the editor loads Shared, with two rows and B in row 1;
        // Play is off here, unlike the editor opened from a card's edit button further down.
        MediaEditActivity editor = Robolectric.buildActivity(MediaEditActivity.class, opened).setup().get();
        assertEquals(2, ((ListView) editor.findViewById(R.id.ame_lv_files)).getAdapter().getCount());
        assertEquals("B", ((EditText) row(editor, 1).findViewById(R.id.lime_txt_cmd)).getText().toString());
        assertFalse(editor.findViewById(R.id.ame_btn_play).isEnabled());

        // a project file without an icon gets no card, and each card still opens its own project
        project(folder(), "Yak", "{}");
        int n = 0;
        do { // files are listed in the file system's order: until one without an icon comes before a card's
            // Each round adds Broken0, Broken1 and so on, each with only a name and so no icon; n
            // keeps growing so that names never clash.
            try (FileOutputStream out = new FileOutputStream(new File(folder(), "Broken" + n++ + Util.EBOT_MEDIA_EXTENSION))) {
                out.write("{\"name\":\"Broken\"}".getBytes());
            }
        } while (!String.join(" ", folder().list()).matches(".*Broken.* (Yak|Zoo)\\.ebotm.*"));
        list = Robolectric.buildActivity(MediaActivity.class).setup().get();
        idle();
        grid = list.findViewById(R.id.am_gv_container);
        // Three cards: the new-project card, Yak and Zoo; none of the Broken files adds one.
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 1; i < 3; i++) {
            shadowOf(grid).performItemClick(i);
            // Each card's PROJECT_INDEX must point into MediaActivity.mJsonList at the project
            // whose name the card shows, even with icon-less files listed before it.
            int index = shadowOf(list).getNextStartedActivity().getIntExtra(Util.PROJECT_INDEX, -1);
            assertEquals(((TextView) grid.getChildAt(i).findViewById(R.id.lim_tv_name)).getText().toString(),
                    MediaActivity.mJsonList.get(index).getString(Util.NAME));
        }
    }

    @Test
    public void newProjectIsMadeSavedAndPlayedByARobotCommand() throws Exception {
        // The home screen comes from the robot's connect step, so the editor's Play can run here
        // without opening the scan screen, unlike in the last test.
        WelcomeActivity home = robot.connectApp().get();
        home.findViewById(R.id.btnMedia).performClick();
        // One second of looper time lets the media button's start be recorded before the grid is
        // built from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MediaActivity list = Robolectric.buildActivity(MediaActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Position 0 is the new-project card; its intent is kept as newCard so a result for it can
        // be delivered back to the grid at the end.
        shadowOf((GridView) list.findViewById(R.id.am_gv_container)).performItemClick(0);
        Intent newCard = shadowOf(list).getNextStartedActivity();
        MediaEditActivity editor = Robolectric.buildActivity(MediaEditActivity.class, newCard).setup().get();
        ListView rows = editor.findViewById(R.id.ame_lv_files);
        Button play = editor.findViewById(R.id.ame_btn_play);
        // A new project starts with one empty row, and Play is off until the project is saved.
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(play.isEnabled());

        editor.findViewById(R.id.ame_btn_add).performClick();
        assertEquals(2, rows.getAdapter().getCount());
        // Deleting row 1 and then row 0 leaves one row: the last row is refused, with a toast.
        row(editor, 1).findViewById(R.id.lime_iv_delete).performClick();
        row(editor, 0).findViewById(R.id.lime_iv_delete).performClick();
        idle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(editor.getString(R.string.one_item_should_be_there), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.ame_btn_add).performClick();
        // face.png becomes row 0's Image.
        pick(editor, 0, 2, media("images", 1, "face.png", "image/png"));
        Uri song = media("audio", 2, "song.mp3", "audio/mpeg");
        // Registered by Uri with the editor as context, since the editor gives the player the
        // content Uri; 7000 ms shows as "7" in the row's time field.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(editor, song), new ShadowMediaPlayer.MediaInfo(7000, 0));
        pick(editor, 1, 0, song);
        assertEquals(song.toString(), ((TextView) row(editor, 1).findViewById(R.id.lime_tv_file)).getText().toString());
        assertEquals("7", ((EditText) row(editor, 1).findViewById(R.id.lime_txt_time)).getText().toString());
        command(editor, 0, "A");
        command(editor, 1, "B");
        editor.findViewById(R.id.ame_btn_add).performClick();
        Uri jingle = media("audio", 8, "jingle.mp3", "audio/mpeg");
        // The jingle lasts 2000 ms, so its row gets a time of 2 and it runs out two seconds into
        // its turn.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(editor, jingle), new ShadowMediaPlayer.MediaInfo(2000, 0));
        pick(editor, 2, 0, jingle);
        command(editor, 2, "D");
        // Save asks for a name in a dialog; "My Show!" is stored as MyShow, as both the file name
        // and the grid card show, so the space and the exclamation mark are dropped.
        editor.findViewById(R.id.ame_btn_save).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dpa_txt_value)).setText("My Show!");
        name.findViewById(R.id.dpa_btn_ok).performClick();
        // Exactly one saved file, ending in MyShow.ebotm, whose files object has the B key.
        File[] saved = folder().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("MyShow.ebotm"));
        assertTrue(new JSONObject(new String(java.nio.file.Files.readAllBytes(saved[0].toPath()))).getJSONObject(Util.FILES).has("B"));
        assertTrue(play.isEnabled());

        play.performClick();
        idle();
        // While a run is going, the Play button reads Stop.
        assertEquals(editor.getString(R.string.stop), play.getText().toString());
        // A opens the image dialog, and a bitmap 4 pixels wide shows that face.png was the file
        // shown.
        sendUntil("A", () -> showing(R.id.imageView2));
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.imageView2);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // face.png
        // A's time is 2 seconds, so after five seconds of looper time its dialog must be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(showing(R.id.imageView2));

        // B opens the audio player dialog, whose end label reads 00:07 from the 7000 ms duration.
        sendUntil("B", () -> showing(R.id.dap_iv_play));
        assertEquals("00:07", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dap_tv_end)).getText().toString());
        // D plays over B for its 2 s; then B is due again, but its file can no longer be read: the show goes on
        sendUntil("D", () -> jingle.toString().equals(field(editor, "prevAudio")));
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field(editor, "audioMediaPlayer"));
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // a start() it cannot take fails, as on a phone
        // The failure is keyed by B's file path as recorded in FILES, so the next prepare of
        // song.mp3 throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MediaStoreStandIn.FILES.get(song)[0]), new IOException("unreadable"));
        // These two seconds use up D's time; under ASSERT, any start() on a player that cannot
        // take it would fail the test during this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // SILENT is put back before the later idles, so only that window is checked.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        // prevAudio is back on B although its file failed, so the run moved on instead of
        // stopping.
        assertEquals(song.toString(), field(editor, "prevAudio"));
        // Seven more seconds pass B's time, after which the audio dialog must be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(showing(R.id.dap_iv_play));

        // three shows of one kind still pending when the run stops: all are dropped
        JSONObject images = (JSONObject) field(editor, "imageList");
        // imageList is the editor's own JSON object of pending images; the same reference is read
        // again after the stop. A is sent until at least three images wait in it.
        sendUntil("A", () -> images.length() >= 3);

        // Back asks whether to stop; confirming must clear isMediaRunning, put the button back to
        // Play and empty imageList.
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(MediaActivity.isMediaRunning);
        assertEquals(editor.getString(R.string.play), play.getText().toString());
        assertEquals(0, images.length());

        // Delivering a canceled result for the new-project card makes the grid reload, so MyShow
        // now follows the new-project card.
        shadowOf(list).receiveResult(newCard, Activity.RESULT_CANCELED, null);
        idle();
        GridView grid = list.findViewById(R.id.am_gv_container);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("MyShow", ((TextView) grid.getChildAt(1).findViewById(R.id.lim_tv_name)).getText().toString());
    }

    @Test
    public void aCardShowsItsRowsPlaysSharesOpensTheEditorAndIsDeleted() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup(); // binds the Bluetooth service
        idle();
        // Six rows cover every type: a 3 s video V, a 5 s background C, images I (9 s) and J (2
        // s), and songs B (9 s) and A (2 s).
        Uri photoI = media("images", 4, "i.png", "image/png"), photoJ = media("images", 5, "j.png", "image/png");
        Uri songB = media("audio", 6, "b.mp3", "audio/mpeg"), songA = media("audio", 7, "a.mp3", "audio/mpeg");
        File file = project(folder(), "Film", "{" + row("V", "Video", media("video", 3, "movie.mp4", "video/mp4"), 3) + ","
                + row("C", "Background", media("images", 1, "face.png", "image/png"), 5) + "," + row("I", "Image", photoI, 9) + ","
                + row("J", "Image", photoJ, 2) + "," + row("B", "Audio", songB, 9) + "," + row("A", "Audio", songA, 2) + "}");
        MediaActivity list = Robolectric.buildActivity(MediaActivity.class).setup().get();
        idle();
        GridView grid = list.findViewById(R.id.am_gv_container);
        // Position 1 is the Film card; tapping it opens the project's view screen rather than the
        // editor.
        shadowOf(grid).performItemClick(1);
        Intent card = shadowOf(list).getNextStartedActivity();
        MediaSelectActivity view = Robolectric.buildActivity(MediaSelectActivity.class, card).setup().get();
        idle();
        // connected from the card's own Connect button
        Button connect = view.findViewById(R.id.ams_btn_connect);
        // Connect starts the scan screen; tapping its first device and handing its result back
        // connects the view, and the button then reads Disconnect.
        connect.performClick();
        Intent scanIntent = shadowOf(view).getNextStartedActivity();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, scanIntent).setup().get();
        shadowOf((ListView) scan.findViewById(R.id.ds_lv_devices)).performItemClick(0);
        shadowOf(view).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idle();
        assertEquals(view.getString(R.string.disconnect), connect.getText().toString());
        ListView rows = view.findViewById(R.id.ams_lv_files);
        assertEquals(6, rows.getAdapter().getCount());
        // Rows appear in the file's order, with C's Background type second.
        assertEquals("Background", ((TextView) rows.getChildAt(1).findViewById(R.id.lims_tv_type)).getText().toString());

        view.findViewById(R.id.ams_iv_play).performClick();
        sendUntil("V", () -> showing(R.id.videoView1));
        // V lasts 3 s, so its dialog must be gone after three seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(showing(R.id.videoView1));
        ImageView overlay = view.findViewById(R.id.ams_iv_overlay);
        // The background goes to the view's overlay image, which is waited on until its left
        // padding is 0; its width of 4 shows it is face.png.
        sendUntil("C", () -> overlay.getPaddingLeft() == 0);
        assertEquals(4, overlay.getDrawable().getIntrinsicWidth()); // face.png

        // an image's turn comes back after it left the phone, an audio's after it became unreadable: the show goes on
        sendUntil("I", () -> showing(R.id.imageView2));
        sendUntil("J", () -> photoJ.toString().equals(field(view, "prevImage")));
        MediaStoreStandIn.FILES.remove(photoI);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // J's time ends: I is due again
        assertEquals(photoI.toString(), field(view, "prevImage"));
        sendUntil("B", () -> showing(R.id.dap_iv_play));
        // A lasts 2 s and B 9 s, so B is due again when A ends; B's file path is made to fail
        // before that.
        sendUntil("A", () -> songA.toString().equals(field(view, "prevAudio")));
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field(view, "audioMediaPlayer"));
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // a start() it cannot take fails, as on a phone
        ShadowMediaPlayer.addException(DataSource.toDataSource(MediaStoreStandIn.FILES.get(songB)[0]), new IOException("unreadable"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // A's time ends: B is due again
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        assertEquals(songB.toString(), field(view, "prevAudio"));
        // The run is still going after both failures, and Close stops it.
        assertTrue(MediaActivity.isMediaRunning);
        view.findViewById(R.id.ams_btn_close).performClick();
        assertFalse(MediaActivity.isMediaRunning);

        // Share wraps a SEND intent in a chooser; the stream is a content Uri under the app's own
        // .provider authority, in media_projects, with the project's file name.
        view.findViewById(R.id.ams_iv_share).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://" + view.getPackageName() + ".provider/media_projects/Film.ebotm",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The edit button opens the editor on the same project, with V in row 0; here Play is on
        // from the start.
        view.findViewById(R.id.ams_iv_edit).performClick();
        Intent edit = shadowOf(view).getNextStartedActivity();
        MediaEditActivity editor = Robolectric.buildActivity(MediaEditActivity.class, edit).setup().get();
        assertEquals("V", ((EditText) row(editor, 0).findViewById(R.id.lime_txt_cmd)).getText().toString());
        assertTrue(editor.findViewById(R.id.ame_btn_play).isEnabled());

        // Confirming delete removes Film.ebotm and finishes the view; the canceled result then
        // makes the grid reload to just the new-project card.
        view.findViewById(R.id.ams_iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertTrue(view.isFinishing());
        shadowOf(list).receiveResult(card, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void saveChecksTheRowsAndTheName() throws Exception {
        // Taken is already on disk, so that name must be refused later.
        project(folder(), "Taken", "{}");
        MediaActivity list = Robolectric.buildActivity(MediaActivity.class).setup().get();
        shadowOf((GridView) list.findViewById(R.id.am_gv_container)).performItemClick(0);
        MediaEditActivity editor = Robolectric.buildActivity(MediaEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        View save = editor.findViewById(R.id.ame_btn_save);
        // The single new row has no command, so Save names row 1 in the toast; rows count from 1
        // there.
        save.performClick();
        assertEquals(editor.getString(R.string.empty_cmd_found_in_row) + " 1", ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.ame_btn_add).performClick();
        command(editor, 0, "A");
        // Two rows with the same command are refused.
        command(editor, 1, "A");
        save.performClick();
        assertEquals(editor.getString(R.string.duplicate_cmd_found), ShadowToast.getTextOfLatestToast());

        // Row 1 gets an image file and then the Video type at spinner position 1; the type does
        // not fit the file, and the toast names row 2.
        pick(editor, 1, 2, media("images", 1, "face.png", "image/png"));
        ((Spinner) row(editor, 1).findViewById(R.id.lime_spin_type)).setSelection(1);
        command(editor, 1, "B");
        save.performClick();
        assertEquals(editor.getString(R.string.media_type_and_selected_file_content_wrong_in_row) + " 2", ShadowToast.getTextOfLatestToast());

        ((Spinner) row(editor, 1).findViewById(R.id.lime_spin_type)).setSelection(3);
        // Spinner position 3 is Background, which an image file fits, so Save gets as far as the
        // name dialog.
        idle();
        save.performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        EditText field = name.findViewById(R.id.dpa_txt_value);
        // "!!" counts as blank, so a name made only of characters that are dropped is treated as
        // empty.
        field.setText("!!");
        name.findViewById(R.id.dpa_btn_ok).performClick();
        assertEquals(editor.getString(R.string.this_field_can_not_be_blank), field.getError().toString());
        field.setText("Taken");
        name.findViewById(R.id.dpa_btn_ok).performClick();
        // An existing name sets an error and keeps the dialog open, with no second file written.
        assertEquals(editor.getString(R.string.already_exist), field.getError().toString());
        assertTrue(name.isShowing());
        assertEquals(1, folder().listFiles().length);

        // saved, Play still needs the robot: it opens the scan screen
        field.setText("Fresh");
        // Fresh is written, making two files; this editor has no robot connected, so Play starts
        // the scan screen and no run begins.
        name.findViewById(R.id.dpa_btn_ok).performClick();
        assertEquals(2, folder().listFiles().length);
        editor.findViewById(R.id.ame_btn_play).performClick();
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MediaActivity.isMediaRunning);
    }
}
