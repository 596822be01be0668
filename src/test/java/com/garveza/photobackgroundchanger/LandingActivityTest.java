/*
 * Robolectric tests of LandingActivity's two ways to a photo, plus a cancelled pick. setUp clears
 * FileProvider's root cache and the static flags, then builds a resumed landing screen.
 * cropScreenUri checks the hand-off that both paths share and returns the uri passed to the crop
 * screen.
 */
package com.garveza.photobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
    private ActivityController<LandingActivity> controller;
    private LandingActivity landing;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws ReflectiveOperationException {
        FileProviderCache.clear();
        LandingActivity.initDefaults();
        controller = Robolectric.buildActivity(LandingActivity.class).setup();
        landing = controller.get();
        shadow = shadowOf(landing);
    }

    /**
     * Checks that the crop screen was started, that the landing screen is finishing and that
     * reopenOnBack is set, then returns the imageUri extra.
     */
    private Uri cropScreenUri() {
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(landing.isFinishing());
        assertTrue(LandingActivity.reopenOnBack);
        return crop.getParcelableExtra("imageUri");
    }

    @Test
    public void pickedGalleryImageOpensCropScreen() {
        landing.findViewById(R.id.gallery_item).performClick();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // The real pick request travels inside the chooser as EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/images/media/12");
        // The result is sent for the chooser intent, so it arrives with the gallery's request
        // code.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, cropScreenUri());
    }

    @Test
    public void cameraShotOpensCropScreenWithNewFile() {
        landing.findViewById(R.id.camera_item).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a FileProvider content uri, while the crop screen later gets the
        // file uri kept in photoUri.
        assertEquals("content", output.getScheme());

        // The system may recreate the landing screen while the camera is open.
        landing = controller.recreate().get();
        shadow = shadowOf(landing);
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        File shot = new File(cropScreenUri().getPath());
        // createTempFile made the file before the camera opened, so it exists even though nothing
        // was written to it.
        assertTrue(shot.exists());
        assertEquals(landing.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shot.getParentFile());
    }

    @Test
    public void cancelledPickStaysOnLanding() {
        landing.findViewById(R.id.gallery_item).performClick();
        // The next started activity is the chooser. A cancelled result starts nothing, leaves the
        // screen open and keeps reopenOnBack false.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        assertFalse(landing.isFinishing());
        assertFalse(LandingActivity.reopenOnBack);
    }
}
