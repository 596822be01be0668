/*
 * Lets the user cut a subject out of a photo in three stages and hands the result to MainActivity.
 * A photo arrives as an intent uri or from the gallery or camera pickers; Glide decodes it into
 * bitmapTarget, which keeps a mutable copy as the view's shaderBitmap, a blank bitmap of the same
 * size as sourceBitmap, and a BitmapShader over the copy on the shared paint. In the lasso stage
 * the crop button fills the mask path with that paint, so only photo pixels inside it land on the
 * transparent sourceBitmap. The refine stage edits that cut-out through the view's drawCanvas, the
 * feather stage reblurs it in a BlurTask, and done passes the bitmap, the image matrix and the
 * lasso centre on. The active stage is read back from whether afterEditLayout or featherTray is
 * visible, which both onBackPressed and onClick rely on.
 */
package com.garveza.photobackgroundchanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.StrokePath;

/**
 * Serves as the listener for both seek bars and every edit button, switching on the view id; the
 * view fields below are set in onCreate and are null before it runs.
 */
public class CropActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    public Context context;

    public LinearLayout buttonsLayout, buttonsLayout2, buttonsLayout3;
    public ImageButton drawButton, eraseButton, cropButton, undoButton;
    public ImageButton reloadButton, resetButton, doneButton, reset2Button, doneFinalButton;
    /**
     * Shown when a picker result arrives and dismissed by bitmapTarget once Glide delivers the
     * bitmap.
     */
    public ProgressDialog loadingDialog;
    public Uri imageUri;

    public RelativeLayout previewTray;
    public Canvas bitmapCanvas;
    public ImageView previewImage, fakePointer;
    public CropImageView cropImageView;
    public BlurTask blurTask;
    public BrushImageView brushImageView;
    public SeekBar brushSeekBar, featherSeekBar;
    public Paint paint;

    public BitmapShader shader;
    public LinearLayout smartBanner, adContainer;
    public LinearLayout featherTray;
    public LinearLayout afterEditLayout;

    /**
     * Handoff to MainActivity: done stores copies of the cut-out and of the image matrix here, and
     * the intent carries only the centre.
     */
    public static Bitmap resultBitmap;
    public static Matrix savedMatrix;
    /**
     * Centre of the lasso's bounding box, set by the crop button and sent as the fx and fy extras;
     * for minX 100 and maxX 300, centerX is 200.
     */
    public float centerX, centerY;

    /**
     * Photo to load after a picker returns: taken from the gallery result's data, or set by
     * createImageFile before the camera starts, and kept across recreation.
     */
    public Uri photoUri;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery one.
     */
    public int cameraRequestCode = 2;
    public int galleryRequestCode = 1;
    public String pickerTitle;
    public SharedPreferences prefs;

    /**
     * Receives every decoded photo, from onCreate and from picker results, and rebuilds the
     * editing bitmaps from it. Glide is asked to size the bitmap for a 512 by 512 target, and
     * every editing bitmap takes the size it returns.
     */
    public SimpleTarget bitmapTarget = new SimpleTarget<Bitmap>(512, 512) {
        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> animation) {
            // The dialog is dismissed whether or not a bitmap came back; with a null resource
            // nothing else changes.
            loadingDialog.dismiss();
            if(resource != null){
                // The copy is a mutable ARGB_8888 bitmap that the shader samples, separate from
                // Glide's own bitmap; sourceBitmap starts fully transparent at the same size, so
                // shader coordinates line up pixel for pixel.
                cropImageView.shaderBitmap = resource.copy(Bitmap.Config.ARGB_8888, true);
                cropImageView.sourceBitmap = Bitmap.createBitmap(resource.getWidth(), resource.getHeight(), Bitmap.Config.ARGB_8888);
                cropImageView.setImageBitmap(cropImageView.shaderBitmap);
                cropImageView.cropPath = new Path();
                cropImageView.init(context);
                // bitmapCanvas is the canvas the crop button and BlurTask fill through; reset and
                // BlurTask later point it at the replacement bitmaps they create.
                bitmapCanvas = new Canvas(cropImageView.sourceBitmap);
                cropImageView.drawingEnabled = true;
                // CLAMP repeats edge pixels outside the photo. From now on, filling any path with
                // paint copies the photo pixels under that path; paint itself was created in
                // onCreate, before this callback can run.
                shader = new BitmapShader(cropImageView.shaderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                TipDialog tipDialog = new TipDialog(context);
                // The tip reads the default preferences, not the gameSetting store held in prefs;
                // it shows when the key is missing or holds yes.
                String show = PreferenceManager.getDefaultSharedPreferences(context).getString("show", "yes");
                if(show.equals("yes")){
                    tipDialog.show();
                }
            }
        }
    };

    /**
     * Tip popup whose dismiss button records whether it should appear for later photos.
     */
    public class TipDialog extends Dialog{
        public Context context;

        public TipDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void show() {
            // Window features must be requested before content is set, so this precedes
            // setContentView; each loaded photo creates a new TipDialog, so it runs once per
            // instance.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            final View view = LayoutInflater.from(context).inflate(R.layout.popup_tip, null);
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            super.setContentView(view);
            final CheckBox dontShowAgain = view.findViewById(R.id.dont_show);
            Button dismissButton = view.findViewById(R.id.dismiss);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor;
                    // The key is written on every dismissal, no when the box is ticked and yes
                    // otherwise; commit writes it synchronously before the dialog closes.
                    if(dontShowAgain.isChecked()){
                        editor = PreferenceManager.getDefaultSharedPreferences(CropActivity.this.context).edit();
                        editor.putString("show", "no").commit();
                    }else{
                        editor = PreferenceManager.getDefaultSharedPreferences(CropActivity.this.context).edit();
                        editor.putString("show", "yes").commit();
                    }
                    TipDialog.this.dismiss();
                }
            });
            super.show();
        }
    }

    /**
     * Asks for a new photo from the gallery or the camera; back and outside touches are ignored,
     * so only one of its three items closes it.
     */
    public class PhotoSourceDialog extends Dialog{

        public Context context;
        public PhotoSourceDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void show() {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            final View view = LayoutInflater.from(context).inflate(R.layout.add_photo, null);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            super.setContentView(view);

            // set font family
            TextView addPhoto = findViewById(R.id.banner_add_photo);
            // The child views are looked up on the dialog, which works only after setContentView
            // above has run.
            Typeface openSansRegular = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            addPhoto.setTypeface(openSansRegular);

            Button cancel = view.findViewById(R.id.cancel);
            cancel.setTypeface(openSansRegular);

            TextView galleryText = findViewById(R.id.gallery_text);
            TextView cameraText = findViewById(R.id.camera_text);

            Typeface openSansLight = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/OpenSans-Light.ttf");
            galleryText.setTypeface(openSansLight);
            cameraText.setTypeface(openSansLight);

            LinearLayout galleryItem = findViewById(R.id.gallery_item);
            LinearLayout cameraItem = findViewById(R.id.camera_item);

            // action handler
            galleryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each choice starts its picker and then dismisses; the picked photo arrives
                    // later in onActivityResult.
                    pickerTitle = "Choose from Gallery";
                    startGalleryPicker();
                    PhotoSourceDialog.this.dismiss();
                }
            });
            cameraItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickerTitle = "Take Photo";
                    launchCamera();
                    PhotoSourceDialog.this.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoSourceDialog.this.dismiss();
                }
            });
            super.show();
        }
    }

    /**
     * Camera path: the camera writes the photo into a file created here instead of returning it in
     * the result, and onActivityResult loads it through the photoUri that createImageFile set.
     */
    public final void launchCamera(){
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = createImageFile();
            String authority = "com.garveza.photobackgroundchanger.provider";
            // FileProvider turns the file into a content uri the camera app can write to; the
            // authority must match the app's provider declaration and the file must lie in one of
            // its configured paths.
            Uri uri = FileProvider.getUriForFile(this, authority, photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, cameraRequestCode);
        } catch (IOException ex) {
            // the camera is not opened when the output file can't be created
        }
    }

    /**
     * The stamp pattern gives year, month and day, then hour, minute and second; createTempFile
     * inserts a generated part before .jpg, so two shots in the same second still get distinct
     * files. photoUri is set here as a file uri.
     */
    public final File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",  Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        photoUri = Uri.fromFile(image);
        return image;
    }

    // redraws the cut-out with a feathered (blurred) edge
    public class BlurTask extends AsyncTask<CropImageView, Void, Void>{
        /**
         * Runs off the main thread, reading the view's mask path, stroke history, current stroke
         * and feather, and draws into the shared bitmapCanvas.
         */
        @Override
        public Void doInBackground(CropImageView... cropImageViews) {
            // Copy of the shader paint, so the blur filter does not stay on the paint the crop
            // button fills with.
            Paint basePaint = new Paint(paint);
            // Radius is a quarter of the feather and never below 1: feather 20 gives 5, while 0 to
            // 3 give 1, which keeps the BlurMaskFilter radius positive.
            float radius = cropImageViews[0].feather >= 4 ? cropImageViews[0].feather / 4 : 1;
            basePaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
            // A fresh transparent bitmap on each run, so blurs do not pile onto the previous
            // result; the mask is filled first, then the stored strokes, then the current stroke,
            // so later edits still cover earlier ones.
            cropImageViews[0].sourceBitmap = Bitmap.createBitmap(cropImageViews[0].shaderBitmap.getWidth(),
                    cropImageViews[0].shaderBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas.setBitmap(cropImageViews[0].sourceBitmap);
            bitmapCanvas.drawPath(cropImageViews[0].maskPath, basePaint);
            for (StrokePath strokePath: cropImageViews[0].historyStack){
                // The filter is set on each stored stroke's own paint, not on a copy, so it stays
                // on that paint after the task ends.
                Paint historyPaint = strokePath.paint;
                float historyRadius = cropImageViews[0].feather >= 4 ? cropImageViews[0].feather / 4 : 1;
                historyPaint.setMaskFilter(new BlurMaskFilter(historyRadius, BlurMaskFilter.Blur.NORMAL));
                bitmapCanvas.drawPath(strokePath.path, historyPaint);
            }
            // The current stroke's paint is copied, so its filter is applied to this draw only.
            Paint currentPaint = new Paint(cropImageViews[0].currentStroke.paint);
            float currentRadius = cropImageViews[0].feather >= 4 ? cropImageViews[0].feather / 4 : 1;
            currentPaint.setMaskFilter(new BlurMaskFilter(currentRadius, BlurMaskFilter.Blur.NORMAL));
            bitmapCanvas.drawPath(cropImageViews[0].currentStroke.path, currentPaint);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            cropImageView.setImageBitmap(cropImageView.sourceBitmap);
        }
    }

    /**
     * Gallery path: ACTION_GET_CONTENT for any image type inside a chooser; the picked uri comes
     * back as the result's data.
     */
    public final void startGalleryPicker(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select File"), galleryRequestCode);
    }

    /**
     * Adaptive banner width in dp is the pixel width over the density, so 1080 px at density 3.0
     * gives 360; the SDK picks the height for the current orientation.
     */
    public final AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * True only with an active network that reports itself connected; no active network gives null
     * and so false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Fallback banner used when the AdMob banner fails to load, with its unit id from prefs and
     * empty when absent; the local adContainer is a different view from the field and is made
     * visible before the ad is added.
     */
    public final void showFacebookBanner(){
        String bannerId = prefs.getString("banner_crop_fan", "");
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, bannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.setVisibility(View.VISIBLE);
        adContainer.addView(adView);
        adView.loadAd();
    }

    /**
     * Only successful results are handled; a cancelled picker leaves the current photo in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            loadingDialog.show();
            // A gallery result carries the picked uri; a camera result is read from the photoUri
            // fixed by createImageFile before launch or restored in onCreate, and any other
            // request code stops here.
            if(requestCode == galleryRequestCode){
                photoUri = data.getData();
            }else if (requestCode == cameraRequestCode){

            }else return;
            // The new photo goes through bitmapTarget, which replaces the shader, source bitmap
            // and crop path for it.
            Glide.with(CropActivity.this).asBitmap().load(photoUri).into(bitmapTarget);
        }
    }

    /**
     * Pairs with the restore at the top of onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    /**
     * Back steps through the stages in reverse, chosen by which layout is visible: refining
     * returns to the lasso, feathering returns to refining, and the lasso stage leaves the
     * activity; in any other state it does nothing.
     */
    @Override
    public void onBackPressed() {
        if(afterEditLayout.getVisibility() == View.VISIBLE){
            // performClick runs the reset case of onClick, including its null-photo guard.
            cropImageView.fitImageToView();
            resetButton.performClick();
        }else if(featherTray.getVisibility() == View.VISIBLE){
            afterEditLayout.setVisibility(View.VISIBLE);
            buttonsLayout3.setVisibility(View.VISIBLE);
            featherTray.setVisibility(View.INVISIBLE);
            buttonsLayout2.setVisibility(View.INVISIBLE);
            // A blur still queued would replace the restored cut-out, so it is cancelled.
            if(blurTask != null) blurTask.cancel(true);
            // The feathered result is discarded: the cut-out is rebuilt by replaying undoStack and
            // then the current stroke onto a copy of baseBitmap, and erasing and gestures are
            // switched back on.
            cropImageView.sourceBitmap = cropImageView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            cropImageView.previewView.setImageBitmap(cropImageView.sourceBitmap);
            cropImageView.drawCanvas.setBitmap(cropImageView.sourceBitmap);
            for (StrokePath strokePath: cropImageView.undoStack){
                cropImageView.drawCanvas.drawPath(strokePath.path, strokePath.paint);
            }
            cropImageView.drawCanvas.drawPath(cropImageView.currentStroke.path, cropImageView.currentStroke.paint);
            cropImageView.setImageBitmap(cropImageView.sourceBitmap);
            cropImageView.eraseMode = true;
            cropImageView.gesturesEnabled = true;
        }else if(cropImageView.drawingEnabled){
            // With reopenOnBack set, the bitmap references are dropped and the landing screen is
            // started again before this activity finishes.
            if(LandingActivity.reopenOnBack){
                cropImageView.sourceBitmap = null;
                MainActivity.bgBitmap = null;
                Intent w = new Intent(CropActivity.this, LandingActivity.class);
                w.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(w);
            }
            finish();
        }
    }

    /**
     * reset_2, the crop step and onBackPressed re-enter here through performClick, so those cases
     * share one implementation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_crop:
                // sourceBitmap is null until the first photo has loaded, which is what this guard
                // and the reset guard test.
                if(cropImageView.sourceBitmap == null){
                    Toast.makeText(context, "Please choose a photo", Toast.LENGTH_LONG).show();
                    return;
                }
                if(cropImageView.cropPath.isEmpty()){
                    Toast.makeText(context, "Please select an area", Toast.LENGTH_LONG).show();
                    return;
                }
                buttonsLayout.setVisibility(View.INVISIBLE);
                buttonsLayout3.setVisibility(View.VISIBLE);
                cropImageView.drawingEnabled = false;
                // The lasso is closed back to its first point; the mask path is then filled with
                // the shader paint, copying only the photo pixels inside it onto the transparent
                // sourceBitmap.
                cropImageView.cropPath.lineTo(cropImageView.startPoint.x, cropImageView.startPoint.y);
                cropImageView.cropPath.close();
                bitmapCanvas.drawPath(cropImageView.maskPath, paint);
                cropImageView.setImageBitmap(cropImageView.sourceBitmap);
                // Bounding-box centre of the lasso, e.g. minX 40 and maxX 240 give 140; it is read
                // before resetEditing runs and is later sent on by done.
                centerX = (cropImageView.maxX + cropImageView.minX) / 2f;
                centerY = (cropImageView.maxY + cropImageView.minY) / 2f;
                cropImageView.cropPath.reset();
                afterEditLayout.setVisibility(View.VISIBLE);
                cropImageView.resetEditing();
                cropImageView.previewView.setImageBitmap(cropImageView.sourceBitmap);
                // From here, touch edits draw straight into the cut-out through drawCanvas, and
                // the preview shows that same bitmap.
                cropImageView.drawCanvas = new Canvas(cropImageView.sourceBitmap);
                cropImageView.eraseMode = true;
                cropImageView.cropPath.reset();
                // Goes through the wipe case, so the buttons show erase and the view rebuilds its
                // paints with useBitmapShader false.
                eraseButton.performClick();
                cropImageView.gesturesEnabled = true;
                break;
            case R.id.btn_reload:
                PhotoSourceDialog photoSourceDialog = new PhotoSourceDialog(context);
                photoSourceDialog.show();
                break;
            case R.id.btn_reset:
                if(cropImageView.sourceBitmap == null){
                    Toast.makeText(context, "Please choose a photo", Toast.LENGTH_LONG).show();
                    return;
                }
                // Returns to the lasso stage: paths, stroke history and startPoint are cleared,
                // the full photo is shown again, and a new blank sourceBitmap replaces the
                // cut-out, with bitmapCanvas retargeted so the next crop fills it.
                featherTray.setVisibility(View.INVISIBLE);
                afterEditLayout.setVisibility(View.INVISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                buttonsLayout2.setVisibility(View.INVISIBLE);
                buttonsLayout3.setVisibility(View.INVISIBLE);
                cropImageView.drawingEnabled = true;
                cropImageView.cropPath.reset();
                cropImageView.maskPath.reset();
                cropImageView.historyStack.clear();
                cropImageView.startPoint = null;
                cropImageView.setImageBitmap(cropImageView.shaderBitmap);
                cropImageView.sourceBitmap = Bitmap.createBitmap(cropImageView.shaderBitmap.getWidth(),
                        cropImageView.shaderBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                bitmapCanvas.setBitmap(cropImageView.sourceBitmap);
                cropImageView.gesturesEnabled = false;
                cropImageView.eraseMode = false;
                break;
            case R.id.btn_reset_2:
                // Same steps as reset, including its guard.
                resetButton.performClick();
                break;
            case R.id.btn_undo:
                cropImageView.undo();
                break;
            case R.id.btn_done:
                // The matrix is copied, so later changes to the view do not alter what
                // MainActivity reads, and the cut-out is copied as a mutable ARGB_8888 bitmap.
                savedMatrix = new Matrix(cropImageView.getImageMatrix());
                Intent showResult = new Intent(context, MainActivity.class);
                resultBitmap = cropImageView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                // fx and fy carry centerX and centerY from the crop step.
                showResult.putExtra("fx", centerX);
                showResult.putExtra("fy", centerY);
                startActivity(showResult);
                break;
            case R.id.btn_done_final:
                // Enters the feather stage: erasing and gestures stop, the image is fitted to the
                // view, and drawCanvas is rebound to the current sourceBitmap.
                afterEditLayout.setVisibility(View.INVISIBLE);
                buttonsLayout3.setVisibility(View.INVISIBLE);
                featherTray.setVisibility(View.VISIBLE);
                buttonsLayout2.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.INVISIBLE);
                cropImageView.drawCanvas = new Canvas(cropImageView.sourceBitmap);
                cropImageView.eraseMode = false;
                cropImageView.gesturesEnabled = false;
                cropImageView.fitImageToView();
                // SeekBar notifies its listener only when the value changes, so this starts a
                // BlurTask at feather 0 only if the bar was moved in an earlier feather stage.
                featherSeekBar.setProgress(0);
                break;
            case R.id.img_btn_draw:
                // Draw sets useBitmapShader and wipe clears it, and in both cases initPaints
                // rebuilds the view's paints for the new flag.
                cropImageView.useBitmapShader = true;
                drawButton.setImageResource(R.drawable.btn_draw_on);
                eraseButton.setImageResource(R.drawable.btn_erase_off);
                cropImageView.initPaints();
                break;
            case R.id.img_btn_wipe:
                cropImageView.useBitmapShader = false;
                drawButton.setImageResource(R.drawable.btn_draw_off);
                eraseButton.setImageResource(R.drawable.btn_erase_on);
                cropImageView.initPaints();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera shot can return to a new instance, so the photo's uri is kept across it.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        setContentView(R.layout.activity_crop);
        context = this;
        // gameSetting holds the ad unit ids read below and in showFacebookBanner.
        prefs = getSharedPreferences("gameSetting", Context.MODE_PRIVATE);

        // show ads banner
        LandingActivity.initAds();
        // Without a connection no banner is requested; when the AdMob banner fails, its container
        // is hidden and the Facebook banner is tried instead.
        if(isNetworkAvailable()){
            adContainer = findViewById(R.id.ad_view);
            final com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
            adView.setAdUnitId(prefs.getString("banner_crop_admob", ""));
            adView.setAdSize(getAdSize());
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(LoadAdError i) {
                    super.onAdFailedToLoad(i);
                    adContainer.setVisibility(View.GONE);
                    showFacebookBanner();
                }
            });
            adView.loadAd(adRequest);
            adContainer.addView(adView);
        }

        smartBanner = findViewById(R.id.smart_banner);
        previewTray = findViewById(R.id.preview_tray);
        cropImageView = findViewById(R.id.image_view_bg);
        previewImage = findViewById(R.id.preview);
        fakePointer = findViewById(R.id.fake_pointer);
        // The view is handed the preview, its tray and the cursor image it drives while the user
        // draws.
        cropImageView.previewView = previewImage;
        cropImageView.previewPanel = previewTray;
        cropImageView.cursorView = fakePointer;
        brushImageView = findViewById(R.id.brush_image_view);
        undoButton = findViewById(R.id.btn_undo);
        cropButton = findViewById(R.id.btn_crop);
        reloadButton = findViewById(R.id.btn_reload);
        resetButton = findViewById(R.id.btn_reset);
        doneButton = findViewById(R.id.btn_done);
        doneFinalButton = findViewById(R.id.btn_done_final);
        reset2Button = findViewById(R.id.btn_reset_2);
        buttonsLayout = findViewById(R.id.buttons);
        buttonsLayout2 = findViewById(R.id.buttons_2);
        buttonsLayout3 = findViewById(R.id.buttons_3);
        featherTray = findViewById(R.id.feather_tray);
        featherSeekBar = findViewById(R.id.feather_seek_bar);
        featherSeekBar.setOnSeekBarChangeListener(this);
        drawButton = findViewById(R.id.img_btn_draw);
        eraseButton = findViewById(R.id.img_btn_wipe);
        afterEditLayout = findViewById(R.id.after_edit);

        brushSeekBar = findViewById(R.id.brush_seek_bar);
        brushSeekBar.setOnSeekBarChangeListener(this);
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setTitle("Loading...");
        loadingDialog.setMessage("Please Wait");
        // Shared fill paint; onResourceReady gives it the photo shader, and the crop step and
        // BlurTask fill through it.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        // The starting intent must carry an imageUri extra; with no extras, getExtras() returns
        // null and this line throws.
        imageUri = (Uri) getIntent().getExtras().get("imageUri");
        // Loading is asynchronous, so the bitmaps, canvas and shader exist only after bitmapTarget
        // gets the photo; until then the crop and reset buttons stop at their null guards.
        Glide.with(context).asBitmap().load(imageUri).into(bitmapTarget);
        reloadButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        reset2Button.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        doneFinalButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);
        eraseButton.setOnClickListener(this);

        // cursor setup
        int cursorSize = (int) (100 * cropImageView.displayMetrics.density);
        // The cursor bitmap is a square 100 dp wide in pixels, e.g. 200 px at density 2.0, with a
        // circle as wide as the brush bar's progress drawn at its centre.
        cropImageView.cachedBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropImageView.cachedBitmap);
        float r = brushSeekBar.getProgress() / 2f;
        canvas.drawCircle(cursorSize / 2f, cursorSize / 2f, r, cropImageView.circlePaint);
        cropImageView.cursorView.setImageBitmap(cropImageView.cachedBitmap);


    }

    /**
     * Brush bar progress is the stroke size and the circle's diameter, so progress 40 gives a 20
     * px radius in both the floating preview and the cursor, which gets a new bitmap on every
     * change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        switch (seekBar.getId()){
            case R.id.brush_seek_bar:
                cropImageView.strokeSize = i;
                cropImageView.updateStrokeWidth();
                brushImageView.radius = i / 2f;
                brushImageView.paint = new Paint(cropImageView.circlePaint);
                brushImageView.invalidate();
                int cursorSize = (int) (100 * cropImageView.displayMetrics.density);
                cropImageView.cachedBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cropImageView.cachedBitmap);
                float r = i / 2f;
                canvas.drawCircle(cursorSize / 2f, cursorSize / 2f, r, cropImageView.circlePaint);
                cropImageView.cursorView.setImageBitmap(cropImageView.cachedBitmap);
                break;
            case R.id.feather_seek_bar:
                // Each change cancels the running blur and starts another; AsyncTask.execute runs
                // tasks one at a time and a cancelled task skips onPostExecute, so the last value
                // set is the one shown.
                cropImageView.feather = i;
                if(blurTask != null) blurTask.cancel(true);
                blurTask = new BlurTask();
                blurTask.execute(cropImageView);
                break;
        }
    }

    /**
     * The brush preview circle is visible only while the brush bar is being dragged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()){
            case R.id.brush_seek_bar:
                brushImageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()){
            case R.id.brush_seek_bar:
                brushImageView.setVisibility(View.INVISIBLE);
                break;
        }
    }

}
