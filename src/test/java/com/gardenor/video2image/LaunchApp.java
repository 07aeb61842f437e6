/*
 * Finds the app's launcher activity through the package manager, drives it to resumed with setup
 * and lays it out with MainPageTest.layout. Texture surfaces are handed over before the main
 * looper is idled, so work their listeners post runs before the view tree is printed and the decor
 * view is drawn into a PNG. The sampled pixel count gives a quick sign of whether anything was
 * drawn.
 */
package com.gardenor.video2image;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test of the suite (its name matches none of surefire's default includes):
 * starts the app's LAUNCHER activity under Robolectric, lays it out, prints its views
 * and saves a screenshot. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

  @Test
  public void launch() throws Exception {
    android.content.Context ctx = RuntimeEnvironment.getApplication();
    // Null when no activity answers the launcher intent, which ends the run with an exception when
    // getComponent is read.
    Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    System.out.println("[launch] launcher intent: " + launcher);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls =
        (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
    Activity a = Robolectric.buildActivity(cls, launcher).setup().get();
    MainPageTest.layout(a);

    DisplayMetrics dm = a.getResources().getDisplayMetrics();
    View root = a.getWindow().getDecorView();
    fireTextureViews(root);
    shadowOf(getMainLooper()).idle();
    dump(root, "");

    Bitmap shot = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    // The launch.out system property chooses the folder; target/launch is the default.
    File out = new File(System.getProperty("launch.out", "target/launch"), "screenshot.png");
    out.getParentFile().mkdirs();
    try (FileOutputStream o = new FileOutputStream(out)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
    // Every fourth pixel in each direction, a sixteenth of the image: a 1080x1920 shot gives 270
    // by 480 samples, and pixels that are opaque white or fully transparent are not counted.
    int nonWhite = 0;
    for (int y = 0; y < shot.getHeight(); y += 4)
      for (int x = 0; x < shot.getWidth(); x += 4)
        if (shot.getPixel(x, y) != 0xFFFFFFFF && shot.getPixel(x, y) != 0) nonWhite++;
    System.out.println("[launch] screenshot " + shot.getWidth() + "x" + shot.getHeight() + " -> "
        + out.getAbsolutePath() + " (sampled non-white pixels: " + nonWhite + ")");
  }

  /** Robolectric never creates a TextureView's surface: hand one over and tell the listener. */
  static void fireTextureViews(View v) {
    if (v instanceof TextureView) {
      TextureView tv = (TextureView) v;
      // Views that already have a surface or have no listener are left alone.
      if (!tv.isAvailable() && tv.getSurfaceTextureListener() != null) {
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight());
      }
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) fireTextureViews(g.getChildAt(i));
    }
  }

  static void dump(View v, String indent) {
    // Views without an id print none instead of looking up a resource name.
    String id = v.getId() == View.NO_ID ? "" : " id=" + v.getResources().getResourceEntryName(v.getId());
    System.out.println("[launch] " + indent + v.getClass().getSimpleName() + id
        + " " + v.getWidth() + "x" + v.getHeight() + "@" + v.getLeft() + "," + v.getTop());
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      // At most six children of each group are printed, at every depth.
      for (int i = 0; i < g.getChildCount() && i < 6; i++) dump(g.getChildAt(i), indent + "  ");
    }
  }
}
