/*
 * Shows a node's image in a zoomable view or, when there is none, a clickable file area that asks
 * a listener for a file. The bitmap is also kept in a child fragment tagged "imageHolder", so
 * loadImage can reuse it instead of loading from the path again. loadImage runs from onCreateView,
 * displayBitmap takes a bitmap picked from outside and cross-fades to it, and deleteImage fades
 * back to the file area and tells the delete listener. The switches between the two views use
 * paired 200 ms alpha animations, and each final visibility is set only when its animation ends.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jsibbold.zoomage.ZoomageView;

public class ImageFragment extends Fragment implements EditActivity
        .OnDataChangedListener {

    /**
     * Bound in onCreateView; every method that touches these views must run after it.
     */
    ZoomageView imageView;
    LinearLayout fileLayout;

    /**
     * Node data read back from the arguments under keyDataPackage in onCreateView.
     */
    private MindMapNodeData dataPackage;
    private FileRequestListener fileListener;
    /**
     * Child fragment that stores the current bitmap; null until findImageHolder or displayBitmap
     * finds or creates it.
     */
    private ThumbnailFragment imageHolder;
    private ImageFragment.ImageDeleteListener imageDeleteListener;

    /**
     * The node data goes into the arguments, which the framework restores on recreation;
     * onCreateView reads it back under the same key.
     */
    public static ImageFragment newInstance(MindMapNodeData
                                                    dataPackage) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("keyDataPackage",
                dataPackage);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setFileRequestListener(FileRequestListener
                                               listener) {
        this.fileListener = listener;
    }

    public void setImageDeleteListener(ImageDeleteListener
                                               listener) {
        this.imageDeleteListener = listener;
    }

    /**
     * commit only schedules the transaction, so findFragmentByTag can't see the holder yet;
     * setting the field directly lets callers use it at once.
     */
    private void addImageHolder(FragmentManager fm) {
        this.imageHolder = new ThumbnailFragment();
        fm.beginTransaction().add(imageHolder, "imageHolder").commit
                ();
    }

    /**
     * Reuses a holder the child fragment manager already has under the tag, for example after the
     * fragment was recreated, and only otherwise adds a new one, so copies don't pile up.
     */
    private void findImageHolder() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("imageHolder") != null) {
            this.imageHolder = (ThumbnailFragment) getChildFragmentManager()
                    .findFragmentByTag("imageHolder");
        } else {
            addImageHolder(fm);
        }
    }

    /**
     * A drawable on the view is the test for a shown image. showFileLayout(true) clears the bitmap
     * only after the fade-out ends, so the image stays visible during the animation and the view
     * then has no drawable for the next check.
     */
    public void deleteImage() {
        if (imageView.getDrawable() != null) {
            showFileLayout(true);
            imageHolder.removeImage();
            if (imageDeleteListener != null) {
                imageDeleteListener.onImageDeleted();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string
                    .toast_no_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Target of the BitmapLoader callback in loadImage: shows the bitmap, fades it in and stores
     * it in the holder so a later loadImage can skip the load.
     */
    private void applyBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        fadeInImage();
        imageHolder.setImage
                (bitmap);
    }

    /**
     * Alpha goes from 0 to 1 over 200 ms; VISIBLE is set again when it ends.
     */
    private void fadeInImage() {
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200L);
        fadeIn.setAnimationListener(new
                                            AnimationEndAction() {
                                                @Override
                                                public
                                                void
                                                onAnimationFinished
                                                        () {
                                                    imageView.setVisibility(View.VISIBLE);
                                                }
                                            });
        imageView.startAnimation(fadeIn);
    }

    /**
     * Does nothing for null data or an empty image path, or when the holder reports the image
     * removed, so the layout's initial visibility stays. Otherwise the file area is hidden at
     * once; a bitmap already in the holder is shown directly, else the bitmap is loaded from the
     * path and faded in. Example: when the view is rebuilt and the holder still has the bitmap, no
     * load runs.
     */
    public void loadImage(MindMapNodeData dataPackage) {
        if (dataPackage != null &&
                !dataPackage.getImagePath().equals("")) {
            findImageHolder();
            if (!imageHolder.isImageRemoved()) {
                showImageWithoutAnimation();
                if (imageHolder.getImage() == null) {
                    BitmapLoader.loadBitmap(getContext(),
                            dataPackage.getImagePath(),
                            (bitmap) -> {
                                applyBitmap
                                        (bitmap);
                            });
                } else {
                    imageView.setImageBitmap(imageHolder.getImage
                            ());
                }
            }
        }
    }

    /**
     * Fades the file area out and the image in at the same time, both over 200 ms; the file area
     * becomes INVISIBLE only after its fade ends.
     */
    private void crossFadeToImage() {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200L);
        fadeOut.setAnimationListener(new
                                             AnimationEndAction() {
                                                 @Override
                                                 public
                                                 void onAnimationFinished
                                                         () {
                                                     fileLayout.setVisibility(
                                                             View.INVISIBLE);
                                                 }
                                             });
        fileLayout.startAnimation(fadeOut);
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200L);
        fadeIn.setAnimationListener(new
                                            AnimationEndAction() {
                                                @Override
                                                public
                                                void
                                                onAnimationFinished
                                                        () {
                                                    imageView.setVisibility(View.VISIBLE);
                                                }
                                            });
        imageView.startAnimation(fadeIn);
    }

    /**
     * Reverse of crossFadeToImage. With removeImage true the bitmap is dropped after the fade-out,
     * which is what makes deleteImage's drawable test fail next time.
     */
    private void showFileLayout(boolean removeImage) {
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200L);
        fadeIn.setAnimationListener(new
                                            AnimationEndAction() {
                                                @Override
                                                public
                                                void
                                                onAnimationFinished
                                                        () {
                                                    fileLayout.setVisibility(
                                                            View.VISIBLE);
                                                }
                                            });
        fileLayout.startAnimation(fadeIn);
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200L);
        fadeOut.setAnimationListener(new
                                             AnimationEndAction() {
                                                 @Override
                                                 public
                                                 void
                                                 onAnimationFinished
                                                         () {
                                                     imageView.setVisibility(
                                                             View.INVISIBLE);
                                                     if (removeImage) {
                                                         imageView.setImageBitmap(
                                                                 null);
                                                     }
                                                 }
                                             });
        imageView.startAnimation(fadeOut);
    }

    /**
     * Used when an image exists at load, so the image appears without a fade.
     */
    private void showImageWithoutAnimation() {
        fileLayout.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Views are bound and the file area is wired to the file listener before loadImage, since
     * loadImage changes their visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout
                        .edit_node_no_image_layout, container,
                false);
        fileLayout = rootView.findViewById(R
                .id.import_file_layout_clickable);
        fileLayout.setOnClickListener(new View.OnClickListener
                () {
            @Override
            public void onClick(View v) {
                if (fileListener != null) {
                    fileListener.onFileRequested();
                }
            }
        });
        imageView = rootView.findViewById
                (R.id.zoomageView);
        // Needs the fragment to have been made with newInstance; otherwise getArguments returns
        // null.
        dataPackage = getArguments().getParcelable("keyDataPackage");
        loadImage(dataPackage);
        return rootView;
    }

    /**
     * Shows a newly picked bitmap and stores it in the holder, creating the holder if loadImage
     * never did, for example when the node had no image path, then cross-fades from the file area.
     */
    public void displayBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        if (imageHolder == null) {
            addImageHolder(getChildFragmentManager());
        }
        imageHolder.setImage(bitmap);
        crossFadeToImage();
    }

    /**
     * Sets the passed node data's type to 1 when this fragment reports; NodeEditTextFragment sets
     * type 0 the same way.
     */
    @Override
    public void onDataChanged(MindMapNodeData dataPackage) {
        if (dataPackage.getType() != 1) {
            dataPackage.setType(1);
        }
    }

    public interface FileRequestListener {
        void onFileRequested();
    }

    public interface ImageDeleteListener {
        void onImageDeleted();
    }
}
