package com.gardenor.video2image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The video surface. setVideoSize keeps the video's aspect ratio: onMeasure fits that ratio inside
 * the space it is given. With no size yet it measures as a plain TextureView.
 */
public class Texture extends TextureView {
    private int videoWidth = 0;
    private int videoHeight = 0;

    public Texture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // e.g. a 1600x900 video in a 1000x1000 space measures 1000x562
        if (width * videoHeight > height * videoWidth) {
            width = height * videoWidth / videoHeight;
        } else {
            height = width * videoHeight / videoWidth;
        }
        setMeasuredDimension(width, height);
    }
}
