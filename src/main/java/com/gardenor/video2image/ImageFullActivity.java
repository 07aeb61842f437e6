package com.gardenor.video2image;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows the image file named by the extra "name" full screen in a ZoomImageView.
 */
public class ImageFullActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full);

        ZoomImageView imageView = (ZoomImageView) findViewById(R.id.imgFull);
        imageView.setImageURI(Uri.fromFile(new File(getIntent().getStringExtra("name"))));
    }
}
