package com.belriria.dachr.mindmap;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Only the removed flag goes into the saved-state bundle. The bitmap itself is not saved.
 */
public class ThumbnailFragment extends android.support.v4.app.e {
    private Bitmap image;
    private boolean imageRemoved = false;

    public void setImage(Bitmap image) {
        this.image = image;
        imageRemoved = false;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Sets a flag so that "removed by the user" can be told apart from "never set". setImage
     * clears the flag again.
     */
    public void removeImage() {
        this.image = null;
        imageRemoved = true;
    }

    public boolean isImageRemoved() {
        return imageRemoved;
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        b(true);

        // The bundle is null on first creation, so the flag stays false.
        if(savedInstanceState != null){
            imageRemoved = savedInstanceState.getBoolean("imageRemoved");
        }
    }

    @Override
    public void j(Bundle outState) {
        outState.putBoolean("imageRemoved", imageRemoved);
        super.j(outState);
    }
}
