/*
 * Drives a staggered grid that mixes gallery entries with ad rows, using each entry's own view
 * type. Type 1 is an image cell, type 3 is a header ad, and types 2, 4 and 5 are ad rows with
 * different layouts that share AdViewHolder. On a cache miss, an image cell decodes and scales its
 * file on a new thread and posts it back through a Handler, which drops the result if the cell has
 * been rebound to another path. A long press turns on selection mode, in which taps toggle
 * positions and update the host's share bar and count. Otherwise a tap opens the image in
 * ImageFullActivity.
 */
package com.gardenor.video2image;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MainPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's list, not a copy; each entry supplies its view type and, for image
     * cells, a file path.
     */
    private List<GalleryItem> entries;
    private Context context;
    /**
     * Decides whether a tap on an image toggles selection or opens the image. The first long press
     * turns it on, and only clearSelection or setSelectionMode turn it off.
     */
    private Boolean selectionMode = false;
    /**
     * Used as a set of selected adapter positions, with each key mapped to itself; membership is
     * tested with get(...) != null throughout.
     */
    private HashMap<Integer, Integer> selectedPositions = new HashMap<>();

    /**
     * Clears the set and rebinds every row, so the bind-time check hides each image cell's overlay
     * again.
     */
    public void clearSelection(){
        selectedPositions.clear();
        selectionMode = false;
        notifyDataSetChanged();
    }

    /**
     * Returns the live map rather than a copy, so a caller that changes it changes the adapter's
     * selection.
     */
    public HashMap<Integer,Integer> getSelectedPositions ()
    {
        return selectedPositions;
    }

    public Boolean getSelectionMode(){
        return selectionMode;
    }

    /**
     * Adds the position if it is absent and removes it if it is present, so two calls with the
     * same position cancel out.
     */
    public void toggleSelection(int position){
        if(selectedPositions.get(position)!=null){
            selectedPositions.remove(Integer.valueOf(position));
        }else{
            selectedPositions.put(position,position);
        }
    }

    public void setSelectionMode(Boolean flag){
        selectionMode = flag;
    }


    public static class GridViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public ImageView layerView;

        public GridViewHolder(View view) {
            super(view);
            imageView =  view.findViewById(R.id.imgPic);
            titleView =  view.findViewById(R.id.textView);
            layerView = view.findViewById(R.id.imgLayer);
        }
    }

    /**
     * Requests one ad when the holder is created and keeps the view GONE until the listener
     * reports a load. Binding does not request another ad, so a recycled holder is not reloaded.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public AdView adView;

        public AdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.adView);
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
        }
    }

    /**
     * Uses the same hidden-until-loaded handling as AdViewHolder, for the header row with its own
     * layout.
     */
    public static class HeaderAdViewHolder extends RecyclerView.ViewHolder {
        public AdView adView;

        public HeaderAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.adView);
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
        }
    }

    public MainPageAdapter(Context context, List<GalleryItem> entries) {
        this.entries = entries;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.entries.size();
    }

    /**
     * The type comes from the entry, so every value entries can return must be handled in
     * onCreateViewHolder and onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return this.entries.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        StaggeredGridLayoutManager.LayoutParams layoutParams;
        switch (viewHolder.getItemViewType()) {
            case 1:
                final GridViewHolder gridViewHolder = (GridViewHolder) viewHolder;
                // Turns on selection mode and toggles this position, then turns long press off for
                // this view until a tap empties the selection. The overlay then shows whether the
                // position is now selected.
                gridViewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setSelectionMode(true);
                        toggleSelection(position);
                        ((MainPage)context).showShareLayout();
                        ((MainPage)context).updateCountText(getSelectedPositions().size());
                        gridViewHolder.imageView.setLongClickable(false);
                        gridViewHolder.layerView.setVisibility(getSelectedPositions().get(position)!=null?View.VISIBLE:View.GONE);
                        return true;
                    }
                });
                gridViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // selectionMode stays true even when the last position is deselected. Only
                        // the share bar is hidden and this view's long press is restored.
                        if(selectionMode) {
                            setSelectionMode(true);
                            toggleSelection(position);
                            if(getSelectedPositions().size()==0){
                                ((MainPage)context).hideShareLayout();
                                gridViewHolder.imageView.setLongClickable(true);
                            }
                            ((MainPage)context).updateCountText(getSelectedPositions().size());
                            gridViewHolder.layerView.setVisibility(getSelectedPositions().get(position)!=null?View.VISIBLE:View.GONE);
                        }else{
                            // Outside selection mode, a tap opens the full image and passes its
                            // path under the key name.
                            Bundle b=new Bundle();
                            b.putString("name", entries.get(position).getPath());
                            Intent i=new Intent(context.getApplicationContext(),ImageFullActivity.class);
                            i.putExtras(b);
                            context.startActivity(i);
                        }
                    }
                });
                // The title is overwritten below with a load status. On a cache hit it is bitmap
                // plus the view's width, or bitmap null if the view still has no drawable;
                // otherwise it is load while the decode runs.
                gridViewHolder.titleView.setText(String.valueOf(position));
                // The tag records which path this view now shows; the Handler below compares its
                // result against it.
                gridViewHolder.imageView.setTag(entries.get(position).getPath());
                // Applied on every bind because a recycled holder may still show the overlay of an
                // earlier position.
                if(getSelectedPositions().get(position)!=null){
                    gridViewHolder.layerView.setVisibility(View.VISIBLE);
                }else{
                    gridViewHolder.layerView.setVisibility(View.GONE);
                }
                // Cleared first so a recycled cell does not keep showing the previous image while
                // this one loads.
                gridViewHolder.imageView.setImageBitmap(null);

                final Bitmap b = ((MainPage)context).getCachedBitmap(entries.get(position).getPath());
                if(b!=null){
                    gridViewHolder.imageView.setImageBitmap(b);
                    gridViewHolder.imageView.invalidate();
                    gridViewHolder.titleView.setText("bitmap"+gridViewHolder.imageView.getWidth());
                    if(gridViewHolder.imageView.getDrawable()==null){
                        gridViewHolder.titleView.setText("bitmap null");
                    }
                }else {
                    gridViewHolder.titleView.setText("load");
                    final String path = entries.get(position).getPath();
                    // Created on the binding thread with no looper argument, so handleMessage runs
                    // on that thread's looper, where the views may be changed.
                    final Handler h = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            final Bitmap b = (Bitmap) msg.obj;
                            // The holder was recycled for another path, so this result is dropped.
                            if (!path.equals(gridViewHolder.imageView.getTag())) {
                                return;
                            }

                            // A null bitmap from a missing file or failed decode also reaches this
                            // point and clears the image before the fade.
                            gridViewHolder.imageView.setImageBitmap(b);
                            // Fades the image in from transparent to opaque over 500 ms.
                            ObjectAnimator anim = ObjectAnimator.ofFloat(gridViewHolder.imageView, "alpha", 0f, 1f);
                            anim.setDuration(500);
                            anim.start();
                        }
                    };
                    // Starts a new thread for each cache miss. It posts a message after the try
                    // block, carrying a null bitmap if the file is missing or decoding failed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = null;
                            try {
                                File file = new File(path);
                                if (file.exists()) {
                                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    // Scales to a square a third of the screen width wide, so on a
                                    // 1080-pixel-wide screen it is 360 by 360.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, metrics.widthPixels / 3, metrics.widthPixels / 3, true);
                                    ((MainPage) context).cacheBitmap(path, bitmap);
                                }
                            } catch (Exception e) {

                            }
                            Message m = h.obtainMessage(1, bitmap);
                            h.sendMessage(m);
                        }
                    }).start();
                }
                // Image cells reuse the existing layout params with full span off, so each takes a
                // single column. New params are built only when none exist yet.
                layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.setFullSpan(false);
                } else {
                    layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                            StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                            StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setFullSpan(false);
                    viewHolder.itemView.setLayoutParams(layoutParams);
                }
                return;

            case 2:
                AdViewHolder adViewHolder = (AdViewHolder) viewHolder;
                // Ad rows get fresh params on every bind, spanning all columns of the grid.
                layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                        StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                        StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setFullSpan(true);
                adViewHolder.itemView.setLayoutParams(layoutParams);
                break;

            case 3:
                HeaderAdViewHolder headerHolder = (HeaderAdViewHolder) viewHolder;
                // The header reuses its existing params when present, like image cells do, but
                // spans every column.
                layoutParams = (StaggeredGridLayoutManager.LayoutParams) headerHolder.itemView.getLayoutParams();

                if (layoutParams != null) {
                    layoutParams.setFullSpan(true);

                } else {

                    layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                            StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                            StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setFullSpan(true);
                    headerHolder.itemView.setLayoutParams(layoutParams);
                }
                break;

            case 4:
                AdViewHolder mediumAdHolder = (AdViewHolder) viewHolder;
                layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                        StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                        StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setFullSpan(true);
                mediumAdHolder.itemView.setLayoutParams(layoutParams);
                break;

            case 5:
                AdViewHolder smartAdHolder = (AdViewHolder) viewHolder;
                layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                        StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                        StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setFullSpan(true);
                smartAdHolder.itemView.setLayoutParams(layoutParams);
                break;



        };
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view

        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Types 2, 4 and 5 differ only in the inflated layout; any type not listed leaves holder
        // null.
        switch (viewType) {
            case 1:

                View gridView = inflater.inflate(R.layout.activity_image_grid_list, parent, false);

                holder = new GridViewHolder(gridView);

                break;

            case 2:
                View adView = inflater.inflate(R.layout.list_adview, parent, false);
                holder = new AdViewHolder(adView);
                break;

            case 3:
                View headerAdView = inflater.inflate(R.layout.header_main_page, parent, false);
                holder = new HeaderAdViewHolder(headerAdView);
                break;

            case 4:
                View medRect = inflater.inflate(R.layout.list_adview_medium, parent, false);
                holder = new AdViewHolder(medRect);
                break;

            case 5:
                View smartBanner = inflater.inflate(R.layout.list_adview_smart, parent, false);
                holder = new AdViewHolder(smartBanner);
                break;
        };

        return holder;
    }



}
