/*
 * Runs the editing screen, where a cropped foreground photo sits over a background photo that can
 * be blurred, and where the result is saved and passed to a finished-work screen. Photos come from
 * the gallery or the camera through two dialogs. onActivityResult sends request codes 1 and 2 to
 * the background path and 4 and 5 to the foreground path, loading each through Glide into one of
 * two callbacks. The background bitmap, the image views and the seek bars are static fields, so
 * blur() and later instances of this activity read the same background. The two tabs share one
 * selected flag and a pair of highlight colors, and the save buttons also show an interstitial ad
 * from AdMob or the Facebook network.
 */
package com.garveza.photobackgroundchanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Uri of the photo being loaded. For camera shots, createImageFile sets it before the camera
     * starts, and onActivityResult reads it back.
     */
    public Uri imageUri;
    public Context context;
    public static TouchImageView bgImageView;
    public static TopImageView fgImageView;
    public static SeekBar bgOpacitySeek;
    public static SeekBar fgOpacitySeek;
    /**
     * Latest blur output shown in the background view. Each blur rebuilds it from bgBitmap, never
     * from itself, so blurs don't stack.
     */
    public Bitmap blurredBitmap;
    public static boolean fgSelected;
    public static float startX;
    public static float startY;
    public ProgressDialog progressDialog;
    /**
     * Mutable ARGB_8888 copy of the loaded background, null until one is loaded. It is static, so
     * it outlives this instance and blur() can reach it.
     */
    public static Bitmap bgBitmap;
    public LinearLayout opacityTrayBg;
    public LinearLayout opacityTrayFg;
    public ImageButton btnSave;
    public ImageButton btnBgNew;
    public ImageButton btnFgNew;
    public ImageButton btnBgView;
    public ImageButton btnFgView;
    public Button btnSaveText;
    public Button btnBg;
    public Button btnFg;
    public String pickedSource;
    public LinearLayout smartBanner;
    private LinearLayout adViewContainer;
    private InterstitialAd admobInterstitial;
    public com.facebook.ads.InterstitialAd fanInterstitial;
    public SharedPreferences prefs;
    /**
     * Last position of the background slider. BlurTask reads it when the task runs, not when the
     * task is queued.
     */
    public int progressValue = 0;
    /**
     * Set true once an AdMob interstitial has loaded and false when a load fails. showInterstitial
     * uses it to choose between AdMob and the Facebook ad.
     */
    private boolean admobInterstitialReady = false;

    //shows the loaded background photo
    public SimpleTarget<Bitmap> bgLoadCallback = new SimpleTarget<Bitmap>(512, 512) {
        @Override
        public void onResourceReady(Bitmap bitmap, Transition transition) {
            progressDialog.dismiss();
            // Keeps a mutable ARGB_8888 copy as the static background rather than the delivered
            // bitmap itself.
            bgBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bgImageView.setImageBitmap(bgBitmap);
            btnBgView.setImageBitmap(bgBitmap);
            // If the slider was elsewhere, this change fires its listener, which queues a BlurTask
            // at radius 0 that shows an unblurred copy of the new background.
            bgOpacitySeek.setProgress(0);
            (bgBitmap != null ? btnBg : btnFg).performClick();
        }
    };

    //opens the crop activity with the loaded foreground photo
    public SimpleTarget<Bitmap> fgCropCallback = new SimpleTarget<Bitmap>(512, 512) {
        @Override
        public void onResourceReady(Bitmap bitmap, Transition transition) {
            // Once Glide has loaded the picked image, hands its uri, not the bitmap, to
            // CropActivity, then closes the progress dialog.
            Intent intent = new Intent(context, CropActivity.class);
            intent.putExtra("imageUri", imageUri);
            // Cleared here before cropping starts; onBackPressed sets it true.
            LandingActivity.returnedFromMain = false;
            startActivity(intent);
            progressDialog.dismiss();
        }
    };

    /**
     * Returns a blurred copy of the static background and leaves bgBitmap untouched, so each call
     * starts from the sharp image; bgBitmap must be non-null. A radius of zero or less returns a
     * plain copy without starting RenderScript. Otherwise ScriptIntrinsicBlur, which accepts radii
     * above 0 and up to 25, blurs from an allocation over the copy into an allocation over a fresh
     * bitmap of the same size.
     */
    public static Bitmap blur(float radius, Context context) {

        Bitmap copySource = bgBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius <= 0)
            return copySource;
        Bitmap target = Bitmap.createBitmap(copySource.getWidth(), copySource.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(context);/* Perform the Renderscript */
        ScriptIntrinsicBlur input = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));/* Create an Intrinsic Blur Script using the Renderscript */
        Allocation tmpIn = Allocation.createFromBitmap(rs, copySource);
        Allocation tmpOut = Allocation.createFromBitmap(rs, target);
        /* Set the blur radius */
        input.setRadius(radius);/* Start the ScriptIntrinisicBlur */
        input.setInput(tmpIn);
        input.forEach(tmpOut); /* Copy the output to the blurred bitmap */
        tmpOut.copyTo(target);
        // The working copy is recycled once the output holds its pixels. A new RenderScript
        // context is made on each call, so each call destroys its own.
        copySource.recycle();
        rs.destroy(); // Must destroy renderscript!

        return target;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera shot can return to a new instance, so the photo's uri is kept across it.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        //get variables from previous activity
        startX = getIntent().getFloatExtra("fx", 0f);
        startY = getIntent().getFloatExtra("fy", 0f);


        setContentView(R.layout.activity_main);

        // This preferences store supplies the AdMob and Facebook ad unit ids read below, each
        // defaulting to an empty string.
        prefs = getSharedPreferences("gameSetting", Context.MODE_PRIVATE);
        // initDefaults runs only when the intent carries no extras at all.
        if (getIntent().getExtras() == null) {
            LandingActivity.initDefaults();
        }

        //load admob banner:
        if (isNetworkAvailable()) {
            adViewContainer = findViewById(R.id.ad_view);
            AdView adView = new AdView(this);
            adView.setAdUnitId(prefs.getString("banner_main_admob", ""));
            adView.setAdSize(getAdSize());
            AdRequest adRequest = new AdRequest.Builder().build();


            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) { //if ad load failed
                    super.onAdFailedToLoad(loadAdError);

                    // When AdMob fails, hides its container and shows the Facebook banner in a
                    // separate container instead.
                    adViewContainer.setVisibility(View.GONE);
                    setFANBannerMain();
                }
            });

            adView.loadAd(adRequest);
            adViewContainer.addView(adView);
        }

        //Load the fullscreen ad
        loadInterstitial();

        //load fb fullscreen
        fanInterstitial = new com.facebook.ads.InterstitialAd(this, prefs.getString("fullscreen_share_fan", ""));
        // Loaded now so that showInterstitial can later check isAdLoaded and show it at once.
        fanInterstitial.loadAd();

        // Installs a VM policy built with no detections enabled, replacing the process's current
        // StrictMode VM policy.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        context = this;

        opacityTrayBg = findViewById(R.id.opacity_tray_bg);
        opacityTrayFg = findViewById(R.id.opacity_tray_fg);
        fgImageView = findViewById(R.id.image_view_fg);
        smartBanner = findViewById(R.id.smart_banner);

        bgImageView = findViewById(R.id.image_view_bg);

        btnBg = findViewById(R.id.btn_bg);
        btnFg = findViewById(R.id.btn_fg);

        btnSave = findViewById(R.id.btn_save);

        btnBgNew = findViewById(R.id.btn_bg_new);
        btnFgNew = findViewById(R.id.btn_fg_new);

        btnBgView = findViewById(R.id.btn_bg_view);
        btnFgView = findViewById(R.id.btn_fg_view);

        btnSaveText = findViewById(R.id.btn_save_text);

        bgOpacitySeek = findViewById(R.id.opacity_seek_bar_bg);
        fgOpacitySeek = findViewById(R.id.opacity_seek_bar_fg);

        // The foreground tab starts active. #3C465B60 marks the active tab and #1E465B60 the
        // inactive one; they differ only in alpha (0x3C vs 0x1E).
        fgSelected = true;
        btnFgView.setBackgroundColor(Color.parseColor("#3C465B60"));
        btnFg.setBackgroundColor(Color.parseColor("#3C465B60"));
        btnBgView.setBackgroundColor(Color.parseColor("#1E465B60"));
        btnBg.setBackgroundColor(Color.parseColor("#1E465B60"));


        // bgBitmap is static, so a background loaded by an earlier instance comes back. This
        // instance's blurredBitmap starts null, so the view shows an unblurred copy until the
        // slider moves.
        if (bgBitmap != null) {
            if (blurredBitmap == null)
                blurredBitmap = bgBitmap.copy(Bitmap.Config.ARGB_8888, true);
            bgImageView.setImageBitmap(blurredBitmap);
            btnBgView.setImageBitmap(bgBitmap);
        }

        //set fgImageView matrix
        CropActivity.savedMatrix.getValues(fgImageView.matrixValues);
        fgImageView.cropScaleX = fgImageView.matrixValues[Matrix.MSCALE_X];
        fgImageView.cropScaleY = fgImageView.matrixValues[Matrix.MSCALE_Y];

        if (CropActivity.resultBitmap == null) {
            Toast.makeText(context, "CropActivity.finalCropped is null", Toast.LENGTH_SHORT).show();
        } else {
            // When a crop result exists, the foreground thumbnail shows it.
            btnFgView.setImageBitmap(CropActivity.resultBitmap);
            fgImageView.invalidate();
        }

        // Shown in onActivityResult before each Glide load and dismissed by the Glide callbacks.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Loading...");
        progressDialog.setMessage("Please Wait");

        btnBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnBgView.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnBg.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnFgView.setBackgroundColor(Color.parseColor("#1E465B60"));
                btnFg.setBackgroundColor(Color.parseColor("#1E465B60"));
                opacityTrayFg.setVisibility(View.INVISIBLE);
                opacityTrayBg.setVisibility(View.VISIBLE);


                // With no background yet, selecting this tab opens the add-background dialog at
                // once; otherwise it only clears fgSelected.
                if (bgBitmap == null)
                    btnBgNew.performClick();
                else if (fgSelected)
                    fgSelected = false;
            }
        });

        btnFg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!fgSelected)
                    fgSelected = true;
                btnFgView.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnFg.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnBgView.setBackgroundColor(Color.parseColor("#1E465B60"));
                btnBg.setBackgroundColor(Color.parseColor("#1E465B60"));


                opacityTrayBg.setVisibility(View.INVISIBLE);
                opacityTrayFg.setVisibility(View.VISIBLE);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // saveBitmap must run first, because the next lines pass the view's savedUri to
                // FinishedWork. The ad is requested after that screen has been started.
                fgImageView.saveBitmap(MainActivity.this);

                Intent fw = new Intent(context, FinishedWork.class);
                fw.setData(fgImageView.savedUri);
                startActivity(fw);
                showInterstitial();

            }
        });

        // Same save flow as the icon button: save, open FinishedWork with the saved uri, then try
        // an interstitial.
        btnSaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fgImageView.saveBitmap(MainActivity.this);

                Intent fw = new Intent(context, FinishedWork.class);
                fw.setData(fgImageView.savedUri);
                startActivity(fw);
                showInterstitial();

            }
        });

        btnBgNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBgView.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnBg.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnFgView.setBackgroundColor(Color.parseColor("#1E465B60"));
                btnFg.setBackgroundColor(Color.parseColor("#1E465B60"));
                // Cleared before the dialog opens. If the dialog is cancelled while no background
                // exists, it clicks btnFg, which sets the flag again.
                fgSelected = false;
                new AddBackgroundDialog(context).show();
            }
        });

        btnFgNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnFgView.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnFg.setBackgroundColor(Color.parseColor("#3C465B60"));
                btnBgView.setBackgroundColor(Color.parseColor("#1E465B60"));
                btnBg.setBackgroundColor(Color.parseColor("#1E465B60"));
                fgSelected = true;
                new AddPhotoDialog(context).show();
            }
        });

        // Each thumbnail acts as a proxy for its tab button, so both share one selection path.
        btnBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBg.performClick();
            }
        });

        btnFgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnFg.performClick();
            }
        });

        bgOpacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignored until a background exists, since blur() copies bgBitmap. Every change
                // queues a new BlurTask; progress 40 gives a radius of 40 / 4 = 10.
                if (bgBitmap != null) {
                    progressValue = progress;
                    new BlurTask().execute();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        fgOpacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Paint alpha spans 0 to 255, so progress 128 draws the foreground at about half
                // opacity; invalidate redraws it with the new paint.
                fgImageView.paint.setAlpha(progress);
                fgImageView.invalidate();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results skip all loading, but the foreground fallback below still
        // runs. Glide loads asynchronously, so right after a first background pick bgBitmap is
        // still null there; the foreground tab stays selected until bgLoadCallback switches to the
        // background tab.
        if (resultCode == RESULT_OK) {

            if (requestCode == 1) {

                progressDialog.show();
                // Gallery result: the picked image's uri arrives in the result intent.
                imageUri = data.getData();
                Glide.with(this)
                        .asBitmap()
                        .load(imageUri)
                        .into(bgLoadCallback);

            } else if (requestCode == 2) {

                // Camera result: the intent's data isn't read. imageUri was set by createImageFile
                // before the camera started, and onSaveInstanceState carries it over if the
                // activity is recreated.
                progressDialog.show();
                Glide.with(this)
                        .asBitmap()
                        .load(imageUri)
                        .into(bgLoadCallback);

            } else if (requestCode == 4) {

                progressDialog.show();
                // Foreground from the gallery: the uri comes from the result, and fgCropCallback
                // opens cropping once it loads.
                imageUri = data.getData();
                Glide.with(this)
                        .asBitmap()
                        .load(imageUri) //load crop activity with the new photo
                        .into(fgCropCallback);

            } else if (requestCode == 5) {

                // Foreground from the camera: uses the file uri stored by createImageFile, as in
                // the background camera case.
                progressDialog.show();
                Glide.with(this)
                        .asBitmap()
                        .load(imageUri) //load crop activity with the new photo
                        .into(fgCropCallback);
            }

        }

        //if no background is loaded
        if (bgBitmap == null)
            btnFg.performClick();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onBackPressed() {

        // returns to the landing activity called by this activity
        LandingActivity.returnedFromMain = true;
        // Sets the landing flag before finishing, so it is already true when the landing screen
        // resumes.
        finish();
    }

    /**
     * Starts the camera with request code 2 and has it write to a new file exposed through
     * FileProvider. createImageFile runs while the intent is built, so imageUri already points at
     * that file when the result arrives. If the file can't be created, nothing is launched.
     */
    private void takePhotoForBG() {

        try {
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            in.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.garveza.photobackgroundchanger.provider", createImageFile()));
            startActivityForResult(in, 2);
        } catch (IOException e) {
        }

    }

    /**
     * Same as takePhotoForBG but with request code 5, so the result takes the foreground path and
     * opens cropping.
     */
    private void takePhotoForFG() {

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.garveza.photobackgroundchanger.provider", createImageFile()));
            startActivityForResult(intent, 5);
        } catch (IOException e) {
        }

    }

    // creates the camera output file and remembers its uri
    private File createImageFile() throws IOException {

        // The prefix is JPEG_ plus a local timestamp in yyyyMMdd_HHmmss form and an underscore.
        // createTempFile adds a unique run of digits and the .jpg suffix, so two shots in the same
        // second still get separate files.
        String photoFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File newfile = File.createTempFile(photoFileName, ".jpg", storageDir);
        imageUri = Uri.fromFile(newfile);
        return newfile;
    }

    /**
     * Opens a chooser over ACTION_GET_CONTENT for any image type; request code 1 sends the result
     * to the background path.
     */
    private void popImagePickerForBG() {

        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), 1);
    }

    /**
     * Same chooser as for the background, but request code 4 sends the pick to cropping.
     */
    private void popImagePickerForFG() {

        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), 4);
    }

    /**
     * Width in dp is pixels divided by density: 1080 px at density 2.75 gives 392.7, truncated to
     * 392. The anchored adaptive size for the current orientation is built from that width.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Requests one AdMob interstitial using the unit id stored in prefs. Success stores the ad and
     * sets the ready flag; failure clears both.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, prefs.getString("fullscreen_share_admob", ""), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        admobInterstitialReady = true;
                        // The admobInterstitial reference will be null until
                        // an ad is loaded.
                        admobInterstitial = interstitialAd;

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Drops the reference once the ad is dismissed, so
                                // showInterstitial won't reuse it; the ready flag stays as it was.
                                admobInterstitial = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                admobInterstitial = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }

                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        admobInterstitial = null;
                        admobInterstitialReady = false;

                    }
                });

    }

    /**
     * Fallback banner from the Facebook network, used only after the AdMob banner fails. It goes
     * into its own container, which is made visible first.
     */
    private void setFANBannerMain() {
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, prefs.getString("banner_main_fan", ""),
                com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.setVisibility(View.VISIBLE);
        adContainer.addView(adView);
        adView.loadAd();
    }

    /**
     * AdMob is preferred whenever a load has succeeded. The Facebook ad is tried only while the
     * ready flag is false, and only if it has finished loading; otherwise nothing is shown.
     */
    private void showInterstitial() {
        if (!admobInterstitialReady) {//ad is not yet loaded, so must use FAN
            if (fanInterstitial != null) {

                if (fanInterstitial.isAdLoaded()) {
                    fanInterstitial.show();
                }
            }
        } else if (admobInterstitial != null) {
            admobInterstitial.show(MainActivity.this);
        }

    }

    /**
     * Runs blur() off the UI thread and then puts the result in the background view.
     */
    private class BlurTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {
            // Reads progressValue when the task runs, so a task queued for an earlier position may
            // blur at a later one. The returned string carries no data.
            blurredBitmap = blur(progressValue / 4f, context);
            return "this string is passed to onPostExecute";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, which is where the view may be updated.
            bgImageView.setImageBitmap(blurredBitmap); //send result to UI thread

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * Dialog for choosing a foreground source. The gallery tab uses request code 4 and the camera
     * tab code 5, and both lead to cropping.
     */
    public class AddPhotoDialog extends Dialog {
        public Context context;

        public AddPhotoDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void show() {

            // A window feature must be requested before the content is set, so this comes before
            // setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            View v = LayoutInflater.from(context).inflate(R.layout.add_photo, null);
            // The dialog can't be dismissed by touching outside it or pressing back; only the
            // gallery, camera or cancel buttons close it.
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            super.setContentView(v);

            TextView bannerDrawer = findViewById(R.id.banner_add_photo);
            // Both fonts are loaded from the app's assets on every show.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
            bannerDrawer.setTypeface(tf);

            Button cancelButton = v.findViewById(R.id.cancel);
            cancelButton.setTypeface(tf);
            TextView gallery = findViewById(R.id.gallery_text);
            TextView camera = findViewById(R.id.camera_text);
            Typeface tf2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf");
            gallery.setTypeface(tf2);
            camera.setTypeface(tf2);

            LinearLayout cameraTab = findViewById(R.id.camera_item);
            LinearLayout photoGalleryTab = findViewById(R.id.gallery_item);
            photoGalleryTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches the picker first and then dismisses; the result comes back to the
                    // activity's onActivityResult.
                    pickedSource = "Choose from Gallery";
                    popImagePickerForFG();
                    dismiss();
                }
            });

            cameraTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickedSource = "Take Photo";
                    takePhotoForFG();
                    dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            super.show();

        }

    }

    /**
     * Dialog for choosing a background source, laid out like AddPhotoDialog but wired to request
     * codes 1 and 2.
     */
    public class AddBackgroundDialog extends Dialog {
        public Context context;

        public AddBackgroundDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void show() {

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            View v = LayoutInflater.from(context).inflate(R.layout.add_background, null);
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            super.setContentView(v);

            TextView bannerDrawer = findViewById(R.id.banner_add_photo);
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
            bannerDrawer.setTypeface(tf);

            Button cancelButton = v.findViewById(R.id.cancel);
            cancelButton.setTypeface(tf);
            TextView gallery = findViewById(R.id.gallery_text);
            TextView camera = findViewById(R.id.camera_text);
            Typeface tf2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf");
            gallery.setTypeface(tf2);
            camera.setTypeface(tf2);

            LinearLayout cameraTab = findViewById(R.id.camera_item);
            View photoGalleryTab = findViewById(R.id.gallery_item);
            photoGalleryTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickedSource = "Choose from Gallery";
                    // A gallery pick comes back under code 1 and is shown through bgLoadCallback.
                    popImagePickerForBG();
                    dismiss();
                }
            });

            cameraTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickedSource = "Take Photo";
                    // A camera shot comes back under code 2 and is read from the file uri that
                    // createImageFile set.
                    takePhotoForBG();
                    dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling with no background loaded sends the user back to the foreground
                    // tab, which also sets fgSelected again.
                    if (bgBitmap == null)
                        btnFg.performClick();
                    dismiss();
                }
            });

            super.show();

        }

    }

}
