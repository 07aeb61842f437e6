/*
 * Shows a copy of an image list full screen in a swipeable pager, starting at a given image, with
 * close, generic share and per-app share buttons. onCreate reverses the copy, builds the pager
 * with a fade-and-shrink transformer and ImagePagerAdapter, wires the buttons, and shows the
 * per-app buttons whose apps are installed. Its last step jumps to the page for startPosition.
 * Every share reads the pager's current index into the reversed copy and sends that file as a
 * FileProvider content URI, so the shared file is the one at the pager's current index.
 */
package com.gardenor.video2image;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageViewerDialog extends Dialog {
    public Activity activity;
    /**
     * Replaced by a new ArrayList in the constructor; the pager adapter and every share button
     * index into this list.
     */
    private List<ImageItem> images = new ArrayList<ImageItem>();
    /**
     * This is an index in the caller's order, not in the reversed list, and only the last step of
     * onCreate reads it.
     */
    int startPosition;

    Uri shareUri;
    private ImageView facebookButton;
    private ImageView instagramButton;
    private ImageView twitterButton;
    private ImageView googlePlusButton;
    private ImageView whatsappButton;


    public ImageViewerDialog(Activity activity, List<ImageItem> images, int startPosition) {
        super(activity);
        this.activity = activity;
        this.images = new ArrayList<ImageItem>(images);
        this.startPosition = startPosition;
    }

    /**
     * Asks the package manager for the package's info; only a NameNotFoundException from that
     * lookup yields false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean isInstalled;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    ViewPager viewPager;

    /**
     * Pages at or left of the current one are drawn unchanged. The page coming in from the right
     * stays in place and fades in while growing to full size as it is uncovered.
     */
    public class ImagePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();

            // Pages more than one page width away are fully transparent.
            if (position < -1) {
                page.setAlpha(0);
            } else if (position <= 0) {
                page.setAlpha(1);
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);
            } else if (position<=1) {
                page.setAlpha(1-position);
                // Shifting by minus position times the width cancels the pager's own offset for
                // this page, so the page stays put instead of sliding.
                page.setTranslationX(pageWidth * -position);
                float scaleFactor = 1-Math.abs(position);
                float scale = 0.75f + scaleFactor * (1-0.75f);
                page.setScaleX(scale);
                page.setScaleY(scale);
            }else{
                page.setAlpha(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the dialog window fill the screen instead of wrapping its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog);

        // Reverses the dialog's own copy of the caller's list, which keeps its order.
        // startPosition still indexes the original order and is mapped back at setCurrentItem.
        Collections.reverse(images);
        viewPager = findViewById(R.id.view_pager);
        // Passing true draws pages from last to first, so the page sliding out to the left is
        // drawn over the one fading in behind it.
        viewPager.setPageTransformer(true, new ImagePageTransformer());
        final ImagePagerAdapter adapter = new ImagePagerAdapter(activity);
        viewPager.setAdapter(adapter);

        ImageView closeButton = findViewById(R.id.imageView1);
        ImageView shareButton = findViewById(R.id.imageView2);

        // Acts on the touch event rather than a click and returns false, so the event is not
        // consumed.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismiss();
                return false;
            }
        });

        shareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                // The file is wrapped as a content URI through the FileProvider whose authority is
                // the app's package name plus .provider, so the receiving app can read it.
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName()+".provider",new File(images.get(viewPager.getCurrentItem()).getPath())));

                // The chooser lists the apps that accept an image/jpeg send.
                activity.startActivity(Intent.createChooser(shareIntent, "Share your photos"));
                return false;
            }
        });

        facebookButton = findViewById(R.id.imgFb);
        instagramButton = findViewById(R.id.imgInsta);
        twitterButton = findViewById(R.id.imgTwit);
        googlePlusButton = findViewById(R.id.imggPlus);
        whatsappButton = findViewById(R.id.imgWhats);

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // setPackage limits the send to that one app; the five per-app listeners differ
                // only in this package name.
                shareIntent.setPackage("com.facebook.katana");
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName()+".provider",new File(images.get(viewPager.getCurrentItem()).getPath())));
                // Started without a chooser; this code only makes the button visible when
                // isAppInstalled found its package.
                activity.startActivity(shareIntent);

            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setPackage("com.instagram.android");
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName()+".provider",new File(images.get(viewPager.getCurrentItem()).getPath())));
                activity.startActivity(shareIntent);
            }
        });

        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setPackage("com.whatsapp");
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName()+".provider",new File(images.get(viewPager.getCurrentItem()).getPath())));
                activity.startActivity(shareIntent);
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setPackage("com.twitter.android");
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName()+".provider",new File(images.get(viewPager.getCurrentItem()).getPath())));
                activity.startActivity(shareIntent);
            }
        });

        googlePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setPackage("com.google.android.apps.plus");
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(activity,activity.getApplicationContext().getPackageName()+".provider",new File(images.get(viewPager.getCurrentItem()).getPath())));
                activity.startActivity(shareIntent);
            }
        });

        // Only the first three apps checked add to this count, and the last two are made visible
        // only while fewer than three of those are installed. Example: with two of the first three
        // installed, the count is 2 and each of the last two appears if its own app is installed.
        // With all three installed, neither of the last two is made visible.
        int installedCount = 0;

        if(isAppInstalled("com.facebook.katana")){
            installedCount++;
            facebookButton.setVisibility(View.VISIBLE);
        }
        if(isAppInstalled("com.instagram.android")){
            installedCount++;
            instagramButton.setVisibility(View.VISIBLE);
        }

        if(isAppInstalled("com.whatsapp")){
            installedCount++;
            whatsappButton.setVisibility(View.VISIBLE);
        }

        if(isAppInstalled("com.twitter.android")){
            if(installedCount<3){
                twitterButton.setVisibility(View.VISIBLE);
            }
        }


        if(isAppInstalled("com.google.android.apps.plus")){
            if(installedCount<3){
                googlePlusButton.setVisibility(View.VISIBLE);
            }
        }
        // Converts the caller's index into the reversed list. With 5 images and startPosition 1,
        // the pager opens at 5 - 2 = 3, which after reversal holds the caller's item 1.
        viewPager.setCurrentItem(images.size() - (startPosition + 1));

    }


    /**
     * Builds one zoomable image view per page on demand, adds it to the pager and returns the view
     * itself as the page key, which isViewFromObject and destroyItem rely on.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        Context context;

        ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the ImageView that instantiateItem returned, so it can be removed
            // directly.
            container.removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ZoomImageView(context);

            // setImageURI reads and decodes the full image on the main thread.
            imageView.setImageURI(Uri.fromFile(new File(images.get(position).getPath())));
            // Records the URI of the page currently shown, which can differ from the page built
            // here because the pager also builds neighbouring pages.
            shareUri = Uri.fromFile(new File(images.get(viewPager.getCurrentItem()).getPath()));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT));

            imageView.setLayoutParams(layoutParams);

            container.addView(imageView, 0);

            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {


            return view == object;
        }


    }

}
