/*
 * Runs node edits end to end. Each test double-taps a node on a live MapSurfaceActivity, builds
 * EditActivity from the Intent the screen started and drives its menus. It then feeds the editor's
 * result back to the screen and compares the live node with a copy reloaded from MindMapStore.
 * Gallery and camera apps are faked by registering resolvers and answering the started Intent by
 * hand. Looper time is advanced explicitly, and the map's animation thread is joined before
 * drawing. The helpers keep one editor and one request at a time, so done answers only the latest
 * edit.
 */
package com.belriria.dachr.mindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The node editor's jobs: from the map screen's edit action through EditActivity and back to the stored node.
 * Native graphics, so that images, thumbnails, Palette and the map's picture hold real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNodeTest {
    /**
     * Opaque red; pixel checks compare against it within assertClose's tolerance.
     */
    private static final int RED = 0xFFE53935;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MindMapStore store = MapApplication.getMapStore(app);
    private MapInfo info;
    private MapSurfaceActivity screen;
    private MindMapController map;
    private MapView view;
    /**
     * The screen's request that started the current editor; done answers it.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * The current editor; recreate and pause/resume act on it.
     */
    private ActivityController<EditActivity> editor;

    /** A map "Trip" with the branch Food -> Pizza, open on the map screen. */
    @Before
    public void openMap() {
        // Process-wide caches keep an earlier test's folders: ImageFileManager's and FileProvider's.
        ReflectionHelpers.setStaticField(ImageFileManager.class, "instance", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Work posted through AsyncTask runs inline on the calling thread, so it has finished
        // before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        info = store.createMapFromTemplate(new Theme.DefaultTheme(app), "Trip", -1);
        // A separate controller builds the branch before the screen opens, so the screen loads
        // Food and Pizza from the store.
        MindMapController seed = load();
        seed.setDataListener(() -> { });
        seed.setStateListener(state -> { });
        seed.selectItem(seed.getRoot());
        // Action 1 adds a child to the selection and focuses it; done twice it gives root -> Food
        // -> Pizza, both with empty titles.
        seed.dispatchAction(1, null);
        seed.selectItem(seed.getFocused());
        seed.dispatchAction(1, null);
        screen = Robolectric.buildActivity(MapSurfaceActivity.class,
                new Intent(app, MapSurfaceActivity.class).putExtra("mmWrapper", info)).setup().get();
        // The screen's own controller, distinct from seed; food() reads the live nodes through it.
        map = ((MindMapFragment) screen.getSupportFragmentManager().findFragmentByTag("mindMap")).getController();
        view = (MapView) ((ViewGroup) screen.findViewById(R.id.map_container)).getChildAt(0);
        // Lets the screen's first layout and its posted work run.
        later(100);
    }

    /** The map's frame thread posts to the main looper; left running, it can stall the next test's first layout. */
    @After
    public void endFrames() throws InterruptedException {
        Thread frames = ReflectionHelpers.getField(map.getAnimationLoop(), "thread");
        if (frames != null) frames.join();
    }

    /**
     * Up and Back both cancel and leave the stored title empty; only the accept action writes the
     * title and note, to both the live node and the store.
     */
    @Test
    public void titleAndNoteAreAcceptedAndUpOrBackCancels() throws Exception {
        EditActivity edit = edit(food()).get();
        type(edit, "Dinner", "at eight");
        shadowOf(edit).clickMenuItem(android.R.id.home);
        done(edit, Activity.RESULT_CANCELED);
        edit = edit(food()).get();
        type(edit, "Dinner", "at eight");
        edit.onBackPressed();
        done(edit, Activity.RESULT_CANCELED);
        assertEquals("", stored(food()).getTitle());

        edit = edit(food()).get();
        type(edit, "Dinner", "at eight");
        done(accept(edit), Activity.RESULT_OK);
        assertEquals("Dinner", food().getTitle());
        assertEquals("Dinner", stored(food()).getTitle());
        assertEquals("at eight", stored(food()).getNote());
    }

    /**
     * Type item 1 makes an image node drawn by BitmapNode, type item 0 a text node drawn by
     * NodeView, and the editor reopens on the stored type.
     */
    @Test
    public void typeMenuSwapsTheContentAndTheRenderer() throws Exception {
        EditActivity edit = edit(food()).get();
        menu(edit, R.id.type_button, 1);
        assertTrue(content(edit) instanceof ImageFragment);
        done(accept(edit), Activity.RESULT_OK);
        assertTrue(food().getRenderer() instanceof BitmapNode);
        assertEquals(1, stored(food()).getType());

        edit = edit(food()).get();
        assertTrue(content(edit) instanceof ImageFragment);
        menu(edit, R.id.type_button, 0);
        assertTrue(content(edit) instanceof NodeEditTextFragment);
        done(accept(edit), Activity.RESULT_OK);
        assertTrue(food().getRenderer() instanceof NodeView);
        assertEquals(0, stored(food()).getType());
    }

    /**
     * A 2000x1500 pick is stored under files/images with a 150 px circle thumbnail under
     * files/thumbnails; a camera shot is taken from its temp file, which is then removed.
     */
    @Test
    public void galleryAndCameraImagesAreStoredShownAndDrawn() throws Exception {
        EditActivity edit = edit(food()).get();
        menu(edit, R.id.type_button, 1);
        pickFromGallery(edit, image(2000, 1500, RED));
        assertNotNull(((ImageFragment) content(edit)).imageView.getDrawable());
        done(accept(edit), Activity.RESULT_OK);
        MindMapNode node = stored(food());
        assertEquals(new File(app.getFilesDir(), "images"), new File(node.getImagePath()).getParentFile());
        assertEquals(new File(app.getFilesDir(), "thumbnails"), new File(node.getThumbnailPath()).getParentFile());
        Bitmap thumbnail = ImageFileManager.getInstance(app).decodeFilePath(node.getThumbnailPath());
        assertEquals(150, thumbnail.getWidth());
        // The thumbnail's corner lies outside the circle, so it is transparent.
        assertEquals(0, Color.alpha(thumbnail.getPixel(0, 0)));
        assertClose(RED, thumbnail.getPixel(75, 75));
        assertClose(RED, drawn(food()));

        // The camera writes into the FileProvider file it is handed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        handles(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        edit = edit(food()).get();
        menu(edit, R.id.content_button, 2);
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.belriria.dachr.mindmap.fileprovider", out.getAuthority());
        // The URI path is joined to the cache dir; this reaches the real file because the path's
        // first segment names the temp_images folder there.
        File shot = new File(app.getCacheDir(), out.getPath());
        assertEquals("temp_images", shot.getParentFile().getName());
        write(shot, 300, 200, Color.BLUE, Bitmap.CompressFormat.JPEG);
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        later(100);
        assertFalse(shot.exists());
        done(accept(edit), Activity.RESULT_OK);
        // 300 px is under the default 512 px box, so the width is kept.
        assertEquals(300, ImageFileManager.getInstance(app).decodeFilePath(stored(food()).getImagePath()).getWidth());
        assertClose(Color.BLUE, drawn(food()));
    }

    /**
     * Sharing hands out a content URI under the images root with read permission; deleting empties
     * both paths and queues both files, and undo restores them.
     */
    @Test
    public void imageIsSharedThroughTheFileProviderAndDeleted() throws Exception {
        EditActivity edit = edit(food()).get();
        menu(edit, R.id.type_button, 1);
        pickFromGallery(edit, image(400, 400, RED));
        done(accept(edit), Activity.RESULT_OK);
        MindMapNode before = stored(food());

        edit = edit(food()).get();
        assertNotNull(((ImageFragment) content(edit)).imageView.getDrawable());
        // Content item 1 shares the image, and content item 0 removes it.
        menu(edit, R.id.content_button, 1);
        Intent send = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.belriria.dachr.mindmap.fileprovider/images/"
                + new File(before.getImagePath()).getName()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        menu(edit, R.id.content_button, 0);
        done(accept(edit), Activity.RESULT_OK);
        assertEquals("", stored(food()).getImagePath());
        assertEquals("", stored(food()).getThumbnailPath());
        assertTrue(store.getDeleteImagePaths().contains(before.getImagePath()));
        assertTrue(store.getDeleteImagePaths().contains(before.getThumbnailPath()));
        // Undo brings the image back and takes its files off the deletion queue.
        shadowOf(screen).clickMenuItem(R.id.action_undo);
        assertEquals(before.getImagePath(), stored(food()).getImagePath());
        assertFalse(store.getDeleteImagePaths().contains(before.getImagePath()));
        assertFalse(store.getDeleteImagePaths().contains(before.getThumbnailPath()));
    }

    /**
     * The colour picker opens in the bottom sheet; applying to children changes Food and Pizza in
     * a single undo step.
     */
    @Test
    public void swatchSetsTheColourAndApplyToChildrenIsOneUndoStep() throws Exception {
        EditActivity edit = edit(food()).get();
        edit.findViewById(R.id.color_picker_button).performClick();
        ColorPickerView picker = (ColorPickerView) sheetView(edit);
        View grid = picker.getChildAt(0);
        // A tap before the grid's first layout has run picks nothing.
        tapAt(grid, 10, 10);
        later(500);
        // The picker opens on the node's colour (index 0 is the sixth swatch).
        assertEquals(5, ((ColorGridView) grid).getSelected());
        // Second swatch of the first row: colour index 7.
        tapAt(grid, grid.getWidth() * 1.5f / 9, grid.getHeight() * 0.5f / 4);
        picker.recursiveRow.performClick();
        done(accept(edit), Activity.RESULT_OK);
        MindMapNode node = stored(food());
        assertEquals(7, node.getColor());
        assertEquals(7, ((MindMapNode) node.children.get(0)).getColor());

        shadowOf(screen).clickMenuItem(R.id.action_undo);
        node = stored(food());
        assertEquals(0, node.getColor());
        assertEquals(0, ((MindMapNode) node.children.get(0)).getColor());
        // One undo reverted both nodes, leaving nothing else to undo.
        assertFalse(map.canUndo());
    }

    @Test
    public void dominantImageColourBecomesTheRevealColour() throws Exception {
        EditActivity edit = edit(food()).get();
        menu(edit, R.id.type_button, 1);
        pickFromGallery(edit, image(400, 300, Color.rgb(30, 160, 40)));
        // The editor returns the reveal colour in its result Intent as keyRevealColor.
        int reveal = shadowOf(accept(edit)).getResultIntent().getIntExtra("keyRevealColor", 0);
        // Palette's dominant green, made deeper by ColorUtils.lighten.
        assertTrue(Color.green(reveal) > 100 && Color.red(reveal) < 60 && Color.blue(reveal) < 60);
        done(edit, Activity.RESULT_OK);
        // The screen applies that colour to the node's renderer after it receives the result.
        assertEquals(reveal, food().getRenderer().getColor());
    }

    /**
     * Each failing source shows its toast and changes nothing; an accept with no changes reports
     * RESULT_CANCELED.
     */
    @Test
    public void checkedMistakesKeepTheirAnswers() throws Exception {
        EditActivity edit = edit(food()).get();
        menu(edit, R.id.type_button, 1);
        // Content item 3 is the gallery and item 2 the camera; with no app registered for either,
        // only a toast appears.
        menu(edit, R.id.content_button, 3);
        assertEquals(app.getString(R.string.toast_no_gallery_app), ShadowToast.getTextOfLatestToast());
        menu(edit, R.id.content_button, 2);
        assertEquals(app.getString(R.string.toast_no_camera), ShadowToast.getTextOfLatestToast());
        // With the camera feature present but no app for ACTION_IMAGE_CAPTURE, the message
        // changes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        menu(edit, R.id.content_button, 2);
        assertEquals(app.getString(R.string.toast_no_camera_app), ShadowToast.getTextOfLatestToast());

        // A picked file that is missing, or is no image, leaves the node without one.
        File text = new File(app.getCacheDir(), "note.png");
        java.nio.file.Files.write(text.toPath(), "no image".getBytes());
        pickFromGallery(edit, Uri.fromFile(new File(app.getCacheDir(), "missing.png")));
        pickFromGallery(edit, Uri.fromFile(text));
        assertEquals("", edit.getNodeData().getImagePath());
        menu(edit, R.id.content_button, 1);
        assertEquals(app.getString(R.string.toast_no_image), ShadowToast.getTextOfLatestToast());
        menu(edit, R.id.content_button, 0);
        assertEquals(app.getString(R.string.toast_no_image), ShadowToast.getTextOfLatestToast());

        // Nothing changed: the result is RESULT_CANCELED and the map gets no undo step.
        edit = edit(food()).get();
        done(accept(edit), Activity.RESULT_CANCELED);
        assertFalse(map.canUndo());
    }

    /**
     * An edit in progress survives recreation, and a camera result that arrives after a recreation
     * still fills the image node and keeps the same bitmap through a further recreation.
     */
    @Test
    public void rotationKeepsTheEditsInProgress() throws Exception {
        edit(food());
        type(editor.get(), "Dinner", "");
        editor.recreate();
        assertEquals("Dinner", ((EditText) editor.get().findViewById(R.id.node_name_edit_text)).getText().toString());

        // Rotated while the camera app is in front: the photo still lands in the image node.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        handles(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        menu(editor.get(), R.id.type_button, 1);
        menu(editor.get(), R.id.content_button, 2);
        Uri out = shadowOf(editor.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        editor.recreate();
        write(new File(app.getCacheDir(), out.getPath()), 300, 200, RED, Bitmap.CompressFormat.JPEG);
        // The result goes to the recreated activity with request code 1 and an empty Intent, since
        // the camera only writes the file.
        shadowOf(editor.get()).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        later(100);
        Bitmap shown = ((ThumbnailFragment) content(editor.get()).getChildFragmentManager()
                .findFragmentByTag("imageHolder")).getImage();
        editor.recreate();
        assertTrue(content(editor.get()) instanceof ImageFragment);
        // The same bitmap instance is kept across recreation rather than being decoded again.
        assertSame(shown, ((android.graphics.drawable.BitmapDrawable) ((ImageFragment) content(editor.get()))
                .imageView.getDrawable()).getBitmap());
        done(accept(editor.get()), Activity.RESULT_OK);
        assertEquals(1, stored(food()).getType());
        assertEquals(300, ImageFileManager.getInstance(app).decodeFilePath(stored(food()).getImagePath()).getWidth());
    }

    /**
     * On sw600dp screens there is no bottom sheet; the type menu opens in a PopupWindow that
     * closes after a choice.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletMenusOpenInPopupsThatCloseOnAChoice() throws Exception {
        EditActivity edit = edit(food()).get();
        assertNull(edit.findViewById(R.id.bottom_sheet_container));
        edit.findViewById(R.id.type_button).performClick();
        later(500);
        PopupWindow popup = edit.bottomMenuFragment.popupWindow;
        ((TypeListAdapter) popup.getContentView()).findHolderByItemId(1).getItemView().performClick();
        later(500);
        assertFalse(popup.isShowing());
        assertTrue(content(edit) instanceof ImageFragment);
        done(accept(edit), Activity.RESULT_OK);
        assertEquals(1, stored(food()).getType());
    }

    // The rules the jobs rest on.

    @Test
    public void imagesAreDownsampledToTheQualityPreference() throws Exception {
        NodeImageHelper.ImageResult result = new NodeImageHelper.ImageResult();
        MindMapNodeData data = MindMapNodeData.createEmpty();
        // Default quality 1: a 512 px box; 1024 px halves, a 4096x256 strip halves to stay under twice the box's pixels.
        NodeImageHelper.loadNodeImage(data, image(1024, 1024, RED), app, result);
        assertEquals(512, result.getImage().getWidth());
        // 4096 x 256 is 1048576 px, over 2 x 512 x 512 = 524288; one halving gives 2048 x 128 =
        // 262144, which is under the limit.
        NodeImageHelper.loadNodeImage(data, image(4096, 256, RED), app, result);
        assertEquals(2048, result.getImage().getWidth());
        // 300 x 200 fits inside the box and is not scaled.
        NodeImageHelper.loadNodeImage(data, image(300, 200, RED), app, result);
        assertEquals(300, result.getImage().getWidth());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_image_quality_key), "2").commit();
        // Quality "2" widens the box to 1024 px, so 1024 is kept.
        NodeImageHelper.loadNodeImage(data, image(1024, 1024, RED), app, result);
        assertEquals(1024, result.getImage().getWidth());

        // The circle thumbnail is the centre square of the image.
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Canvas middle = new Canvas(wide);
        middle.clipRect(100, 0, 200, 100);
        middle.drawColor(RED);
        Bitmap circle = CircleThumbnailMaker.getInstance().createCircleThumbnail(wide, 150);
        // (10, 75) is near the circle's left edge; it is red only if the thumbnail's left side
        // starts at x = 100 of the source, which is the centre square.
        assertClose(RED, circle.getPixel(10, 75));
    }

    /**
     * Files picked during a cancelled edit are queued for deletion; a stored image removed during
     * a cancelled edit is kept and not queued.
     */
    @Test
    public void cancelledImageEditsQueueOnlyThePickedFilesForDeletion() throws Exception {
        EditActivity edit = edit(food()).get();
        menu(edit, R.id.type_button, 1);
        pickFromGallery(edit, image(400, 400, RED));
        String picked = edit.getNodeData().getImagePath();
        edit.onBackPressed();
        done(edit, Activity.RESULT_CANCELED);
        assertEquals("", stored(food()).getImagePath());
        assertTrue(store.getDeleteImagePaths().contains(picked));

        edit = edit(food()).get();
        menu(edit, R.id.type_button, 1);
        pickFromGallery(edit, image(400, 400, RED));
        done(accept(edit), Activity.RESULT_OK);
        String kept = stored(food()).getImagePath();
        assertFalse(store.getDeleteImagePaths().contains(kept));
        // Deleting it and cancelling keeps it.
        edit = edit(food()).get();
        menu(edit, R.id.content_button, 0);
        edit.onBackPressed();
        done(edit, Activity.RESULT_CANCELED);
        assertEquals(kept, stored(food()).getImagePath());
        assertFalse(store.getDeleteImagePaths().contains(kept));
    }

    // Helpers.

    private MindMapController load() {
        // A fresh controller over the store rather than the screen's, so its nodes show only what
        // was saved.
        return new MindMapController(ImageFileManager.getInstance(app), info, store, null, new Theme.DefaultTheme(app));
    }

    /** The node as MindMapStore stores it. */
    private MindMapNode stored(MindMapNode node) {
        // Nodes are matched by tag between the live map and the reloaded one.
        return load().findNodeById(node.getTag());
    }

    private MindMapNode food() {
        // The first child of the live root, which is Food.
        return (MindMapNode) map.getRoot().children.get(0);
    }

    /** Double taps the node on the map; the screen starts EditActivity for a result, started here with that Intent. */
    private ActivityController<EditActivity> edit(MindMapNode node) throws InterruptedException {
        // Node movement finishes first, so the double tap lands on the node's settled position.
        frame();
        MapScreenTest.doubleTap(view, node);
        // The bubble grows before the editor opens; its RenderNodeAnimator does not run under native
        // graphics in Robolectric, so its end is delivered as the animation would deliver it.
        ((CircularBubbleRevealerFragment.AnimationFinishedListener) ReflectionHelpers.getField(
                screen.getSupportFragmentManager().findFragmentById(R.id.reveal_fragment), "listener"))
                .onAnimationFinished(true);
        // The reveal listener is what makes the screen start the editor; the started Intent is
        // kept for done.
        request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), request.intent.getComponent().getClassName());
        editor = Robolectric.buildActivity(EditActivity.class, request.intent).setup();
        return editor;
    }

    private static EditActivity accept(EditActivity edit) {
        // Taps the toolbar accept action; the editor decides the result code.
        shadowOf(edit).clickMenuItem(R.id.action_accept);
        return edit;
    }

    /** The editor has finished with this result; the map screen receives it. */
    private void done(EditActivity edit, int resultCode) {
        // The map screen receives the editor's result Intent as onActivityResult would deliver it,
        // then gets time to apply it.
        assertTrue(edit.isFinishing());
        assertEquals(resultCode, shadowOf(edit).getResultCode());
        shadowOf(screen).receiveResult(request.intent, resultCode, shadowOf(edit).getResultIntent());
        later(500);
    }

    private static void type(EditActivity edit, String title, String note) {
        ((EditText) edit.findViewById(R.id.node_name_edit_text)).setText(title);
        ((EditText) edit.findViewById(R.id.node_note_edit_text)).setText(note);
    }

    private static android.support.v4.app.Fragment content(EditActivity edit) {
        return edit.getSupportFragmentManager().findFragmentById(R.id.fragment_content_layout);
    }

    /** The view shown in the bottom sheet (phones). */
    private static View sheetView(EditActivity edit) {
        ViewGroup sheet = (ViewGroup) edit.findViewById(R.id.bottom_sheet_container);
        // The menu is added as the sheet's last child.
        return sheet.getChildAt(sheet.getChildCount() - 1);
    }

    /** Opens the toolbar button's menu and taps the item with that id. */
    private static void menu(EditActivity edit, int button, int item) {
        // Menus animate in and out; the 500 ms waits let them settle before and after the tap.
        edit.findViewById(button).performClick();
        later(500);
        ((TypeListAdapter) sheetView(edit)).findHolderByItemId(item).getItemView().performClick();
        later(500);
    }

    private void handles(Intent intent) {
        // A fake resolver entry, so the editor finds an app for the Intent and starts it instead
        // of showing a toast.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.other";
        app.activityInfo.name = "Other";
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The gallery app answers the editor's ACTION_PICK with this image. */
    private void pickFromGallery(EditActivity edit, Uri picked) {
        handles(new Intent(Intent.ACTION_PICK).setType("image/*"));
        menu(edit, R.id.content_button, 3);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The editor is paused while the gallery is in front, so the result arrives between pause
        // and resume, as it does on a device.
        editor.pause();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        editor.resume();
        later(100);
    }

    private Uri image(int width, int height, int color) throws Exception {
        // The size is part of the file name, so images of different sizes do not share a file.
        File file = new File(app.getCacheDir(), "picked" + width + "x" + height + ".png");
        write(file, width, height, color, Bitmap.CompressFormat.PNG);
        return Uri.fromFile(file);
    }

    private static void write(File file, int width, int height, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality of 95 only matters for JPEG; PNG ignores it.
            bitmap.compress(format, 95, out);
        }
    }

    /** The map screen's picture at the node's centre. */
    private int drawn(MindMapNode node) throws InterruptedException {
        Bitmap shot = frame();
        int[] at = view.toScreenCoords(node);
        return shot.getPixel(at[0], at[1]);
    }

    /** Lets the nodes glide to their places (AnimationLoop's thread) and draws the map once. */
    private Bitmap frame() throws InterruptedException {
        // Waits for the animation thread to end, then draws the view into an offscreen bitmap of
        // the view's size.
        Thread frames = ReflectionHelpers.getField(map.getAnimationLoop(), "thread");
        if (frames != null) frames.join();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private static void assertClose(int expected, int actual) {
        // Each channel may differ by up to 11 to allow for JPEG and scaling losses; on failure the
        // actual colour is printed in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    private static void tapAt(View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point make a tap, not a long press.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        later(150);
    }

    private static void later(long ms) {
        // Advances the paused main looper's clock, running everything that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
