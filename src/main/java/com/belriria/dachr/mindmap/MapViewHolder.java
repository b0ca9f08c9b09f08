/*
 * Shows a map's title and thumbnail in a list row, loading the image either on the calling thread
 * through ImageFileManager or in the background through BitmapLoader. currentPath remembers the
 * last requested image, so binding the same path again does nothing. Before a different image is
 * shown, any earlier background load is asked to cancel.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;

public class MapViewHolder extends SelectableItemViewHolder {
    private TextView titleView;
    private ImageView thumbnailView;
    private AsyncTask loadTask;
    private String currentPath;
    private AlphaAnimation fadeIn;

    MapViewHolder(View v) {
        super(v);
        createFadeIn();
    }

    private void createFadeIn() {
        this.fadeIn = new AlphaAnimation(0, 1);
        // Alpha goes from 0 to 1 over 300 ms each time showThumbnail runs.
        fadeIn.setDuration(300);
    }

    private void showThumbnail(Bitmap bitmap) {
        this.thumbnailView.startAnimation(fadeIn);
        this.thumbnailView.setImageBitmap(bitmap);
    }

    // Stores the new path and tells whether it equals the previous one
    private boolean updatePath(String path) {
        String oldPath = currentPath;
        currentPath = path;
        // A null on either side counts as a change, so a null path or a fresh holder never skips a
        // load.
        return oldPath != null && path != null && oldPath.equals(path);
    }

    public void loadThumbnail(Context context, String path) {
        // Same path as the previous bind: that image is already shown or loading.
        if (updatePath(path))
            return;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        try {
            Bitmap bitmap = ImageFileManager.getInstance(context).decodeFilePath(path);
            // On FileNotFoundException the catch only logs, and the view keeps whatever image it
            // showed before.
            thumbnailView.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setThumbnail(Drawable icon) {
        // Clearing currentPath means the next loadThumbnail call runs even for the path shown
        // before this icon.
        updatePath(null);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        this.thumbnailView.setImageDrawable(icon);
    }

    @Override
    protected void bindViews(View view) {
        this.titleView = view.findViewById(R.id.mind_map_title);
        this.thumbnailView = view.findViewById(R.id.map_thumbnail);

    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void loadThumbnailAsync(Context context, String path) {
        if (updatePath(path))
            return;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Blanking first keeps a recycled row from showing the previous map's thumbnail while the
        // new one loads.
        thumbnailView.setImageBitmap(null);

        // The result arrives through showThumbnail, which fades it in.
        loadTask = BitmapLoader.loadBitmap(context, path, this::showThumbnail);
    }

}
