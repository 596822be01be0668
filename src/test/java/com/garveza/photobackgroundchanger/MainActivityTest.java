/*
 * Robolectric tests of MainActivity, the editor that lays CropActivity's cut-out (fgImageView)
 * over a background TouchImageView. setUp stands in for the crop screen by setting its static
 * resultBitmap and savedMatrix, and start() passes the cut-out's centre as the crop screen's done
 * button does. Every gesture is sent to fgImageView, and the tab that is selected decides whether
 * the background's or the cut-out's matrix and zoom change. The tests cover background picks,
 * blur, pan and zoom limits, foreground opacity, drag, pinch and turn, camera results across
 * recreation, saving through MediaStore, the ad fallback and back.
 */
package com.garveza.photobackgroundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.executor.InlineGlideExecutor;
import com.google.android.gms.ads.AdRequest;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity act;
    /**
     * The event clock. send() moves it 16 ms forward for each event so that every event is later
     * than the one before.
     */
    private long time;

    @Before
    public void setUp() throws ReflectiveOperationException {
        FileProviderCache.clear();
        InlineGlideExecutor.install(ctx);
        // reset() also runs after each test. Calling it here first clears statics that another
        // test class may have left behind.
        reset();
        // A 60x60 red cut-out with an identity matrix, as if a crop had just finished.
        CropActivity.resultBitmap = solid(60, 60, Color.RED);
        CropActivity.savedMatrix = new Matrix();
    }

    @After
    public void reset() {
        // bgBitmap, the LandingActivity flags and AdRequest.testFill are all static, so each is
        // put back to its default.
        MainActivity.bgBitmap = null;
        LandingActivity.initDefaults();
        AdRequest.testFill = false;
    }

    // Opens the editor as CropActivity's done button does, the cut-out centred at (30, 30).
    private MainActivity start() {
        // (30, 30) is the centre of the 60x60 cut-out.
        Intent intent = new Intent(ctx, MainActivity.class).putExtra("fx", 30f).putExtra("fy", 30f);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        act = controller.get();
        idle();
        return act;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private Uri photo(int color) throws Exception {
        // 100x80 by default, so the photo is not square and its fitting shows on one axis.
        return photo(color, 100, 80);
    }

    private Uri photo(int color, int width, int height) throws Exception {
        // The name comes from the colour and width, so a call with the same arguments overwrites
        // the same file, and the 40x200 green photo does not collide with the default green one.
        File f = new File(ctx.getCacheDir(), "photo" + color + "x" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            solid(width, height, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private Bitmap saved(Uri uri) throws Exception {
        // Reads through the content resolver, so it works for both file uris and the MediaStore
        // uris that a save returns.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private Dialog open(int buttonId) {
        act.findViewById(buttonId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    // Picks the photo from the dialog's gallery item; returns the chooser the app started.
    private Intent choose(Dialog dialog, Uri picked) {
        // The gallery item starts a chooser, which is answered with the picked uri. The idle lets
        // the picked photo load before the caller asserts.
        dialog.findViewById(R.id.gallery_item).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        return chooser;
    }

    private static int pixel(ImageView view, int x, int y) {
        // Reads the pixel from the bitmap the view shows, not from a rendering of the view.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    /**
     * xy holds flat x, y pairs, one pair per pointer, with pointer ids 0, 1 and so on. Four values
     * make two pointers. Pressure and size are set to 1 on every pointer.
     */
    private void send(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 16;
        // A downTime of 0 and a rising eventTime keep each gesture's events in order for the
        // detectors.
        MotionEvent e = MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The drag moves halfway and then the rest of the way before lifting, all on fgImageView.
     */
    private void drag(float x0, float y0, float dx, float dy) {
        View v = MainActivity.fgImageView;
        send(v, MotionEvent.ACTION_DOWN, x0, y0);
        send(v, MotionEvent.ACTION_MOVE, x0 + dx / 2, y0 + dy / 2);
        send(v, MotionEvent.ACTION_MOVE, x0 + dx, y0 + dy);
        send(v, MotionEvent.ACTION_UP, x0 + dx, y0 + dy);
    }

    // Two fingers; each frame is {x0, y0, x1, y1}: the first is put down, the rest are moves.
    private void twoFingers(float[]... frames) {
        View v = MainActivity.fgImageView;
        // ACTION_POINTER_INDEX_SHIFT is 8, so this is 0x100, and ACTION_POINTER_DOWN (5) | 0x100
        // gives 0x105: pointer index 1 went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        float[] last = frames[frames.length - 1];
        send(v, MotionEvent.ACTION_DOWN, frames[0][0], frames[0][1]);
        // The first finger goes down on its own point, then the second joins at the first frame.
        send(v, MotionEvent.ACTION_POINTER_DOWN | second, frames[0]);
        for (int i = 1; i < frames.length; i++) send(v, MotionEvent.ACTION_MOVE, frames[i]);
        // The second finger lifts first, then the first finger lifts at its last position.
        send(v, MotionEvent.ACTION_POINTER_UP | second, last);
        send(v, MotionEvent.ACTION_UP, last[0], last[1]);
    }

    // Horizontal pinch about the view centre through the given finger spans. The scale detector
    // starts on the first move, so the scale applied is last span / second span.
    private void pinch(float... spans) {
        float cx = MainActivity.fgImageView.getWidth() / 2f, cy = MainActivity.fgImageView.getHeight() / 2f;
        float[][] frames = new float[spans.length][];
        // Spans of 200, 240 and 360 put the fingers at cx ± 100, cx ± 120 and cx ± 180, so the
        // scale applied is 360 / 240 = 1.5.
        for (int i = 0; i < spans.length; i++) frames[i] = new float[]{cx - spans[i] / 2, cy, cx + spans[i] / 2, cy};
        twoFingers(frames);
    }

    // Two fingers 200 px apart turn clockwise on screen by the angle, in three steps.
    private void turn(float degrees) {
        float cx = MainActivity.fgImageView.getWidth() / 2f, cy = MainActivity.fgImageView.getHeight() / 2f;
        float[][] frames = new float[4][];
        for (int i = 0; i < 4; i++) {
            // For 30 degrees the frames sit at 0, 10, 20 and 30 degrees. Screen y grows downward,
            // so a rising angle turns clockwise.
            double a = Math.toRadians(degrees * i / 3);
            float dx = (float) (100 * Math.cos(a)), dy = (float) (100 * Math.sin(a));
            frames[i] = new float[]{cx - dx, cy - dy, cx + dx, cy + dy};
        }
        twoFingers(frames);
    }

    private void pinchOutHuge() {
        // 4000 / 240 is about 16.7, well past any zoom limit tested.
        pinch(200, 240, 4000);
    }

    private void pinchInHuge() {
        // 200 / 3900 is about 0.05, well below any lower limit tested.
        pinch(4000, 3900, 200);
    }

    @Test
    public void backgroundTabPicksPhotoThenBlurZeroPanAndZoom() throws Exception {
        start();
        Dialog dialog = open(R.id.btn_bg);
        assertTrue(dialog.isShowing());
        assertEquals("Add Background", ((TextView) dialog.findViewById(R.id.banner_add_photo)).getText().toString());
        // choose() returns the chooser, and the pick request is read out of it.
        Intent pick = choose(dialog, photo(Color.BLUE)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        TouchImageView bg = MainActivity.bgImageView;
        assertEquals(Color.BLUE, pixel(bg, 50, 40));
        // The tab's thumbnail shows the same photo, and picking a background moves the selection
        // to the background tab.
        assertEquals(Color.BLUE, pixel((ImageView) act.findViewById(R.id.btn_bg_view), 50, 40));
        assertFalse(MainActivity.fgSelected);

        // Blur 40 then back to 0: the bar at 0 shows the plain copy again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.bgOpacitySeek.setProgress(40);
        idle();
        MainActivity.bgOpacitySeek.setProgress(0);
        idle();
        // At 0 the view shows act.blurredBitmap itself, still blue at (50, 40).
        assertSame(act.blurredBitmap, ((BitmapDrawable) bg.getDrawable()).getBitmap());
        assertEquals(Color.BLUE, pixel(bg, 50, 40));

        // The fitted photo can't pan at zoom 1.
        float[] fitted = values(bg.matrix);
        drag(100, 100, 40, 20);
        assertEquals(fitted[Matrix.MTRANS_X], values(bg.matrix)[Matrix.MTRANS_X], 0.01f);
        assertEquals(fitted[Matrix.MTRANS_Y], values(bg.matrix)[Matrix.MTRANS_Y], 0.01f);

        pinch(200, 240, 360);
        // 360 / 240 = 1.5, and the matrix scale is the fitted scale times 1.5.
        assertEquals(1.5f, bg.zoom, 0.01f);
        assertEquals(fitted[Matrix.MSCALE_X] * 1.5f, values(bg.matrix)[Matrix.MSCALE_X], 0.01f);

        float[] zoomed = values(bg.matrix);
        drag(100, 100, 30, 20);
        // The full drag of 30 and 20 px reaches the translation, so no clamp cut it short here.
        assertEquals(zoomed[Matrix.MTRANS_X] + 30, values(bg.matrix)[Matrix.MTRANS_X], 0.01f);
        assertEquals(zoomed[Matrix.MTRANS_Y] + 20, values(bg.matrix)[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void foregroundTabFadesDragsPinchesAndTurnsCutOut() {
        start();
        TopImageView fg = MainActivity.fgImageView;
        assertTrue(MainActivity.fgSelected);

        MainActivity.fgOpacitySeek.setProgress(100);
        // The bar's progress becomes the paint's alpha directly.
        assertEquals(100, fg.paint.getAlpha());

        float x = fg.translateX, y = fg.translateY;
        drag(160, 139, 40, 20);
        // The cut-out's translation follows the drag exactly.
        assertEquals(x + 40, fg.translateX, 0.01f);
        assertEquals(y + 20, fg.translateY, 0.01f);

        pinch(200, 240, 360);
        // 360 / 240 = 1.5, as for the background.
        assertEquals(1.5f, fg.zoom, 0.01f);

        // The cut-out turns with the fingers: clockwise on screen is a positive rotation.
        turn(30);
        // The turn is accepted within half a degree.
        assertEquals(30f, fg.rotation, 0.5f);
    }

    @Test
    public void cameraBackgroundLoadsInARecreatedEditor() throws Exception {
        start();
        open(R.id.btn_bg_new).findViewById(R.id.camera_item).performClick();
        Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
        // Writes a blue PNG where the capture intent was told to store the shot. The recreated
        // editor then receives the result with no data and must load that file.
        try (FileOutputStream out = new FileOutputStream(act.imageUri.getPath())) {
            solid(100, 80, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        act = controller.recreate().get();
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(Color.BLUE, pixel(MainActivity.bgImageView, 10, 10));
        // The progress dialog is closed once the background has loaded.
        assertFalse(act.progressDialog.isShowing());
    }

    @Test
    public void newForegroundPhotoGoesToCropScreen() throws Exception {
        start();
        // Set here to check that sending a new photo to the crop screen clears it.
        LandingActivity.returnedFromMain = true;
        Dialog dialog = open(R.id.btn_fg_new);
        assertEquals("Add Photo", ((TextView) dialog.findViewById(R.id.banner_add_photo)).getText().toString());
        Uri picked = photo(Color.GREEN);
        choose(dialog, picked);

        Intent crop = shadowOf(act).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getParcelableExtra("imageUri"));
        assertFalse(LandingActivity.returnedFromMain);
    }

    @Test
    public void saveWritesCompositeThroughMediaStoreAndShowsIt() throws Exception {
        AdRequest.testFill = true; // the loaded interstitial then shows after each save (not observable)
        start();
        TopImageView fg = MainActivity.fgImageView;
        // The cut-out is drawn once to an off-screen canvas before the save.
        fg.draw(new Canvas(Bitmap.createBitmap(fg.getWidth(), fg.getHeight(), Bitmap.Config.ARGB_8888)));
        // With no background the picture stays see-through around the cut-out.
        act.findViewById(R.id.btn_save).performClick();
        // With no background, the saved corner is fully transparent.
        assertEquals(0, Color.alpha(saved(shadowOf(act).getNextStartedActivity().getData()).getPixel(0, 0)));

        choose(open(R.id.btn_bg_new), photo(Color.BLUE));
        // 128 of 255 is half opacity for the cut-out.
        MainActivity.fgOpacitySeek.setProgress(128);
        fg.draw(new Canvas(Bitmap.createBitmap(fg.getWidth(), fg.getHeight(), Bitmap.Config.ARGB_8888)));

        Intent finished = null;
        for (int id : new int[]{R.id.btn_save, R.id.btn_save_text}) {
            act.findViewById(id).performClick();
            // The uri from the previous press, or null on the first pass, is kept to check that
            // each save gives a new row.
            Uri before = finished == null ? null : finished.getData();
            finished = shadowOf(act).getNextStartedActivity();
            assertEquals(FinishedWork.class.getName(), finished.getComponent().getClassName());
            assertNotEquals(before, finished.getData()); // each press saves a new picture
            // The MediaStore row must sit under Pictures/Background Changer as a PNG.
            try (Cursor row = ctx.getContentResolver().query(finished.getData(),
                    new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Pictures/Background Changer", row.getString(0));
                assertEquals("image/png", row.getString(1));
            }
            Bitmap saved = saved(finished.getData());
            // The picture is saved at the view's width.
            assertEquals(fg.getWidth(), saved.getWidth());
            // 20 px in from the left edge at mid-height, only the background shows.
            assertColor(Color.BLUE, saved.getPixel(20, fg.getHeight() / 2));
            // The cut-out at half opacity over the blue background, as on screen.
            assertColor(Color.rgb(128, 0, 127), saved.getPixel(fg.getWidth() / 2, fg.getHeight() / 2));
        }

        // FinishedWork opened with the last save's intent loads that uri into its image view.
        FinishedWork shown = Robolectric.buildActivity(FinishedWork.class, finished).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.saved_image)).getDrawable());
    }

    /**
     * Passes when each of red, green and blue is within 15 of the expected value, and ignores
     * alpha. The message shows both colours in hex.
     */
    private static void assertColor(int expected, int actual) {
        String msg = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(msg, Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    @Test
    public void failedAdMobBannerFallsBackToFacebookBanner() {
        start();
        // The AdMob banner ends up GONE, and the Facebook container holds exactly one view, a
        // Facebook AdView.
        assertEquals(View.GONE, act.findViewById(R.id.ad_view).getVisibility());
        LinearLayout fan = act.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, fan.getVisibility());
        assertEquals(1, fan.getChildCount());
        assertTrue(fan.getChildAt(0) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void backMarksReturnAndFinishes() {
        start().onBackPressed();
        // Back sets returnedFromMain for the landing screen and closes the editor.
        assertTrue(LandingActivity.returnedFromMain);
        assertTrue(act.isFinishing());
    }

    @Test
    public void backgroundPanIsClampedToEdges() throws Exception {
        start();
        choose(open(R.id.btn_bg_new), photo(Color.BLUE));
        TouchImageView bg = MainActivity.bgImageView;
        pinchOutHuge();
        // At maximum zoom the scaled photo is larger than the view on both axes, so clampShift
        // allows translations only from view - content up to 0.
        float w = bg.origWidth * bg.zoom, h = bg.origHeight * bg.zoom;
        assertTrue(w > bg.viewWidth && h > bg.viewHeight);

        // A drag of +1000 is clamped to 0. For example, with a view of 1080 and content of 2000,
        // the range is -920 to 0, and a translation of 500 is moved back by 500.
        drag(100, 100, 1000, 1000);
        assertEquals(0f, values(bg.matrix)[Matrix.MTRANS_X], 0.01f);
        assertEquals(0f, values(bg.matrix)[Matrix.MTRANS_Y], 0.01f);
        // A drag of -1000 stops where the far edges meet, at view - content.
        drag(200, 200, -1000, -1000);
        assertEquals(bg.viewWidth - w, values(bg.matrix)[Matrix.MTRANS_X], 0.01f);
        assertEquals(bg.viewHeight - h, values(bg.matrix)[Matrix.MTRANS_Y], 0.01f);

        // Back at zoom 1 from a corner the photo returns inside the view.
        pinchInHuge();
        assertEquals(1f, bg.zoom, 0.001f);
        float[] v = values(bg.matrix);
        // On x the photo must be exactly centred. On y it may sit anywhere in 0 to viewHeight -
        // origHeight, the range clampShift allows while the photo is no larger than the view.
        assertEquals((bg.viewWidth - bg.origWidth) / 2, v[Matrix.MTRANS_X], 0.01f);
        assertTrue(v[Matrix.MTRANS_Y] >= 0 && v[Matrix.MTRANS_Y] <= bg.viewHeight - bg.origHeight);

        // A photo of another size, loaded while zoomed in, is fitted anew.
        pinchOutHuge();
        // The 40x200 photo differs in size, so setImageBitmap resets zoom to 1 and the next
        // measure fits it by height.
        choose(open(R.id.btn_bg_new), photo(Color.GREEN, 40, 200));
        assertEquals(1f, bg.zoom, 0.001f);
        assertEquals(bg.viewHeight, bg.origHeight, 0.01f);
        assertEquals((bg.viewWidth - bg.origWidth) / 2, values(bg.matrix)[Matrix.MTRANS_X], 0.01f);
    }

    @Test
    public void pinchZoomStopsAtLimits() throws Exception {
        start();
        choose(open(R.id.btn_bg_new), photo(Color.BLUE));
        TouchImageView bg = MainActivity.bgImageView;
        float fitted = values(bg.matrix)[Matrix.MSCALE_X];
        pinchOutHuge();
        // The background's zoom and matrix scale stop at maxZoom, and then at minZoom.
        assertEquals(bg.maxZoom, bg.zoom, 0.001f);
        assertEquals(fitted * bg.maxZoom, values(bg.matrix)[Matrix.MSCALE_X], 0.01f);
        pinchInHuge();
        assertEquals(bg.minZoom, bg.zoom, 0.001f);
        assertEquals(fitted * bg.minZoom, values(bg.matrix)[Matrix.MSCALE_X], 0.01f);

        // Switching to the foreground tab sends pinches to the cut-out, which stops at 5 and 0.3.
        act.findViewById(R.id.btn_fg).performClick();
        TopImageView fg = MainActivity.fgImageView;
        pinchOutHuge();
        assertEquals(5f, fg.zoom, 0.001f);
        pinchInHuge();
        assertEquals(0.3f, fg.zoom, 0.001f);
        // The background's zoom did not move while the cut-out was pinched.
        assertEquals(bg.minZoom, bg.zoom, 0.001f);
    }

    @Test
    public void cancelledAddBackgroundDialogChoosesTab() throws Exception {
        start();
        Dialog dialog = open(R.id.btn_bg);
        // Cancelling with no background loaded keeps the foreground tab and its opacity tray.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MainActivity.fgSelected);
        assertEquals(View.VISIBLE, act.findViewById(R.id.opacity_tray_fg).getVisibility());

        // With a background loaded, cancelling keeps the background tab.
        choose(open(R.id.btn_bg_new), photo(Color.BLUE));
        // With a background loaded, cancelling the dialog keeps the background tab and its tray.
        open(R.id.btn_bg_new).findViewById(R.id.cancel).performClick();
        assertFalse(MainActivity.fgSelected);
        assertEquals(View.VISIBLE, act.findViewById(R.id.opacity_tray_bg).getVisibility());
    }
}
