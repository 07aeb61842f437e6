package com.gardenor.video2image;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the image file named by the extra "name" full screen in a ZoomImageView.
 */
public class ImageFullActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full);

        ZoomImageView imageView = findViewById(R.id.imgFull);
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("name")));
    }
}
