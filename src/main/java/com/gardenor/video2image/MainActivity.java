/*
 * Plays a chosen video on a texture view and saves the frame on screen as a JPEG, either when the
 * capture button is pressed or on a repeating timer. It then lists the saved images in a
 * horizontal strip, where they can be shared or deleted. The video's Uri comes from the "video"
 * intent extra or from onActivityResult; startPlayback builds the player once the texture's
 * surface exists, onPause tears it down, and onResume rebuilds it at the saved position. Three
 * main-thread handlers drive the timed work: a 100 ms progress loop, a 5 s timer that hides the
 * play controls, and the capture timer. Each capture runs as a CaptureTask, which pauses playback,
 * writes the file and inserts it at the head of mediaItems, the list shared with the adapter.
 */
package com.gardenor.video2image;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for the texture's surface and for the player's callbacks. Only
 * onSurfaceTextureAvailable and onCompletion do work; the other callbacks are empty, except
 * onSurfaceTextureDestroyed, which only returns false.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements
        TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {


    /**
     * Bar of playback controls. hideControlsRunnable hides it 5 s after the last touch, and
     * touches on the video, the bar or the progress bar show it again.
     */
    LinearLayout playControls;

    /**
     * Frames are read from this view with getBitmap at the video's own width and height, so each
     * capture has the video's resolution rather than the view's size.
     */
    private Texture textureView;
    /**
     * Wraps the view's SurfaceTexture. It is created in onSurfaceTextureAvailable and released in
     * onPause together with the player.
     */
    private Surface videoSurface;
    /**
     * Null before the surface is first available, and again after onPause, onDestroy or a new pick
     * in onActivityResult releases it, until startPlayback builds a new one.
     */
    private MediaPlayer mediaPlayer;

    private ImageView thumbnailView;
    private ImageView playPauseView;
    private ImageView backView;
    private ImageView nextView;

    Button captureButton;
    TextView totalTimeText;
    TextView currentTimeText;
    /**
     * Playback position in milliseconds. startPlayback sets its maximum to the video's duration,
     * and the progress loop moves it every 100 ms.
     */
    private SeekBar progressBar;

    /**
     * Interval slider runs from 0 to 60 seconds; 0 turns auto capture off instead of setting an
     * interval.
     */
    private TextView intervalText;
    private SeekBar intervalSeekBar;

    ProgressBar loadingBar;

    Button shareButton;
    Button deleteButton;

    RecyclerView thumbnailList;
    SwitchCompat autoSwitch;
    /**
     * Records whether the user hid the strip by tapping the thumbnail, so that a new capture
     * reveals the strip only when this is true.
     */
    Boolean thumbnailsVisible = true;

    private int currentPosition = 0;
    private int duration = 0;
    /**
     * Step in milliseconds for the back and next buttons.
     */
    private int skipMs = 5000;
    /**
     * Position saved by onPause. startPlayback seeks to it and then clears it; 0 means play from
     * the start.
     */
    private int resumePosition = 0;
    boolean resumeAfterCapture = false;
    /**
     * True while a finger is on the progress bar. It lets onProgressChanged seek only for user
     * drags, not for the progress loop's own setProgress calls.
     */
    boolean seeking = false;
    boolean autoCapture;

    /**
     * Whether share and delete are currently shown. It keeps updateSelection from replaying the
     * show animation for every new selection.
     */
    boolean buttonsVisible = false;
    private int selectedCount = 0;

    /**
     * 150x150 copy of the last capture. doInBackground clears it first, and onPostExecute takes
     * null as a failed capture.
     */
    Bitmap thumbnail = null;
    Bitmap frameBitmap = null;
    File savedFile;

    Uri videoUri ;

    /**
     * The same list object is handed to ImageGridAdapter. Every insert or removal here must
     * therefore be followed by a matching adapter notification, or the strip and the list fall out
     * of step.
     */
    List<ImageItem> mediaItems = new ArrayList<>();
    /**
     * Indices of the selected items, collected in ascending order during delete and then removed
     * from the highest down.
     */
    ArrayList<Integer> removedIndices = new ArrayList<>();
    private StaggeredGridLayoutManager gridLayoutManager;
    private ImageGridAdapter imageAdapter;

    /**
     * Auto-capture period in seconds. It starts at 2 to match the slider's initial progress.
     */
    int intervalSeconds = 2;
    Handler progressHandler = new Handler();
    Handler hideControlsHandler = new Handler();
    /**
     * Hides the controls bar. It is posted with a 5000 ms delay and cancelled whenever the user
     * touches the controls.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            playControls.setVisibility(View.GONE);
        }
    };
    Handler captureHandler = new Handler();
    /**
     * One auto capture per period. It runs until captureRunnable is removed by the switch, the
     * slider, completion, onPause or onDestroy.
     */
    private Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before anything else, so the timer keeps ticking while the video is
            // paused or permission is missing. With intervalSeconds of 2 it fires every 2000 ms
            // but captures only on the ticks where the player is playing.
            captureHandler.postDelayed(captureRunnable, intervalSeconds * 1000);
            if (mediaPlayer.isPlaying()) {
                if (checkStoragePermission(MainActivity.this)) {
                    // Uses execute, AsyncTask's serial executor, so timed captures queue one
                    // behind another. The button uses the thread pool executor instead.
                    new CaptureTask().execute(textureView.getBitmap(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
                }
            }
        }
    };

    Animation shareShowAnim;
    Animation shareHideAnim;
    Animation deleteShowAnim;
    Animation deleteHideAnim;

    private SoundPool soundPool;
    private int soundId;

    /**
     * Adds a row for an already written JPEG so that gallery apps list it. The DATA column holds
     * the absolute file path, and the date taken is the current time.
     */
    public static void addToMediaStore(String path, Context context) {
        ContentValues content = new ContentValues();
        content.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        content.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        content.put(MediaStore.MediaColumns.DATA, path);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
    }

    /**
     * Returns a copy of source with transparent rounded corners. An opaque rounded rectangle is
     * drawn first, then SRC_IN keeps source pixels only where that rectangle has coverage. Only
     * the paint colour's alpha matters. With radius 17, each corner loses a quarter circle 17 px
     * across.
     */
    public static Bitmap roundCorners(Bitmap source, int radius) {
        final int color = 0xff4b4b4b;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        paint.setAntiAlias(true);
        // Starts the output fully transparent, so the corners outside the rounded rectangle stay
        // clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping the fraction of a second. For
     * example, 3,723,500 ms gives 1 hour, a remainder of 123,500 ms, which gives 2 minutes and 3
     * seconds: "1:02:03". Hours are not padded and do not roll over into days.
     */
    private String formatTime(long timeMs) {
        long elapsedHours = timeMs / (60 * 60 * 1000);
        long remaining = timeMs % (60 * 60 * 1000);
        long elapsedMinutes = remaining / (60 * 1000);
        long elapsedSeconds = (remaining % (60 * 1000)) / 1000;
        return String.format("%d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
    }


    /**
     * Takes the number of selected items. At 0 it plays both hide animations, whose listeners set
     * the buttons to GONE when they end. When the buttons are hidden and the count reaches 1, it
     * makes both visible and plays the show animations. Other counts change nothing, so a move
     * from 3 to 2 leaves the buttons as they are.
     */
    public void updateSelection(int i) {
        selectedCount = i;
        if (selectedCount == 0) {
            buttonsVisible = false;
            deleteButton.startAnimation(deleteHideAnim);
            shareButton.startAnimation(shareHideAnim);
        }
        if (!buttonsVisible && selectedCount == 1) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.startAnimation(deleteShowAnim);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.startAnimation(shareShowAnim);
            buttonsVisible = true;
        }
    }


    /**
     * Returns true below Android M, where the storage permission is granted at install. On M and
     * later it returns false when the permission is missing and asks for it with request code
     * 1144, either through the rationale dialog or directly. The caller skips that capture, so the
     * user has to capture again once the permission is granted.
     */
    public boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat
                    .checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)  !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat
                        .shouldShowRequestPermissionRationale(
                                (Activity) context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionRationale("External storage", context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, 1144);
                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1144);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }


    /**
     * Scales each axis on its own, so the aspect ratio is not kept. A 1920x1080 frame scaled to
     * 150x150 uses factors 0.078 and 0.139 and comes out square. Passing false skips bilinear
     * filtering.
     */
    public Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) newWidth) / ((float) sourceWidth), ((float) newHeight) / ((float) sourceHeight));
        return Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, false);
    }

    /**
     * prepare() runs synchronously, so getDuration and the video size are valid right after it,
     * before playback starts. An exception from setDataSource or prepare is printed and leaves
     * playback unstarted and the progress loop unposted.
     */
    public void startPlayback(Surface surface) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, videoUri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepare();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
            // Passes the video's pixel size to the texture view before the first frame is shown.
            textureView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());

            duration = mediaPlayer.getDuration();
            currentPosition = mediaPlayer.getCurrentPosition();
            progressBar.setMax(duration);
            playPauseView.setImageResource(R.drawable.pause);

            // A non-zero resumePosition means onPause stored a position. The player seeks back to
            // it, and the field is cleared so that a later rebuild starts from 0 unless onPause
            // stores a new position.
            if (resumePosition != 0) {
                currentPosition = resumePosition;

                progressBar.setProgress(resumePosition);
                mediaPlayer.seekTo(resumePosition);
                resumePosition = 0;
            }

            // Starts the progress loop, which reposts itself every 100 ms until something removes
            // it.
            progressHandler.postDelayed(progressRunnable, 100);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the image viewer on the given list at pos and restarts playback when it is dismissed.
     * The window is stretched to full screen after show(), once the dialog's window exists. Any
     * exception is swallowed and no viewer appears.
     */
    public void showPreview(List<ImageItem> fileList, int pos) {

        try {
            final Dialog dialog = new ImageViewerDialog(this, fileList, pos);

            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mediaPlayer.start();
                }
            });

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);

        } catch (Exception e) {
        }
    }

    /**
     * Explains why the permission is needed. Only the positive button requests it with the given
     * code; cancelling the dialog requests nothing.
     */
    public void showPermissionRationale(String permissionName, final Context context, final String permission, final int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Permission necessary");
        builder.setMessage(permissionName + " permission is necessary");

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat
                        .requestPermissions((Activity) context, new String[]{permission}, code);
            }
        });
        builder.create().show();
    }

    /**
     * Handles the video picker, request code 2. It stops the loops and releases the current
     * player, then stores the new Uri. Playback of the new video starts in onResume, which finds
     * mediaPlayer null and rebuilds on the existing surface.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && requestCode == 2) {
            if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {

                        try {
                            if (mediaPlayer != null) {
                                progressHandler.removeCallbacks(progressRunnable);
                                hideControlsHandler.removeCallbacks(hideControlsRunnable);
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        } catch (Exception e) {
                        }

                        try {
                            Uri selectedVideo = data.getData();


                            String[] filePathColumn = {MediaStore.Images.Media.DATA};


                            // The queried column is never read; the cursor only has to be
                            // non-null. A null cursor throws before videoUri is set, so the
                            // previous video stays selected.
                            Cursor cursor = getContentResolver().query(selectedVideo,
                                    filePathColumn, null, null, null);
                            cursor.moveToFirst();

                            videoUri = selectedVideo;


                            cursor.close();
                            captureButton.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

    }


    @Override
    public void onBackPressed() {

        // Back always finishes the activity, and onDestroy then releases the player and the sound
        // pool.
        MainActivity.this.finish();

    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {

    }

    /**
     * At the end of the video, auto capture is stopped and the hide timer cancelled. Unchecking
     * the switch also runs its listener, which removes the capture timer again. The player is
     * paused at the end position, so play restarts from there.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        try {
            if (mediaPlayer != null) {
                hideControlsHandler.removeCallbacks(hideControlsRunnable);
                captureHandler.removeCallbacks(captureRunnable);
                mediaPlayer.pause();
                autoSwitch.setChecked(false);
            }
        } catch (Exception ex) {

        }
        playPauseView.setImageResource(R.drawable.play);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Ad and analytics setup runs before any view lookups.
        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_app_id));
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);
        try {
            // Keeps the screen awake while this activity's window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {

        }
        thumbnailList = findViewById(R.id.recycler_view);

        gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        // The strip scrolls horizontally in a single row.
        thumbnailList.setLayoutManager(horizontalLayoutManager);
        imageAdapter = new ImageGridAdapter(MainActivity.this, mediaItems);
        thumbnailList.setAdapter(imageAdapter);
        playControls = findViewById(R.id.lin_play);
        textureView = findViewById(R.id.textureView1);
        autoSwitch = findViewById(R.id.switch1);
        loadingBar = findViewById(R.id.pBarLoad);
        intervalSeekBar = findViewById(R.id.seekBar);
        intervalText = findViewById(R.id.txtSecondCount);
        deleteButton = findViewById(R.id.delete);
        thumbnailView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.seekBar1);
        captureButton = findViewById(R.id.capture);
        shareButton = findViewById(R.id.share);
        nextView = findViewById(R.id.next);
        backView = findViewById(R.id.back);
        playPauseView = findViewById(R.id.pause);
        totalTimeText = findViewById(R.id.textView1);
        currentTimeText = findViewById(R.id.textView2);

        textureView.setSurfaceTextureListener(this);

        // Turning the switch on schedules the first capture one full interval later. Turning it
        // off removes any pending capture.
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    autoCapture = true;
                    captureHandler.postDelayed(captureRunnable, intervalSeconds * 1000);
                } else {
                    autoCapture = false;
                    captureHandler.removeCallbacks(captureRunnable);
                }
            }
        });

        //google banner
        final AdView adView = findViewById(R.id.adView);
        // The banner stays hidden until the listener reports that an ad has loaded.
        adView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

        });
        adView.loadAd(adRequest);

        intervalSeekBar.setMax(60);
        intervalSeekBar.setProgress(2);
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // After a drag, the timer is restarted only if auto capture is on and the video is
                // playing. If the video is paused, auto capture stays stopped until the switch is
                // toggled again.
                if (autoSwitch.isChecked()) {
                    if (mediaPlayer.isPlaying()) {
                        captureHandler.postDelayed(captureRunnable, intervalSeconds * 1000);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses the timer while the slider is dragged, so a tick cannot fire with a
                // half-chosen interval.
                captureHandler.removeCallbacks(captureRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 0 is not taken as an interval. intervalSeconds and the label keep their last
                // non-zero value, and auto capture is switched off. Dragging from 5 to 0 leaves
                // intervalSeconds at 5 with the switch off.
                if (progress != 0) {
                    intervalSeconds = progress;
                    intervalText.setText(progress + " Sec");
                } else {
                    captureHandler.removeCallbacks(captureRunnable);
                    autoSwitch.setChecked(false);
                }
            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the thumbnail toggles the strip and records the choice in
                // thumbnailsVisible.
                if (thumbnailList.getVisibility() == View.GONE) {
                    thumbnailsVisible = true;
                    thumbnailList.setVisibility(View.VISIBLE);

                } else {
                    thumbnailsVisible = false;
                    thumbnailList.setVisibility(View.GONE);
                }
            }
        });

        shareShowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_right);
        shareHideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_left);
        deleteHideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_to_left);
        deleteShowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_left_visible);
        Bundle bundle = getIntent().getExtras();
        // The hide animations set the buttons to GONE when they end, so the buttons stay on screen
        // while sliding out. The show path sets VISIBLE before it starts.
        shareHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                shareButton.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        deleteHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                deleteButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // If parsing the "video" extra throws, videoUri stays unset and the capture button keeps
        // its visibility from the layout.
        if (bundle != null) {
            try {
                videoUri = Uri.parse(bundle
                        .getString("video"));

                captureButton.setVisibility(View.VISIBLE);
            } catch (Exception ex) {

            }

        }

        // The controls hide 5 s after the screen opens unless they are touched.
        hideControlsHandler.postDelayed(hideControlsRunnable, 5000);

        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Down and move keep the controls shown with no timer running; lifting the finger
                // restarts the 5 s countdown. Returning true consumes every event on the video.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        hideControlsHandler.removeCallbacks(hideControlsRunnable);
                        playControls.setVisibility(View.VISIBLE);
                        return true;
                    case MotionEvent.ACTION_UP:
                        hideControlsHandler.postDelayed(hideControlsRunnable, 5000);
                        return true;
                }
                return true;
            }
        });
        playControls.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same show-and-hide handling as on the video, so touching the bar itself keeps it
                // on screen.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        hideControlsHandler.removeCallbacks(hideControlsRunnable);
                        playControls.setVisibility(View.VISIBLE);
                        return true;
                    case MotionEvent.ACTION_UP:
                        hideControlsHandler.postDelayed(hideControlsRunnable, 5000);
                        return true;
                }
                return true;
            }
        });
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the SeekBar still handle the drag. The progress loop is
                // stopped while the finger is down, so its setProgress calls cannot pull the thumb
                // back. On release, the loop and the hide timer restart.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        seeking = true;
                        hideControlsHandler.removeCallbacks(hideControlsRunnable);
                        progressHandler.removeCallbacks(progressRunnable);
                        playControls.setVisibility(View.VISIBLE);
                        return false;
                    case MotionEvent.ACTION_UP:
                        seeking = false;
                        hideControlsHandler.postDelayed(hideControlsRunnable, 5000);
                        progressHandler.postDelayed(progressRunnable, 100);

                        return false;
                }
                return false;
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Skips back only when at least 5 s have played. At 3000 ms, 3000 - 5000 is
                // negative and the position is left unchanged.
                duration = mediaPlayer.getDuration();
                currentPosition = mediaPlayer.getCurrentPosition();
                if ((currentPosition - skipMs) >= 0) {
                    mediaPlayer.seekTo(currentPosition - skipMs);
                    progressBar.setProgress(currentPosition - skipMs);
                }
                long currentDuration = mediaPlayer.getDuration();
                long currentTime = mediaPlayer.getCurrentPosition();

                // Displaying Total Duration time
                totalTimeText.setText(formatTime(currentDuration));
                // Displaying time completed playing
                currentTimeText.setText(formatTime(currentTime));


            }
        });

        playPauseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles playback and swaps the icon. The progress loop also corrects the icon
                // every 100 ms.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseView.setImageResource(R.drawable.play);
                } else {
                    mediaPlayer.start();
                    playPauseView.setImageResource(R.drawable.pause);
                }

            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skips forward only if the target stays within the duration. At 57,000 ms in a
                // 60,000 ms video the target is 62,000, so nothing happens.
                duration = mediaPlayer.getDuration();
                currentPosition = mediaPlayer.getCurrentPosition();
                if ((currentPosition + skipMs) <= duration) {
                    mediaPlayer.seekTo(currentPosition + skipMs);
                    progressBar.setProgress(currentPosition + skipMs);
                }

                long currentDuration = mediaPlayer.getDuration();
                long currentTime = mediaPlayer.getCurrentPosition();

                // Displaying Total Duration time
                totalTimeText.setText(formatTime(currentDuration));
                // Displaying time completed playing
                currentTimeText.setText(formatTime(currentTime));

            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The progress loop's own setProgress calls arrive while
                // seeking is false and are ignored.
                if (seeking) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // CaptureTask writes every capture into this folder under the external storage root. mkdir
        // creates only this one level, and if the folder is missing the write fails.
        File sdCard = Environment.getExternalStorageDirectory();
        File externalDir = new File(sdCard + "/Video2Image");
        if (!externalDir.exists()) {
            externalDir.mkdir();
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make sure something is selected
                if (selectedCount > 0) {
                    ArrayList<Uri> imageUriList = new ArrayList<Uri>();
                    for (int i = 0; i < mediaItems.size(); i++) {
                        if (mediaItems.get(i).getSelected()) {
                            File file = new File(mediaItems.get(i).getPath());
                            Uri photoURI = FileProvider.getUriForFile(MainActivity.this,
                                    getApplicationContext().getPackageName() + ".provider", file);
                            imageUriList.add(photoURI);
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/jpeg");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
                    startActivity(Intent.createChooser(intent, "Share your photos"));

                } else {
                    Toast.makeText(MainActivity.this, "PLEASE SELECT IMAGE", Toast.LENGTH_LONG).show();
                }

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Are you sure you want to delete?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // First pass over the selected items: it records each index,
                                // clears the selection flag, deletes the file and asks the media
                                // scanner to rescan that path. Below KitKat a media-mounted
                                // broadcast is sent as well.
                                for (int i = 0; i < mediaItems.size(); i++) {
                                    if (mediaItems.get(i).getSelected()) {
                                        removedIndices.add(i);
                                        mediaItems.get(i).setSelected(false);
                                        File file = new File(mediaItems.get(i).getPath());
                                        file.delete();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    Uri.fromFile(new File(mediaItems.get(i).getPath()))));
                                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    Uri.fromFile(new File(mediaItems.get(i).getPath()))));
                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                        }

                                    }
                                }
                                System.out.println("File path list" + mediaItems.size());
                                System.out.println("temp path list" + removedIndices.size());

                                // Removes from the highest recorded index down, so the indices
                                // still to be removed keep pointing at the same items. With
                                // indices 1 and 3, removing 1 first would shift the old 3 to 2.
                                for (int i = removedIndices.size() - 1; i >= 0; i--) {
                                    int pos = removedIndices.get(i);
                                    imageAdapter.removeItem(pos);
                                }
                                removedIndices.clear();


                                buttonsVisible = false;

                                System.out.println("File path list" + mediaItems.size());
                                selectedCount = 0;
                                // Resets the count in the adapter as well as here, so both agree
                                // that nothing is selected.
                                imageAdapter.setSelectedCount(selectedCount);
                                deleteButton.startAnimation(deleteHideAnim);
                                shareButton.startAnimation(shareHideAnim);
                                // With the list empty, both the strip and the thumbnail are
                                // hidden. Otherwise the thumbnail shows the item at index 0, the
                                // newest remaining capture, or nothing if its file can't be read.
                                if (mediaItems.size() == 0) {
                                    try {
                                        thumbnailList.setVisibility(View.GONE);
                                        thumbnailView.setImageResource(android.R.color.transparent);
                                        thumbnailView.setVisibility(View.GONE);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    // Decodes the full image at index 0 as ARGB_8888 and rounds
                                    // its corners for the thumbnail.
                                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                                    Bitmap bitmap = BitmapFactory.decodeFile(mediaItems.get(0).getPath(), bmOptions);
                                    thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    thumbnailView.setImageBitmap(bitmap != null ? roundCorners(bitmap, 17) : null);
                                    thumbnailView.setVisibility(View.VISIBLE);
                                }

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        captureButton.setEnabled(true);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SimpleDateFormat")
            public void onClick(View v) {
                // Captures only when a player exists and storage is writable. The frame is read on
                // the main thread before the task starts, at the video's resolution.
                if (mediaPlayer != null) {
                    if (checkStoragePermission(MainActivity.this)) {
                        new CaptureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, textureView.getBitmap(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
                    }
                }
            }
        });
    }

    /**
     * Runs one capture in three steps. onPreExecute on the main thread pauses playback and freezes
     * the UI loops. doInBackground saves the JPEG and inserts it into mediaItems. onPostExecute on
     * the main thread resumes playback and shows the new thumbnail. The Boolean result is always
     * true and is not read.
     */
    private class CaptureTask extends AsyncTask<Bitmap, Void, Boolean> {
        @SuppressLint("SimpleDateFormat")
        @Override
        protected Boolean doInBackground(Bitmap... params) {
            try {
                // Null when the texture view could not return a frame.
                Bitmap capture = params[0];
                // An earlier capture's thumbnail must not stand for this one in onPostExecute.
                thumbnail = null;

                if (capture == null) {

                    Toast.makeText(MainActivity.this, "Sorry,this video is not supported. Thanks!", Toast.LENGTH_LONG).show();

                } else {
                    // A copy of the frame is made only to be scaled to the 150x150 thumbnail and
                    // then recycled. The full-size capture is what gets written to disk.
                    frameBitmap = Bitmap.createBitmap(capture, 0, 0, capture.getWidth(), capture.getHeight(), null, true);

                    if (frameBitmap != null) {
                        thumbnail = scaleBitmap(frameBitmap, 150, 150);
                    } else {
                        try {
                            // Fallback thumbnail: the top-left 150x150 region of the frame.
                            // createBitmap throws if the frame is smaller than 150 px on either
                            // side, and that case is reported as unsupported.
                            thumbnail = Bitmap.createBitmap(capture, 0, 0, 150, 150, null, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "Sorry,this video is not supported. Thanks!", Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (thumbnail == null) {
                            Toast.makeText(MainActivity.this, "Sorry,this video is not supported. Thanks!", Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    if (frameBitmap != null) {
                        frameBitmap.recycle();
                        frameBitmap = null;
                    }

                    String fileName = null;
                    try {

                        Date date = new Date();
                        // Millisecond precision keeps two captures within the same second from
                        // getting the same name.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS");
                        fileName = "IMG_" + dateFormat.format(date) + ".jpg";
                        File file = new File(Environment.getExternalStorageDirectory().toString(), "Video2Image/" + fileName);
                        savedFile = file;
                        try (FileOutputStream out = new FileOutputStream(file)) {

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Quality 100 JPEG is built in memory and then written in one call.
                            // The try-with-resources closes the file stream even when a step
                            // fails.
                            capture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            out.write(byteArray);
                            out.flush();
                            // Only a written file is listed and added to the media store. New
                            // captures go to the head of the list, so index 0 is the newest.
                            mediaItems.add(0, new ImageItem(file.getAbsolutePath(), false));
                            addToMediaStore(savedFile.toString(), MainActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nothing was added, so onPostExecute reports a failure.
                            thumbnail = null;
                        }

                    } catch (Exception ex) {

                    }

                    // A pool built by an earlier capture has the sample loaded and is played again;
                    // onDestroy releases it.
                    if (soundPool != null) {
                        // The click sound plays even when the file write failed.
                        soundPool.play(soundId, 20, 20, 1, 0, 1);
                        return true;
                    }
                    // The first capture builds the pool and loads the sample. Playback waits for
                    // the load-complete listener, because the sample cannot be played before
                    // loading finishes.
                    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                    soundId = soundPool.load(MainActivity.this, R.raw.camera_click, 2);
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            soundPool.play(soundId, 20, 20, 1, 0, 1);
                        }
                    });

                }
            } catch (Exception ex) {

            }

            // The result is always true, whatever happened; onPostExecute decides success from
            // thumbnail alone.
            return true;
        }

        /**
         * resumeAfterCapture is false exactly when onPreExecute paused a playing video, so
         * playback restarts only in that case. The hide timer and progress loop that onPreExecute
         * stopped are restarted here, unless onPause has released the player meanwhile: then
         * startPlayback restarts playback and the progress loop on resume.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!resumeAfterCapture && mediaPlayer != null) {
                    mediaPlayer.start();
                    resumeAfterCapture = false;
                }
                captureButton.setEnabled(true);
                hideControlsHandler.postDelayed(hideControlsRunnable, 5000);
                if (mediaPlayer != null)
                    progressHandler.postDelayed(progressRunnable, 100);
                thumbnailView.setVisibility(View.VISIBLE);

                if (thumbnail != null) {
                    // mediaItems got the new item at index 0 in doInBackground, so the adapter is
                    // told about position 0 to match. The rows after it are bound again, because
                    // their click listeners hold the positions they had before the insert.
                    imageAdapter.notifyItemInserted(0);
                    imageAdapter.notifyItemRangeChanged(1, imageAdapter.getItemCount());
                    if (thumbnailsVisible)
                        thumbnailList.setVisibility(View.VISIBLE);
                    thumbnailView.setImageBitmap(roundCorners(thumbnail, 17));
                } else {
                    Toast.makeText(MainActivity.this, "Sorry,this video is not supported. Thanks!", Toast.LENGTH_LONG).show();
                }
                // The loading bar shown by onPreExecute is hidden again, whether the capture
                // succeeded or not.
                loadingBar.setVisibility(View.INVISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(MainActivity.this, "Sorry something went wrong. please try again later.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button until onPostExecute prevents a second press from starting an
            // overlapping capture.
            captureButton.setEnabled(false);
            // Records whether playback was running, so that onPostExecute restarts it only if this
            // step paused it.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                resumeAfterCapture = false;
            } else {
                resumeAfterCapture = true;
            }
            textureView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            loadingBar.setVisibility(View.VISIBLE);
            // The hide timer and progress loop stay stopped for the whole capture and are reposted
            // in onPostExecute.
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Releases the sound pool and, if a player exists, stops every timer and releases the player.
     * Unchecking the switch also cancels auto capture through its listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (soundPool != null)
                soundPool.release();
            if (mediaPlayer != null) {
                progressHandler.removeCallbacks(progressRunnable);
                hideControlsHandler.removeCallbacks(hideControlsRunnable);
                captureHandler.removeCallbacks(captureRunnable);
                mediaPlayer.stop();
                autoSwitch.setChecked(false);
                mediaPlayer.release();
                mediaPlayer = null;
                resumePosition = 0;
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Take care of calling this method on earlier versions of
            // the platform where it doesn't exist.
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the position, cancels all three timers and releases both the player and its surface.
     * onResume then rebuilds them and startPlayback seeks back to the saved position. Without a
     * player, the saved position is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            progressHandler.removeCallbacks(progressRunnable);
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
            captureHandler.removeCallbacks(captureRunnable);
            autoSwitch.setChecked(false);
            mediaPlayer.release();
            mediaPlayer = null;
            videoSurface.release();
        } else {
            resumePosition = 0;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1144) {
            if (grantResults.length > 0) {
                int checkGrant = grantResults[0];
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the texture is still available, as after a pause, onSurfaceTextureAvailable will
        // not fire again, so it is called directly to rebuild playback. On first launch the
        // listener fires later instead. The switch is set off because every timer was cancelled.
        if (mediaPlayer == null) {
            try {
                if (textureView.isAvailable()) {
                    onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
                }
            } catch (Exception ex) {

            }
            autoSwitch.setChecked(false);
        } else {
            resumePosition = 0;
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        // A new Surface is created on each call. onPause releases the previous one before the next
        // call.
        videoSurface = new Surface(surface);
        try {
            startPlayback(videoSurface);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself when the view
        // is destroyed.
        return (false);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Every 100 ms it shows the duration and position, moves the seek bar and corrects the
     * play/pause icon. It reposts itself unconditionally, including when paused or at the end, so
     * it stops only when removeCallbacks is called: during seeking or a capture, and in onPause,
     * onActivityResult and onDestroy.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            long currentDuration = mediaPlayer.getDuration();
            long currentTime = mediaPlayer.getCurrentPosition();
            // Displaying Total Duration time
            totalTimeText.setText(formatTime(currentDuration));
            // Displaying time completed playing
            currentTimeText.setText(formatTime(currentTime));
            progressBar.setProgress((int) currentTime);
            // The repost comes before the icon update, so the loop keeps running even if the icon
            // calls throw.
            progressHandler.postDelayed(this, 100);
            if (mediaPlayer.isPlaying())
                playPauseView.setImageResource(R.drawable.pause);
            else
                playPauseView.setImageResource(R.drawable.play);
        }
    };

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {


    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();
    }


}
