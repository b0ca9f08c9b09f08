/*
 * Imports a map from the URI in the launching intent while a pulsing logo is shown, then either
 * opens the result in MapSurfaceActivity or shows an error toast and closes. onCreate first checks
 * that the URI can be opened. startLoad then opens two separate streams on it and runs MapLoadTask
 * off the main thread. One stream is used to detect the format and the other to parse. The task
 * reports back through openMapDelayed or showReadErrorDelayed. Pausing the activity or pressing
 * back cancels the task, and then onCancelled closes the store and finishes the activity.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class ImportActivity extends Activity {

    /**
     * Keeps the activity only through a WeakReference, so the running task alone does not keep it
     * reachable.
     */
    private static class MapLoadTask extends AsyncTask<Void, Integer, MapInfo>
    {
        InputStream primaryStream;
        InputStream secondaryStream;
        Uri uri;
        int folderId;
        WeakReference<ImportActivity> activityRef;
        MindMapStore store;

        MapLoadTask(ImportActivity activity, int folderId, InputStream primaryStream, InputStream secondaryStream, Uri uri) {
            this.primaryStream = primaryStream;
            this.secondaryStream = secondaryStream;
            this.uri = uri;
            this.folderId = folderId;
            activityRef = new WeakReference<>(activity);
            store = new MindMapStore(activity);
        }

        @Override
        protected MapInfo doInBackground(Void... voids) {
            // Format detection reads secondaryStream, so primaryStream is still at its start when
            // it reaches a parser. A result of -1, or any value other than 0 or 1, leaves mapInfo
            // null.
            int importVersion = FileTypeDetector.detectFormat(secondaryStream);
            MapInfo mapInfo = null;
            if (importVersion != -1) {
                //format 0
                if (importVersion == 0) {
                    // isCancelled is passed as a callback so the parser can poll for cancellation
                    // while it works.
                    mapInfo = OrbitXml.parse(primaryStream, store, activityRef.get(), this.folderId, this::isCancelled);
                }
                //format 1, needs the display name of the file
                else if (importVersion == 1) {
                    String name = FileUtils.getDisplayName(activityRef.get(), uri);
                    mapInfo = MindMapXml.parseMap(primaryStream, store, activityRef.get(), name, this.folderId, this::isCancelled);
                }
            }
            return mapInfo;
        }

        @Override
        protected void onPostExecute(MapInfo mapInfo) {

            super.onPostExecute(mapInfo);

            if (mapInfo == null) {
                // A null result covers both an unrecognised format and a failed parse, and it is
                // shown as a read error after 500 ms.
                activityRef.get().showReadErrorDelayed();
            } else {
                activityRef.get().openMapDelayed(mapInfo);
                activityRef = null;
            }
        }

        @Override
        protected void onCancelled(MapInfo mapInfo) {
            // Only reached after cancel(true), which both onPause and onBackPressed call through
            // cancelLoadTask.
            store.close();
            activityRef.get().finish();
            super.onCancelled(mapInfo);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    MapLoadTask loadTask;
    Handler handler;
    ImageView logoView;
    private long startTimeNanos;
    int folderId = -1;

    private void cancelLoadTask() {
        // Clearing loadTask makes a second call, such as onBackPressed followed by onPause, do
        // nothing.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void launchAndFinish(Intent mapActivityLauncher) {
        startActivity(mapActivityLauncher);
        ActivityTransitions.slideInFromRight(ImportActivity.this);
        finish();
    }

    private void startLoad(Uri data) {
        // Two independent streams are needed because format detection consumes one of them. Either
        // stream is null if openInputStream throws FileNotFoundException.
        InputStream primaryStream = openStream(data);
        InputStream secondaryStream = openStream(data);
        loadTask = new MapLoadTask(this, folderId, primaryStream, secondaryStream, data);
        loadTask.execute();
    }

    private void openMapDelayed(MapInfo mapInfo) {
        Intent mapActivityLauncher = new Intent(ImportActivity.this, MapSurfaceActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("mmWrapper", mapInfo);
        mapActivityLauncher.putExtras(bundle);
        mapActivityLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The launch waits so that at least 500 ms pass from onCreate. For example, a load taking
        // 200 ms waits 300 ms more, while one taking 700 ms gives -200, which is clamped to 0 and
        // launches at once.
        new Handler().postDelayed(
                () -> launchAndFinish(mapActivityLauncher),
                Math.max(remainingDelayMillis(), 0));
    }

    private InputStream openStream(Uri data) {
        InputStream stream = null;
        try {
            stream = getContentResolver().openInputStream(data);
        } catch (FileNotFoundException e) {
            //no file means null
        }
        return stream;
    }

    private void showReadErrorDelayed() {
        new Handler().postDelayed(
                () -> showReadError(),
                500);
    }

    private long remainingDelayMillis() {
        long elapsed = System.nanoTime() - startTimeNanos;
        // Counts from startTimeNanos, set in onCreate, and goes negative once more than 500 ms
        // have passed.
        return 500 - TimeUnit.MILLISECONDS.convert(elapsed, TimeUnit.NANOSECONDS);
    }

    private void startLogoPulse() {
        CycleInterpolator interpolator = new CycleInterpolator(1f);
        AlphaAnimation animation = new AlphaAnimation(0.5f, 1f);
        animation.setInterpolator(interpolator);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        logoView.startAnimation(animation);
    }

    private void showReadError() {
        Toast.makeText(ImportActivity.this,
                getResources().getString(R.string.import_read_error),
                Toast.LENGTH_SHORT).show();
        ImportActivity.this.finish();
        ActivityTransitions.slideInFromLeftSlow(ImportActivity.this);
    }

    @Override
    public void onBackPressed() {
        cancelLoadTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity_layout);
        startTimeNanos = System.nanoTime();
        if (getIntent().getExtras() != null) {
            // folderId stays -1 when the intent has no extras or no "folderId" entry.
            folderId = getIntent().getExtras().getInt("folderId", -1);
        }

        handler = new Handler(getMainLooper());

        logoView = findViewById(R.id.logo_image_view);
        startLogoPulse();

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Uri data = intent.getData();

        // Only a non-null data URI leads to a load. An ACTION_VIEW intent with a type but no data
        // still ends in the read error.
        if ((Intent.ACTION_VIEW.equals(action) && type != null)
                || data != null) {
            if (data != null) {
                // Opened only to check that the uri can be read, then closed. startLoad opens its
                // own two streams.
                InputStream stream = openStream(data);
                if (stream != null) {
                    org.apache.commons.io.IOUtils.closeQuietly(stream);
                    startLoad(data);
                } else {
                    showReadErrorDelayed();
                }
            } else {
                showReadErrorDelayed();
            }
        } else {
            showReadErrorDelayed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        cancelLoadTask();
        super.onPause();
    }
}
