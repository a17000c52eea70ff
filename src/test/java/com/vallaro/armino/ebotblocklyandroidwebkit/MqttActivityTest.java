/*
 * Runs the MQTT screen under Robolectric, reaching it through the home screen's button and driving
 * its WebView, its bridge and its dialogs. Before each test the ping address is set to loopback,
 * so the home screen's reachability check is answered by the machine running the tests. The
 * offline test removes the active network from the shadow ConnectivityManager instead. callPage
 * calls a bridge method with no arguments on a worker thread, waits for it, and then idles the
 * main looper so that the UI work it posted has run.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.vallaro.armino.ebotblocklyandroidwebkit.common.PrefManager;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** PLAN.md job 11: the MQTT page, online (ping answered by this machine) and offline. */
@RunWith(RobolectricTestRunner.class)
public class MqttActivityTest {

    private Application app;

    @Before
    public void pingThisMachine() {
        app = RuntimeEnvironment.getApplication();
        // This is stored before any activity is built, so the home screen's check uses it.
        new PrefManager(app).setPingIp("127.0.0.1");
    }

    /** Calls the page's bridge as a real WebView does: on a thread of its own, not the UI thread. */
    private static void callPage(WebView webView, String method) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(Util.MQTT);
        Method m = bridge.getClass().getMethod(method);
        // setAccessible lets the call go through even if the bridge class is not public.
        m.setAccessible(true);
        // FutureTask carries the result or the thrown exception back to this thread. get waits,
        // and rethrows a failure wrapped in ExecutionException.
        FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge));
        new Thread(call).start();
        call.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeOpensPageThatLoadsReloadsAndExits() throws Exception {
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        home.findViewById(R.id.btnMqtt).performClick();
        // Advances the paused main looper by one second, so that work the click scheduled,
        // including anything delayed within that time, runs before the started intent is read.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MqttActivity.class.getName(), intent.getComponent().getClassName());

        MqttActivity mqtt = Robolectric.buildActivity(MqttActivity.class, intent).setup().get();
        WebView webView = mqtt.findViewById(R.id.am_webview);
        assertEquals(Util.MQTT_URL, shadowOf(webView).getLastLoadedUrl());
        // When online, the no-network overlay stays gone.
        assertEquals(View.GONE, mqtt.findViewById(R.id.am_ll_network).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Util.MQTT_URL);
        // Finishing the page makes the loading overlay INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, mqtt.findViewById(R.id.am_ll_loading).getVisibility());

        mqtt.findViewById(R.id.am_btn_retry).performClick();
        // Retry while online reloads once and shows the loading overlay again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, mqtt.findViewById(R.id.am_ll_loading).getVisibility());

        // MQTT.Back() goes back in the page's history, and asks to exit on the start page
        webView.loadUrl(Util.MQTT_URL + "topics");
        // canGoBack is set on the shadow so that Back takes the history path.
        shadowOf(webView).setCanGoBack(true);
        callPage(webView, "Back");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Back on the start URL is expected to ask to exit even though canGoBack is still true, so
        // the choice depends on the URL.
        webView.loadUrl(Util.MQTT_URL);
        callPage(webView, "Back");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button leaves the activity running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!mqtt.isFinishing());

        // the page's confirm(), dismissed with Back, still gets its answer
        JsResult confirm = new JsResult(null);
        // The JsResult is built without a receiver, and its shadow records whether it was
        // cancelled.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, Util.MQTT_URL, "Delete topic?", confirm);
        // Back closes the dialog, and the result is cancelled rather than left without an answer.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(confirm).wasCancelled());

        callPage(webView, "Exit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming Exit with the positive button finishes the activity.
        assertTrue(mqtt.isFinishing());
    }

    @Test
    public void offlineShowsOverlayAndRetrySaysSo() {
        // A null active network makes the app find no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        home.findViewById(R.id.btnMqtt).performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The click is expected to start only an intent with no component, the permission request,
        // and not the MQTT screen.
        assertNull(shadowOf(home).getNextStartedActivity().getComponent()); // only the permission request
        assertEquals("Please connect to Internet", ShadowToast.getTextOfLatestToast());

        // The screen is built directly, without the home screen's intent, to check its own offline
        // handling.
        MqttActivity mqtt = Robolectric.buildActivity(MqttActivity.class).setup().get();
        WebView webView = mqtt.findViewById(R.id.am_webview);
        assertEquals(View.VISIBLE, mqtt.findViewById(R.id.am_ll_network).getVisibility());
        // Clears the home screen's toast so that the next check proves Retry shows its own.
        ShadowToast.reset();
        mqtt.findViewById(R.id.am_btn_retry).performClick();
        // Retry while offline does not reload, and the overlay stays visible.
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, mqtt.findViewById(R.id.am_ll_network).getVisibility());
        assertEquals("Please connect to Internet", ShadowToast.getTextOfLatestToast());
    }
}
