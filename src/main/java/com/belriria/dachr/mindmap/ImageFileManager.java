/*
 * Keeps one process-wide instance that, on first creation, makes three folders under the app's
 * files directory for images, map thumbnails and thumbnails. fileFor picks a folder and a name
 * stamped to the millisecond from an int type. saveBitmap compresses a bitmap into that file,
 * choosing PNG or JPEG by the same type code. Separate helpers decode files back to ARGB_8888
 * bitmaps and manage a temp_images folder in the cache directory.
 */
package com.belriria.dachr.mindmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFileManager {
    /**
     * Static, yet it is assigned in the constructor, so the name helpers work only once
     * getInstance has run.
     */
    private static SimpleDateFormat dateFormat;
    private File imagesDir;
    private File mapThumbnailsDir;
    private File thumbnailsDir;
    private static ImageFileManager instance;

    @SuppressLint("SimpleDateFormat")
    private ImageFileManager(Context context){
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        initDirs(context);
    }

    /**
     * The first caller's Context fixes the directories. Later calls ignore their argument and
     * return the same instance.
     */
    public static ImageFileManager getInstance(Context context){
        if(instance == null){
            instance = new ImageFileManager(context);
        }
        return instance;
    }

    private static File compressTo(Bitmap.CompressFormat format, Bitmap bitmap, File file) throws FileNotFoundException {
        FileOutputStream out = new FileOutputStream(file);
        // Quality 80 applies to JPEG, and PNG is lossless and ignores it.
        bitmap.compress(format, 80, out);
        // Errors while closing are swallowed, so a failed final flush is not reported to the
        // caller.
        org.apache.commons.io.IOUtils.closeQuietly(out);
        return file;
    }

    private String newMapThumbnailName(){
        return "MAP_THUMBNAIL_" + dateFormat.format(new Date()) + ".jpg";
    }

    /**
     * Type 2 gets PNG to match the .png name from newThumbnailName, and types 0 and 1 get JPEG to
     * match their .jpg names.
     */
    private Bitmap.CompressFormat formatFor(int type){
        if(type == 2){
            return Bitmap.CompressFormat.PNG;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    private String newThumbnailName(){
        return "THUMBNAIL_" + dateFormat.format(new Date()) + ".png";
    }

    private String newImageName(){
        return "IMAGE_" + dateFormat.format(new Date()) + ".jpg";
    }

    private void initDirs(Context context){
        imagesDir = new File(imagesPath(context));
        thumbnailsDir = new File(thumbnailsPath(context));
        mapThumbnailsDir = new File(mapThumbnailsPath(context));

        // mkdirs returns false when a folder already exists, so repeated startups are harmless
        // here.
        imagesDir.mkdirs();
        thumbnailsDir.mkdirs();
        mapThumbnailsDir.mkdirs();
    }

    private String mapThumbnailsPath(Context context){
        return context.getFilesDir() + "/map_thumbnails/";
    }

    private String thumbnailsPath(Context context){
        return context.getFilesDir() + "/thumbnails/";
    }

    private String imagesPath(Context context){
        return context.getFilesDir() + "/images/";
    }

    private String cachePath(Context context){
        // This path has no trailing separator, which is why the temp helpers add "/temp_images/".
        return context.getCacheDir().getPath();
    }

    public Bitmap decodeFile(File file) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        FileInputStream in = new FileInputStream(file);
        // decodeStream returns null for data it cannot decode, and this method passes that null
        // on.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        org.apache.commons.io.IOUtils.closeQuietly(in);
        return bitmap;
    }

    public Bitmap decodeFilePath(String filePath) throws FileNotFoundException {
        return decodeFile(new File(filePath));
    }

    // 0: image, 1: map thumbnail, 2: thumbnail
    public File fileFor(int type){
        if(type == 0)
            return new File(imagesDir.getPath(), newImageName());
        else if(type == 1)
            return new File(mapThumbnailsDir.getPath(), newMapThumbnailName());
        else if(type == 2)
            return new File(thumbnailsDir.getPath(), newThumbnailName());

        // Any type other than 0, 1 or 2 yields no file.
        return null;
    }

    public File saveBitmap(Bitmap bitmap, int type) throws FileNotFoundException {
        return compressTo(formatFor(type), bitmap, fileFor(type));
    }

    public File tempImageFile(Context context){
        // The folder is recreated on every call, so it exists again even after clearTempImages
        // deleted it.
        new File(cachePath(context) + "/temp_images/").mkdirs();
        return new File(cachePath(context) + "/temp_images/", newImageName());
    }

    public void clearTempImages(Context context){
        FileUtils.deleteRecursively(new File(cachePath(context) + "/temp_images/"));
    }
}
