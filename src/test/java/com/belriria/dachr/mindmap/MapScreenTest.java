/*
 * Robolectric tests that write maps straight into the app's MindMapStore, open MapSurfaceActivity
 * on them and drive it with synthetic touch events, button clicks and menu clicks. Each check
 * looks at the live controller or at a fresh copy reloaded from the store. Maps are written as
 * bracket specs: parse builds nodes from a spec and signature writes a tree back, so one string
 * compares a whole tree. bind must run after every activity start or recreate, because the tap,
 * click and menu helpers all read the activity, controller and view it caches. The touch helpers
 * first wait for the node animation thread, then advance the main looper's clock so delayed
 * gesture handling runs.
 */
package com.belriria.dachr.mindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** The map screen's jobs, driven through MapSurfaceActivity as MapListFragment.openMap starts it. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store comes from MapApplication, so maps seeded here are the ones the activities list
     * and open.
     */
    private final MindMapStore store = MapApplication.getMapStore(app);
    /**
     * These three are set by bind after each start or recreate, and every helper below acts on
     * them.
     */
    private MapSurfaceActivity activity;
    private MindMapController map;
    private MapView view;

    @After
    public void dropClipboardAndEndFrames() throws InterruptedException {
        // The copy button puts a live node into this static field. Clearing it keeps one test's
        // clipboard from reaching the next.
        MainActivity.clipboardMap = null;
        // The map's frame thread posts to the main looper; left running, it can stall the next test's first layout.
        if (map != null) settle();
    }

    @Test
    public void homeListTapOpensTheStoredMapLaidOutOnRings() throws Exception {
        seed("Trip[Food[Pizza],Hotel,Train]");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Runs the work the home screen posts while loading, so the list has its rows before the
        // text search.
        idle();
        ImportExportTest.row(ImportExportTest.findText(home.findViewById(R.id.map_list), "Trip")).performClick();
        // The intent the home screen itself built for the tap. The map screen is started with it,
        // not with one made by open.
        Intent opened = shadowOf(home).getNextStartedActivity();
        bind(Robolectric.buildActivity(MapSurfaceActivity.class, opened).setup());

        assertEquals("Trip", activity.getSupportActionBar().getTitle());
        assertEquals("Trip[Food[Pizza],Hotel,Train]", signature(map.getRoot()));
        // Branches sit on ring 1 (radius 700), their children on ring 2, right side first.
        MindMapNode food = child(0);
        // hypot gives the node's distance from the root at the origin. For example, a target of
        // (700, 0) gives exactly 700.
        assertEquals(700, Math.hypot(food.getTargetX(), food.getTargetY()), 1);
        assertEquals(1400, Math.hypot(((MindMapNode) food.children.get(0)).getTargetX(),
                ((MindMapNode) food.children.get(0)).getTargetY()), 1);
        assertTrue(food.getTargetX() > 0 && child(2).getTargetX() < 0);
        // The asserted width, 2800, is twice the ring-2 radius of 1400.
        assertEquals(2800, map.layoutBounds(new android.graphics.Rect()).width());
    }

    @Test
    public void dragPansAndPinchZooms() {
        open(seed("Trip[Food]"));
        float zoom = view.getCamZoom();
        long t = SystemClock.uptimeMillis();
        // The finger moves from (100,100) to (160,140), a screen delta of 60 by 40. The camera
        // translation is expected to be that delta divided by the zoom.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 130, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 160, 140, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 160, 140, 0));
        assertEquals(60 / zoom, view.getCamTranslationX(), 1);
        assertEquals(40 / zoom, view.getCamTranslationY(), 1);

        // The spans run 200, 200, 300, 400. The expected factor 4/3 is the ratio of the last
        // move's span to the one before it (400 / 300), not of the whole 200-to-400 spread.
        pinch(200, 400);
        assertEquals(zoom * 4 / 3, view.getCamZoom(), zoom * 0.01);
    }

    @Test
    public void tapSelectsAndDeselectsAndTheToolbarFollows() throws Exception {
        open(seed("Trip[Food,Hotel]"));
        View bar = activity.findViewById(R.id.toolbar_base);
        // With nothing selected the node toolbar is hidden.
        assertEquals(View.INVISIBLE, bar.getVisibility());

        tap(child(0));
        assertSame(child(0), map.getSelected());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With the first child selected, up shows at the lower alpha 97 and down at full 255.
        // Selecting the last child swaps them.
        assertEquals(97, alpha(R.id.up_button));
        assertEquals(255, alpha(R.id.down_button));
        tap(child(1));
        assertEquals(255, alpha(R.id.up_button));
        assertEquals(97, alpha(R.id.down_button));

        // A point in the view's corner hits no node, so the tap clears the selection and disables
        // the add button.
        tapAt(5, 5);
        assertNull(map.getSelected());
        assertFalse(activity.findViewById(R.id.add_button).isEnabled());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void addMoveAndDeleteNodesAreStored() throws Exception {
        MapInfo info = seed("Trip[Food,Hotel]");
        open(info);
        tap(child(0));
        click(R.id.add_button);
        // Food[] means Food now has one child with an empty title: signature writes an untitled
        // child as nothing between the brackets.
        assertEquals("Trip[Food[],Hotel]", stored(info));
        // Selection stays on Food, so down moves it after Hotel and up moves it back. Remove then
        // deletes Food together with its new child.
        click(R.id.down_button);
        assertEquals("Trip[Hotel,Food[]]", stored(info));
        click(R.id.up_button);
        assertEquals("Trip[Food[],Hotel]", stored(info));
        click(R.id.remove_button);
        assertEquals("Trip[Hotel]", stored(info));
    }

    @Test
    public void doubleTapEditsTheNodeAndTheResultIsStored() throws Exception {
        MapInfo info = seed("Trip[Food[Pizza]]");
        open(info);
        ShadowActivity.IntentForResult request = edit(child(0));
        assertEquals(EditActivity.class.getName(), request.intent.getComponent().getClassName());
        // hasChildren is true because Food holds Pizza.
        assertTrue(request.intent.getBooleanExtra("hasChildren", false));
        MindMapNodeData data = request.intent.getParcelableExtra("keyDataPackage");
        assertEquals("Food", data.getTitle());

        data.setTitle("Dinner");
        data.setNote("at eight");
        // Only the title and note change; Pizza stays under the renamed node in the reloaded map.
        answer(request, data);
        assertEquals("Trip[Dinner[Pizza]]", stored(info));
        assertEquals("at eight", ((MindMapNode) load(info).getRoot().children.get(0)).getNote());
    }

    @Test
    public void toolbarUndoAndRedoWalkTheHistory() throws Exception {
        MapInfo info = seed("Trip[Food,Hotel]");
        open(info);
        // A freshly opened map has no history, so both menu items start disabled.
        assertFalse(menuEnabled(R.id.action_undo) || menuEnabled(R.id.action_redo));
        MindMapNodeData data = MindMapNodeData.fromNode(child(0));
        data.setTitle("Dinner");
        // The edit, add and move all act on the edited node without another tap. After the move,
        // child(0) is Hotel, so the remove drops Hotel and leaves Trip[Dinner[]].
        answer(edit(child(0)), data);
        click(R.id.add_button);
        click(R.id.down_button);
        tap(child(0));
        click(R.id.remove_button);
        String[] steps = {"Trip[Food,Hotel]", "Trip[Dinner,Hotel]", "Trip[Dinner[],Hotel]",
                "Trip[Hotel,Dinner[]]", "Trip[Dinner[]]"};
        assertEquals(steps[4], stored(info));
        assertTrue(menuEnabled(R.id.action_undo));

        // Each undo must restore the stored tree one step back, from steps[3] down to the original
        // steps[0].
        for (int i = 3; i >= 0; i--) {
            shadowOf(activity).clickMenuItem(R.id.action_undo);
            assertEquals(steps[i], stored(info));
        }
        assertFalse(menuEnabled(R.id.action_undo));
        assertTrue(menuEnabled(R.id.action_redo));
        // Redo replays the same steps forward, from index 1 to 4, after which nothing is left to
        // redo.
        for (int i = 1; i <= 4; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_redo);
            assertEquals(steps[i], stored(info));
        }
        assertFalse(menuEnabled(R.id.action_redo));
    }

    @Test
    public void longPressCopyCutAndPasteBranches() throws Exception {
        MapInfo info = seed("Trip[Food[Pizza],Hotel]");
        open(info);
        // The copy, cut and paste buttons share a grandparent; that bar is what the long press
        // shows.
        View bar = (View) activity.findViewById(R.id.copy_button).getParent().getParent();
        longPress(child(0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.copy_button).performClick();
        // Copy stores the node itself, not a copy, so assertSame holds.
        assertSame(child(0), MainActivity.clipboardMap);
        // Once the clipboard holds something, paste shows at full alpha.
        assertEquals(255, ((ImageButton) bar.findViewById(R.id.paste_button)).getImageAlpha());

        longPress(child(1));
        bar.findViewById(R.id.paste_button).performClick();
        // Pasting under Hotel puts a Food[Pizza] subtree there while the original stays in place.
        assertEquals("Trip[Food[Pizza],Hotel[Food[Pizza]]]", stored(info));
        longPress(child(0));
        bar.findViewById(R.id.cut_button).performClick();
        assertEquals("Trip[Hotel[Food[Pizza]]]", stored(info));
        // Two undos reverse the cut and then the paste, in that order.
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        assertEquals("Trip[Food[Pizza],Hotel[Food[Pizza]]]", stored(info));
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        assertEquals("Trip[Food[Pizza],Hotel]", stored(info));
    }

    @Test
    public void leavingTheMapStoresItsThumbnailForTheGridTile() throws Exception {
        ActivityController<MapSurfaceActivity> screen = open(seed("Trip[Food]"));
        activity.finish();
        // Driving the lifecycle to destroy lets the screen write its thumbnail on the way out. The
        // seeded map is the only one, so firstElement finds it.
        screen.pause().stop().destroy();
        String thumbnail = store.loadMaps(-1, 0, null).firstElement().getThumbnailPath();
        assertTrue(new File(thumbnail).exists());

        // Runs AsyncTasks inline, so the home tile's picture is set while setup returns rather
        // than on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertTrue(((ImageView) home.findViewById(R.id.map_thumbnail)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theThumbnailRingsTheSelectedImageNodeAtItsEdge() throws Exception {
        ActivityController<MapSurfaceActivity> screen = open(seedImages(""));
        tap(child(0));
        activity.finish();
        screen.pause();
        // The seeded image node has an empty path, so it shows no picture. The pixel check looks
        // only at the ring drawn for the selection.
        Bitmap tile = ImageFileManager.getInstance(app).decodeFilePath(store.loadMaps(-1, 0, null).firstElement().getThumbnailPath());
        // Drawn at 500 / (layout width + 750): the 300-unit icon's ring lies 150 units from its centre.
        float scale = 500f / (map.layoutBounds(new Rect()).width() + 750);
        int x = (int) (tile.getWidth() / 2 + (child(0).getStartX() + 150) * scale + 5);
        int y = (int) (tile.getHeight() / 2 + child(0).getStartY() * scale);
        assertTrue(Integer.toHexString(tile.getPixel(x, y)), Color.red(tile.getPixel(x, y)) < 200);
    }

    @Test
    public void rotationKeepsMapSelectionAndHistory() throws Exception {
        MapInfo info = seed("Trip[Food,Hotel]");
        ActivityController<MapSurfaceActivity> screen = open(info);
        MindMapController before = map;
        tap(child(1));
        click(R.id.add_button);
        // recreate runs the full destroy-and-create cycle; bind then picks up the new activity,
        // view and controller.
        screen.recreate();
        bind(screen);

        // The controller survives recreation as the same object, along with its selection and undo
        // history.
        assertSame(before, map);
        assertSame(child(1), map.getSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_base).getVisibility());
        assertTrue(menuEnabled(R.id.action_undo));
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        assertEquals("Trip[Food,Hotel]", stored(info));
    }

    // The rules the jobs rest on.

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageNodesGetTheirPicturesWhenAnEarlierOneIsMissing() throws Exception {
        File png = new File(app.getCacheDir(), "red.png");
        // A solid red 50×50 PNG gives the picture-backed node a fill colour that differs from the
        // theme's.
        Bitmap red = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Image loading goes through AsyncTask, so running it inline makes the colours final once
        // open returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapInfo info = seedImages(png.getPath(), png.getPath());
        // Deletes the file that the stored map names as the first branch's thumbnail, so only the
        // second branch can load its picture.
        new File(((MindMapNode) load(info).getRoot().children.get(0)).getThumbnailPath()).delete();
        open(info);
        // The missing one keeps the theme's colour, the other takes its picture's.
        assertNotEquals(child(0).getFillColor(), child(1).getFillColor());
    }

    @Test
    public void movesStopAtTheEndsAndTheRootIsNotDeleted() throws Exception {
        MapInfo info = seed("Trip[Food,Hotel]");
        open(info);
        tap(child(0));
        // Up on the first child, down on the last child and removing the root must all leave the
        // tree unchanged. canUndo being false shows none of them was recorded either.
        click(R.id.up_button);
        tap(child(1));
        click(R.id.down_button);
        tap(map.getRoot());
        click(R.id.remove_button);
        assertEquals("Trip[Food,Hotel]", stored(info));
        assertFalse(map.canUndo());
    }

    @Test
    public void undoStackRunsEachCommandOnceAndDropsTheOldestAndTheRedoBranch() {
        // With this stack, four performs leave three undoable commands: a falls off the bottom, so
        // the fourth undo fails.
        UndoStack history = new UndoStack(2);
        StringBuilder log = new StringBuilder();
        for (String name : new String[] {"a", "b", "c", "d"}) history.perform(command(name, log));
        assertEquals("+a+b+c+d", log.toString());
        assertTrue(history.undo() && history.undo() && history.undo());
        assertFalse(history.undo());
        assertEquals("+a+b+c+d-d-c-b", log.toString());
        // Redo replays b with >b. Performing e then discards the redo branch of c and d, so undo
        // goes e, then b, and then stops.
        assertTrue(history.redo());
        history.perform(command("e", log));
        assertFalse(history.canRedo());
        assertTrue(history.undo() && history.undo());
        assertFalse(history.canUndo());
        assertEquals("+a+b+c+d-d-c-b>b+e-e-b", log.toString());
    }

    private static Commands.Command command(String name, StringBuilder log) {
        // Each of execute, undo and redo logs its own symbol, so the log shows which path the
        // stack took for every command.
        return new Commands.Command() {
            public void execute() { log.append('+').append(name); }
            public void undo() { log.append('-').append(name); }
            public void redo() { log.append('>').append(name); }
        };
    }

    // Helpers: a stored map is written as "Title[Child,Child[Grandchild]]".

    private MapInfo seed(String spec) {
        // parse starts its shared cursor at 0 and builds the whole tree before it is handed to the
        // store.
        return store.createClipboardMap(app, parse(null, spec, new int[1], new Theme.DefaultTheme(app)), -1);
    }

    /** A map "Trip" whose branches are image nodes showing these files ("" for none). */
    private MapInfo seedImages(String... files) {
        Theme theme = new Theme.DefaultTheme(app);
        MindMapNode root = parse(null, "Trip", new int[1], theme);
        for (String file : files) {
            // Each empty spec gives an untitled branch under root, which is then switched to a
            // BitmapNode renderer showing the file.
            MindMapNode node = parse(root, "", new int[1], theme);
            node.setRenderer(new BitmapNode(null, node));
            node.setImagePath(file);
            node.setThumbnailPath(file);
        }
        return store.createClipboardMap(app, root, -1);
    }

    /**
     * A recursive-descent parser in which at[0] is the cursor shared by every level. For
     * "Trip[Food,Hotel]", the title stops at '['. The loop then steps past '[', parses Food up to
     * ',', steps past ',' and parses Hotel up to ']'. Finally at[0]++ skips the ']'. A spec needs
     * a closing ']' for every '['; otherwise charAt runs past the end and throws.
     */
    private static MindMapNode parse(MindMapNode parent, String spec, int[] at, Theme theme) {
        int start = at[0];
        while (at[0] < spec.length() && "[,]".indexOf(spec.charAt(at[0])) < 0) at[0]++;
        MindMapNode node = new MindMapNode(parent, theme);
        MindMapNodeData.createEmpty().applyTo(node);
        node.setTitle(spec.substring(start, at[0]));
        node.setTag(0);
        node.setRenderer(new NodeView(null, node));
        if (at[0] < spec.length() && spec.charAt(at[0]) == '[') {
            // The returned child is dropped here. It reaches node.children through the parent
            // passed to its constructor, which is what signature reads. "[]" still yields one
            // child, with an empty title.
            do { at[0]++; parse(node, spec, at, theme); } while (spec.charAt(at[0]) == ',');
            at[0]++;
        }
        return node;
    }

    private static String signature(MindMapNode node) {
        StringBuilder s = new StringBuilder(node.getTitle());
        for (int i = 0; i < node.children.size(); i++) {
            s.append(i == 0 ? "[" : ",").append(signature((MindMapNode) node.children.get(i)));
        }
        // The closing ']' is added only when hasChildren is true; a leaf is just its title.
        return node.hasChildren() ? s.append(']').toString() : s.toString();
    }

    /** The map as the app loads it from MindMapStore. */
    private MindMapController load(MapInfo info) {
        return new MindMapController(ImageFileManager.getInstance(app), info, store, null, new Theme.DefaultTheme(app));
    }

    private String stored(MapInfo info) {
        // A new controller reads the map from the store every time, so the assertions check what
        // was persisted, not the open screen's memory.
        return signature(load(info).getRoot());
    }

    private ActivityController<MapSurfaceActivity> open(MapInfo info) {
        // The MapInfo travels under the "mmWrapper" extra, and the screen loads its map from that.
        Intent intent = new Intent(app, MapSurfaceActivity.class).putExtra("mmWrapper", info);
        return bind(Robolectric.buildActivity(MapSurfaceActivity.class, intent).setup());
    }

    private ActivityController<MapSurfaceActivity> bind(ActivityController<MapSurfaceActivity> screen) {
        activity = screen.get();
        // The controller is read from the fragment tagged "mindMap", and the map view is the first
        // child of map_container.
        map = ((MindMapFragment) activity.getSupportFragmentManager().findFragmentByTag("mindMap")).getController();
        view = (MapView) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        // Runs the work posted during startup before any test step touches the screen.
        idle();
        return screen;
    }

    private MindMapNode child(int index) {
        return (MindMapNode) map.getRoot().children.get(index);
    }

    private void tap(MindMapNode node) throws InterruptedException {
        // Waiting for the glide to finish makes toScreenCoords give the node's final place, not a
        // point partway through its move.
        settle();
        int[] at = view.toScreenCoords(node);
        tapAt(at[0], at[1]);
    }

    private void tapAt(float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moving the looper clock 400 ms past the up event runs whatever the tap posted with a
        // delay.
        later(400);
    }

    private void longPress(MindMapNode node) throws InterruptedException {
        settle();
        int[] at = view.toScreenCoords(node);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // The finger is held down for a simulated second so delayed long-press handling fires
        // before the up event.
        later(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, at[0], at[1], 0));
        idle();
    }

    /** Double taps the node and lets the bubble grow until EditActivity is started for a result. */
    private ShadowActivity.IntentForResult edit(MindMapNode node) throws InterruptedException {
        settle();
        doubleTap(view, node);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static void doubleTap(MapView view, MindMapNode node) {
        int[] at = view.toScreenCoords(node);
        long t = SystemClock.uptimeMillis();
        // Two 50 ms taps start 150 ms apart on the same point. The 500 ms wait afterwards lets the
        // edit screen be started.
        for (long down : new long[] {t, t + 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        }
        later(500);
    }

    /** Hands back what EditActivity's accept returns. */
    private void answer(ShadowActivity.IntentForResult request, MindMapNodeData data) {
        // Marks the result as not recursive, the same form the activity receives from
        // EditActivity's accept.
        Intent result = new Intent().putExtra("keyDataPackage", data).putExtra("recursiveType", false);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        later(500);
    }

    /** Two fingers spread from one distance to another across the middle of the map. */
    private void pinch(float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The pointer index in bits above ACTION_POINTER_INDEX_SHIFT makes the POINTER_DOWN and
        // POINTER_UP events refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        // Spans for the six events run 200, 200, 300, 400, 400, 400. Both fingers sit
        // symmetrically about x = 160 at y = 200.
        float[] spans = {from, from, (from + to) / 2, to, to, to};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 160 - spans[i] / 2;
            coords[1].x = 160 + spans[i] / 2;
            coords[0].y = coords[1].y = 200;
            // The first DOWN and the last UP carry only finger 0; the four events between them
            // carry both fingers.
            int count = i == 0 || i == 5 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted, so stored() and the toolbar checks see its result.
        idle();
    }

    private int alpha(int id) {
        return ((ImageButton) activity.findViewById(id)).getImageAlpha();
    }

    private boolean menuEnabled(int id) {
        return ((Toolbar) activity.findViewById(R.id.map_toolbar)).getMenu().findItem(id).isEnabled();
    }

    /** Nodes glide to their new places on AnimationLoop's thread, which ends when every move has. */
    private void settle() throws InterruptedException {
        // The frame thread is read by reflection and joined until every node move ends. A null
        // field means no animation is running, so there is nothing to wait for.
        Thread frames = ReflectionHelpers.getField(map.getAnimationLoop(), "thread");
        if (frames != null) frames.join();
    }

    private static void later(long ms) {
        // Advances Robolectric's paused main looper by this much simulated time, running every
        // message that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
