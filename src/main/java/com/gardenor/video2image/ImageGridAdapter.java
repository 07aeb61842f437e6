/*
 * Binds a list of image items into grid cells, each with a thumbnail and a select button. Binding
 * tags the thumbnail with the item's path and starts a ThumbnailLoader task that decodes, scales
 * and caches the file in the background, then shows the result only if the view's tag still holds
 * that path. Tapping a thumbnail passes the whole list and the position to the hosting activity
 * for a preview. Tapping the select button flips the item's flag, moves selectedCount and reports
 * the new count to the activity. The context is cast to MainActivity for preview and selection
 * calls and to MainPage for caching, so it must be of those types.
 */
package com.gardenor.video2image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's list itself, not a copy, so selection flags set here and removals in
     * removeItem change it directly.
     */
    private List<ImageItem> items;
    private Context context;


    /**
     * Holds the two views of one grid cell so binding does not look them up again each time.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageButton selectButton;

        public ImageViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.images);
            selectButton = view.findViewById(R.id.button_Select);
        }
    }

    /**
     * This is a running count of selected items, raised and lowered by the select button and
     * reported to the activity after each change. It starts at zero whatever flags items already
     * carry, and setSelectedCount can overwrite it.
     */
    int selectedCount = 0;
    public ImageGridAdapter(Context context, List<ImageItem> imageItems) {
        this.items = imageItems;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    /**
     * Every position maps to view type 1, which is the only type onCreateViewHolder inflates and
     * onBindViewHolder binds.
     */
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            default:
                return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        switch (viewHolder.getItemViewType()) {
            case 1:

                ImageViewHolder gridViewHolder = (ImageViewHolder) viewHolder;
                // The tag must be set before the loader is built, because its constructor reads
                // the path from this tag and onPostExecute later compares against it.
                gridViewHolder.thumbnail.setTag(items.get(position).getPath());
                new ThumbnailLoader(gridViewHolder.thumbnail).execute(items.get(position).getPath());
                // The listener keeps the position from this bind. After a removal, removeItem's
                // range notification rebinds later rows so their listeners get the new positions.
                gridViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) context).showPreview(items,position);
                    }
                });

                // The background is set from the item's stored flag on every bind, since a
                // recycled cell may still show the previous item's state.
                if(items.get(position).getSelected()){
                    // Lollipop and later read the drawable from the context, Jelly Bean to KitKat
                    // use Resources.getDrawable with setBackground, and earlier versions only have
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            gridViewHolder.selectButton
                                    .setBackground(context.getDrawable(R.drawable.select_button));
                        } else {
                            gridViewHolder.selectButton.setBackground(context.getResources()
                                    .getDrawable(R.drawable.select_button));
                        }
                    } else {
                        gridViewHolder.selectButton.setBackgroundDrawable(context.getResources()
                                .getDrawable(R.drawable.select_button));
                    }
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            gridViewHolder.selectButton
                                    .setBackground(context.getDrawable(R.drawable.unselect_button));
                        } else {
                            gridViewHolder.selectButton.setBackground(context.getResources()
                                    .getDrawable(R.drawable.unselect_button));
                        }
                    } else {
                        gridViewHolder.selectButton.setBackgroundDrawable(context.getResources()
                                .getDrawable(R.drawable.unselect_button));
                    }
                }

                gridViewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles the flag, moves selectedCount by one in the same direction and
                        // redraws only this button, with no notify call. Example: with two items
                        // selected, tapping an unselected one sets its flag, makes selectedCount 3
                        // and passes 3 to updateSelection.
                        if (items.get(position).getSelected()) {
                            items.get(position).setSelected(false);
                            selectedCount--;
                            ((MainActivity) context).updateSelection(selectedCount);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    gridViewHolder.selectButton
                                            .setBackground(context.getDrawable(R.drawable.unselect_button));
                                } else {
                                    gridViewHolder.selectButton.setBackground(context.getResources()
                                            .getDrawable(R.drawable.unselect_button));
                                }
                            } else {
                                gridViewHolder.selectButton.setBackgroundDrawable(context.getResources()
                                        .getDrawable(R.drawable.unselect_button));
                            }
                        } else {
                            items.get(position).setSelected(true);
                            selectedCount++;
                            ((MainActivity) context).updateSelection(selectedCount);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    gridViewHolder.selectButton
                                            .setBackground(context.getDrawable(R.drawable.select_button));
                                } else {
                                    gridViewHolder.selectButton.setBackground(context.getResources()
                                            .getDrawable(R.drawable.select_button));
                                }
                            } else {
                                gridViewHolder.selectButton.setBackgroundDrawable(context.getResources()
                                        .getDrawable(R.drawable.select_button));
                            }
                        }
                    }
                });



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

        // Any view type other than 1 leaves holder null.
        switch (viewType) {
            case 1:

                // Inflated with attachToRoot false because RecyclerView attaches the cell itself.
                View gridView = inflater.inflate(R.layout.list, parent, false);

                holder = new ImageViewHolder(gridView);

                break;
        };

        return holder;
    }

    /**
     * Decodes and scales one file off the main thread and delivers the bitmap on it. The path
     * comes from the view's tag at construction, and doInBackground ignores the execute arguments.
     */
    class ThumbnailLoader extends AsyncTask<Object, Void, Bitmap> {

        private String path;
        private ImageView imageView;

        public ThumbnailLoader(ImageView imageView) {
            this.imageView = imageView;
            path = imageView.getTag().toString();
            // Clearing the image at once stops a recycled cell from showing the previous item's
            // thumbnail while this one loads.
            this.imageView.setImageBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            try {
                File file = new File(path);
                // For a missing file, decoding is skipped and null is returned, and onPostExecute
                // then hides the view.
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The result is 100 pixels wide and a third of the screen width high, so on a
                    // 1080-pixel-wide screen it is 100 by 360.
                    bitmap=Bitmap.createScaledBitmap(bitmap,100,metrics.widthPixels / 3,true);
                    ((MainPage)context).cacheBitmap(path, bitmap);
                }
            } catch (Exception e) {

            }
            // Whatever bitmap last held is returned even after an exception. A failed decode gives
            // null, while a failure during caching still returns the scaled bitmap.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                // If the view has been rebound to a newer path, a result for the older path is
                // dropped instead of overwriting it.
                if (!imageView.getTag().toString().equals(path)) {
                    return;
                }
                // A null result hides the image view with GONE rather than leaving an empty cell.
                if (bitmap != null && imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setVisibility(View.GONE);
                }
                imageView.invalidate();
            } catch (Exception e) {

            }
        }

    }
    /**
     * Lets the owner reset the counter, since the adapter never recounts the flags in items
     * itself.
     */
    public void setSelectedCount(int i)
    {
        selectedCount = i;
    }

    public void removeItem(int position) {
        // Must come before the notify calls so that getItemCount already returns the smaller size.
        items.remove(position);
        notifyItemRemoved(position);
        // refresh the items from the removed position to the end
        notifyItemRangeChanged(position,this.getItemCount());
    }
}
