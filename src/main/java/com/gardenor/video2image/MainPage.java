/*
 * Keeps the home grid's list in step with the Video2Image folder on external storage: onResume
 * rebuilds entries in place and tells the adapter, which holds the same list. A share tap turns
 * the adapter's selected positions into FileProvider Uris for a multi-send chooser. A picked video
 * (request code 2) opens MainActivity with its Uri string in the extra "video". Back leaves
 * selection mode before it leaves the screen, and the public methods give outside code the share
 * bar, the count label and the thumbnail cache.
 */
package com.gardenor.video2image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The home screen: a staggered grid of the captured images with ad rows, a selection mode that
 * shares several images at once, and a "Video" button that picks a video to capture from.
 */
public class MainPage extends AppCompatActivity {
    /**
     * Cycled by ad row count: the 9th image is followed by type 2, the 18th by 4, the 27th by 5
     * and the 36th by 2 again.
     */
    private static final int[] AD_ROW_TYPES = {2, 4, 5};

    /**
     * Handed to the adapter in onCreate; loadGallery clears and refills this same object, so it
     * must not be reassigned.
     */
    private List<GalleryItem> entries = new ArrayList<>();
    private MainPageAdapter adapter;
    /**
     * Thumbnails by file path; the adapter fills it from its loader threads, so LruCache's locking
     * is needed.
     */
    private LruCache<String, Bitmap> bitmapCache = new LruCache<>(100);

    private LinearLayout shareLayout;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);

        shareLayout = findViewById(R.id.shareLayout);
        countText = findViewById(R.id.txtCount);

        RecyclerView grid = findViewById(R.id.recycler_view);
        // Three columns, scrolling vertically.
        grid.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        adapter = new MainPageAdapter(MainPage.this, entries);
        grid.setAdapter(adapter);

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> imageUriList = new ArrayList<Uri>();
                // Keys are adapter positions used directly as indexes into entries, so the header
                // and ad rows count in them.
                for (Integer position : adapter.getSelectedPositions().keySet()) {
                    File file = new File(entries.get(position).getPath());
                    // The authority is the package name plus ".provider"; MainActivityTest expects
                    // the same form for the strip's shares.
                    imageUriList.add(FileProvider.getUriForFile(MainPage.this,
                            getApplicationContext().getPackageName() + ".provider", file));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/jpeg");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
                startActivity(Intent.createChooser(intent, "Share your photos"));
            }
        });

        findViewById(R.id.btnVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 2);
            }
        });
    }

    /**
     * Reloads the grid so captures made on the video screen show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadGallery();
    }

    /**
     * The header ad row first, then one cell per file of Video2Image, newest first, with an ad row
     * of type 2, 4 or 5 in turn after every 9 images.
     */
    private void loadGallery() {
        entries.clear();
        entries.add(new GalleryItem(null, 3));
        // listFiles gives null when the folder is missing or unreadable, and then the grid holds
        // only the header row.
        File[] files = new File(Environment.getExternalStorageDirectory() + "/Video2Image").listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // b before a puts the newest file first.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            int images = 0;
            for (File file : files) {
                entries.add(new GalleryItem(file.getAbsolutePath(), 1));
                images++;
                if (images % 9 == 0) {
                    // With 20 files: header, 9 images, type 2, 9 images, type 4, 2 images, which
                    // is 23 entries.
                    entries.add(new GalleryItem(null, AD_ROW_TYPES[(images / 9 - 1) % AD_ROW_TYPES.length]));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pick started with request code 2 is handled, and a cancelled pick does nothing.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(MainPage.this, MainActivity.class);
            intent.putExtra("video", data.getData().toString());
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode back only clears the selection and hides the share bar.
        if (adapter.getSelectionMode()) {
            adapter.clearSelection();
            hideShareLayout();
        } else {
            super.onBackPressed();
        }
    }

    public void showShareLayout() {
        shareLayout.setVisibility(View.VISIBLE);
    }

    public void hideShareLayout() {
        shareLayout.setVisibility(View.GONE);
    }

    public void updateCountText(int count) {
        countText.setText(count + " selected");
    }

    public void cacheBitmap(String path, Bitmap bitmap) {
        bitmapCache.put(path, bitmap);
    }

    public Bitmap getCachedBitmap(String path) {
        return bitmapCache.get(path);
    }
}
