/*
 * Drives CropActivity through its stages under Robolectric: loading a photo and its tip dialog,
 * drawing a lasso and cropping, erasing and drawing with undo, the brush preview, feathering,
 * reloading and the hand-off to MainActivity. Each test starts the screen on a solid 200x200 PNG
 * from the cache directory. Touches are given in the photo's pixels and mapped through
 * CropImageView's image matrix, so they stay valid whatever size the view is laid out at. What was
 * cut is then read back as alpha in sourceBitmap. setUp makes the AsyncTask and Glide run on the
 * calling thread, so one idle() of the main looper is enough before asserting. tearDown clears the
 * static bitmap that the crop screen shares with the editor.
 */
package com.garveza.photobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bumptech.glide.load.engine.executor.InlineGlideExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    /**
     * An opaque colour that is compared exactly with getPixel, so the lossless PNG round trip has
     * to return it unchanged, alpha 255 included.
     */
    private static final int BLUE = Color.rgb(30, 120, 200);
    // A square lasso in the photo's pixels.
    private static final float[][] LASSO = {{50, 50}, {150, 50}, {150, 150}, {50, 150}};
    /**
     * The Robolectric application, used for the cache directory and for building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These three point at the screen from the latest start(). Several tests start more than once,
     * and each new start replaces all three.
     */
    private ActivityController<CropActivity> controller;
    private CropActivity crop;
    private CropImageView view;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Needed before a camera click, because camera_item builds its output uri through
        // FileProvider.
        FileProviderCache.clear();
        // The feather blur runs in an AsyncTask: run it in place of a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With decoding done inline, the photo is already on the view once start() has idled.
        InlineGlideExecutor.install(context);
        // The LandingActivity flags are static and so outlive a test. They start false here unless
        // a test sets them, as backStepsOutOneStageAtATime does with reopenOnBack.
        LandingActivity.initDefaults();
    }

    @After
    public void tearDown() {
        // resultBitmap is static and is set by the done button, so it is cleared to keep one
        // test's cut-out away from the next.
        CropActivity.resultBitmap = null;
    }

    /**
     * createTempFile gives each call its own file name, so every start() loads a file it has never
     * loaded before.
     */
    private Uri photo(int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Runs the tasks posted to the main looper, such as Glide's posted result and the feather
     * task's result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the screen through create, start and resume. The idle after it lets the photo
     * load, and only then is cropImageView read.
     */
    private void start(Uri uri) {
        Intent intent = new Intent(context, CropActivity.class).putExtra("imageUri", uri);
        controller = Robolectric.buildActivity(CropActivity.class, intent).setup();
        crop = controller.get();
        idle();
        view = crop.cropImageView;
    }

    /**
     * The tip that is shown last is the one acted on. Its tick decides whether the next start
     * shows it again.
     */
    private void dismissTip(boolean dontShow) {
        Dialog tip = ShadowDialog.getLatestDialog();
        ((CheckBox) tip.findViewById(R.id.dont_show)).setChecked(dontShow);
        tip.findViewById(R.id.dismiss).performClick();
    }

    /**
     * Builds one event with the given action at the first point, then adds a batched sample for
     * each later point and the last point a second time. For the 4 LASSO corners the samples are
     * p1, p2, p3, p3, so the history ends as p0 to p3 and the current position is p3. For a single
     * point, one extra p0 is added and p0 becomes history.
     */
    private void press(View target, int action, float[]... photoPoints) {
        long now = SystemClock.uptimeMillis();
        float[] first = toScreen(photoPoints[0]);
        MotionEvent event = MotionEvent.obtain(now, now, action, first[0], first[1], 0);
        // Each point is added as a batched move, and the last twice, so all of them are history.
        for (int i = 1; i <= photoPoints.length; i++) {
            float[] point = toScreen(photoPoints[Math.min(i, photoPoints.length - 1)]);
            event.addBatch(now + i, point[0], point[1], 1, 1, 0);
        }
        target.dispatchTouchEvent(event);
    }

    /**
     * Works on a clone, because mapPoints writes into its array and would otherwise overwrite the
     * LASSO constants.
     */
    private float[] toScreen(float[] photoPoint) {
        float[] point = photoPoint.clone();
        view.getImageMatrix().mapPoints(point);
        return point;
    }

    /** A finger going down on the first point, moving through the rest, then up. */
    private void stroke(float[]... photoPoints) {
        // DOWN and UP carry only the stroke's end points, and the one MOVE event carries the whole
        // path as history.
        press(view, MotionEvent.ACTION_DOWN, photoPoints[0]);
        press(view, MotionEvent.ACTION_MOVE, photoPoints);
        press(view, MotionEvent.ACTION_UP, photoPoints[photoPoints.length - 1]);
    }

    /**
     * Leaves the screen in its edit stage with a 100x100 square cut out of a blue photo.
     */
    private void lassoAndCrop() throws IOException {
        start(photo(BLUE));
        dismissTip(false);
        stroke(LASSO);
        crop.cropButton.performClick();
    }

    /**
     * After a crop, sourceBitmap holds the cut-out, so an alpha of 0 means the pixel was cut away.
     */
    private int alphaAt(int x, int y) {
        return Color.alpha(view.sourceBitmap.getPixel(x, y));
    }

    @Test
    public void photoLoadsFittedAndTipShowsUntilTicked() throws IOException {
        start(photo(BLUE));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(BLUE, shown.getPixel(100, 100));
        // A square photo, scaled by the image loader toward 512 px, fits the view's narrower side,
        // centred.
        int side = shown.getWidth();
        // The shown bitmap is square, so its width is also its height. As a worked case, a
        // 1080x1500 view with a 512 px bitmap gives a scale of 1080/512, about 2.11, an x offset
        // of 0 and a y offset of (1500 - 1080) / 2 = 210.
        float scale = Math.min(view.viewWidth, view.viewHeight) / (float) side;
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        assertEquals(scale, values[Matrix.MSCALE_X], 0.001f);
        // The half-pixel tolerance allows for float rounding in the centring.
        assertEquals((view.viewWidth - side * scale) / 2, values[Matrix.MTRANS_X], 0.5f);
        assertEquals((view.viewHeight - side * scale) / 2, values[Matrix.MTRANS_Y], 0.5f);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Dismissing without the tick lets the tip come back on the next start.
        dismissTip(false);
        start(photo(BLUE));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        dismissTip(true);
        start(photo(BLUE));
        // The latest dialog here is still the tip dismissed above, because no new one was opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lassoAndCropCutOutThePhotoInsideTheOutline() throws IOException {
        lassoAndCrop();
        assertEquals(BLUE, view.sourceBitmap.getPixel(100, 100));
        // (55, 145) sits just inside the square's bottom-left corner, and (20, 100) and (100, 170)
        // lie 30 and 20 px outside its edges.
        assertEquals(BLUE, view.sourceBitmap.getPixel(55, 145));
        assertEquals(0, alphaAt(20, 100));
        assertEquals(0, alphaAt(100, 170));
        assertEquals(View.VISIBLE, crop.afterEditLayout.getVisibility());
        assertEquals(View.INVISIBLE, crop.buttonsLayout.getVisibility());

        // An outline made of taps: each new touch continues it.
        start(photo(BLUE));
        // Each corner is a separate DOWN and UP at one point, so the outline grows by one tap at a
        // time.
        for (float[] corner : LASSO) {
            press(view, MotionEvent.ACTION_DOWN, corner);
            press(view, MotionEvent.ACTION_UP, corner);
        }
        crop.cropButton.performClick();
        assertEquals(BLUE, view.sourceBitmap.getPixel(100, 100));
        assertEquals(0, alphaAt(20, 100));
    }

    @Test
    public void eraseDrawUndoBrushAndReset() throws IOException {
        lassoAndCrop();
        // The line runs across the middle of the square, along y = 100.
        float[][] line = {{60, 100}, {140, 100}};
        stroke(line);
        assertEquals(0, alphaAt(100, 100));
        // A point 40 px below the line keeps its colour, so the eraser clears only near the
        // stroke.
        assertEquals(BLUE, view.sourceBitmap.getPixel(100, 140));

        // In draw mode the same stroke brings the photo's pixels back along the line.
        crop.drawButton.performClick();
        stroke(line);
        assertEquals(BLUE, view.sourceBitmap.getPixel(100, 100));

        // The first undo takes back the draw stroke and the second takes back the erase stroke, so
        // the centre is blue again.
        crop.undoButton.performClick();
        assertEquals(0, alphaAt(100, 100));
        crop.undoButton.performClick();
        assertEquals(BLUE, view.sourceBitmap.getPixel(100, 100));

        // Dragging the brush bar sets the size and shows the preview circle only meanwhile.
        View bar = crop.brushSeekBar;
        long now = SystemClock.uptimeMillis();
        // The touches are in the bar's own coordinates: down at its middle, then a move to 80% of
        // its width.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, bar.getHeight() / 2f, 0));
        assertEquals(View.VISIBLE, crop.brushImageView.getVisibility());
        int size = crop.brushSeekBar.getProgress();
        assertTrue(size > 50);
        // The bar's progress is the stroke size, and the preview radius is half of it.
        assertEquals(size, view.strokeSize);
        assertEquals(size / 2f, crop.brushImageView.radius, 0f);
        // Draws the preview off screen and checks that the pixel at the radius, right of the
        // centre, is painted.
        Bitmap preview = Bitmap.createBitmap(crop.brushImageView.getWidth(), crop.brushImageView.getHeight(), Bitmap.Config.ARGB_8888);
        crop.brushImageView.draw(new Canvas(preview));
        assertTrue(Color.alpha(preview.getPixel(preview.getWidth() / 2 + size / 2, preview.getHeight() / 2)) > 0);
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 2, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, bar.getHeight() / 2f, 0));
        assertEquals(View.INVISIBLE, crop.brushImageView.getVisibility());

        // Reset returns to the outlining stage with drawing enabled, and the cut-out no longer
        // shows the photo at the square's centre.
        crop.resetButton.performClick();
        assertEquals(View.VISIBLE, crop.buttonsLayout.getVisibility());
        assertEquals(View.INVISIBLE, crop.afterEditLayout.getVisibility());
        assertTrue(view.drawingEnabled);
        assertEquals(0, alphaAt(100, 100));
    }

    @Test
    public void featherSoftensTheEdgeAndReloadReplacesThePhoto() throws IOException {
        lassoAndCrop();
        // (46, 100) lies 4 px left of the lasso edge at x = 50, and (54, 100) lies 4 px inside it.
        assertEquals(0, alphaAt(46, 100));
        crop.doneFinalButton.performClick();
        assertEquals(View.VISIBLE, crop.featherTray.getVisibility());
        crop.featherSeekBar.setProgress(40);
        // The blur task has run in place, and idle() delivers its result.
        idle();
        assertTrue(alphaAt(46, 100) > 0);
        assertTrue(alphaAt(54, 100) < 255);
        assertEquals(255, alphaAt(100, 100));

        // Two back presses step out of the feather stage and then the edit stage, as
        // backStepsOutOneStageAtATime shows, before the reload.
        crop.onBackPressed();
        crop.onBackPressed();
        crop.reloadButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_item).performClick();
        // The gallery item starts a chooser. Answering that same intent sends the green photo back
        // as the pick.
        Intent chooser = shadowOf(crop).getNextStartedActivity();
        shadowOf(crop).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo(Color.GREEN)));
        idle();
        // Both the shader bitmap and the shown drawable must now come from the new photo.
        assertEquals(Color.GREEN, view.shaderBitmap.getPixel(100, 100));
        assertEquals(Color.GREEN, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(100, 100));
    }

    @Test
    public void cameraPhotoLoadsInARecreatedCropScreen() throws IOException {
        start(photo(BLUE));
        crop.reloadButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_item).performClick();
        Intent capture = shadowOf(crop).getNextStartedActivityForResult().intent;
        // Writes a green PNG where the capture intent was told to store the shot, as a camera app
        // would.
        try (FileOutputStream out = new FileOutputStream(crop.photoUri.getPath())) {
            Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.GREEN);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The screen is recreated while the camera is open. The result, with no data, reaches the
        // new instance, which still loads the file written above.
        crop = controller.recreate().get();
        idle();
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(Color.GREEN, crop.cropImageView.shaderBitmap.getPixel(100, 100));
    }

    @Test
    public void doneOpensEditorWithCutOutAndOutlineCentre() throws IOException {
        lassoAndCrop();
        crop.doneFinalButton.performClick();
        crop.doneButton.performClick();
        Intent editor = shadowOf(crop).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // The square spans 50 to 150 on both axes, so the centre handed on is (100, 100).
        assertEquals(100f, editor.getFloatExtra("fx", 0), 0.5f);
        assertEquals(100f, editor.getFloatExtra("fy", 0), 0.5f);
        assertEquals(BLUE, CropActivity.resultBitmap.getPixel(100, 100));
        assertEquals(0, Color.alpha(CropActivity.resultBitmap.getPixel(20, 100)));
        // The editor also receives the crop view's image matrix through a static field.
        assertEquals(view.getImageMatrix(), CropActivity.savedMatrix);
    }

    @Test
    public void failedAdMobBannerGivesWayToFacebookBanner() throws IOException {
        start(photo(BLUE));
        // Under the test runner the AdMob banner ends up GONE, and the Facebook container shows a
        // Facebook AdView as its first child.
        assertEquals(View.GONE, crop.findViewById(R.id.ad_view).getVisibility());
        View facebook = crop.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        assertTrue(((ViewGroup) facebook).getChildAt(0) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void undoKeepsFiveSteps() throws IOException {
        lassoAndCrop();
        // The brush is made small so that the strokes, at x = 60, 72, 84, ... 132, are kept apart.
        crop.brushSeekBar.setProgress(10);
        for (int i = 0; i < 7; i++) {
            stroke(new float[]{60 + 12 * i, 60}, new float[]{60 + 12 * i, 140});
        }
        for (int i = 0; i < 5; i++) {
            crop.undoButton.performClick();
        }
        // No toast yet, so each of the five undos had a step to take back.
        assertNull(ShadowToast.getLatestToast());
        // The last five strokes are undone; the first is baked in and the second stays current.
        assertEquals(0, alphaAt(60, 100));
        assertEquals(0, alphaAt(72, 100));
        assertEquals(255, alphaAt(84, 100));
        crop.undoButton.performClick();
        // A sixth undo finds nothing left and says so in a toast.
        assertEquals("No undo available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropToastsWithoutPhotoOrOutline() throws IOException {
        // The uri points at a file that doesn't exist, so no photo loads.
        start(Uri.fromFile(new File(context.getCacheDir(), "missing.png")));
        crop.cropButton.performClick();
        assertEquals("Please choose a photo", ShadowToast.getTextOfLatestToast());

        // A loaded photo with no outline is refused, and the screen stays in its first stage.
        start(photo(BLUE));
        crop.cropButton.performClick();
        assertEquals("Please select an area", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, crop.buttonsLayout.getVisibility());
    }

    @Test
    public void backStepsOutOneStageAtATime() throws IOException {
        // Set before the start so that the last back press reopens the landing screen.
        LandingActivity.reopenOnBack = true;
        lassoAndCrop();
        crop.doneFinalButton.performClick();
        crop.featherSeekBar.setProgress(40);
        idle();

        // The first back leaves the feather stage and takes the feathering back, so the pixel
        // outside the edge is clear again.
        crop.onBackPressed();
        assertEquals(View.VISIBLE, crop.afterEditLayout.getVisibility());
        assertEquals(View.INVISIBLE, crop.featherTray.getVisibility());
        assertEquals(0, alphaAt(46, 100));

        // The second back returns to outlining without closing the screen.
        crop.onBackPressed();
        assertEquals(View.VISIBLE, crop.buttonsLayout.getVisibility());
        assertFalse(crop.isFinishing());

        // The third back closes the screen and starts LandingActivity.
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
        assertEquals(LandingActivity.class.getName(),
                shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }
}
