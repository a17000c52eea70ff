/*
 * Drives the home screen under Robolectric. After setup it expects a permission request, then
 * clicks each menu entry and checks which screen or web page is started. It then checks that the
 * gear reveals the auto-connect box, that toggling the box writes false to both the stored
 * preference and the static flag, and that the box hides again after five seconds. Last, it checks
 * that leaving takes two back presses.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.PrefManager;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** PLAN.md job 1: the home menu. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private static Intent nextStarted(WelcomeActivity activity) {
        // Advances the main looper's clock by one second and runs whatever falls due, so a start
        // that is posted with a delay is already recorded when the next started intent is read.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeMenuOpensScreensAndKeepsAutoConnect() {
        // wConnected is static, so a value left by another test would carry over; setting it false
        // starts the home screen as not connected.
        WelcomeActivity.wConnected = false;
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // setup() runs create, start and resume; this only checks that some permission was asked
        // for, not which one.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        activity.findViewById(R.id.btnEbot).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        activity.findViewById(R.id.btnRemote).performClick();
        assertEquals(DeviceScanActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The next started intent is read without idling, so the link's VIEW intent must be
        // recorded at once, with Util's web address as its data.
        activity.findViewById(R.id.txtCbit).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Util.EBOT_WEBSITE, web.getDataString());

        CheckBox box = activity.findViewById(R.id.chkAutoConnect);
        // Hiding the box by hand first means only the gear click can make it VISIBLE.
        box.setVisibility(View.GONE);
        activity.findViewById(R.id.wa_iv_gear).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        // The box is set checked before the click, so performClick toggles it to unchecked; both
        // the preference and the static flag must then read false.
        box.setChecked(true);
        box.performClick();
        assertFalse(new PrefManager(activity).isAutoConnect());
        assertFalse(WelcomeActivity.wAutoConnect);
        // After five seconds of main-looper time the box must be GONE again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, box.getVisibility());

        // The first back press must not finish the activity; only the second one does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
