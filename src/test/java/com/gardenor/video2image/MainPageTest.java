/*
 * Robolectric tests that run MainPage from its launcher intent against real image files in
 * external storage. Each test first writes PNG bitmaps as IMG_<n>.jpg into the Video2Image folder,
 * with later numbers newer. It then starts the activity, drains the main looper and lays the
 * window out, so grid positions get view holders. Results are read back through the adapter's view
 * types, the bound cells, started intents and the zoom view's image matrix. Images written after
 * start() show up only after a pause and resume. The static eventTime keeps touch timestamps
 * rising across every test.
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

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The home screen, started as Android starts the app: from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private Application app;
    private File folder;
    /**
     * Kept across a test so the same MainPage instance can be paused and resumed to make it
     * reload.
     */
    private ActivityController<MainPage> controller;
    private MainPage page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test its own external storage, so the folder has to be created
        // again in every setUp.
        folder = new File(Environment.getExternalStorageDirectory(), "Video2Image");
        folder.mkdirs();
        // FileProvider keeps its roots across tests, and each test has its own storage folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Writes images IMG_<from> to IMG_<from + count - 1>, each newer than the one before. */
    private void writeImages(int from, int count) throws Exception {
        for (int i = from; i < from + count; i++) {
            File file = new File(folder, "IMG_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The content is a 40x30 PNG even though the name ends in .jpg.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Base of 10^12 ms plus one second per index, so IMG_2 gets 1_000_000_002_000 and a
            // higher index is always newer; i * 1000L is a long product, so it cannot overflow
            // int.
            file.setLastModified(1_000_000_000_000L + i * 1000L);
        }
    }

    private void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start, post-create, resume and visible before the page is read.
        controller = Robolectric.buildActivity(MainPage.class, launcher).setup();
        page = controller.get();
        layout(page);
    }

    /** Runs what is due on the main looper, then lays the window out at display size. */
    static void layout(Activity activity) {
        // Posted work has to run before measuring, and the explicit layout is what gives the
        // RecyclerView bound view holders for cell() to find.
        shadowOf(getMainLooper()).idle();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
    }

    private RecyclerView grid() {
        return page.findViewById(R.id.recycler_view);
    }

    private MainPageAdapter adapter() {
        return (MainPageAdapter) grid().getAdapter();
    }

    /**
     * Each view type is appended as digits, e.g. three images give "3111": the first row, then
     * three rows of type 1.
     */
    private String rows() {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            types.append(adapter().getItemViewType(i));
        }
        return types.toString();
    }

    private View cell(int position, int id) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // this only works for on-screen rows after layout().
        return grid().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String path(int image) {
        return new File(folder, "IMG_" + image + ".jpg").getAbsolutePath();
    }

    /** Waits until the grid's loader threads have cached the thumbnails of IMG_0 to IMG_<count - 1>. */
    private void awaitThumbnails(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each image is polled at most 200 times at 10 ms, about two seconds. A timeout does
            // not fail here; the test's own assertions report it.
            for (int wait = 0; wait < 200 && page.getCachedBitmap(path(i)) == null; wait++) {
                Thread.sleep(10);
            }
        }
    }

    private void tap(int position) {
        cell(position, R.id.imgPic).performClick();
    }

    private View shareBar() {
        return page.findViewById(R.id.shareLayout);
    }

    @Test
    public void galleryListsTheImagesNewestFirstAndReloadsOnResume() throws Exception {
        writeImages(0, 3);
        start();
        assertEquals("3111", rows());
        // Position 1 carries the newest file, IMG_2, as its tag, which shows the newest-first
        // order.
        assertEquals(path(2), cell(1, R.id.imgPic).getTag());
        assertEquals(View.VISIBLE, cell(0, R.id.adView).getVisibility());

        awaitThumbnails(3);
        assertNotNull(page.getCachedBitmap(path(0)));
        // Cached thumbnails reach the ImageViews only through main-looper work, so the looper is
        // drained again before the drawable is checked.
        shadowOf(getMainLooper()).idle();
        assertNotNull(((ImageView) cell(3, R.id.imgPic)).getDrawable());

        writeImages(3, 1);
        // Pausing and resuming reloads the list. IMG_3 is then newest, so it takes position 1 and
        // the row count grows to five.
        controller.pause().resume();
        layout(page);
        assertEquals("31111", rows());
        assertEquals(path(3), cell(1, R.id.imgPic).getTag());
    }

    @Test
    public void aCellReboundBeforeItsThumbnailArrivesShowsItsOwnImage() throws Exception {
        writeImages(0, 3);
        start();
        writeImages(3, 3);
        // back on the screen twice and scrolling, while the new thumbnails are still on their way
        for (int visit = 0; visit < 2; visit++) {
            controller.pause().resume();
            grid().scrollBy(0, 1);
            awaitThumbnails(6);
        }
        shadowOf(getMainLooper()).idle();
        for (int position = 1; position <= 6; position++) {
            ImageView image = (ImageView) cell(position, R.id.imgPic);
            // assertSame requires each cell to show exactly the cached bitmap for its own tag, not
            // a thumbnail meant for an earlier binding of the same holder.
            assertSame(page.getCachedBitmap((String) image.getTag()), ((BitmapDrawable) image.getDrawable()).getBitmap());
        }
    }

    @Test
    public void anAdRowOfType2Then4Then5FollowsEveryNinthImage() throws Exception {
        writeImages(0, 28);
        start();
        // 28 images give 32 rows: the first row, then an ad row after images 9, 18 and 27 with
        // types 2, 4 and 5 in turn, and the last image after them.
        assertEquals("3" + "111111111" + "2" + "111111111" + "4" + "111111111" + "5" + "1", rows());
    }

    @Test
    public void tappingAnImageOpensItFullScreenWhereAPinchZoomsAndADragPans() throws Exception {
        writeImages(0, 2);
        start();
        // With two images, position 2 is the older one, IMG_0, and its path is passed under the
        // "name" extra.
        tap(2);
        Intent full = shadowOf(page).getNextStartedActivity();
        assertEquals(ImageFullActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(path(0), full.getStringExtra("name"));

        ImageFullActivity activity = Robolectric.buildActivity(ImageFullActivity.class, full).setup().get();
        layout(activity);
        ZoomImageView image = activity.findViewById(R.id.imgFull);
        assertNotNull(image.getDrawable());
        // The scale that fits the drawable to the view, before any gesture.
        float fitted = values(image)[Matrix.MSCALE_X];

        // Puts pointer index 1 into the action's index bits, so the event reads as a second finger
        // going down.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        image.dispatchTouchEvent(touch(secondDown, 100, 200, 200, 200));
        // Finger spans go 100, then 200 and then 300 px. The expected 1.5x matches the growth from
        // the first move's 200 px to the second move's 300 px.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 300, 200));
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertEquals(1.5f * fitted, values(image)[Matrix.MSCALE_X], 0.01f);
        // Lifting the second finger leaves pointer 0 alone, so the next move is read as a drag.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 200));

        float x = values(image)[Matrix.MTRANS_X];
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 230));
        // The single finger moves from (0,200) to (30,230), so the horizontal translation grows by
        // exactly 30.
        assertEquals(x + 30, values(image)[Matrix.MTRANS_X], 0.01f);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 230));

        // a pinch that closes past the fitted size goes back to it
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 200));
        // The span shrinks from 400 to 340 and then 220 px, which takes the 1.5x scale below the
        // fitted scale.
        image.dispatchTouchEvent(touch(secondDown, 0, 200, 400, 200));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 200, 370, 200));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 200, 310, 200));
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    private static float[] values(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Static and never reset, so timestamps keep rising across tests. Each event comes 20 ms after
     * the one before.
     */
    private static long eventTime = 0;

    /**
     * xy holds x,y pairs, one per finger. Pointer ids equal their index, downTime is 0, and
     * precision is 1 with no meta, buttons, device, edge flags or source.
     */
    private static MotionEvent touch(int action, float... xy) {
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        eventTime += 20;
        return MotionEvent.obtain(0, eventTime, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void selectionSharesExactlyTheSelectedImages() throws Exception {
        writeImages(0, 3);
        start();
        // Long-pressing position 1 selects IMG_2 and shows the share bar. The later tap on
        // position 3 adds IMG_0 and starts no activity.
        cell(1, R.id.imgPic).performLongClick();
        assertEquals(View.VISIBLE, shareBar().getVisibility());
        assertEquals(View.VISIBLE, cell(1, R.id.imgLayer).getVisibility());
        tap(3);
        assertEquals("2 selected", ((TextView) page.findViewById(R.id.txtCount)).getText().toString());
        assertNull(shadowOf(page).getNextStartedActivity());

        page.findViewById(R.id.btnShare).performClick();
        // The started intent is a wrapper whose EXTRA_INTENT holds the actual send intent.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("com.gardenor.video2image.provider", uri.getAuthority());
        }
        // URIs follow the selection order, IMG_2 first and IMG_0 second.
        assertTrue(uris.get(0).getPath().endsWith("IMG_2.jpg"));
        assertTrue(uris.get(1).getPath().endsWith("IMG_0.jpg"));
    }

    @Test
    public void emptyingTheSelectionHidesTheBar() throws Exception {
        writeImages(0, 2);
        start();
        // Selects position 1, adds 2, removes 1 and then removes 2, leaving the selection empty,
        // which must hide the bar and make cells long-clickable again.
        cell(1, R.id.imgPic).performLongClick();
        tap(2);
        tap(1);
        tap(2);
        assertEquals(View.GONE, shareBar().getVisibility());
        assertEquals(0, adapter().getSelectedPositions().size());
        assertTrue(cell(2, R.id.imgPic).isLongClickable());
    }

    @Test
    public void backClearsTheSelectionThenLeaves() throws Exception {
        writeImages(0, 2);
        start();
        cell(1, R.id.imgPic).performLongClick();
        // The first back only leaves selection mode. The second one finishes the activity.
        page.onBackPressed();
        assertEquals(View.GONE, shareBar().getVisibility());
        assertEquals(0, adapter().getSelectedPositions().size());
        assertFalse(adapter().getSelectionMode());
        assertFalse(page.isFinishing());

        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePickedVideoOpensTheVideoScreen() {
        start();
        page.findViewById(R.id.btnVideo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The pick is started with request code 2.
        assertEquals(2, pick.requestCode);
        // Clears the pick intent so the later getNextStartedActivity calls see only what the
        // results start.
        shadowOf(page).clearNextStartedActivities();

        // A cancelled result starts nothing. Only RESULT_OK with data opens MainActivity with the
        // URI string under "video".
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(page).getNextStartedActivity());
        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(video.toString(), open.getStringExtra("video"));
    }
}
