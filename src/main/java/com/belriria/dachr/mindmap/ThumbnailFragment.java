/*
 * Is a retained fragment that keeps a thumbnail bitmap across configuration changes. It also keeps
 * a flag telling an explicit removal apart from never having had an image. Only the flag goes into
 * the saved Bundle. After a full restore, the flag can come back while the bitmap is null.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ThumbnailFragment extends Fragment {
    private Bitmap image;
    private boolean imageRemoved = false;

    public void setImage(Bitmap image) {
        this.image = image;
        imageRemoved = false;
    }

    public Bitmap getImage() {
        return image;
    }

    public void removeImage() {
        this.image = null;
        imageRemoved = true;
    }

    public boolean isImageRemoved() {
        return imageRemoved;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the bitmap field alive across configuration changes without
        // serialising it.
        setRetainInstance(true);

        if(savedInstanceState != null){
            imageRemoved = savedInstanceState.getBoolean("imageRemoved");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("imageRemoved", imageRemoved);
        super.onSaveInstanceState(outState);
    }
}
