/*
 * Runs end-to-end Robolectric tests of mind-map import and export. Seeded maps in the shared store
 * are shared through MainActivity's row overflow and ShareMenu, and the chooser or print intents
 * that ShareHelper starts are captured. Exported or hand-written files are then fed back through
 * ImportActivity as FileProvider content Uris. AsyncTasks go to a paused executor, so drain()
 * decides when background work and main-looper messages run; setUp must install it before any
 * activity is built. Trees are compared through dump(), so a round trip passes only when type,
 * title, note, colour, image bytes and shape all match.
 */
package com.belriria.dachr.mindmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** Import (home screen FAB -> ImportActivity) and export (row overflow -> ShareMenu -> ShareHelper). */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * Must match the app's FileProvider authority, because readSent compares the sent Uri with one
     * built from this string.
     */
    private static final String AUTHORITY = "com.belriria.dachr.mindmap.fileprovider";
    /**
     * The ampersand, angle brackets and spaces must survive XML escaping, and the title doubles as
     * the base name of every export file, as in TITLE + ".orbit".
     */
    private static final String TITLE = "Trip & <Plans>";
    /**
     * Base64 image bytes that seedMap writes to seed.png; dump re-encodes image files, so an
     * imported image must carry exactly these bytes.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    /**
     * The store is the application's own, so maps and folders created here are the ones the
     * activities list and open.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MindMapStore store = MapApplication.getMapStore(app);
    /**
     * Tasks queued here run only when runAll() is called, which lets each test choose when
     * background work happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    /** FileProvider keeps the paths of the first app it saw, but each test has its own data dir. */
    @After
    public void clearFileProviderPaths() throws Exception {
        // Reflection on FileProvider's private static cache; emptying it makes the next
        // getUriForFile read its paths again against this test's directories.
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before each test as well, so Uris are never resolved against directories cached
        // earlier in the same JVM.
        clearFileProviderPaths();
        // AsyncTasks (import, image loading, PNG export) queue here; drain() runs them.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Loops because a finished task posts its result to the main looper, and handling that result
     * can queue another task, such as image loading after an import; the loop stops once a pass
     * runs no background task.
     */
    private void drain() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        // Runs the messages posted by the last batch of background tasks, which the loop's final
        // idle came too early to see.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A map with notes, colours, a grandchild and an image node. */
    private MapInfo seedMap() throws IOException {
        // The image node refers to this file by path, and dump reads its bytes back from that
        // path.
        File image = new File(app.getFilesDir(), "seed.png");
        org.apache.commons.io.FileUtils.writeByteArrayToFile(image, Base64.decode(PNG, Base64.DEFAULT));
        // Folder -1 is the level that loadMaps(-1, ...) lists, and the epoch date keeps the
        // creation date fixed.
        MapInfo info = store.createMap(TITLE, DateFormats.format(new Date(0)), -1);
        // All node writes fall between beginWrite and commit, so the map is stored as one batch.
        store.beginWrite();
        int root = store.nextId("nodes");
        // The root passes its own id as its parent; dump later reports it with type 0 and colour
        // 2.
        store.saveNodeFields(root, root, 0, TITLE, "root note", 0, 2, "", "");
        int a = store.nextId("nodes");
        store.saveNodeFields(a, root, 0, "Pack \"bags\" 'now'", "note A", 0, 5, "", "");
        // A grandchild under node a gives the tree a depth of three, so exports must nest their
        // elements.
        store.saveNodeFields(store.nextId("nodes"), a, 0, "Tickets", "", 0, 7, "", "");
        // An image node with no title and both path arguments set to seed.png; in the .mm, OPML
        // and text exports it appears as "[Image]".
        store.saveNodeFields(store.nextId("nodes"), root, 1, "", "", 1, 3, image.getPath(), image.getPath());
        store.commit();
        return info;
    }

    private MindMapController load(MapInfo info) {
        // Each call builds a new controller over the store, so comparing two load() results
        // compares persisted data, not in-memory edits.
        return new MindMapController(ImageFileManager.getInstance(app), info, store, null, new Theme.DefaultTheme(app));
    }

    /** type, title, note, colour, image bytes and children of every node. */
    private static String dump(MindMapNode n) throws IOException {
        // The image is compared by its Base64 content rather than its path, because an imported
        // map stores its images at new paths; NO_WRAP keeps the dump on one line.
        String image = n.getImagePath().equals("") ? ""
                : Base64.encodeToString(org.apache.commons.io.FileUtils.readFileToByteArray(new File(n.getImagePath())), Base64.NO_WRAP);
        // For the seeded root this starts "(0|Trip & <Plans>|root note|2|", followed by each
        // child's bracketed dump and a closing bracket.
        StringBuilder s = new StringBuilder("(" + n.getType() + "|" + n.getTitle() + "|" + n.getNote() + "|" + n.getColor() + "|" + image);
        for (Object child : n.children) s.append(dump((MindMapNode) child));
        return s.append(")").toString();
    }

    /** A content Uri of the app's FileProvider, as a picked document arrives. */
    private Uri picked(File file) throws IOException {
        // Builds a real provider Uri for the file, as a document picker would return it.
        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, file);
        // Served from the file's bytes: closing the provider's ParcelFileDescriptor stream needs
        // --add-opens java.base/java.io on JDK 17.
        byte[] bytes = org.apache.commons.io.FileUtils.readFileToByteArray(file);
        // The bytes are read once here, so every open of this Uri gets a fresh stream over the
        // file's contents at registration time.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private File exportFile(String name, String text) throws IOException {
        // The file sits in the same cache/export location the exporters write to, so it can be
        // imported and its Uri resolved by the FileProvider.
        File file = FileUtils.getExportFile(app, name);
        org.apache.commons.io.FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private ImportActivity runImport(Intent intent) {
        // setup() runs the full launch, which queues the import task on the paused executor;
        // drain() then runs it and delivers its result.
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        drain();
        // The map opens (or the error shows) at least 500 ms after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    static View findText(View v, String text) {
        // Only a shown TextView with exactly this text matches; the search is depth-first and
        // returns the first match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static View row(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    private void clickListItem(View item) {
        View parent = item;
        while (!(parent instanceof ListView)) parent = (View) parent.getParent();
        ListView list = (ListView) parent;
        // performItemClick needs the view's adapter position and id, so the list's
        // OnItemClickListener receives the same item a tap would give.
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        drain();
    }

    private MainActivity home() {
        // The home screen is built and drained, so its map and folder rows are loaded before any
        // lookup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain();
        return main;
    }

    private Intent share(MainActivity main, int shareType) {
        return share(main, TITLE, shareType);
    }

    /** Row overflow -> Share -> ShareMenu item -> result; returns what ShareHelper started. */
    private Intent share(MainActivity main, String title, int shareType) {
        // Finds the row showing the title and opens its overflow popup through the row's own
        // button.
        row(findText(main.getWindow().getDecorView(), title)).findViewById(R.id.overflow_button).performClick();
        drain();
        // The popup just opened is the latest one, and its list holds the Share entry.
        clickListItem(findText(shadowOf(app).getLatestPopupWindow().getContentView(), app.getString(R.string.menu_share)));
        // MainActivity starts ShareMenu for a result; Robolectric does not launch it, so the test
        // builds ShareMenu from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ShareMenu.class.getName(), request.intent.getComponent().getClassName());
        ShareMenu menu = Robolectric.buildActivity(ShareMenu.class, request.intent).setup().get();
        // The list position is the share type; 0 is the app's own format, and 1 to 6 are the .mm,
        // print, PNG, OPML, text and SVG branches tested below.
        menu.getListView().performItemClick(null, shareType, shareType);
        assertTrue(menu.isFinishing());
        // Clears the ShareMenu start, so getNextStartedActivity below returns only what follows
        // the result, or null when nothing is started.
        shadowOf(main).clearNextStartedActivities();
        // Hands ShareMenu's result intent back to MainActivity, which is how the chosen type
        // reaches ShareHelper.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        drain();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The ACTION_SEND inside the chooser. */
    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND, which carries the type, stream and text extras.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The file in cache/export whose FileProvider Uri was sent. */
    private String readSent(Intent send, String fileName) throws IOException {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = FileUtils.getExportFile(app, fileName);
        // Checks that the sent stream is the provider Uri of the expected cache/export file, not
        // some other copy.
        assertEquals(FileProvider.getUriForFile(app, AUTHORITY, file), uri);
        return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1);
    }

    private Intent importIntent(File file, int folderId) throws IOException {
        // folderId is the folder the imported map will be filed under; -1 is the top level.
        return new Intent(app, ImportActivity.class).setData(picked(file)).putExtra("folderId", folderId);
    }

    private static MapInfo openedMap(ImportActivity importer) {
        Intent opened = shadowOf(importer).getNextStartedActivity();
        assertEquals(MapSurfaceActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(importer.isFinishing());
        // An import that succeeds starts MapSurfaceActivity with the new map in the "mmWrapper"
        // extra and finishes itself.
        return opened.getParcelableExtra("mmWrapper");
    }

    private List<String> attributes(String xml, String tag, String attribute) throws Exception {
        // Walks the whole document and collects one value per matching start tag, in document
        // order.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new java.io.StringReader(xml));
        List<String> values = new ArrayList<>();
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
            if (e == XmlPullParser.START_TAG && parser.getName().equals(tag))
                values.add(attribute == null ? parser.nextText() : parser.getAttributeValue(null, attribute));
        return values;
    }

    @Test
    public void ownFormatSharedFromRowImportsIntoShownFolderAsTheSameMap() throws Exception {
        MapInfo seeded = seedMap();
        MapFile inbox = store.createFolder("Inbox", -1);
        MainActivity main = home();

        // Share type 0 writes the app's own .orbit format.
        Intent send = sent(share(main, 0));
        assertEquals("application/com.dachr.belriria.mindmap.orbit", send.getType());
        assertTrue(readSent(send, TITLE + ".orbit").startsWith("<?xml"));

        // Opening the Inbox folder first makes the import button pass that folder's id.
        row(findText(main.getWindow().getDecorView(), "Inbox")).performClick();
        drain();
        ((com.github.clans.fab.FloatingActionMenu) main.findViewById(R.id.new_map_menu)).open(false);
        // Gives the floating menu time to open before its import button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.fab_import).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Picks the file the share just wrote, so the round trip goes through the real export
        // output.
        Uri uri = picked(FileUtils.getExportFile(app, TITLE + ".orbit"));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        drain();
        Intent importIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), importIntent.getComponent().getClassName());
        // A default of -5 fails the check if the extra is missing.
        assertEquals(inbox.getId(), importIntent.getIntExtra("folderId", -5));

        MapInfo imported = openedMap(runImport(importIntent));
        assertEquals(TITLE, imported.getName());
        assertEquals(1, store.loadMaps(inbox.getId(), 0, null).size());
        assertEquals(imported.getId(), store.loadMaps(inbox.getId(), 0, null).get(0).getId());
        // The imported map must match the seeded one node for node, image bytes included.
        assertEquals(dump(load(seeded).getRoot()), dump(load(imported).getRoot()));
    }

    @Test
    public void freeMindFilesImportWithTheirTitlesAndNotes() throws Exception {
        // A FreeMind file with HTML rich-content notes, colour attributes and an icon; the
        // expected dump shows every colour as 0.
        File garden = exportFile("Garden.mm", "<map version=\"1.0.1\">\n<!-- To view this file, download FreeMind -->\n"
                + "<node CREATED=\"1\" ID=\"ID_1\" TEXT=\"Garden\"><richcontent TYPE=\"NOTE\"><html>\n<head>\n</head>\n<body>\n"
                + "<p>\n  Spring &amp; summer\n</p>\n</body>\n</html>\n</richcontent>\n"
                + "<node POSITION=\"right\" BACKGROUND_COLOR=\"#ff0000\" TEXT=\"Beds\">\n<icon BUILTIN=\"idea\"/>\n<node TEXT=\"Tomatoes\"/>\n"
                + "<node TEXT=\"Beans\"><richcontent TYPE=\"NOTE\"><html><head/><body><p>north side</p></body></html></richcontent></node>\n</node>\n"
                + "<node COLOR=\"#0000ff\" POSITION=\"left\" TEXT=\"Tools\"/>\n</node>\n</map>\n");
        MapInfo info = openedMap(runImport(importIntent(garden, -1)));
        // The map name is the file name including its extension.
        assertEquals("Garden.mm", info.getName());
        // The note's surrounding HTML whitespace is trimmed and &amp; is decoded to a single
        // ampersand.
        assertEquals("(0|Garden|Spring & summer|0|(0|Beds||0|(0|Tomatoes||0|)(0|Beans|north side|0|))(0|Tools||0|))",
                dump(load(info).getRoot()));

        // The app's own .mm export imports again with its titles and notes; the image becomes text.
        File trip = MindMapXml.saveMap(app, load(seedMap()), "Trip");
        MapInfo again = openedMap(runImport(importIntent(trip, -1)));
        assertEquals("Trip.mm", again.getName());
        assertEquals("(0|" + TITLE + "|root note|0|(0|Pack \"bags\" 'now'|note A|0|(0|Tickets||0|))(0|[Image]||0|))",
                dump(load(again).getRoot()));
    }

    @Test
    public void unreadableOrUnknownFilesEndInTheReadErrorWithNoMap() throws Exception {
        // Four failures: an OPML outline, plain text, an .orbit whose child type is not a number,
        // and a Uri for a file never written.
        Uri[] uris = {
                picked(exportFile("outline.opml", "<opml version=\"2.0\"><head/><body/></opml>")),
                picked(exportFile("notes.txt", "plain text, no tags")),
                picked(exportFile("broken.orbit", "<version>2.0</version><metadata><creation-date>2020-01-02 03:04:05"
                        + "</creation-date><title>Broken</title></metadata><mindmap><element><type>0</type><title>Root"
                        + "</title><children><element><type>x</type><children/></element></children></element></mindmap>")),
                FileProvider.getUriForFile(app, AUTHORITY, FileUtils.getExportFile(app, "missing.orbit"))};
        for (Uri uri : uris) {
            ShadowToast.reset();
            ImportActivity importer = runImport(new Intent(app, ImportActivity.class).setData(uri).putExtra("folderId", -1));
            // The Uri is the assertion message, so a failure shows which input gave no read error.
            assertEquals(uri.toString(), app.getString(R.string.import_read_error), ShadowToast.getTextOfLatestToast());
            assertTrue(importer.isFinishing());
            assertNull(shadowOf(importer).getNextStartedActivity());
        }
        // None of the four attempts may leave a map at the top level.
        assertEquals(0, store.loadMaps(-1, 0, null).size());
    }

    @Test
    public void anUpgradeFromVersionOneKeepsTheRootBubbleAndItsChildren() throws Exception {
        // A root bubble with no parent and its child: both come through with their texts.
        legacyDatabase();
        // The single map listed is the one read from the version 1 tables.
        MapInfo garden = store.loadMaps(-1, 0, null).get(0);
        // The root bubble keeps its title, note and colour 2, and its child keeps colour 5.
        assertEquals("(0|Garden|spring|2|(0|Beds||5|))", dump(load(garden).getRoot()));
    }

    /** A version 1 database: map 1 with a root bubble (parent NULL) and a child bubble. */
    private void legacyDatabase() {
        // The old database is deleted first, so only the version 1 tables written below exist.
        app.deleteDatabase("OrbitMind.db");
        File path = app.getDatabasePath("OrbitMind.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE mindmaps (_id INTEGER PRIMARY KEY, title TEXT, date TEXT, lastEdited TEXT)");
        db.execSQL("CREATE TABLE bubbles (_id INTEGER PRIMARY KEY, mapId INTEGER, parentId INTEGER, title TEXT,"
                + " note TEXT, numberInStack INTEGER, color INTEGER)");
        String date = DateFormats.format(new Date(0));
        db.execSQL("INSERT INTO mindmaps VALUES (1, 'Garden', ?, ?)", new Object[] {date, date});
        // Bubble 1 has a NULL parent and is the root; bubble 2 hangs under it.
        db.execSQL("INSERT INTO bubbles VALUES (1, 1, NULL, 'Garden', 'spring', 0, 2), (2, 1, 1, 'Beds', '', 0, 5)");
        // Version 1 is stored in the file's user_version, which the app reads to pick its upgrade
        // path.
        db.setVersion(1);
        db.close();
    }

    @Test
    public void nodesAddedAfterAFolderIsMadeStayInTheOpenMap() throws Exception {
        MapInfo info = seedMap();
        MindMapController map = load(info);
        // No-op listeners are set so dispatching an action has somewhere to report.
        map.setDataListener(() -> { });
        map.setStateListener(state -> { });
        // A folder is created between loading the map and editing it.
        store.createFolder("Inbox", -1);
        map.selectItem(map.getRoot());
        // Action 1 runs with the root selected; the live tree must then equal a fresh load, which
        // proves the change reached the store.
        map.dispatchAction(1, null);
        assertEquals(dump(map.getRoot()), dump(load(info).getRoot()));
    }

    @Test
    public void backDuringAnImportCancelsItAndLeavesNoMap() throws Exception {
        byte[] bytes = org.apache.commons.io.FileUtils.readFileToByteArray(OrbitXml.save(app, load(seedMap()), "Trip"));
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Every stream stops after the root node's fields until the test releases it.
        int gate = text.indexOf("<element>", text.indexOf("<children>"));
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, FileUtils.getExportFile(app, "Trip.orbit"));
        // pos is ByteArrayInputStream's protected read position, so the override can see exactly
        // where the parser has reached.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                if (pos == gate) reached.countDown();
                // cancel(true) interrupts the import thread; the read still waits for the release.
                while (pos == gate && release.getCount() > 0) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                // Reads are cut short at the gate so pos lands on it exactly; with a gate of 400
                // and a request for 8192 bytes from pos 0, 400 bytes are returned and the next
                // read waits.
                return super.read(b, off, pos < gate ? Math.min(len, gate - pos) : len);
            }
        });
        // A real thread is needed, because the import must block inside read while the test thread
        // presses Back.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class,
                new Intent(app, ImportActivity.class).setData(uri).putExtra("folderId", -1)).setup().get();
        // The import is now blocked at the gate.
        assertTrue(reached.await(10, TimeUnit.SECONDS));

        // Back is pressed while the task is still blocked inside the parse.
        importer.onBackPressed();
        release.countDown();
        worker.shutdown();
        // Waits for the released task to finish, so its result, if any, is posted before drain
        // runs.
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(importer.isFinishing());
        assertNull(shadowOf(importer).getNextStartedActivity());
        // Only the map seedMap created remains; the cancelled import added none.
        assertEquals(1, store.loadMaps(-1, 0, null).size());
    }

    @Test
    public void rowShareWritesEachFormatUnderCacheExport() throws Exception {
        seedMap();
        MainActivity main = home();
        // Titles in document order; the image node has no title and is exported as "[Image]".
        List<String> titles = java.util.Arrays.asList(TITLE, "Pack \"bags\" 'now'", "Tickets", "[Image]");

        Intent mm = sent(share(main, 1));
        assertEquals(titles, attributes(readSent(mm, TITLE + ".mm"), "node", "TEXT"));

        // Print: the SVG goes to a WebView that hands it to PrintManager once loaded; no chooser.
        assertNull(share(main, 2));
        assertTrue(FileUtils.getExportFile(app, TITLE + ".svg").length() > 0);

        Intent png = sent(share(main, 3));
        assertEquals("image/png", png.getType());
        assertTrue(readSent(png, TITLE + ".png").startsWith("\u0089PNG"));

        Intent opml = sent(share(main, 4));
        String outline = readSent(opml, TITLE + ".opml");
        // The OPML head title is the map's title.
        assertEquals(java.util.Collections.singletonList(TITLE), attributes(outline, "title", null));
        // The root becomes the document title, so only the three other nodes appear as outlines.
        assertEquals(titles.subList(1, 4), attributes(outline, "outline", "text"));
        // _note is present only where a note exists, so the empty notes read as null.
        assertEquals(java.util.Arrays.asList("note A", null, null), attributes(outline, "outline", "_note"));

        Intent text = sent(share(main, 5));
        assertEquals("text/plain", text.getType());
        String n = System.lineSeparator();
        // Each level indents two more spaces before its bullet, and a note sits two spaces deeper
        // than its node's bullet.
        assertEquals(TITLE + n + "root note" + n + " \u2022 Pack \"bags\" 'now'" + n + "   note A" + n
                + "   \u2022 Tickets" + n + " \u2022 [Image]" + n, text.getStringExtra(Intent.EXTRA_TEXT));

        Intent svg = sent(share(main, 6));
        String drawing = readSent(svg, TITLE + ".svg");
        // The SVG may hold other text elements, so only containment of the three titled nodes is
        // checked.
        assertTrue(attributes(drawing, "text", null).containsAll(titles.subList(0, 3)));
        // Exactly one image element, for the image node.
        assertEquals(1, attributes(drawing, "image", "xlink:href").size());
    }

    @Test
    public void exportsThatCannotBeWrittenOpenNoChooser() throws Exception {
        // The slash names a folder under cache/export that does not exist, so no file can be written.
        store.createMapFromTemplate(new Theme.DefaultTheme(app), "Mon/Tue", -1);
        MainActivity main = home();
        // PNG, OPML and SVG export must each fail to write and so start no chooser.
        for (int shareType : new int[] {3, 4, 6})
            assertNull(String.valueOf(shareType), share(main, "Mon/Tue", shareType));
    }
}
