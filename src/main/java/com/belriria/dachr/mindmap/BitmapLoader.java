/*
 * Decodes an image file off the main thread and hands the bitmap to a listener on the main thread.
 * loadBitmap starts an AsyncTask that reads the path through ImageFileManager in doInBackground
 * and calls the listener from onPostExecute. The running task is returned to the caller.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.FileNotFoundException;

public class BitmapLoader {

    public interface BitmapLoadListener{
        void onBitmapLoaded(Bitmap bitmap);
    }

    public static AsyncTask loadBitmap(Context context, String path, BitmapLoadListener listener) {
        BitmapLoadTask task = new BitmapLoadTask(context, path, listener);
        task.execute();
        return task;
    }

    private static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

        ImageFileManager storage;
        private String path;
        BitmapLoadListener listener;

        public BitmapLoadTask(Context context, String path, BitmapLoadListener listener) {
            this.path = path;
            this.listener = listener;
            storage = ImageFileManager.getInstance(context);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadInBackground(params);
        }

        protected Bitmap loadInBackground(Void... args) {
            Bitmap img = null;
            try {
                // A missing file is only logged, so the listener receives null and has to handle
                // it.
                img = storage.decodeFilePath(this.path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return img;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliver(bitmap);
        }

        protected void deliver(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            listener.onBitmapLoaded(bitmap);
            // Dropping the listener after its single delivery stops the finished task from holding
            // the callback and whatever it references.
            listener = null;
        }

    }



}
