/*
 * Runs the map list screen. A MapListFragment shows a folder's maps, the toolbar title and
 * navigation icon follow folder navigation, a navigation drawer offers feedback, settings and
 * error reports, and a floating action menu offers paste, import, new map and new folder. Menu
 * actions launch activities with request codes 0 (new map title), 5 (new folder title) and 3
 * (document picker), and onActivityResult routes each result to MindMapStore and the fragment. The
 * fragment reports back through Listener callbacks to retitle the toolbar and lock the drawer and
 * menu. The flags menuOpen and clickLocked let only one menu action run per opening of the menu.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

public class MainActivity extends AppCompatActivity
    implements MapListFragment.Listener
{
    private FloatingActionButton clipboardFab;
    private FloatingActionButton importFab;
    private FloatingActionButton newFolderFab;
    private FloatingActionButton newMapFab;
    private FloatingActionMenu newMapMenu;
    private MapListFragment listFragment;
    private Handler handler;
    /**
     * Set only by onCrashed, so that onDestroy skips deleting pending image files.
     */
    private boolean exiting = false;
    /**
     * Taken by the first menu action after the menu opens. It is released when the menu closes and
     * in onResume.
     */
    private boolean clickLocked = false;
    /**
     * Kept in step with the floating menu by onMenuToggled, and reset when back closes the menu.
     */
    private boolean menuOpen = false;
    private Toolbar toolbar;
    NavIconController toolbarHelper;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;
    private MindMapStore mapStore;

    /**
     * Map held for pasting. It is static, so it is shared across activity instances, and onDestroy
     * clears it once the activity is finishing.
     */
    public static MindMapNode clipboardMap;

    /**
     * Returns true for the three handled items and false for any other id. Feedback and error
     * report close the drawer, but the settings case leaves it open behind the new activity.
     */
    private boolean onDrawerItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        switch (item.getItemId())
        {
            case R.id.nav_provide_feedback:
                FeedbackMailer sender = new FeedbackMailer(this);
                sender.sendFeedback(this);
                drawerLayout.closeDrawer(navigationView);
                return true;
            case R.id.nav_settings:
                // The scene-transition bundle goes with the start intent, and the slide-in
                // transition is applied right after.
                ActivityOptions options = ActivityOptions
                        .makeSceneTransitionAnimation(this);
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent, options.toBundle());
                ActivityTransitions.slideInFromRight(this);
                return true;
            case R.id.nav_report_error:
                ErrorReportMailer mailer = new ErrorReportMailer(this);
                mailer.launchMailChooser(this);
                drawerLayout.closeDrawer(navigationView);

                return true;
            default:
                return false;
        }
    }


    private void initNavigation()
    {
        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView.setNavigationItemSelectedListener(item -> onDrawerItemSelected(item));
    }

    private void initListFragment()
    {
        // The tag lookup finds the fragment the manager restored after recreation, so a second
        // copy is added only when none exists. It must run after fragmentManager is set.
        listFragment = (MapListFragment) fragmentManager.findFragmentByTag("subListFragment");
        if (listFragment == null)
        {
            listFragment = MapListFragment.newInstance(-1,
                    MapPreferences.getDefaultLayout(this));

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.list_fragment_container, listFragment, "subListFragment");
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open floating menu. Otherwise the fragment gets the event, and the
        // default back behaviour runs only if handleBack returns false.
        if (menuOpen)
        {
            newMapMenu.close(true);
            menuOpen = false;
        }
        else if (!listFragment.handleBack())
        {
            super.onBackPressed();
        }
    }

    private void setupToolbar(Bundle savedInstanceState)
    {
        toolbar = findViewById(R.id.main_menu_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            // On recreation the title saved under keyToolbarTitle in onSaveInstanceState is
            // restored, and a null saved title leaves the current one. A fresh start shows the
            // files title.
            if (savedInstanceState != null)
            {
                CharSequence cs = savedInstanceState.getCharSequence("keyToolbarTitle");
                if(cs != null)
                    getSupportActionBar().setTitle(cs);
            }
            else
            {
                getSupportActionBar().setTitle(getString(R.string.menu_files));
            }
        }

        toolbar.setNavigationOnClickListener(
                view -> onNavigationClicked(view));
        // toolbarHelper must already hold its drawable, which onCreate sets before calling
        // setupToolbar.
        toolbar.setNavigationIcon(toolbarHelper.getNavIcon());
    }

    private void onNavigationClicked(View view)
    {
        // The toolbar button acts as back while the fragment can handle it, and opens the drawer
        // only when it cannot.
        if (!listFragment.handleBack())
            drawerLayout.openDrawer(navigationView);
    }

    @Override
    public void onFolderNavigated(MapFile folder)
    {
        // A null folder means the root: the icon returns to state 0 and the files title is shown.
        // For other folders the icon state is left as it is, and onFolderOpened sets state 1.
        if (folder == null)
        {
            toolbarHelper.setNavIconState(0);
            toolbar.setTitle(getString(R.string.menu_files));
        }
        else
            toolbar.setTitle(folder.getTitle());
    }

    @Override
    public void onActionModeChanged(boolean locked)
    {
        // While the fragment is in a locked mode, the action menu is hidden and the drawer is held
        // closed so neither can start another action.
        if (locked)
        {
            newMapMenu.hideMenu(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        else
        {
            newMapMenu.showMenu(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_menu_layout2);
        toolbarHelper = new NavIconController();
        toolbarHelper.setNavIcon(new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN));
        // Restores the saved icon state, with 0 as the default when there is no saved state.
        toolbarHelper.restoreState(savedInstanceState, 0);
        fragmentManager = getSupportFragmentManager();

        // initListFragment runs before setupToolbar and initNavigation, so listFragment exists
        // before any toolbar or back click can reach it.
        initListFragment();
        setupToolbar(savedInstanceState);
        initNavigation();
        // Main-looper handler used to defer map creation and the import launch until after
        // onActivityResult returns.
        handler = new Handler(getMainLooper());
        initFabs();
        mapStore = MapApplication.getMapStore(this);
    }

    @Override
    public void onFolderOpened(MapFile folder)
    {
        toolbar.setTitle(folder.getTitle());
        toolbarHelper.setNavIconState(1);
    }

    @Override
    public void onCrashed()
    {
        exiting = true;
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleanup runs only when the activity is finishing, not when it is destroyed for
        // recreation, so the export cache and clipboard survive a rotation.
        if (isFinishing())
        {
            ShareHelper.clearExportCache(this);
            clipboardMap = null;
            if (!exiting)
            {
                MindMapStore store = MapApplication.getMapStore(this);
                // Pending image deletions run only when the activity finishes without going
                // through onCrashed.
                FileUtils.deleteFiles(store.getDeleteImagePaths());
                store.clearDeleteImages();
            }
        }
    }

    private void initFabs()
    {
        newMapMenu = findViewById(R.id.new_map_menu);
        // A touch outside closes the menu, and the toggle listener keeps menuOpen and clickLocked
        // in step.
        newMapMenu.setClosedOnTouchOutside(true);
        newMapMenu.setOnMenuToggleListener((opened) -> onMenuToggled(opened));

        clipboardFab = findViewById(R.id.fab_clipboard);
        importFab = findViewById(R.id.fab_import);
        newMapFab = findViewById(R.id.fab_new);
        newFolderFab = findViewById(R.id.fab_new_folder);

        clipboardFab.setOnClickListener(view -> onPasteClicked(view));
        importFab.setOnClickListener(view -> onImportClicked(view));
        newMapFab.setOnClickListener(view -> onNewMapClicked(view));
        newFolderFab.setOnClickListener(view -> onNewFolderClicked(view));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        KeyboardUtils.hideKeyboard(this);
        RatingPrompt.countAppOpen(this);
        RatingPrompt.showRatingIfDue(MapApplication.getUptimeNano(this), this);
        // Clears the lock when the user returns from an activity that an action launched, even if
        // the menu never reported closing.
        clickLocked = false;
        ActivityLauncher.setActive(this, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        toolbarHelper.saveState(outState);
        // The title is saved before the superclass call so it lands in the bundle that
        // setupToolbar later reads.
        if(getSupportActionBar()!=null)
            outState.putCharSequence("keyToolbarTitle", getSupportActionBar().getTitle());
        super.onSaveInstanceState(outState);
    }

    private void onMenuToggled(boolean opened)
    {
        menuOpen = opened;
        // Only a close releases the lock, so opening the menu again does not clear one that is
        // still held.
        if (!opened)
            clickLocked = false;

    }

    private void onNewFolderClicked(View view)
    {

        if (tryLockClick())
            return;
        Intent intent = new Intent(this, ListItemTitleActivity.class);
        intent.putExtra("argDialogTitle", R.string.dialog_new_folder);
        ActivityLauncher.launch(this, intent, 5);
        ActivityTransitions.slideInFromRight(this);

        newMapMenu.close(true);
    }

    // Allows only one menu action per opening of the menu
    private boolean tryLockClick()
    {
        // A true result tells the caller to abort. For example, after the menu opens a tap on New
        // map takes the lock and gets false, and a second tap on Import before the menu closes
        // gets true and is ignored. A tap while the menu is closed also gets true.
        if (clickLocked || !menuOpen)
            return true;
        clickLocked = true;
        return false;
    }

    private void launchAndRefresh(Intent intent)
    {
        startActivity(intent);
        ActivityTransitions.slideInFromRight(this);
        // Marks the list to reload, since the launched activity may add items.
        listFragment.markForRefresh();
    }

    private void openMap(MapInfo info)
    {
        listFragment.openMap(info);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closes the menu without animation when the screen is no longer visible.
        newMapMenu.close(false);
    }

    private void onPasteClicked(View view)
    {
        if (tryLockClick())
            return;
        // With a map on the clipboard, fragment interaction is disabled and a copy is created in
        // the current folder and opened. The lock stays held until the menu closes.
        if (clipboardMap != null)
        {
            listFragment.disableInteraction();
            openMap(MapApplication.getMapStore(this).
                    createClipboardMap(this, clipboardMap, listFragment.getCurrentFolderId()));
        }
        else
        {
            Resources r = getResources();
            Toast.makeText(this,
                    r.getString(R.string.toast_clipoard_empty)
                    , Toast.LENGTH_SHORT).show();
            newMapMenu.close(true);
        }
    }

    private void onImportClicked(View view)
    {
        if (tryLockClick())
            return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Lets the system document picker offer openable files of any MIME type. The result
        // returns under code 3.
        intent.setType("*/*");
        ActivityLauncher.launch(this, intent, 3);
    }


    private void onNewMapClicked(View view)
    {
        if (tryLockClick())
            return;
        Intent intent = new Intent(this, ListItemTitleActivity.class);
        intent.putExtra("argDialogTitle", R.string.dialog_new_mindmap);
        ActivityLauncher.launch(this, intent, 0);
        newMapMenu.close(true);
    }

    private void createMapFromIntent(Intent data)
    {
        // The "title" extra comes back from ListItemTitleActivity. The map is created from the
        // default theme in the current folder and opened at once.
        MapInfo map = mapStore.createMapFromTemplate(new Theme.DefaultTheme(getApplicationContext()),
                data.getExtras().getString("title"), listFragment.getCurrentFolderId());
        openMap(map);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0)
            {
                listFragment.disableInteraction();
                // Interaction is disabled at once, while creation is posted to run after this
                // callback returns.
                handler.post(() -> createMapFromIntent(data));
            }
            else if (requestCode == 5)
            {
                String title = data.getExtras().getString("title");
                openFolder(mapStore.createFolder(title, listFragment.getCurrentFolderId()));
            }
            else if (requestCode == 3)
            {
                // Only this branch checks for null result data before reading it.
                if (data != null)
                {
                    listFragment.disableInteraction();
                    Intent intent = new Intent(this, ImportActivity.class);
                    intent.setData(data.getData());
                    intent.putExtra("folderId", listFragment.getCurrentFolderId());
                    // The picked document's URI and the current folder id are forwarded to
                    // ImportActivity, and its launch is posted to the main handler.
                    handler.post(() -> launchAndRefresh(intent));
                }
            }
        }
    }

    private void openFolder(MapFile folder)
    {
        // A newly created folder is handed to the fragment through startFolderDrag.
        listFragment.startFolderDrag(folder);
    }
}
