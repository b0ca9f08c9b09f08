/*
 * Robolectric tests that drive MainActivity's list of folders and maps the way a user does, on a
 * screen 1000dp tall. Each test seeds the store through the helpers folder, map, thumbnail,
 * nodeImage and sql, then calls start(). It acts through tap, fab, overflow, action and
 * swipeRight, and reads the outcome back through shown() or through direct store and table
 * queries. Screens started for a result are built by open(), which pauses the home screen, and are
 * closed by back(), which delivers their result and resumes it. Almost every action is followed by
 * settle(), because list loads, slides and thumbnails reach the views only as work posted to the
 * main looper.
 */
package com.belriria.dachr.mindmap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the home screen's map list, each run from MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HomeScreenTest {
    /**
     * The text shown() returns for a folder with nothing in it, read from the empty layout instead
     * of from list rows.
     */
    private static final String EMPTY = "No mind maps yet";
    /**
     * Tests seed this store before start(), so the activity's first list load already sees the
     * data.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MindMapStore store = MapApplication.getMapStore(ctx);
    /**
     * Controller of the home screen; restart() destroys it, and open() and back() pause and resume
     * it around child screens.
     */
    private ActivityController<MainActivity> home;
    private MainActivity main;
    /**
     * The screen currently opened for a result. settle() also redraws it, and back() clears it.
     */
    private Activity child;
    /**
     * Intent of the pending result request, kept so back() can deliver the result to the request
     * that made it.
     */
    private Intent request;
    /**
     * A latch of one count. A task queued by holdThumbnailLoads blocks on it, so every thumbnail
     * load queued behind that task waits until the count reaches zero.
     */
    private final CountDownLatch slowLoads = new CountDownLatch(1);

    /**
     * clipboardMap is static and outlives the test instance, so it is cleared here. Counting the
     * latch down releases a blocked executor task if a test stopped before finishThumbnailLoads; a
     * second countDown at zero has no effect.
     */
    @After
    public void dropClipboardAndFinishLoads() {
        MainActivity.clipboardMap = null;
        slowLoads.countDown();
    }

    // ---- the jobs ----

    @Test
    public void listShowsFolderContentsAndEmptyFolderShowsEmptyLayout() {
        // Parent -1 places an item at the top level. At the top, the list shows a "Folders"
        // header, the folder rows, then maps just created under the "Today" header of the default
        // order. Items inside Work appear only after entering it.
        int work = folder("Work", -1);
        map("Plan", -1);
        map("Hidden", work);
        folder("Inner", work);
        start();
        assertEquals(asList("Folders", "Work", "Today", "Plan"), shown());
        tap("Work");
        assertEquals(asList("Folders", "Inner", "Today", "Hidden"), shown());
        // Inner holds nothing, so the rows give way to the empty layout.
        tap("Inner");
        assertEquals(asList(EMPTY), shown());
    }

    @Test
    public void newMapIsCreatedInShownFolderAndOpened() {
        // The new-map entry asks for a title, stores the map in the folder being shown, and opens
        // the map screen. The only map in Work must be the one the intent carries.
        int work = folder("Work", -1);
        start();
        tap("Work");
        fab(R.id.fab_new);
        enterTitle("Plan");
        MapInfo opened = openedMap();
        MapInfo stored = store.loadMaps(work, 0, null).get(0);
        assertEquals("Plan", opened.getName());
        assertEquals(stored.getId(), opened.getId());
        assertEquals("Plan", loadRoot(stored).getTitle());
        // Coming back from the map screen reloads the list, so Work now shows the map under
        // "Today".
        returnToList();
        assertEquals(asList("Today", "Plan"), shown());
    }

    @Test
    public void pasteStoresCopiedNodeAsMapInShownFolderAndOpensIt() {
        // Pasting creates a new map in Work, while the map the node was copied from stays at the
        // top level.
        int work = folder("Work", -1);
        // What the map screen's copy puts there: a node of the map as the controller loaded it.
        MainActivity.clipboardMap = loadRoot(map("Plan", -1));
        start();
        tap("Work");
        fab(R.id.fab_clipboard);
        MapInfo stored = store.loadMaps(work, 0, null).get(0);
        assertEquals(stored.getId(), openedMap().getId());
        assertEquals("Plan", loadRoot(stored).getTitle());
        returnToList();
        assertEquals(asList("Today", "Plan"), shown());
    }

    @Test
    public void newFolderIsCreatedInShownFolderAndEnteredAndBackShowsItInParent() {
        map("Plan", -1);
        start();
        // Creating a folder enters it at once, so its empty layout shows and the toolbar takes its
        // title. Going back restores the files title.
        fab(R.id.fab_new_folder);
        enterTitle("Ideas");
        assertEquals("Ideas", title());
        assertEquals(asList(EMPTY), shown());
        main.onBackPressed();
        settle();
        assertEquals(asList("Folders", "Ideas", "Today", "Plan"), shown());
        assertEquals(main.getString(R.string.menu_files), title());
    }

    @Test
    public void folderTapEntersAndBackArrowAndSwipeEachGoUpOneLevel() {
        // Three levels deep, so back press, the toolbar arrow and a swipe can each be checked to
        // climb exactly one level. The navigation icon's progress is 1 inside a folder and 0 at
        // the top.
        int work = folder("Work", -1);
        folder("Sub", folder("Mid", work));
        start();
        DrawerArrowDrawable icon = (DrawerArrowDrawable) toolbar().getNavigationIcon();
        tap("Work");
        assertEquals("Work", title());
        assertEquals(1f, icon.getProgress(), 0f);
        tap("Mid");
        tap("Sub");
        main.onBackPressed();
        settle();
        // Back from Sub lands in Mid, whose only item is Sub.
        assertEquals(asList("Folders", "Sub"), shown());
        navButton().performClick();
        settle();
        assertEquals(asList("Folders", "Mid"), shown());
        assertEquals("Work", title());
        swipeRight();
        assertEquals(asList("Folders", "Work"), shown());
        assertEquals(main.getString(R.string.menu_files), title());
        assertEquals(0f, icon.getProgress(), 0f);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // At the top level there is no parent to return to, so the same navigation button opens
        // the drawer instead.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        navButton().performClick();
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void touchDuringNewFolderSlideInStillCompletesTheMoveSoBackShowsItInParent() {
        map("Plan", -1);
        start();
        fab(R.id.fab_new_folder);
        open(ListItemTitleActivity.class);
        // The tap is posted 100 ms ahead. finishTitle's back() settles 40 frames of 16 ms, so the
        // tap arrives about six frames into the slide into the new folder. The move must still
        // complete, so that back lands in the parent.
        View v = folderView();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 100, 0));
        }, 100);
        finishTitle("Ideas");
        assertEquals("Ideas", title());
        main.onBackPressed();
        settle();
        assertEquals(asList("Folders", "Ideas", "Today", "Plan"), shown());
    }

    @Test
    public void renameMapAndFolderFromOverflowMenu() {
        folder("Work", -1);
        map("Plan", -1);
        start();
        // Renaming opens the title screen prefilled with the current name; finishing it stores the
        // new name.
        overflow("Plan", R.id.edit_map_title);
        assertEquals("Plan", titleField(open(ListItemTitleActivity.class)).getText().toString());
        finishTitle("Goals");
        overflow("Work", R.id.edit_folder_title);
        assertEquals("Work", titleField(open(ListItemTitleActivity.class)).getText().toString());
        finishTitle("Job");
        assertEquals(asList("Folders", "Job", "Today", "Goals"), shown());
        // Both renames reach the store as well as the list.
        assertEquals(asList("Goals"), labels(store.loadMaps(-1, 0, null)));
        assertEquals(asList("Job"), labels(store.loadFolders(-1, 0, null, null)));
    }

    @Test
    public void moveMapAndFolderThroughFolderPicker() {
        // Sorting by name fixes the picker's order to Box then Work.
        int work = folder("Work", -1);
        folder("Box", -1);
        map("Plan", work);
        sortByName();
        start();
        tap("Work");
        overflow("Plan", R.id.move_map);
        SelectFolderActivity picker = open(SelectFolderActivity.class);
        FlexibleFolderCompoundView<?> folders = picker.findViewById(R.id.folder_list);
        View move = picker.findViewById(R.id.move_button);
        // The picker starts at the top level, where moving is allowed. Inside Work, the map's own
        // folder, moving is disabled. Back in the picker climbs out again.
        assertTrue(move.isEnabled());
        assertEquals(asList("Box", "Work"), shown(folders));
        tap(folders, "Work");
        assertFalse(move.isEnabled());
        assertEquals("Work", ((Toolbar) picker.findViewById(R.id.select_folder_toolbar)).getTitle());
        picker.onBackPressed();
        settle();
        assertTrue(move.isEnabled());
        move.performClick();
        // The map moved to the top level, leaving Work empty. Under the name order it shows under
        // the "Mind maps" header.
        back(picker);
        assertEquals(asList(EMPTY), shown());
        main.onBackPressed();
        settle();
        assertEquals(asList("Folders", "Box", "Work", "Mind maps", "Plan"), shown());

        overflow("Box", R.id.move_folder);
        // Box is not offered as a target for itself, and cancelling changes nothing.
        assertEquals(asList("Work"), moveInto(null));
        assertEquals(asList("Folders", "Box", "Work", "Mind maps", "Plan"), shown());
        overflow("Box", R.id.move_folder);
        moveInto("Work");
        assertEquals(asList("Folders", "Work", "Mind maps", "Plan"), shown());
        tap("Work");
        assertEquals(asList("Folders", "Box"), shown());
    }

    @Test
    public void deleteMapAndFolderWithStoredDataAndImagesAfterConfirmation() throws Exception {
        // Deep sits two levels down with both a tile file and a node image, so deleting Work must
        // reach nested folders, their maps and the maps' files.
        int work = folder("Work", -1);
        MapInfo deep = map("Deep", folder("Sub", work));
        File tile = thumbnail(deep), image = nodeImage(deep), planImage = nodeImage(map("Plan", -1));
        start();
        overflow("Plan", R.id.delete_map);
        // Cancelling keeps Plan. The question shown is returned so its wording can be checked.
        assertEquals(main.getString(R.string.dialog_confirm_delete_title), confirm(false));
        assertEquals(asList("Folders", "Work", "Today", "Plan"), shown());
        overflow("Plan", R.id.delete_map);
        confirm(true);
        assertEquals(asList("Folders", "Work"), shown());
        assertFalse(planImage.exists());
        overflow("Work", R.id.delete_folder);
        assertEquals(main.getString(R.string.dialog_delete_folder_title), confirm(true));
        assertEquals(asList(EMPTY), shown());
        // Even a store with no created folders holds one row in folders, so 1 means every folder
        // created here is gone.
        assertEquals(1, count("folders"));
        assertEquals(0, count("mindmaps1") + count("nodes") + count("ImageData"));
        assertFalse(tile.exists() || image.exists());
    }

    @Test
    public void multiSelectCountsSelectsAllAndMovesAndDeletesTheSelection() {
        int work = folder("Work", -1);
        folder("Box", -1);
        map("A", -1);
        map("B", -1);
        sortByName();
        start();
        FloatingActionMenu fabMenu = main.findViewById(R.id.new_map_menu);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // A long click starts selection with that row selected. While selecting, the drawer is
        // locked closed and the floating menu is hidden.
        row("A").performLongClick();
        settle();
        assertShown("1 selected");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(fabMenu.isMenuHidden());
        tap("B");
        assertShown("2 selected");
        // Select all selects all four items, and pressing it again clears the selection back to
        // the plain prompt.
        action(R.id.action_select_all);
        assertShown("4 selected");
        action(R.id.action_select_all);
        assertShown(main.getString(R.string.menu_select_items));
        tap("Box");
        tap("A");
        tap("B");
        action(R.id.action_move);
        // Box is part of the selection, so the picker offers only Work. Both maps and Box end up
        // inside it.
        assertEquals(asList("Work"), moveInto("Work"));
        assertEquals(asList("Folders", "Work"), shown());
        assertEquals(2, store.loadMaps(work, 0, null).size());
        // Finishing the move ends selection, unlocking the drawer and showing the floating menu
        // again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertFalse(fabMenu.isMenuHidden());
        row("Work").performLongClick();
        settle();
        action(R.id.action_delete_all);
        assertEquals(main.getString(R.string.dialog_delete_items), confirm(true));
        assertEquals(asList(EMPTY), shown());
        // All maps are gone and only the one folder row that is always there remains.
        assertEquals(0, count("mindmaps1") + count("folders") - 1);
    }

    @Test
    public void sortOrderIsKeptAndDateSortsGroupMapsUnderDateHeaders() {
        Theme theme = new Theme.DefaultTheme(ctx);
        // The three creation dates land in three different groups: today, yesterday, and a month
        // long past, which takes a month-and-year header.
        store.createMapWithNode(theme, "C", DateFormats.format(new Date()), -1);
        store.createMapWithNode(theme, "B", DateFormats.format(daysAgo(1)), -1);
        store.createMapWithNode(theme, "A", "2020-03-15 10:00:00", -1);
        start();
        assertEquals("Today", shown().get(0));
        sort(R.string.dialog_sort_creation);
        assertEquals(asList("Today", "C", "Yesterday", "B", "March 2020", "A"), shown());
        sort(R.string.dialog_sort_name);
        assertEquals(asList("Mind maps", "A", "B", "C"), shown());
        // Choosing name order stores 0 under defaultSortOrder, which restart() then reads back,
        // since it builds a new activity.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("defaultSortOrder", -1));
        restart();
        assertEquals(asList("Mind maps", "A", "B", "C"), shown());
    }

    @Test
    public void layoutToggleIsKeptAcrossRestartsAndGridTilesShowStoredThumbnail() throws Exception {
        map("Plain", -1);
        thumbnail(map("Shot", -1));
        start();
        // The grid is the layout a fresh install starts with.
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task has
        // run, every thumbnail load queued before it has finished. settle() then delivers their
        // results to the views.
        FutureTask<Void> loadsDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(loadsDone);
        loadsDone.get();
        settle();
        ImageView tile = row("Shot").findViewById(R.id.map_thumbnail);
        // thumbnail() writes 8-pixel pictures, so a width of 8 shows the stored picture.
        assertEquals(8, ((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth());
        // A map without one shows the tinted placeholder.
        assertNotNull(((ImageView) row("Plain").findViewById(R.id.map_thumbnail)).getDrawable().getColorFilter());
        // The toggle switches to a list and stores 1 under defaultLayout. After restart the list
        // layout remains, and its rows carry a subtitle.
        action(R.id.action_change_layout);
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("defaultLayout", -1));
        restart();
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        assertNotNull(row("Shot").findViewById(R.id.item_subtitle));
        action(R.id.action_change_layout);
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void reusedTilesShowTheirOwnMapsThumbnailOrThePlaceholderWhileLoadsLag() throws Exception {
        // Thirty maps, M10 to M39. Those whose number divides by 3 get a tile, so for example M12
        // must show its picture and M13 the placeholder.
        for (int i = 10; i < 40; i++) {
            MapInfo m = map("M" + i, -1);
            if (i % 3 == 0) thumbnail(m);
        }
        sortByName();
        // With loads held back, ten scrolls of 300 px recycle tiles while the loads for their
        // earlier maps are still waiting. The loads then finish in one burst.
        holdThumbnailLoads();
        start();
        for (int i = 0; i < 10; i++) {
            list().scrollBy(0, 300);
            settle();
        }
        finishThumbnailLoads();
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            String name = text(rv.getChildAt(i));
            ImageView tile = rv.getChildAt(i).findViewById(R.id.map_thumbnail);
            // Header rows have no thumbnail view and are skipped. A color filter marks the
            // placeholder, so it must appear exactly on numbers that do not divide by 3.
            if (tile != null)
                assertEquals(name, Integer.parseInt(name.substring(1)) % 3 != 0, tile.getDrawable().getColorFilter() != null);
        }
    }

    @Test
    public void tilesReloadedWhileGoingBackShowTheirOwnMapsThumbnailWhileLoadsLag() throws Exception {
        int sub = folder("Sub", folder("Work", -1));
        // Sub's maps take new tiles, so going back hands each root map the other's old tile.
        map("S1", sub);
        map("S2", sub);
        thumbnail(map("R1", -1));
        thumbnail(map("R2", -1));
        // This overwrites R2's 8-pixel tile file with a 16-pixel one, so R1 and R2 show pictures
        // of different widths and a swapped tile would be caught.
        png("R2-tile", 16);
        sortByName();
        holdThumbnailLoads();
        start();
        tap("Work");
        tap("Sub");
        // Two backs return from Sub to the top level while loads for the tiles are still held.
        main.onBackPressed();
        settle();
        main.onBackPressed();
        settle();
        finishThumbnailLoads();
        for (String name : asList("R1", "R2")) {
            ImageView tile = row(name).findViewById(R.id.map_thumbnail);
            assertEquals(name, name.equals("R1") ? 8 : 16, ((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void listLoadFailureShowsStackTraceWhoseButtonsMailReportOrExit() {
        // With the maps table gone, the list load fails. The home screen finishes and starts the
        // error screen with the intent it sent.
        sql("DROP TABLE mindmaps1");
        start();
        assertTrue(main.isFinishing());
        Intent crash = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(RuntimeExceptionActivity.class, crash).setup().get();
        String trace = ((TextView) screen.findViewById(R.id.stack_trace_text)).getText().toString();
        assertTrue(trace, trace.contains("no such table: mindmaps1"));
        screen.findViewById(R.id.sendErrorReportButton).performClick();
        // The started intent carries the mail intent under EXTRA_INTENT. Sending the report leaves
        // the error screen open, while exit finishes it.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(screen.getString(R.string.mail_subject_error), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.errorExitButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkedMistakesKeepTheirAnswers() {
        MainActivity.clipboardMap = null;
        map("Plan", -1);
        start();
        // With nothing copied, paste only shows a toast and starts no screen.
        fab(R.id.fab_clipboard);
        assertEquals(main.getString(R.string.toast_clipoard_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        fab(R.id.fab_new_folder);
        // Cancelling the new-folder title screen and a rename with edited text must both leave the
        // list and the store untouched.
        open(ListItemTitleActivity.class).findViewById(R.id.cancel_button).performClick();
        back(child);
        overflow("Plan", R.id.edit_map_title);
        titleField(open(ListItemTitleActivity.class)).setText("Other");
        child.findViewById(R.id.cancel_button).performClick();
        back(child);
        assertEquals(asList("Today", "Plan"), shown());
        assertEquals(asList("Plan"), labels(store.loadMaps(-1, 0, null)));
        try {
            // Deleting a list that includes -1 throws, and the folders table stays at its single
            // row. Only the exception shows the refusal.
            store.deleteFolders(asList(3, -1));
            fail();
        } catch (RuntimeException rootRefused) {
            assertEquals(1, count("folders"));
        }
    }

    // ---- rules the jobs rest on ----

    @Test
    public void dateSortsGroupMapsByMonthOfTheirOwnDateAndBadDatesAreRepairedToNow() {
        Theme theme = new Theme.DefaultTheme(ctx);
        // Creation dates straddle the February–March boundary of a leap year, and the last-edit
        // dates are set apart by sql. The fourth argument of buildMenuWithDefaults picks the
        // grouping: the asserts show 1 grouping by the date column and 2 by lastEdited.
        store.createMapWithNode(theme, "A", "2020-03-15 10:00:00", -1);
        store.createMapWithNode(theme, "B", "2020-03-01 10:00:00", -1);
        store.createMapWithNode(theme, "C", "2020-02-29 10:00:00", -1);
        sql("UPDATE mindmaps1 SET lastEdited='2021-06-02 00:00:00' WHERE title='A'");
        sql("UPDATE mindmaps1 SET lastEdited='2021-06-01 00:00:00' WHERE title='B'");
        sql("UPDATE mindmaps1 SET lastEdited='2019-01-01 00:00:00' WHERE title='C'");
        assertEquals(asList("March 2020", "A", "B", "February 2020", "C", "footer"),
                labels(MenuItems.buildMenuWithDefaults(ctx, store, null, 1, -1, 1)));
        assertEquals(asList("June 2021", "A", "B", "January 2019", "C", "footer"),
                labels(MenuItems.buildMenuWithDefaults(ctx, store, null, 2, -1, 1)));
        // A date that cannot be read is replaced by the current time, so C moves under "Today" at
        // the head of the list.
        sql("UPDATE mindmaps1 SET date='bad' WHERE title='C'");
        assertEquals(asList("Today", "C", "March 2020", "A", "B", "footer"),
                labels(MenuItems.buildMenuWithDefaults(ctx, store, null, 1, -1, 1)));
    }

    // ---- stored data ----

    private int folder(String title, int parent) { return store.createFolder(title, parent).getId(); }

    /**
     * Stores a map named title in the given folder, built from the default theme's template, and
     * returns its stored info.
     */
    private MapInfo map(String title, int folder) {
        return store.createMapFromTemplate(new Theme.DefaultTheme(ctx), title, folder);
    }

    /** Items stored within one second have no last-edit order, so such lists are sorted by name. */
    private void sortByName() {
        // commit() writes at once, so an activity started right after reads the value.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("defaultSortOrder", 0).commit();
    }

    /**
     * Builds a controller over the stored map and returns its root node, the same kind of node the
     * map screen's copy holds.
     */
    private MindMapNode loadRoot(MapInfo map) {
        return new MindMapController(ImageFileManager.getInstance(ctx), map, store, null, new Theme.DefaultTheme(ctx)).getRoot();
    }

    /**
     * Writes a square PNG of size pixels into the app's files directory, replacing any file of the
     * same name. Tests tell pictures apart by their width.
     */
    private File png(String name, int size) throws Exception {
        File file = new File(ctx.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Keeps every thumbnail load queued, as on a slow disk, until finishThumbnailLoads. */
    private void holdThumbnailLoads() {
        // The task ties up the serial executor until the latch opens, and every task submitted
        // after it waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { slowLoads.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
    }

    private void finishThumbnailLoads() throws Exception {
        // After releasing the latch, an empty task queued last shows that all held loads have run,
        // and settle() lets their posted results reach the tiles.
        slowLoads.countDown();
        FutureTask<Void> loadsDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(loadsDone);
        loadsDone.get();
        settle();
    }

    /** Stores a picture as the map's tile, as the map screen does when it is left. */
    private File thumbnail(MapInfo map) throws Exception {
        File file = png(map.getName() + "-tile", 8);
        // The path is stored with the map through updateMap, so the list finds it when it loads.
        map.setThumbnailPath(file.getPath());
        store.updateMap(map);
        return file;
    }

    /** Gives the map's root node an image. */
    private File nodeImage(MapInfo map) throws Exception {
        File file = png(map.getName() + "-node", 8);
        // Adds one ImageData row for every node of the map, each pointing at the same file.
        sql("INSERT INTO ImageData (nodeId, imagePath) SELECT _id, '" + file.getPath() + "' FROM nodes WHERE mapId="
                + map.getId());
        return file;
    }

    /**
     * Runs a raw statement for changes the store offers no call for, such as dropping a table or
     * rewriting dates.
     */
    private void sql(String statement) { new MindMapDatabaseHelper(ctx).getWritableDatabase().execSQL(statement); }

    /**
     * Returns the number of rows in the table.
     */
    private int count(String table) {
        try (Cursor c = new MindMapDatabaseHelper(ctx).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Subtracting through Calendar keeps month ends right; on the 1st of a month, one day ago
     * gives the last day of the month before.
     */
    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTime();
    }

    /** What the list shows for each folder, map, header and footer. */
    private static List<String> labels(List<?> entries) {
        List<String> out = new ArrayList<>();
        for (Object e : entries) {
            // Items arrive wrapped in ItemEntry and are unwrapped first. Anything that is not a
            // folder, a map or a header gets the label "footer".
            Object item = e instanceof MenuItems.ItemEntry ? ((MenuItems.ItemEntry) e).getItem() : e;
            out.add(item instanceof MapFile ? ((MapFile) item).getTitle() : item instanceof MapInfo ? ((MapInfo) item).getName()
                    : item instanceof MenuItems.SectionHeader ? ((MenuItems.SectionHeader) item).getTitle() : "footer");
        }
        return out;
    }

    // ---- the screens ----

    private void start() {
        // setup() runs create, start and resume; settle() then lets the posted list load fill the
        // rows.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        settle();
    }

    private void restart() {
        // The old activity is destroyed and a new one built, so only what was stored outlives the
        // restart.
        home.pause().stop().destroy();
        start();
    }

    /** Runs 40 frames: posted work, then a redraw of each invalidated screen, which advances scroll animations. */
    private void settle() {
        // One canvas the size of the home window serves as the drawing target for both screens;
        // what is drawn there is never read.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            // Each frame idles the main looper for 16 ms, so 40 frames cover 640 ms of posted
            // work. Only windows marked dirty are redrawn, which keeps running animations moving.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (Activity screen : new Activity[] {main, child})
                if (screen != null && screen.getWindow().getDecorView().isDirty()) screen.getWindow().getDecorView().draw(canvas);
        }
    }

    private Toolbar toolbar() { return main.findViewById(R.id.main_menu_toolbar); }

    private String title() { return toolbar().getTitle().toString(); }

    /**
     * find() searches depth first, so this is the first ImageButton in the toolbar.
     */
    private View navButton() { return find(toolbar(), v -> v instanceof ImageButton); }

    private FlexibleFolderCompoundView<?> folderView() { return main.findViewById(R.id.map_list); }

    private RecyclerView list() { return list(folderView()); }

    private static RecyclerView list(FlexibleFolderCompoundView<?> fv) {
        // The view may hold more than one RecyclerView. The one whose adapter is the current
        // adapter is the level being shown.
        return (RecyclerView) find(fv, v -> v instanceof RecyclerView && ((RecyclerView) v).getAdapter() == fv.getCurrentAdapter());
    }

    private List<String> shown() { return shown(folderView()); }

    /** The texts of the rows on top as the user reads them, or the empty view's text. */
    private static List<String> shown(FlexibleFolderCompoundView<?> fv) {
        RecyclerView rv = list(fv);
        // When the list is hidden, its siblings are read instead, which is where the empty layout
        // lives. Invisible rows and rows without text are skipped.
        ViewGroup rows = rv.getVisibility() == View.VISIBLE ? rv : (ViewGroup) rv.getParent();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE && !text(rows.getChildAt(i)).isEmpty())
                out.add(text(rows.getChildAt(i)));
        return out;
    }

    private View row(String title) { return row(folderView(), title); }

    private static View row(FlexibleFolderCompoundView<?> fv, String title) {
        RecyclerView rv = list(fv);
        // Matches a row by its first non-empty text. A miss fails with the texts currently shown,
        // to make the failure readable.
        for (int i = 0; i < rv.getChildCount(); i++) if (text(rv.getChildAt(i)).equals(title)) return rv.getChildAt(i);
        throw new AssertionError(title + " not in " + shown(fv));
    }

    private void tap(String title) { tap(folderView(), title); }

    private void tap(FlexibleFolderCompoundView<?> fv, String title) {
        row(fv, title).performClick();
        settle();
    }

    private static String text(View row) {
        // The first non-empty TextView found depth first, or "" when the row has none.
        TextView t = (TextView) find(row, v -> v instanceof TextView && ((TextView) v).getText().length() > 0);
        return t == null ? "" : t.getText().toString();
    }

    private static View find(View v, Predicate<View> m) {
        // Pre-order, depth-first search returning the first view that matches, or null. Children
        // are visited only when the view is a ViewGroup.
        if (m.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), m);
            if (found != null) return found;
        }
        return null;
    }

    private void assertShown(String text) {
        // Searches the whole home window, so action mode titles are found as well as list rows.
        assertNotNull(text, find(main.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)));
    }

    /** Opens the floating menu with its button and taps one of its entries. */
    private void fab(int id) {
        // The menu's own toggle button is the FloatingActionButton without an id; its entries all
        // have ids.
        find(main.findViewById(R.id.new_map_menu), v -> v instanceof FloatingActionButton && v.getId() == View.NO_ID).performClick();
        settle();
        main.findViewById(id).performClick();
        settle();
    }

    /** Picks an entry of the toolbar or of the action mode, as its button or overflow list does. */
    private void action(int id) {
        // Takes whichever visible action bar holds the entry, which covers both the toolbar and
        // the action mode bar. A false return means nothing handled the entry.
        ActionMenuView bar = (ActionMenuView) find(main.getWindow().getDecorView(),
                v -> v instanceof ActionMenuView && v.isShown() && ((ActionMenuView) v).getMenu().findItem(id) != null);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** Opens a row's overflow menu and picks an entry. */
    private void overflow(String title, int itemId) {
        // The overflow list's adapter items are MenuItems, so the entry is found by its id and
        // clicked at its position.
        row(title).findViewById(R.id.overflow_button).performClick();
        settle();
        ListView entries = (ListView) find(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(),
                v -> v instanceof ListView);
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (((MenuItem) entries.getAdapter().getItem(i)).getItemId() == itemId) entries.performItemClick(null, i, i);
        settle();
    }

    private void sort(int label) {
        action(R.id.action_sort);
        String text = main.getString(label);
        // The clickable row is the parent of the label, so the click goes there.
        View entry = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        ((View) entry.getParent()).performClick();
        settle();
    }

    /** Starts the screen the home screen asked a result of, as the system does. */
    private <T extends Activity> T open(Class<T> cls) {
        // Takes the next request made with startActivityForResult and checks which screen it asks
        // for. The home screen is paused, as the system does before the new screen appears.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        request = started.intent;
        home.pause();
        T opened = Robolectric.buildActivity(cls, started.intent).setup().get();
        child = opened;
        settle();
        return opened;
    }

    /** Hands the result of the finished screen back to the home screen, which then resumes. */
    private void back(Activity finished) {
        assertTrue(finished.isFinishing());
        // Passes the finished screen's code and data back against the original request. Clearing
        // child stops settle() from drawing it.
        shadowOf(main).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        child = null;
        home.resume();
        settle();
    }

    private static EditText titleField(Activity dialog) { return dialog.findViewById(R.id.title_edit_text); }

    /**
     * Opens the title screen the home screen just requested and finishes it with this title.
     */
    private void enterTitle(String title) {
        open(ListItemTitleActivity.class);
        finishTitle(title);
    }

    private void finishTitle(String title) {
        // Needs a title screen already opened through open().
        titleField(child).setText(title);
        child.findViewById(R.id.okButton).performClick();
        back(child);
    }

    /** Goes through the folder picker into a folder of its first list, or cancels; returns the folders it offered. */
    private List<String> moveInto(String folder) {
        SelectFolderActivity picker = open(SelectFolderActivity.class);
        FlexibleFolderCompoundView<?> folders = picker.findViewById(R.id.folder_list);
        // The offered folders are read at the picker's first level, before any tap. A null folder
        // cancels instead of moving.
        List<String> offered = shown(folders);
        if (folder != null) tap(folders, folder);
        picker.findViewById(folder == null ? R.id.cancel_button : R.id.move_button).performClick();
        back(picker);
        return offered;
    }

    /** Answers the delete question and returns it. */
    private String confirm(boolean ok) {
        DeleteConfirmationActivity dialog = open(DeleteConfirmationActivity.class);
        // The confirmation shows as a floating window over the home screen.
        assertTrue(dialog.getWindow().isFloating());
        String question = ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
        dialog.findViewById(ok ? R.id.okButton : R.id.cancel_button).performClick();
        back(dialog);
        return question;
    }

    private MapInfo openedMap() {
        // The map screen is started without a result request; its map arrives in the mmWrapper
        // extra.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MapSurfaceActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getParcelableExtra("mmWrapper");
    }

    private void returnToList() {
        // A pause and resume of the home screen, as when the map screen closes, makes it reload
        // the list.
        home.pause().resume();
        settle();
    }

    private void swipeRight() {
        View v = folderView();
        long t = SystemClock.uptimeMillis();
        // Down at x 10, moves every 30 px from 40 to 280, and up at 300: a 290 px rightward drag
        // lasting 320 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int x = 40; x <= 300; x += 30)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, 300, 100, 0));
        settle();
    }
}
