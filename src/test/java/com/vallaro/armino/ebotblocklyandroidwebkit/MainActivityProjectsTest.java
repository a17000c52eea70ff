/*
 * Drives the editor activity under Robolectric through its WebView. Each test builds a fresh
 * MainActivity in start, then reads the shadow's last loaded URL to see what the activity put into
 * the page. The page's JavaScript bridge is reached by reflection in js, which runs the named
 * bridge method on a worker thread, rethrows whatever it threw, and then drains the main looper so
 * that UI work the bridge posted has run before the assertions. Dialogs are reached as
 * ShadowDialog's latest dialog, so each step relies on the dialog it needs being the one most
 * recently shown.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

/** PLAN.md jobs 3 (the editor screen and its page) and 6 (projects through the page's EbotAndroid bridge). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityProjectsTest {

    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        // setup runs create, start and resume, so the layout and its WebView exist when the next
        // line looks them up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.activity_main_webview);
    }

    /**
     * Each javascript: call the activity makes is also a load, so the last loaded URL shows either
     * the first page or the latest call into it.
     */
    private String page() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Calls the page's bridge as a real WebView does: on a thread of its own, not the UI thread. */
    private void js(String method, String arg) throws Throwable {
        // The bridge is found under the name in Util.EBOT_ANDROID_MAP, and getMethod finds only
        // public methods that take one String.
        Object bridge = shadowOf(web).getJavascriptInterface(Util.EBOT_ANDROID_MAP);
        Method m = bridge.getClass().getMethod(method, String.class);
        // A one-slot array lets the lambda hand its failure back to this thread, because a lambda
        // can capture only effectively final locals.
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                m.invoke(bridge, arg);
            } catch (InvocationTargetException e) {
                // Unwraps reflection's wrapper so the test sees the bridge's own exception,
                // including a failed assertion.
                failure[0] = e.getCause();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        // join makes the call finish before anything is checked, and the write to failure[0]
        // happens before join returns, so its value is visible here.
        t.join();
        if (failure[0] != null) throw failure[0];
        // Work the bridge posted to the UI thread, such as showing a dialog or loading a URL, runs
        // only when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Types the name into the latest dialog, which must be the file selector opened by the last
     * save call, and presses its save button. The dialog is returned so the caller can check
     * whether it stayed open, as it does for a refused name.
     */
    private Dialog saveAs(String name) {
        Dialog selector = ShadowDialog.getLatestDialog();
        ((EditText) selector.findViewById(R.id.dfs_txt_name)).setText(name);
        selector.findViewById(R.id.dfs_btn_save).performClick();
        return selector;
    }

    @Test
    public void editorLoadsThePagePushesLanguageAndSelectsBoard() {
        // Before onPageFinished, the page itself is the last load.
        assertEquals(Util.EBOT_LOCAL_URL, page());
        // Robolectric never finishes loading the page, so the callback is fired by hand, and the
        // idle lets the activity's posted reaction run.
        shadowOf(web).getWebViewClient().onPageFinished(web, Util.EBOT_LOCAL_URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Code.changeLanguage('" + WelcomeActivity.wLang + "');", page());

        // The board selector is expected to be the latest dialog once the page has finished.
        Dialog boards = ShadowDialog.getLatestDialog();
        assertTrue(boards.isShowing());
        boards.findViewById(R.id.dbs_cv_ebot4).performClick();
        assertEquals("javascript:Code.selectBoard('EBOT4')", page());
        assertEquals(Util.EBOT4, MainActivity.EbotBoard);
        assertFalse(boards.isShowing());

        // the open-file block's browser offers files of any type
        shadowOf(web).getWebChromeClient().onJsPrompt(web, Util.EBOT_LOCAL_URL, "filebrowse", "", null);
        // A prompt with the message filebrowse is expected to start a picker activity rather than
        // show a prompt. The intent is taken from the shadow's queue of started activities.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
        assertEquals("*/*", browse.getType());
    }

    @Test
    public void projectsAreSavedOpenedClearedListedAndShared() throws Throwable {
        File folder = new File(Environment.getExternalStorageDirectory(), Util.EBOT_FOLDER);
        // A project is JSON holding a board and the block XML. The XML's quotes are escaped twice,
        // once for Java and once for JSON.
        String project = "{\"board\":\"EBOT4\",\"xml\":\"<xml><block type=\\\"ebot_stop\\\"></block></xml>\"}";
        // The expected file content is the project after a round trip through JSONObject, which
        // may escape characters differently from the literal.
        String saved = new JSONObject(project).toString();

        // An empty project from the page gives this toast and opens no selector.
        js("SaveEbot", "");
        assertEquals("Nothing to save", ShadowToast.getTextOfLatestToast());

        js("SaveEbot", project);
        // A name made only of spaces leaves the selector open, so the test can go on typing into
        // the same dialog.
        Dialog selector = saveAs("  ");
        assertTrue("an empty name is refused", selector.isShowing());
        saveAs("demo");
        assertFalse(selector.isShowing());
        // The file name is the typed name plus the .ebotx extension.
        assertEquals(saved, read(new File(folder, "demo.ebotx")));

        // Save As asks for a name again although the project has its file now
        js("SaveAsEbot", project);
        saveAs("copy");
        assertEquals(saved, read(new File(folder, "copy.ebotx")));

        // unchanged since saved: the selector opens without asking to save
        js("OpenEbot", project);
        // Opening unchanged content shows the file list straight away, so the latest dialog is the
        // selector and not a save question.
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.dfs_lv_files);
        // No list order is assumed. The loop walks the rows until it meets demo.ebotx, so that
        // file must be listed.
        int row = 0;
        while (!"demo.ebotx".equals(files.getItemAtPosition(row))) row++;
        files.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The file's JSON is put into the JavaScript call unquoted, so the page receives it as an
        // object literal.
        assertEquals("javascript:Code.replaceBlocksfromXml(" + saved + ")", page());

        // With no unsaved edits, New clears the page's workspace without asking.
        js("NewEbot", "");
        assertEquals("javascript:Code.workSpaceClear()", page());

        js("ExampleEbot", "");
        ListView examples = ShadowDialog.getLatestDialog().findViewById(R.id.exampleList);
        // At least two examples are needed because the second row is picked.
        assertTrue(examples.getCount() >= 2);
        String example = (String) examples.getItemAtPosition(1);
        examples.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The \A delimiter makes Scanner return the whole asset as one token, which is then
        // compared after the same JSONObject round trip.
        String text = new Scanner(activity.getAssets().open("examples/" + example), "UTF-8").useDelimiter("\\A").next();
        assertEquals("javascript:Code.replaceBlocksfromXml(" + new JSONObject(text) + ")", page());

        js("ShareEbot", "");
        assertEquals(activity.getString(R.string.nothing_to_share), ShadowToast.getTextOfLatestToast());
        // The shadow adapter is switched on before the share that is expected to start a chooser.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        js("ShareEbot", project);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI whose authority is the package name plus .provider, not a
        // file URI.
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        // Shared content is written as it came, not through JSONObject, so it is compared with the
        // raw project string.
        assertEquals(project, read(new File(folder, Util.SHARED_FOLDER + "/" + Util.SHARED_FILE + Util.EBOT_EXTENSION)));

        // a save that fails leaves the edits unsaved: New asks to save first
        assertTrue(new File(folder, "locked.ebotx").mkdir()); // a folder stands where the file would go
        // The edited text differs from what was last saved, so it counts as unsaved.
        String edited = project.replace("ebot_stop", "ebot_forward");
        js("SaveAsEbot", edited);
        saveAs("locked");
        // The toast begins with the file_write_failed text and goes on with detail that is not
        // checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.file_write_failed)));
        // Kept so the next check shows that New loaded nothing into the page.
        String before = page();
        js("NewEbot", edited);
        assertEquals(before, page());
        // The save question is the latest AlertDialog, shown instead of clearing the workspace.
        assertEquals("Do you want to save?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
