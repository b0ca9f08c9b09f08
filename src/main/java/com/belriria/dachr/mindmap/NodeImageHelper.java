/*
 * Static helpers that store node images on disk and record their paths in MindMapNodeData. Each
 * stored image gets a circular thumbnail saved beside it, and the node receives both paths. Images
 * come in as a base64 string, a content Uri or an existing node's files. The 0 and 2 arguments to
 * ImageFileManager are used consistently here for full images and thumbnails. ImageResult
 * optionally hands the decoded bitmaps back to the caller.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NodeImageHelper {

    public static class ImageResult {
        private Bitmap image;
        private Bitmap thumbnail;

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    /**
     * The preference is stored as a string, default "1", and multiplied by 512, so "2" gives 1024.
     * A non-numeric value throws NumberFormatException.
     */
    public static int getMaxImageSize(Context context) {
        int maxImageQuality;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefValue = prefs.getString(context.getString(R.string.pref_image_quality_key), "1");
        maxImageQuality = Integer.valueOf(prefValue);
        return 512 * maxImageQuality;
    }

    /**
     * Renders the whole map scaled by 500 and saves it under slot 1, separately from the node
     * image slots.
     */
    public static File getThumbnailFile(MindMapController controller, Context context)
            throws FileNotFoundException {
        Bitmap bitmap = MapExporter.renderScaled(controller, 500.0f);
        return ImageFileManager.getInstance(context).saveBitmap(bitmap, 1);
    }

    /**
     * The image path is set before the thumbnail is built, so a failure while decoding or
     * thumbnailing leaves a new image path with the old thumbnail path. The thumbnail here is made
     * at size 300.
     */
    public static void saveNodeImage(Context context, MindMapNodeData nodeData, String base64image)
            throws IOException {
        CircleThumbnailMaker thumbnailMaker = CircleThumbnailMaker.getInstance();
        ImageFileManager imageFileManager = ImageFileManager.getInstance(context);
        File imageFile = imageFileManager.fileFor(0);
        FileUtils.writeDecodedFile(imageFile, base64image);
        nodeData.setImagePath(imageFile.getPath());
        Bitmap originalImage = imageFileManager.decodeFile(imageFile);
        Bitmap thumbnailImage = thumbnailMaker.createCircleThumbnail(originalImage, 300);
        File thumbnail = imageFileManager.saveBitmap(thumbnailImage, 2);
        nodeData.setThumbnailPath(thumbnail.getPath());
    }

    /**
     * Copies only when both paths are non-empty. Each copy succeeds or fails on its own, and a
     * failed copy deletes its partial target and clears just that path.
     */
    public static void copyNodeImages(ImageFileManager imageFileManager, MindMapNodeData nodeData) {
        if (!nodeData.getImagePath().equals("") && !nodeData.getThumbnailPath().equals("")) {
            File imageCopy = imageFileManager.fileFor(0);
            File thumbCopy = imageFileManager.fileFor(2);
            try {
                FileUtils.copyFile(new File(nodeData.getImagePath()), imageCopy);
                nodeData.setImagePath(imageCopy.getPath());
            } catch (IOException e) {
                imageCopy.delete();
                nodeData.setImagePath("");
            }
            try {
                FileUtils.copyFile(new File(nodeData.getThumbnailPath()), thumbCopy);
                nodeData.setThumbnailPath(thumbCopy.getPath());
            } catch (IOException e) {
                thumbCopy.delete();
                nodeData.setThumbnailPath("");
            }
        }
    }

    /**
     * Uses a thumbnail size of 150, smaller than the 300 used for base64 imports. The thumbnail
     * bitmap is handed to imageResult before it is written to disk.
     */
    private static void attachBitmap(MindMapNodeData nodeData, Bitmap image, Context context, ImageResult imageResult)
            throws FileNotFoundException {
        ImageFileManager imageFileManager = ImageFileManager.getInstance(context);
        CircleThumbnailMaker thumbnailMaker = CircleThumbnailMaker.getInstance();
        File imageFile = imageFileManager.saveBitmap(image, 0);
        nodeData.setImagePath(imageFile.getPath());
        Bitmap thumbnailImage = thumbnailMaker.createCircleThumbnail(image, 150);
        if (imageResult != null) {
            imageResult.setThumbnail(thumbnailImage);
        }
        File thumbnailFile = imageFileManager.saveBitmap(thumbnailImage, 2);
        nodeData.setThumbnailPath(thumbnailFile.getPath());
    }

    /**
     * The image is decoded with sampling bounded by getMaxImageSize, then stored exactly as in
     * attachBitmap, so imageResult ends up holding both bitmaps.
     */
    public static void loadNodeImage(MindMapNodeData nodeData, Uri imageUri, Context context, ImageResult imageResult)
            throws IOException {
        int maxImageSize = getMaxImageSize(context);
        Bitmap decodedUriImage = ImageDecoder.decodeSampled(context, imageUri, maxImageSize, true);
        if (imageResult != null) {
            imageResult.setImage(decodedUriImage);
        }
        attachBitmap(nodeData, decodedUriImage, context, imageResult);
    }
}
