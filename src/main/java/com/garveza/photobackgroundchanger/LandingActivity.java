package com.garveza.photobackgroundchanger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AppSettings;

/**
 * Landing screen where the user picks the photo to cut out, from the gallery or the camera. The
 * photo goes to CropActivity as its "imageUri" extra.
 */
public class LandingActivity extends Activity {
    // Set by MainActivity's back press; cleared when it leaves for the crop screen.
    public static boolean returnedFromMain = false;
    // Set once this screen hands a photo to CropActivity, so back from its selecting stage
    // reopens this screen.
    public static boolean reopenOnBack = false;

    public int galleryRequestCode = 1;
    public int cameraRequestCode = 2;
    public Uri photoUri;

    public static void initDefaults() {
        returnedFromMain = false;
        reopenOnBack = false;
    }

    /**
     * Turns the ad settings on as SplashActivity does, for a screen reached without the splash.
     */
    public static void initAds() {
        AppSettings.getInstance().setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera shot can return to a new instance, so the photo's uri is kept across it.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        setContentView(R.layout.add_photo);

        findViewById(R.id.gallery_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select File"), galleryRequestCode);
            }
        });
        findViewById(R.id.camera_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(LandingActivity.this,
                            "com.garveza.photobackgroundchanger.provider", createImageFile()));
                    startActivityForResult(intent, cameraRequestCode);
                } catch (IOException e) {
                    // the camera is not opened when the output file can't be created
                }
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    // creates the camera output file and remembers its uri
    private File createImageFile() throws IOException {
        String photoFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_";
        File newfile = File.createTempFile(photoFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        photoUri = Uri.fromFile(newfile);
        return newfile;
    }

    /**
     * A picked photo or camera shot opens the crop screen and closes this one. A cancelled pick
     * stays here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("imageUri", requestCode == galleryRequestCode ? data.getData() : photoUri);
        reopenOnBack = true;
        startActivity(intent);
        finish();
    }
}
