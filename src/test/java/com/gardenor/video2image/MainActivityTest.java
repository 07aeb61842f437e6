/*
 * Drives MainActivity under Robolectric against a fake player. setUp registers a 3725000 ms video
 * with a 64x48 frame, runs AsyncTask work inline, stubs out the media provider and grants storage
 * permission. It then starts the activity and hands its Texture a surface. Helpers read private
 * fields by reflection and advance the main looper's fake clock. They also lay the activity out
 * after each click, so newly shown views have sizes and the strip's rows are bound. The tests
 * cover playback and seeking, control hiding, pause and resume, manual and timed capture,
 * permissions, and the strip's selection, share, delete and preview.
 */
package com.gardenor.video2image;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The video screen as MainPage opens it: extra "video" holding the picked video's Uri. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same Uri is registered with ShadowMediaPlayer and passed as the extra, so the player
     * finds its media info.
     */
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media/7");
    /**
     * 3725000 ms is 1 h 2 min 5 s, which the total time label shows as 1:02:05.
     */
    private static final int DURATION = 3725000;

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A preparation delay of 0 lets the player become prepared without waiting on the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, VIDEO), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Runs for each new player, including the one made again on resume, so every player
        // reports a 4:3 frame.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 64);
            ReflectionHelpers.setField(shadow, "videoHeight", 48);
        });
        // AsyncTask background work runs at once on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app targets 28, whose MediaStore takes the DATA column; Robolectric's fake one
        // refuses it as Android does for newer targets, so inserts are only recorded here.
        ShadowContentResolver.registerProviderInternal("media", null);
        // FileProvider keeps its roots across tests, and each test has its own storage folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Granted by default; the permission test revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("video", VIDEO.toString())).setup();
        activity = controller.get();
        // the host's part: Robolectric never creates the Texture's surface
        Texture texture = activity.findViewById(R.id.textureView1);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // 320x240 is only the size reported to the listener; the view's own size comes from
        // layout.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 240);
    }

    @After
    public void tearDown() {
        // Undoes the executor override so it does not carry into later tests.
        ShadowPausedAsyncTask.reset();
    }

    private MediaPlayer player() {
        // Null after onPause, as pauseReleasesThePlayerAndResumeSeeksBack checks.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private void idle(int ms) {
        // Moves the fake clock forward and runs every task that falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Without a layout pass, views shown by the click keep a zero size and the strip binds no
        // new rows for stripCell to find.
        layout();
    }

    private void layout() {
        MainPageTest.layout(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void capture() throws InterruptedException {
        click(R.id.capture);
        Thread.sleep(2); // file names tell captures apart by the millisecond
    }

    private View stripCell(int position, int id) {
        RecyclerView strip = activity.findViewById(R.id.recycler_view);
        // Null for a row not yet laid out, hence the layout after every click.
        return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void touch(View view, int action) {
        // A single touch at (10,10) in the view's coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void playbackShowsTimesProgressAndPauses() {
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capture).getVisibility());
        idle(2500);
        // The total shows the whole DURATION, while the elapsed label drops the half second of 2.5
        // s.
        assertEquals("1:02:05", text(R.id.textView1));
        assertEquals("0:00:02", text(R.id.textView2));
        // Progress is in milliseconds, as draggingTheBarSeeks shows; 1900 leaves slack below the
        // 2500 ms played.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekBar1)).getProgress() >= 1900);

        layout();
        View texture = activity.findViewById(R.id.textureView1);
        // Integer math, e.g. a 320 wide texture must be 240 high for the 64x48 video.
        assertEquals(texture.getWidth() * 48 / 64, texture.getHeight()); // the video's 4:3

        click(R.id.pause);
        assertFalse(player().isPlaying());
        click(R.id.pause);
        assertTrue(player().isPlaying());
    }

    @Test
    public void skipsFiveSecondsOnlyWithinTheVideo() {
        // Paused so the position stays fixed between reads; it is under five seconds here, so back
        // leaves it unchanged.
        click(R.id.pause);
        int start = player().getCurrentPosition();
        click(R.id.back);
        assertEquals(start, player().getCurrentPosition());
        click(R.id.next);
        assertEquals(start + 5000, player().getCurrentPosition());
        click(R.id.back);
        assertEquals(start, player().getCurrentPosition());

        // Four seconds before the end a five second skip would pass it, so next leaves the
        // position as it is.
        player().seekTo(DURATION - 4000);
        shadowOf(getMainLooper()).idle();
        click(R.id.next);
        assertEquals(DURATION - 4000, player().getCurrentPosition());
    }

    @Test
    public void draggingTheBarSeeks() {
        layout();
        SeekBar bar = activity.findViewById(R.id.seekBar1);
        // A tap at the middle of the bar's width seeks to about half of DURATION, more than a
        // third.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        shadowOf(getMainLooper()).idle();
        assertTrue(bar.getProgress() > DURATION / 3);
        assertEquals(bar.getProgress(), player().getCurrentPosition());
    }

    @Test
    public void endOfVideoPausesAndUnchecksAutoCapture() {
        activity.autoSwitch.setChecked(true);
        // Half a second before the end, so the second of idling reaches completion.
        player().seekTo(DURATION - 500);
        idle(1000);
        assertFalse(player().isPlaying());
        // Reaching the end also turns auto capture off.
        assertFalse(activity.autoSwitch.isChecked());
    }

    @Test
    public void controlsHideAfterFiveSecondsAndATouchShowsThem() {
        View controls = activity.findViewById(R.id.lin_play);
        // Five seconds with no touch hide the controls.
        idle(5000);
        assertEquals(View.GONE, controls.getVisibility());
        touch(activity.findViewById(R.id.textureView1), MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void pauseReleasesThePlayerAndResumeSeeksBack() {
        // Four seconds in; after resume the position is expected within 300 ms of this one.
        idle(4000);
        int position = player().getCurrentPosition();
        controller.pause();
        assertNull(player());
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(position, player().getCurrentPosition(), 300);
        assertTrue(player().isPlaying());
    }

    @Test
    public void captureSavesTheFrameFirstInTheStripWithSound() throws Exception {
        capture();
        capture();
        File dir = new File(Environment.getExternalStorageDirectory(), "Video2Image");
        assertEquals(2, dir.listFiles().length);
        String newest = activity.mediaItems.get(0).getPath();
        // Names carry date, time and milliseconds, so later captures sort higher and index 0 holds
        // the newest.
        assertTrue(new File(newest).getName().matches("IMG_\\d{8}_\\d{6}\\.\\d{3}\\.jpg"));
        assertTrue(new File(newest).length() > 0);
        assertTrue(newest.compareTo(activity.mediaItems.get(1).getPath()) > 0);
        // The strip adapter and mediaItems agree, and the strip and its toggle appear once there
        // is a capture.
        assertEquals(2, activity.thumbnailList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.thumbnailList.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertTrue(player().isPlaying());

        // Insert 1 belongs to the second capture, which is the newest file.
        assertEquals(newest, shadowOf(app.getContentResolver()).getInsertStatements().get(1)
                .getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // one pool clicks once for each of the three captures
        SoundPool sounds = ReflectionHelpers.getField(activity, "soundPool");
        // Loading of the click sound is reported before the third capture.
        shadowOf(sounds).notifyResourceLoaded(R.raw.camera_click, true);
        capture();
        assertSame(sounds, ReflectionHelpers.getField(activity, "soundPool"));
        assertEquals(3, shadowOf(sounds).getResourcePlaybacks(R.raw.camera_click).size());
    }

    @Test
    public void leavingWhileACaptureIsSavedKeepsTheScreenWorking() {
        // each capture's result comes after onPause released the player: paused, then playing
        click(R.id.pause);
        activity.captureButton.performClick();
        // Pausing before idling lets the save's result land while the player is released.
        controller.pause();
        idle(200);
        controller.resume();
        activity.captureButton.performClick();
        controller.pause();
        idle(200);
        // The button must be usable again once a result has come in while paused.
        assertTrue(activity.captureButton.isEnabled());
        controller.resume();
        layout();
        assertTrue(player().isPlaying());
        // Both captures reach the strip even though their results arrived while paused.
        assertEquals(2, activity.thumbnailList.getChildCount());
    }

    @Test
    public void captureWithoutPermissionIsDroppedAndAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission the frame is not saved and the permission is requested.
        capture();
        assertEquals(0, activity.mediaItems.size());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With a rationale due, the capture is still dropped and an alert shows the message below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        capture();
        assertEquals(0, activity.mediaItems.size());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("External storage permission is necessary", shadowOf(rationale).getMessage().toString());
    }

    @Test
    public void autoCaptureTakesAFrameEveryIntervalWhilePlaying() {
        SeekBar interval = activity.findViewById(R.id.seekBar);
        // Progress 3 is a 3 second interval: nothing at 2.9 s, the first frame by 3.1 s, the
        // second by 6.1 s.
        interval.setProgress(3);
        assertEquals("3 Sec", text(R.id.txtSecondCount));
        activity.autoSwitch.setChecked(true);
        idle(2900);
        assertEquals(0, activity.mediaItems.size());
        idle(200);
        assertEquals(1, activity.mediaItems.size());
        idle(3000);
        assertEquals(2, activity.mediaItems.size());
    }

    @Test
    public void intervalZeroTurnsAutoCaptureOff() {
        activity.autoSwitch.setChecked(true);
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(0);
        assertFalse(activity.autoSwitch.isChecked());
        assertEquals(2, activity.intervalSeconds);
        idle(5000);
        assertEquals(0, activity.mediaItems.size());
    }

    @Test
    public void stripTogglesAndSelectionSlidesTheButtons() throws Exception {
        capture();
        // The image view toggles the strip, and a capture while it is hidden leaves it hidden.
        click(R.id.imageView);
        assertEquals(View.GONE, activity.thumbnailList.getVisibility());
        capture();
        assertEquals(View.GONE, activity.thumbnailList.getVisibility());
        click(R.id.imageView);
        assertEquals(View.VISIBLE, activity.thumbnailList.getVisibility());

        // Selecting a row shows share and delete; clearing the last selection starts shareHideAnim
        // on the share button.
        stripCell(1, R.id.button_Select).performClick();
        assertTrue(activity.mediaItems.get(1).getSelected());
        assertEquals(View.VISIBLE, activity.shareButton.getVisibility());
        assertEquals(View.VISIBLE, activity.deleteButton.getVisibility());
        stripCell(1, R.id.button_Select).performClick();
        assertFalse(activity.mediaItems.get(1).getSelected());
        assertNotNull(activity.shareButton.getAnimation());
        assertEquals(activity.shareHideAnim, activity.shareButton.getAnimation());
    }

    @Test
    public void shareSendsTheSelectedImagesOrAsksForASelection() throws Exception {
        // With nothing selected, share only shows a toast.
        click(R.id.share);
        assertEquals("PLEASE SELECT IMAGE", ShadowToast.getTextOfLatestToast());

        capture();
        capture();
        stripCell(1, R.id.button_Select).performClick();
        click(R.id.share);
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // The FileProvider authority is the package name plus .provider.
        assertEquals("com.gardenor.video2image.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith(new File(activity.mediaItems.get(1).getPath()).getName()));
    }

    private void confirmDelete() {
        click(R.id.delete);
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layout();
    }

    @Test
    public void deleteRemovesTheSelectedImagesFromTheHighestIndexDown() throws Exception {
        capture();
        capture();
        capture();
        String kept = activity.mediaItems.get(1).getPath();
        String first = activity.mediaItems.get(0).getPath();
        // Rows 0 and 2 of three are picked; the middle row must survive and end up at index 0.
        stripCell(0, R.id.button_Select).performClick();
        stripCell(2, R.id.button_Select).performClick();
        confirmDelete();
        assertEquals(1, activity.mediaItems.size());
        assertEquals(kept, activity.mediaItems.get(0).getPath());
        assertFalse(new File(first).exists());
        assertTrue(new File(kept).exists());
        // The first broadcast is a media scan request.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        stripCell(0, R.id.button_Select).performClick();
        confirmDelete();
        // Deleting the last row hides both the strip and its toggle.
        assertEquals(View.GONE, activity.thumbnailList.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void previewOpensAtTheTappedImageAndRestartsPlaybackOnClose() throws Exception {
        capture();
        capture();
        capture();
        String tapped = activity.mediaItems.get(0).getPath();
        click(R.id.pause);
        stripCell(0, R.id.images).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        ViewPager pager = preview.findViewById(R.id.view_pager);
        // Row 0 of three opens pager page 2: the pager runs in the strip's reverse order.
        assertEquals(2, pager.getCurrentItem());

        // A touch on imageView2 sends the shown image alone with ACTION_SEND.
        touch(preview.findViewById(R.id.imageView2), MotionEvent.ACTION_DOWN);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(new File(tapped).getName()));

        // imageView1 closes the preview, and playback resumes although it was paused before.
        touch(preview.findViewById(R.id.imageView1), MotionEvent.ACTION_DOWN);
        shadowOf(getMainLooper()).idle();
        assertFalse(preview.isShowing());
        assertTrue(player().isPlaying());

        // the strip keeps its order: the row selected then shared sends its own file
        assertEquals(tapped, activity.mediaItems.get(0).getPath());
        // Selecting and then sharing row 0 must still send the tapped file after the preview has
        // closed.
        stripCell(0, R.id.button_Select).performClick();
        click(R.id.share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith(new File(tapped).getName()));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void previewShowsShareIconsOnlyForInstalledApps() throws Exception {
        // Two packages are installed; only their icons show, and the other two stay gone.
        install("com.whatsapp");
        install("com.twitter.android");
        capture();
        stripCell(0, R.id.images).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.imgWhats).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.imgTwit).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.imgFb).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.imggPlus).getVisibility());
        preview.findViewById(R.id.imgWhats).performClick();
        // The icon's intent is aimed at that package.
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
