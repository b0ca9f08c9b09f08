package com.belriria.dachr.mindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNodeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MapInfo info;
    private MindMapController map;

    @Before
    public void openMap() throws Exception {
        // ImageFileManager is a process singleton: drop the one made with an earlier test's folders.
        Field f = ImageFileManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        info = MapApplication.getMapStore(app).createMapFromTemplate(new Theme.DefaultTheme(app), "Map", -1);
        map = load();
        map.selectItem(map.getRoot());
        map.dispatchAction(1, null);
        map.selectItem(map.getFocused());
        map.dispatchAction(1, null);
    }

    private MindMapController load() {
        MindMapController c = new MindMapController(ImageFileManager.getInstance(app), info,
                MapApplication.getMapStore(app), null, new Theme.DefaultTheme(app));
        c.setDataListener(() -> { });
        c.setStateListener(state -> { });
        return c;
    }

    private ActivityController<EditActivity> startEditor(MindMapNode node) {
        map.selectItem(node);
        map.setFocused(node);
        Intent intent = new Intent(app, EditActivity.class);
        intent.putExtra("keyDataPackage", MindMapNodeData.fromNode(node));
        intent.putExtra("hasChildren", node.hasChildren());
        return Robolectric.buildActivity(EditActivity.class, intent).setup();
    }

    private Intent accept(EditActivity edit) {
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept));
        assertTrue(edit.isFinishing());
        Intent result = shadowOf(edit).getResultIntent();
        if (shadowOf(edit).getResultCode() == Activity.RESULT_OK) map.dispatchAction(0, result);
        return result;
    }

    private MindMapNode stored(MindMapNode node) {
        return load().findNodeById(node.getTag());
    }

    private MindMapNode child() {
        return (MindMapNode) map.getRoot().children.get(0);
    }

    @Test
    public void titleAndNote() {
        MindMapNode node = child();
        EditActivity edit = startEditor(node).get();
        ((EditText) edit.findViewById(R.id.node_name_edit_text)).setText("New title");
        ((EditText) edit.findViewById(R.id.node_note_edit_text)).setText("A note");
        accept(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("New title", stored(node).getTitle());
        assertEquals("A note", stored(node).getNote());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The open menu's view in the bottom sheet (phones). */
    private android.view.ViewGroup sheet(EditActivity edit) {
        return (android.view.ViewGroup) edit.findViewById(R.id.bottom_sheet_container);
    }

    @Test
    public void nodeType() {
        MindMapNode node = child();
        ActivityController<EditActivity> c = startEditor(node);
        EditActivity edit = c.get();
        edit.findViewById(R.id.type_button).performClick();
        idle();
        android.view.ViewGroup s = sheet(edit);
        System.out.println("SHEET " + s.getChildCount() + " " + s.getChildAt(s.getChildCount()-1));
        TypeListAdapter menu = (TypeListAdapter) s.getChildAt(s.getChildCount()-1);
        menu.findHolderByItemId(1).getItemView().performClick();
        idle();
        System.out.println("FRAG " + edit.getSupportFragmentManager().findFragmentById(R.id.fragment_content_layout));
        accept(edit);
        System.out.println("RENDERER " + node.getRenderer() + " stored " + stored(node).getRenderer());
    }

    private android.net.Uri image(int width, int height, int color) throws Exception {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.File f = new java.io.File(app.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return android.net.Uri.fromFile(f);
    }

    private void openMenu(EditActivity edit, int button, int item) {
        edit.findViewById(button).performClick();
        idle();
        android.view.ViewGroup s = sheet(edit);
        ((TypeListAdapter) s.getChildAt(s.getChildCount() - 1)).findHolderByItemId(item).getItemView().performClick();
        idle();
    }

    @Test
    public void gallery() throws Exception {
        MindMapNode node = child();
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "gallery";
        ri.activityInfo.name = "Gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, ri);
        EditActivity edit = startEditor(node).get();
        openMenu(edit, R.id.type_button, 1);
        openMenu(edit, R.id.content_button, 3);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        System.out.println("STARTED " + started.intent + " " + started.requestCode);
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(image(2000, 1500, 0xFFE53935)));
        idle();
        ImageFragment f = (ImageFragment) edit.getSupportFragmentManager().findFragmentByTag("imageFragment");
        System.out.println("DRAWABLE " + f.imageView.getDrawable() + " " + edit.getNodeData().getImagePath() + " " + edit.getNodeData().getImageName() + " reveal " + Integer.toHexString(edit.revealColor));
        Intent result = accept(edit);
        System.out.println("RESULT " + result.getExtras());
        MindMapNode s = stored(node);
        System.out.println("STORED " + s.getImagePath() + " " + s.getKey() + " " + s.getRenderer());
        android.graphics.Bitmap img = android.graphics.BitmapFactory.decodeFile(s.getImagePath());
        android.graphics.Bitmap th = android.graphics.BitmapFactory.decodeFile(s.getKey());
        System.out.println("SIZES " + img.getWidth() + "x" + img.getHeight() + " " + th.getWidth() + " " + Integer.toHexString(th.getPixel(0,0)) + " " + Integer.toHexString(th.getPixel(75,75)));
    }

    private void answers(String action, String type) {
        Intent i = new Intent(action);
        if (type != null) i.setType(type);
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "other.app";
        ri.activityInfo.name = "Other";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, ri);
    }

    @Test
    public void camera() throws Exception {
        MindMapNode node = child();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        answers(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null);
        EditActivity edit = startEditor(node).get();
        openMenu(edit, R.id.type_button, 1);
        openMenu(edit, R.id.content_button, 2);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        android.net.Uri out = started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        System.out.println("CAM " + out + " " + edit.cameraFile);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF1E88E5);
        try (java.io.OutputStream o = new java.io.FileOutputStream(new java.io.File(app.getCacheDir(), out.getPath()))) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle();
        System.out.println("CAMDONE " + edit.getNodeData().getImagePath() + " temp exists " + edit.cameraFile.exists());
        accept(edit);
        // share
        EditActivity e2 = startEditor(node).get();
        idle();
        ImageFragment f = (ImageFragment) e2.getSupportFragmentManager().findFragmentByTag("imageFragment");
        System.out.println("LOADED " + f.imageView.getDrawable());
        openMenu(e2, R.id.content_button, 1);
        Intent chooser = shadowOf(e2).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println("SHARE " + chooser + " " + send + " " + stream);

        openMenu(e2, R.id.content_button, 0);
        System.out.println("DELETED " + e2.getNodeData().getImagePath() + " drawable " + f.imageView.getDrawable());
        accept(e2);
        System.out.println("STORED " + stored(node).getImagePath() + "|" + stored(node).getKey() + " queue " + MapApplication.getMapStore(app).getDeleteImagePaths());
    }

    @Test
    public void colour() throws Exception {
        MindMapNode node = child();
        EditActivity edit = startEditor(node).get();
        edit.findViewById(R.id.color_picker_button).performClick();
        idle();
        android.view.ViewGroup s = sheet(edit);
        ColorPickerView picker = (ColorPickerView) s.getChildAt(s.getChildCount() - 1);
        View grid = picker.getChildAt(0);
        System.out.println("GRID " + grid + " " + grid.getWidth() + "x" + grid.getHeight() + " row " + picker.recursiveRow.getVisibility());
        long t = android.os.SystemClock.uptimeMillis();
        float x = grid.getWidth() * 1.5f / 9, y = grid.getHeight() * 0.5f / 4;
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        picker.recursiveRow.performClick();
        System.out.println("COLOR " + edit.getNodeData().getColor() + " rec " + edit.recursiveType);
        accept(edit);
        MindMapNode st = stored(node);
        System.out.println("STORED " + st.getColor() + " child " + ((MindMapNode) st.children.get(0)).getColor() + " canUndo " + map.canUndo());
        map.undo();
        st = stored(node);
        System.out.println("UNDONE " + st.getColor() + " child " + ((MindMapNode) st.children.get(0)).getColor());
    }

    @Test
    public void rotation() throws Exception {
        MindMapNode node = child();
        ActivityController<EditActivity> c = startEditor(node);
        ((EditText) c.get().findViewById(R.id.node_name_edit_text)).setText("Typed");
        c.get().findViewById(R.id.color_picker_button).performClick();
        idle();
        c.recreate();
        idle();
        EditActivity edit = c.get();
        System.out.println("AFTER " + ((EditText) edit.findViewById(R.id.node_name_edit_text)).getText() + " sheet " + sheet(edit).getChildCount());
        accept(edit);
        System.out.println("STORED " + stored(node).getTitle());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void tablet() throws Exception {
        MindMapNode node = child();
        EditActivity edit = startEditor(node).get();
        edit.findViewById(R.id.type_button).performClick();
        idle();
        android.widget.PopupWindow pw = edit.bottomMenuFragment.popupWindow;
        System.out.println("POPUP " + pw + " showing " + (pw != null && pw.isShowing()) + " " + (pw == null ? null : pw.getContentView()));
        TypeListAdapter menu = (TypeListAdapter) pw.getContentView();
        menu.findHolderByItemId(1).getItemView().performClick();
        idle();
        System.out.println("FRAG " + edit.getSupportFragmentManager().findFragmentById(R.id.fragment_content_layout) + " showing " + pw.isShowing());
        edit.findViewById(R.id.type_button).performClick();
        idle();
        pw = edit.bottomMenuFragment.popupWindow;
        menu = (TypeListAdapter) pw.getContentView();
        menu.findHolderByItemId(0).getItemView().performClick();
        idle();
        edit.findViewById(R.id.color_picker_button).performClick();
        idle();
        pw = edit.bottomMenuFragment.popupWindow;
        ColorPickerView picker = (ColorPickerView) pw.getContentView();
        View grid = picker.getChildAt(0);
        System.out.println("GRID " + grid.getWidth() + "x" + grid.getHeight() + " showing " + pw.isShowing());
        long t = android.os.SystemClock.uptimeMillis();
        float x = grid.getWidth() * 1.5f / 9, y = grid.getHeight() * 0.5f / 4;
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        System.out.println("COLOR " + edit.getNodeData().getColor());
    }

    @Test
    public void unreadable() throws Exception {
        MindMapNode node = child();
        answers(Intent.ACTION_PICK, "image/*");
        EditActivity edit = startEditor(node).get();
        openMenu(edit, R.id.type_button, 1);
        openMenu(edit, R.id.content_button, 3);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new java.io.File(app.getCacheDir(), "missing.png"))));
        idle();
        System.out.println("MISSING path=" + edit.getNodeData().getImagePath() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        java.io.File txt = new java.io.File(app.getCacheDir(), "note.png");
        java.nio.file.Files.write(txt.toPath(), "not an image".getBytes());
        edit.onResume();
        openMenu(edit, R.id.content_button, 3);
        started = shadowOf(edit).getNextStartedActivityForResult();
        System.out.println("STARTED2 " + started);
        try {
            shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(txt)));
            idle();
            System.out.println("GARBAGE path=" + edit.getNodeData().getImagePath() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } catch (Throwable t) { System.out.println("GARBAGE threw " + t); }
    }
}
