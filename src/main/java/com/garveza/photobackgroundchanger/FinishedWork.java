package com.garveza.photobackgroundchanger;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture MainActivity just saved, whose Uri comes as the intent's data.
 */
public class FinishedWork extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished_work);
        ImageView savedImage = findViewById(R.id.saved_image);
        savedImage.setImageURI(getIntent().getData());
    }
}
