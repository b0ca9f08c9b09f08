/*
 * Exports the current mind map in the format chosen by the share type and hands the result to
 * another app through the system share chooser. File exports go into the cache "export" directory
 * and are passed as a FileProvider content URI with a read grant. Plain text travels inside the
 * intent itself, and the SVG print option goes to printing instead of sharing. Image export runs
 * in an AsyncTask that locks the screen orientation and shows a cancelable progress dialog, then
 * restores both when it ends or is cancelled.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.util.Date;

class ShareHelper {

    /**
     * Deletes all files from the app's "export" cache directory.
     * @param activity the current activity
     */
    public static void clearExportCache(Activity activity) {
        // This is the same directory that share creates before every export.
        File exportCache = new File(activity.getCacheDir(), "export");
        FileUtils.deleteRecursively(exportCache);
    }

    private static void startShareChooser(Activity activity, File file, Intent shareIntent) {
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, and then no chooser is opened.
            Uri uri = FileProvider.getUriForFile(activity, "com.belriria.dachr.mindmap.fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without holding a storage permission of
            // its own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_popup_text)));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    public static void shareImage(File pictureFile, Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri uri = null;
        try {
            uri = FileProvider.getUriForFile(activity, "com.belriria.dachr.mindmap.fileprovider", pictureFile);
        }catch (IllegalArgumentException iae) {
            // The intent is still sent, without a stream.
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_popup_text)));
    }

    /**
     * Locks the screen orientation so that it cannot be rotated.
     *
     * @return The currently user-selected orientation, as an ActivityInfo constant value.
     */
    private static int lockOrientation(Activity activity) {
        // Kept for the caller, which puts it back once the work is done.
        int originalOrientation = activity.getRequestedOrientation();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int lock;

        // Maps the current display rotation to the fixed orientation that keeps the screen as it
        // is now; ROTATION_270 falls to the default branch.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                lock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                lock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }

        // A rotation would recreate the activity that the task holds, so the orientation is pinned
        // before the work starts.
        activity.setRequestedOrientation(lock);

        return originalOrientation;
    }

    public static String buildFileName(Context context, boolean appendTimestamp, MindMapController mindMap) {
        StringBuilder stringBuilder = new StringBuilder();
        String title = mindMap.getInfo().getName();
        // An empty name falls back to a localized placeholder, and a non-empty name is trimmed; "
        // Plan " with timestamps on becomes "Plan", a space and the display date.
        if(title.equals("")) {
            title = context.getResources().getString(R.string.nameless_file);
        } else {
            title = title.trim();
        }
        stringBuilder.append(title);


        if(appendTimestamp) {
            stringBuilder.append(" ").append(DateFormats.formatDisplayDate(context, new Date()));
        }
        return stringBuilder.toString();
    }

    /**
     * Runs the desired export-and-share operation.
     *
     * @param shareType The selected share option (ShareMenu's "shareType").
     */
    public static void share(int shareType, Activity activity, MindMapController mindMap) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The timestamp preference defaults to off, so names are the bare title unless it is
        // turned on.
        boolean appendTimestamp = preferences.getBoolean(activity.getString(R.string.pref_timestamp_key), false);
        // The export directory has to exist before any exporter writes into it.
        new File(activity.getCacheDir(), "export").mkdirs();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File shareFile;

        // Each type selects one share option; any other type returns without sharing anything.
        switch (shareType) {
            case 0: // Share Full Data
                shareIntent.setType("application/com.dachr.belriria.mindmap.orbit");
                shareFile = OrbitXml.save(activity, mindMap, buildFileName(activity, appendTimestamp, mindMap));
                break;
            case 1: // Share Content Compact
                shareIntent.setType("application/octet-stream");
                shareFile = MindMapXml.saveMap(activity, mindMap, buildFileName(activity, appendTimestamp, mindMap));
                break;
            case 2: // Print Content SVG
                shareIntent.setType("text/xml");
                File file = SvgExporter.exportSvg(activity, mindMap, buildFileName(activity, appendTimestamp, mindMap));
                // Printing uses the exported file directly, so no share intent is sent for this
                // type.
                if (file != null)
                    SvgExporter.printSvg(file, activity, file.getName());
                return;
            case 3: //Share Image
                // The task opens the chooser itself when it is done, so nothing more happens here.
                new ImageShareTask(activity, mindMap, buildFileName(activity, appendTimestamp, mindMap)).execute();
                return;
            case 4: //Share OPML
                shareIntent.setType("text/xml");
                shareFile = OpmlExporter.exportOpml(activity, mindMap, buildFileName(activity, appendTimestamp, mindMap));
                break;
            case 5: //Share Text
                shareIntent.setType("text/plain");
                // Text goes inline as EXTRA_TEXT, so no file is written and no URI permission is
                // needed.
                shareIntent.putExtra(Intent.EXTRA_TEXT, TextExporter.toText(activity, mindMap));
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_popup_text)));
                return;
            case 6: //Share SVG
                shareIntent.setType("text/xml");
                shareFile = SvgExporter.exportSvg(activity, mindMap, buildFileName(activity, appendTimestamp, mindMap));
                break;
            default:
                return;
        }
        // An exporter returns null when it could not write the file; then no chooser opens.
        if (shareFile != null)
            startShareChooser(activity, shareFile, shareIntent);
    }

    /**
     * Renders the mind map to an image file and shares it with another app.
     */
    private static class ImageShareTask extends AsyncTask<Void, Void, Intent> {
        /**
         * Set to null in restoreUi when the activity is not finishing.
         */
        Activity activity;
        MindMapController mindMap;
        String fileName;
        ProgressDialog progressDialog;
        /**
         * The requested orientation from before the lock, which restoreUi puts back.
         */
        int originalOrientation;
        Intent intent = new Intent(Intent.ACTION_SEND);
        File imageFile = null;
        Uri imageUri = null;
        /**
         * Set when rendering throws OutOfMemoryError, so onPostExecute can tell a memory failure
         * apart from other failures.
         */
        boolean outOfMemory = false;

        ImageShareTask(Activity activity, MindMapController mindMap, String fileName) {
            this.activity = activity;
            this.mindMap = mindMap;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the orientation is
            // fixed and the dialog is visible before the work starts.
            originalOrientation = lockOrientation(activity);
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(activity.getString(R.string.dialog_loading_image));
            progressDialog.setMessage(activity.getString(R.string.dialog_image_patience));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling with interrupt routes the end of the task to onCancelled instead
                    // of onPostExecute, so restoreUi still runs.
                    cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Intent doInBackground(Void... voids) {
            intent.setType("image/png");
            try {
                imageFile = MapExporter.saveToCache(activity, mindMap, fileName);
            } catch(OutOfMemoryError outOfMemoryError) {
                outOfMemory = true;
            }

            // imageFile stays null when the map ran out of memory or the file could not be written.
            if(imageFile != null) {
                try {
                    imageUri = FileProvider.getUriForFile(activity, "com.belriria.dachr.mindmap.fileprovider", imageFile);
                } catch (IllegalArgumentException iae) {
                    // The intent is still sent, without a stream.
                }
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }
            // The intent is returned even without a file; onPostExecute checks imageFile before
            // using it.
            return intent;
        }

        @Override
        protected void onCancelled(Intent result) {
            super.onCancelled(result);
            restoreUi();
        }

        @Override
        protected void onPostExecute(Intent result) {
            // Nothing is started for a finishing activity, and a failure that was not an
            // out-of-memory error starts nothing either.
            if (!activity.isFinishing()) {
                if (imageFile != null) {
                    activity.startActivity(Intent.createChooser(result, activity.getString(R.string.share_popup_text)));
                }
                else if (outOfMemory) {
                    activity.startActivity(new Intent(activity, NotEnoughMemoryActivity.class));
                }
            }
            restoreUi();
        }

        private void restoreUi() {
            // For a finishing activity, the orientation and the dialog are left alone.
            if (!activity.isFinishing()) {
                activity.setRequestedOrientation(originalOrientation);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                activity = null;
            }
        }
    }
}
