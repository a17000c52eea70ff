/*
 * Drives the editor the way a user would: pick the EbotX board in the dialog, press the floating
 * button, then let the page's bridge calls start WebReplActivity with the program. The download
 * and configure screens then talk to a local EbotXBoard. Those exchanges run off the main thread,
 * so await polls while idling the main looper. The main and web fields are filled by
 * openFromEditor, which page and the Wi-Fi test depend on. The static board choice is reset after
 * each test.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.vallaro.armino.ebotblocklyandroidwebkit.MainActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.PrefManager;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.stubs.EbotXBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** PLAN.md job 8: EbotX over Wi-Fi, against the WebREPL board stand-in on 127.0.0.1:8266. */
@RunWith(RobolectricTestRunner.class)
public class WebReplActivityTest {
    /**
     * Both fields are set only by openFromEditor, so page must not be called before it.
     */
    private MainActivity main;
    private WebView web;

    @After
    public void resetBoard() {
        // EbotBoard is static and the board dialog sets it to EBOTX, so without this reset the
        // choice would leak into later tests in the same JVM.
        MainActivity.EbotBoard = "EBOT8";
    }

    private void page(String method, String arg) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("EbotAndroid");
        // getMethod finds only public methods. setAccessible still lets the call through when the
        // bridge's own class is not public.
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    /** Editor, board EBOTX from the board dialog, floating button; the page (code.js openWebRep) reports the IP and sends the program. */
    private WebReplActivity openFromEditor(String program) throws Exception {
        // The IP is saved before MainActivity is built; the floating button's URL asserted below
        // must carry it.
        new PrefManager(RuntimeEnvironment.getApplication()).setWsIp("127.0.0.1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.activity_main_webview);
        // Robolectric's WebView loads nothing, so the page-finished callback is fired by hand. The
        // idle then runs the posted work that leaves the board dialog as the latest dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog boards = ShadowDialog.getLatestDialog();
        boards.findViewById(R.id.dbs_cv_ebotx).performClick();
        assertEquals(Util.EBOTX, MainActivity.EbotBoard);
        main.findViewById(R.id.btn_fa).performClick();
        assertEquals("javascript:Code.openWebRep('127.0.0.1');", shadowOf(web).getLastLoadedUrl());
        page("PrevIp", "127.0.0.1");
        // RunEbotX must start an activity whose intent carries the program under the "code" extra,
        // which is checked next.
        page("RunEbotX", program);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(program, intent.getStringExtra("code"));
        // Robolectric records the started intent but does not launch it, so the screen is built
        // from it here.
        WebReplActivity repl = Robolectric.buildActivity(WebReplActivity.class, intent).setup().get();
        ((EditText) repl.findViewById(R.id.awr_txt_ip)).setText("127.0.0.1");
        return repl;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // This is at most 1500 rounds of 20 ms, about 30 s. It does not fail on timeout; callers
        // assert afterwards.
        for (int i = 0; i < 1500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // This last idle delivers UI work posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitText(TextView tv, String text) throws Exception {
        await(() -> tv.getText().toString().equals(text));
        // If the wait timed out, this assertion reports the expected and the actual text.
        assertEquals(text, tv.getText().toString());
    }

    @Test
    public void downloadPutsTheProgramAndResetsTheBoard() throws Exception {
        StringBuilder program = new StringBuilder("from ebotx import *\n");
        // The program is a 20-character header plus 100 repeats of 18 characters ("led(n)\n" plus
        // "sleep(0.1)\n"), so 1820 characters must arrive intact.
        for (int i = 0; i < 100; i++) program.append("led(").append(i % 2).append(")\nsleep(0.1)\n");
        // Try-with-resources stops the board even when an assertion fails, so the next test can
        // bind the same port.
        try (EbotXBoard board = new EbotXBoard("ebotx").start()) {
            WebReplActivity repl = openFromEditor(program.toString());
            repl.findViewById(R.id.awr_btn_download).performClick();
            TextView status = repl.findViewById(R.id.awr_tv_download_status);
            awaitText(status, "Successfully downloaded");
            assertEquals(program.toString(), board.file("ebotmain.py"));
            // The reset may come in after the status text, so it is awaited separately.
            await(() -> board.resets.get() == 1);
            assertEquals(1, board.resets.get());
            // the screen closes the socket 3 s later and keeps the result shown
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The real-time sleep lets the socket's closing thread finish before the final idle.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Successfully downloaded", status.getText().toString());
        }
    }

    @Test
    public void configurePutsStateThenStationOrAccessPointConfig() throws Exception {
        try (EbotXBoard board = new EbotXBoard("ebotx").start()) {
            WebReplActivity repl = openFromEditor("print(1)\n");
            ((Switch) repl.findViewById(R.id.awr_switch)).setChecked(true);
            ((EditText) repl.findViewById(R.id.awr_txt_ssid)).setText("Home");
            ((EditText) repl.findViewById(R.id.awr_txt_pwd)).setText("secret1");
            TextView status = repl.findViewById(R.id.awr_tv_config_status);
            repl.findViewById(R.id.awr_btn_configure).performClick();
            awaitText(status, "Successfully configured");
            // Comparing the key order checks that the state file is written before the config
            // file, provided board.files keeps insertion order.
            assertEquals(Arrays.asList("ebotx_state.py", "ebotx_config.py"), Arrays.asList(board.files.keySet().toArray()));
            assertEquals("STATE = 'station'", board.file("ebotx_state.py"));
            assertEquals("SSID = 'Home'\nPWD = 'secret1'", board.file("ebotx_config.py"));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // socket closed
            Field connected = WebReplActivity.class.getDeclaredField("wsConnected");
            connected.setAccessible(true);
            // The second configure must start on a closed connection, so the test waits for the
            // private flag to drop.
            await(() -> !connected.getBoolean(repl));
            board.files.clear();
            ((Spinner) repl.findViewById(R.id.awr_spin_mode)).setSelection(1);
            repl.findViewById(R.id.awr_btn_configure).performClick();
            // The status already reads "Successfully configured" from the first run, so waiting on
            // the text alone would return at once; waiting for two new files does not.
            await(() -> board.files.size() == 2);
            awaitText(status, "Successfully configured");
            assertEquals(Arrays.asList("ebotx_state.py", "ebotx_config_ap.py"), Arrays.asList(board.files.keySet().toArray()));
            assertEquals("STATE = 'ap'", board.file("ebotx_state.py"));
            assertEquals("SSID = 'Home'\nPWD = 'secret1'", board.file("ebotx_config_ap.py"));
            // One reset per configure run.
            assertEquals(2, board.resets.get());
        }
    }

    @Test
    public void badIpAndEmptySsidAreRefused() throws Exception {
        WebReplActivity repl = openFromEditor("print(1)\n");
        ((EditText) repl.findViewById(R.id.awr_txt_ip)).setText("127.0.0");
        repl.findViewById(R.id.awr_btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not a valid IP address", ShadowToast.getTextOfLatestToast());

        ((EditText) repl.findViewById(R.id.awr_txt_ip)).setText("127.0.0.1");
        EditText ssid = repl.findViewById(R.id.awr_txt_ssid);
        repl.findViewById(R.id.awr_btn_configure).performClick();
        // getError returns a CharSequence; valueOf compares it as a String and turns null into
        // "null".
        assertEquals("Required", String.valueOf(ssid.getError()));

        // opened without a program: Download asks for some logic
        repl = Robolectric.buildActivity(WebReplActivity.class).setup().get();
        ((EditText) repl.findViewById(R.id.awr_txt_ip)).setText("127.0.0.1");
        repl.findViewById(R.id.awr_btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(repl.getString(R.string.make_some_logic), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noBoardListeningShowsConnectionError() throws Exception {
        // No EbotXBoard is started, so nothing listens at the address. The button must be enabled
        // again after the failure.
        WebReplActivity repl = openFromEditor("print(1)\n");
        repl.findViewById(R.id.awr_btn_download).performClick();
        awaitText(repl.findViewById(R.id.awr_tv_download_status), "Connection error");
        assertTrue(repl.findViewById(R.id.awr_btn_download).isEnabled());
    }

    @Test
    public void wifiReceiverBringsThePhoneBackToTheBoardNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo onBoard = ShadowWifiInfo.newInstance();
        shadowOf(onBoard).setSSID("EbotX");
        shadowOf(wifi).setConnectionInfo(onBoard);
        WifiConfiguration config = new WifiConfiguration();
        // The saved network's SSID is copied from the connection info, so the two strings match
        // whatever form getSSID returns.
        config.SSID = onBoard.getSSID();
        int id = wifi.addNetwork(config);
        openFromEditor("print(1)\n"); // floating button registers the receiver, PrevIp records the network

        WifiInfo drifted = ShadowWifiInfo.newInstance();
        shadowOf(drifted).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(drifted);
        // SupplicantState is both Parcelable and, as an enum, Serializable. The cast picks one
        // putExtra overload, since the call would otherwise be ambiguous.
        main.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must re-enable the saved board network by its id and disable the others,
        // which shows as the pair (id, true).
        assertEquals(Pair.create(id, true), shadowOf(wifi).getLastEnabledNetwork());
    }
}
