/*
 * Queues image paths, each paired with its own listener, then decodes them all in one background
 * task and gives each listener its bitmap and generated palette. addImage appends to two parallel
 * vectors. loadAll copies both vectors into a LoadTask, starts it, then clears the queue so the
 * next batch starts empty. The task decodes in queue order on the worker thread. onPostExecute
 * then hands out results by index and signals the completion listener once, after every item
 * listener.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;

import java.io.FileNotFoundException;
import java.util.Vector;

public class BitmapBatchLoader {

    /**
     * paths and listeners are parallel: entry i of one belongs with entry i of the other, and
     * addImage keeps them the same length.
     */
    private Vector<String> paths = new Vector<String>();
    private Vector<OnImageLoadedListener> listeners = new Vector<OnImageLoadedListener>();

    private static class LoadTask extends AsyncTask<Void, Void, Void> {

        private OnLoadCompleteListener completionListener;
        private ImageFileManager imageStore;
        /**
         * Filled only by loadInBackground on the worker thread and read only afterwards in
         * deliverResults, so each index matches the same index in paths.
         */
        private Vector<Bitmap> bitmaps = new Vector<Bitmap>();
        private Vector<Palette> palettes = new Vector<Palette>();
        private Vector<String> paths = new Vector<String>();
        private Vector<OnImageLoadedListener> listeners = new Vector<OnImageLoadedListener>();

        public LoadTask(ImageFileManager imageStore, OnLoadCompleteListener completionListener,
                        Vector<String> paths, Vector<OnImageLoadedListener> listeners) {
            this.imageStore = imageStore;
            this.completionListener = completionListener;
            // The task keeps its own copies, so loadAll can clear its queue right after execute
            // without emptying the lists the task works on.
            this.listeners.addAll(listeners);
            this.paths.addAll(paths);
        }

        protected Void loadInBackground(Void... params) {
            // A successful decode, or one that throws FileNotFoundException, adds exactly one
            // entry to bitmaps and one to palettes for each path.
            for (int i = 0; i < paths.size(); i++) {
                try {
                    Bitmap bitmap = imageStore.decodeFilePath(paths.get(i));
                    bitmaps.add(bitmap);
                    palettes.add(Palette.from(bitmap).generate());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing file adds a null bitmap and a null palette, so both lists stay in
                    // step with the listeners.
                    bitmaps.add(null);
                    palettes.add(null);
                }
            }

            return null;
        }

        protected void deliverResults(Void result) {
            super.onPostExecute(result);
            for (int i = 0; i < listeners.size(); i++) {
                // A listener is only called when both result lists reach its index, so a shorter
                // result list skips the trailing listeners instead of throwing.
                if (i < bitmaps.size() && i < palettes.size())
                    listeners.get(i).onImageLoaded(bitmaps.get(i), palettes.get(i));
            }
            // The completion listener is optional and runs only after all item listeners have been
            // called.
            if (completionListener != null)
                completionListener.onLoadComplete();
        }


        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResults(result);
        }
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap image, Palette palette);
    }

    public interface OnLoadCompleteListener {
        void onLoadComplete();
    }

    public void loadAll(ImageFileManager imageStore, OnLoadCompleteListener listener) {
        new LoadTask(imageStore, listener, paths, listeners)
                .execute();
        // Clearing here is possible because the LoadTask constructor has already copied both
        // vectors.
        listeners.clear();
        paths.clear();
    }

    public void addImage(OnImageLoadedListener listener, String path) {
        listeners.add(listener);
        paths.add(path);
    }
}
