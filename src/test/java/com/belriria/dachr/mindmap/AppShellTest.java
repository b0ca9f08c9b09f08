/*
 * Drives the app's outer screens and checks what they hand to other activities. Drawer entries go
 * through a helper that also waits for the drawer to close, and mail entries are checked by
 * unpacking the chooser. Settings changes are read back through NodeImageHelper and ShareHelper,
 * and the rating prompt is checked against both the session count and the two-minute delay.
 */
package com.belriria.dachr.mindmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;

/** The app shell: drawer entries, settings, about screen, mail choosers and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * Opens the drawer without animation, taps the entry and returns the next Intent the activity
     * started, or null if it started none.
     */
    private static Intent drawerItem(MainActivity main, int id) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        drawer.openDrawer(nav, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(nav));
        nav.getMenu().performIdentifierAction(id, 0);
        // Robolectric draws no frames: run the frame that ends the closing slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's slide, so isDrawerOpen reflects the finished close.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(nav));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The chooser wraps an ACTION_SEND Intent in EXTRA_INTENT; its first recipient and its subject
     * are compared with the string resources.
     */
    private static void assertMailChooser(MainActivity main, int item, int subject) {
        Intent chooser = drawerItem(main, item);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.mail_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackOpensMailChooserAndClosesDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertMailChooser(main, R.id.nav_provide_feedback, R.string.mail_subject_feedback);
    }

    @Test
    public void errorReportOpensMailChooserAndClosesDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertMailChooser(main, R.id.nav_report_error, R.string.mail_subject_error);
    }

    /**
     * Each setting is changed through the list UI and then observed where the app reads it, so a
     * mismatch of key or value between SettingsActivity and its readers fails here.
     */
    @Test
    public void settingsWriteWhatTheCodeReads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer is not opened here; the menu action alone starts the settings activity.
        main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = settings.getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        rows.performItemClick(null, 0, 0); // date in file names: on
        rows.performItemClick(null, 1, 1); // image quality dialog: pick "Medium" ("2")
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Quality "2" times 512 px gives the 1024 limit.
        assertEquals(1024, NodeImageHelper.getMaxImageSize(main));
        MindMapStore store = MapApplication.getMapStore(main);
        MapInfo info = store.createMapFromTemplate(new Theme.DefaultTheme(main), "Plan", -1);
        // Share type 4 writes an OPML file; with the timestamp on, its name carries the date and
        // time as yyyy-MM-dd HH.mm.
        ShareHelper.share(4, main, new MindMapController(ImageFileManager.getInstance(main), info, store, null,
                new Theme.DefaultTheme(main)));
        Intent opml = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String name = ((Uri) opml.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        assertTrue(name, name.matches("Plan \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.opml"));

        rows.performItemClick(null, 2, 2); // legal
        // The legal row's Intent is started by the settings activity, not by MainActivity.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each credit row must show the matching Credits.libraries entry in order, and the toolbar's
     * navigation button must finish the screen.
     */
    @Test
    public void aboutListsEveryCreditWithToolbarAndUp() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = about.findViewById(R.id.attribution_list);
        assertEquals(Credits.libraries.length, list.getAdapter().getCount());
        for (int i = 0; i < Credits.libraries.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            Credits.LibraryCredit credit = Credits.libraries[i];
            assertEquals(credit.getName(about), ((TextView) row.findViewById(R.id.title_of_software)).getText());
            assertEquals(credit.getCopyright(about), ((TextView) row.findViewById(R.id.original_copyright)).getText());
            assertEquals(credit.getLicense(about), ((TextView) row.findViewById(R.id.license_desc)).getText());
        }
        assertEquals(about.getString(R.string.pref_legal_title), about.getSupportActionBar().getTitle());
        Toolbar toolbar = about.findViewById(R.id.about_toolbar);
        // The Up arrow is found as an ImageButton child of the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(about.isFinishing());
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Native graphics give the score buttons a real text layout, so the line count of "10" is
     * actually measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ratingOpensOnceAfterEightSessionsAndTwoMinutes() {
        // Seven earlier sessions are recorded; this launch counts as the eighth.
        prefs(RuntimeEnvironment.getApplication()).edit().putInt("appUsedCount", 7).apply();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Right after start the two minutes have not passed, so nothing is started.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        home.pause().resume();
        Intent rate = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        // A second resume starts nothing, so the prompt opens only once.
        home.pause().resume();
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        RateActivity rateActivity = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        ViewGroup scores = rateActivity.findViewById(R.id.rate_button_row_2);
        // The fifth and sixth buttons of the second row are 9 and 10, and 10 must not wrap.
        assertEquals("9", ((TextView) scores.getChildAt(4)).getText());
        TextView ten = (TextView) scores.getChildAt(5);
        assertEquals(1, ten.getLayout().getLineCount());
        assertEquals("10", ten.getLayout().getText().toString());
        scores.getChildAt(4).performClick();
        rateActivity.findViewById(R.id.submitButton).performClick();
        // Submitting swaps in the store prompt, whose buttons reuse the error screen's ids:
        // errorExitButton opens the store page and sendErrorReportButton closes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        rateActivity.findViewById(R.id.errorExitButton).performClick();
        Intent store = shadowOf(rateActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + rateActivity.getPackageName(), store.getDataString());
        rateActivity.findViewById(R.id.sendErrorReportButton).performClick();
        assertTrue(rateActivity.isFinishing());
    }

    /**
     * Checks each threshold just below and at its limit, calling RatingPrompt directly on a bare
     * activity.
     */
    @Test
    public void ratingStaysHiddenBeforeEightSessionsAndBeforeTwoMinutes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // showRatingIfDue takes the elapsed time in nanoseconds.
        long twoMinutes = Duration.ofMinutes(2).toNanos();
        // Reopening within 20 minutes is the same session; later it is a new one.
        prefs(activity).edit().putInt("appUsedCount", 6)
                .putString("keyLastOpened", DateFormats.format(new Date(System.currentTimeMillis() - 600000))).apply();
        // 600000 ms is ten minutes, under the 20-minute session gap, so the count stays at 6.
        RatingPrompt.countAppOpen(activity);
        assertEquals(6, prefs(activity).getInt("appUsedCount", 0));
        prefs(activity).edit().putString("keyLastOpened",
                DateFormats.format(new Date(System.currentTimeMillis() - 1300000))).apply();
        // 1300000 ms is about 21.7 minutes, which starts a new session, so the count becomes 7.
        RatingPrompt.countAppOpen(activity);
        assertEquals(7, prefs(activity).getInt("appUsedCount", 0));

        // Two minutes have passed, but only seven sessions are counted.
        assertFalse(RatingPrompt.showRatingIfDue(twoMinutes, activity));
        prefs(activity).edit().putInt("appUsedCount", 8).apply();
        // Eight sessions, but one second (1000000000 ns) short of two minutes.
        assertFalse(RatingPrompt.showRatingIfDue(twoMinutes - 1000000000L, activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Both limits are met: the prompt starts RateActivity and reports true.
        assertTrue(RatingPrompt.showRatingIfDue(twoMinutes, activity));
        assertEquals(RateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
