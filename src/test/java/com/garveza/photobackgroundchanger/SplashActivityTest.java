/*
 * Drives SplashActivity under Robolectric and checks where it leads. Each test starts the activity
 * and advances the main looper's fake clock so that delayed tasks and posted ad answers run. It
 * then reads the next started intent, the ad views or the gameSetting preferences. The static
 * FacebookSdk.testFill switch and the remote.config property set ad fill and the config source,
 * and tearDown resets both.
 */
package com.garveza.photobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void tearDown() {
        // Static fields and system properties outlive a test method, so without this reset a later
        // test would see ads filling or would read an old temporary config file.
        FacebookSdk.testFill = false;
        System.clearProperty("remote.config");
    }

    /**
     * setupActivity runs create, start and resume; idleFor then runs the main looper's tasks that
     * fall due within the given seconds, including ad load answers.
     */
    private SplashActivity startAndWait(int seconds) {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return splash;
    }

    private static void assertWentToLanding(SplashActivity splash) {
        // Robolectric removes the intent it returns. next is null when nothing was started, so the
        // assertion then ends in a NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartOfflineReachesLandingAfterFiveSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        SplashActivity splash = startAndWait(4);
        // At 4 seconds nothing has started; one more second (5 in all) must reach the landing
        // screen, which pins the delay between 4 and 5 seconds.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertWentToLanding(splash);
    }

    @Test
    public void filledNativeAdShowsItsTextsAndSkipGoesOn() {
        // Makes the native ad load answer with onAdLoaded, so its texts are bound into the layout.
        FacebookSdk.testFill = true;
        SplashActivity splash = startAndWait(5);

        assertEquals(View.VISIBLE, splash.findViewById(R.id.native_ad_container).getVisibility());
        assertFalse(((TextView) splash.findViewById(R.id.native_ad_title)).getText().toString().isEmpty());
        assertFalse(((TextView) splash.findViewById(R.id.native_ad_body)).getText().toString().isEmpty());
        assertFalse(((TextView) splash.findViewById(R.id.native_ad_shining_cta)).getText().toString().isEmpty());
        // After 5 seconds a shown native ad still holds the splash until skip is clicked.
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.skip_ad).performClick();
        assertWentToLanding(splash);
    }

    @Test
    public void backWithinTheDelayStartsNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Back is pressed at 2 seconds, then the activity is torn down. Idling 5 more seconds (7
        // in all) passes the 5-second delay, so any launch still scheduled would show up here.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void onlineWithoutAdsGoesOnAtOnce() {
        // No native ad: its load error leaves the splash.
        SplashActivity splash = startAndWait(5);
        assertEquals(View.GONE, splash.findViewById(R.id.native_ad_container).getVisibility());
        assertWentToLanding(splash);

        // check_ads from the previous launch: straight through the interstitial step, no native ad.
        RuntimeEnvironment.getApplication().getSharedPreferences("gameSetting", Context.MODE_PRIVATE)
                .edit().putBoolean("check_ads", true).commit();
        // Fill is on, yet the container stays GONE, so the stored check_ads flag wins over an
        // available native ad.
        FacebookSdk.testFill = true;
        splash = startAndWait(5);
        assertEquals(View.GONE, splash.findViewById(R.id.native_ad_container).getVisibility());
        assertWentToLanding(splash);
    }

    @Test
    public void remoteConfigValuesLandInGameSetting() throws IOException {
        File config = File.createTempFile("remote", ".properties");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("banner_crop_admob=crop-banner-7\ncheck_ads=true\n");
        }
        System.setProperty("remote.config", config.getPath());
        startAndWait(5);

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("gameSetting", Context.MODE_PRIVATE);
        assertEquals("crop-banner-7", prefs.getString("banner_crop_admob", null));
        // native_quit_fan is missing from the file yet is stored as an empty string rather than
        // left absent.
        assertEquals("", prefs.getString("native_quit_fan", null));
        assertTrue(prefs.getBoolean("check_ads", false));
    }
}
