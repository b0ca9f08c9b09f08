/*
 * Shows the user's mind maps and folders as a navigable folder hierarchy and handles moving,
 * renaming, deleting, sharing and opening them. Entries are loaded from a MindMapStore through
 * MenuItems.buildMenuWithDefaults and fed to a two-layer view, where the "above" list is the
 * current folder and the "below" list is its parent, both keyed by the inherited folder stack.
 * Overflow menus and the multi-select action mode launch other activities with
 * startActivityForResult, and onActivityResult dispatches on the request code to update the store
 * first and then the adapter. selectedItem and currentPosition carry the touched item across that
 * round trip and are kept in the saved instance state.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class MapListFragment extends FolderStackFragment
{
    /**
     * Registered as the view's adapter loader in setupList, so every item list the view shows is
     * wrapped in a MapListAdapter.
     */
    private SectionAdapter createAdapter(Vector<MenuEntry> items)
    {
        return new MapListAdapter(items);
    }

    /**
     * Formats with the LONG date style in the locale of the current resource configuration; used
     * for the "created" subtitle in grid rows.
     */
    private String formatDate(Date createdDate)
    {
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG, getResources().getConfiguration().locale);
        return dateFormat.format(createdDate);
    }

    /**
     * Layout mode 0 gets the list icon and any other value gets the module icon, so the icon
     * follows whatever mode is passed in rather than the field.
     */
    private void updateLayoutIcon(int layoutMode, MenuItem menuItem)
    {
        if (layoutMode == 0)
        {
            menuItem.setIcon(getResources().getDrawable(R.drawable.ic_view_list_white_24dp));
        }
        else
        {
            menuItem.setIcon(getResources().getDrawable(R.drawable.ic_view_module_white_24dp));
        }
    }

    /**
     * Move, delete and rename for a folder row. Unknown ids return without launching anything, but
     * the selection is still recorded.
     */
    private void handleFolderMenu(int itemId, MapFile folder, int position)
    {
        Intent intent;
        int requestCode;

        // Must run before the switch, because startFolderPicker and the later onActivityResult
        // handlers read selectedItem and currentPosition.
        setSelectedItem(folder, position);
        switch (itemId)
        {
            case R.id.move_folder:
                startFolderPicker();
                return;
            case R.id.delete_folder:
                intent = new Intent(getActivity(), DeleteConfirmationActivity.class);
                intent.putExtra("keyTitle", getString(R.string.dialog_delete_folder_title));
                requestCode = REQUEST_CONFIRMATION;
                break;
            case R.id.edit_folder_title:
                intent = new Intent(getActivity(), ListItemTitleActivity.class);
                // The dialog title is passed as a string resource id, while the existing name is
                // passed as text.
                intent.putExtra("argDialogTitle", R.string.edit_map_title);
                intent.putExtra("argExistingName", folder.getTitle());
                requestCode = REQUEST_TITLE;
                break;
            default:
                return;
        }
        startActivityForResult(intent, requestCode);
    }

    private void launchShare(int shareType, MindMapController model)
    {
        ShareHelper.share(shareType, getActivity(), model);
    }

    /**
     * Map counterpart of handleMapMenu, with a share entry added. The chosen map and its adapter
     * position are stored so that the result handlers know which row to change.
     */
    private void handleMapMenu(int itemId, MapInfo map, int position)
    {
        Intent intent;
        int requestCode;

        setSelectedItem(map, position);

        if (itemId == R.id.move_map)
        {
            startFolderPicker();
            return;
        }
        if (itemId == R.id.delete_map)
        {
            intent = new Intent(getActivity(), DeleteConfirmationActivity.class);
            intent.putExtra("keyTitle", getString(R.string.dialog_confirm_delete_title));
            requestCode = REQUEST_CONFIRMATION;
        }
        else if (itemId == R.id.share_map)
        {
            intent = new Intent(getActivity(), ShareMenu.class);
            requestCode = REQUEST_SHARE;
        }
        else if (itemId == R.id.edit_map_title)
        {
            intent = new Intent(getActivity(), ListItemTitleActivity.class);
            intent.putExtra("argDialogTitle", R.string.edit_map_title);
            intent.putExtra("argExistingName", map.getName());
            requestCode = REQUEST_TITLE;
        }
        else
        {
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * True only for an ItemEntry whose wrapped item is an instance of cls. Headers, footers and
     * any other entry types never match, which makes the later cast to ItemEntry in
     * getSelectedIdsOfType hold.
     */
    private static boolean isInstanceOf(Class cls, MenuEntry item)
    {
        return item instanceof MenuItems.ItemEntry && cls.isInstance(((MenuItems.ItemEntry) item).getItem());
    }

    /**
     * When a footer exists and the item count is 1, the footer is the only row left, so it is
     * removed to let the list show as empty.
     */
    private void removeLoneFooter(MapListAdapter adapter)
    {
        // If only the footer remains, remove it too
        SelectableAdapter.Footer footer;
        if ((footer = adapter.getFooter()) != null && adapter.getItemCount() == 1)
        {
            int footerPos = adapter.indexOf((MenuEntry) footer);
            adapter.removeItem(footerPos);
        }
    }

    /**
     * Sets both values together so the stored position always belongs to the stored item.
     */
    private void setSelectedItem(MindMapInfo item, int position)
    {
        selectedItem = item;
        currentPosition = position;
    }

    /**
     * When the item is a folder, its own id goes into "excludeIds". Maps are sent without an
     * exclusion list.
     */
    private void startFolderPicker()
    {
        Intent intent = new Intent(getActivity(), SelectFolderActivity.class);
        if (selectedItem instanceof MapFile)
        {
            ArrayList<Integer> exclude = new ArrayList<>(1);
            exclude.add(selectedItem.getId());
            intent.putExtra("excludeIds", exclude);
        }
        putCommonExtras(intent);
        // The picker's chosen folder comes back in onActivityResult under REQUEST_MOVE_ITEM and is
        // handled by moveCurrentItem.
        startActivityForResult(intent, REQUEST_MOVE_ITEM);

        slideInIfPhone();
    }

    /**
     * Flips the holder's selection, then passes the new selection size to onSelectionChanged. That
     * call starts the action mode if needed and updates its title and menu state.
     */
    private void toggleSelection(SectionAdapter<SectionAdapter.RippleViewHolder,
            MenuEntry> sectionAdapter, SelectableItemViewHolder viewHolder)
    {
        sectionAdapter.toggleHolder(viewHolder);
        int selectionSize = sectionAdapter.getSelectedItems().size();
        onSelectionChanged(selectionSize);
    }

    /**
     * Sends the full stack trace as text to RuntimeExceptionActivity, then notifies the host
     * through the listener when one is attached.
     */
    private void showCrash(RuntimeException e)
    {
        Intent kickBackIntent = new Intent(getActivity(), RuntimeExceptionActivity.class);
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        kickBackIntent.putExtra("keyStackTrace", stringWriter.toString());
        startActivity(kickBackIntent);

        if (listener != null)
        {
            listener.onCrashed();
        }
    }

    /**
     * Excludes every selected folder id at the moment of the call, so the picker does not offer
     * any folder being moved. The result arrives under REQUEST_SELECT_MULTIPLE.
     */
    private void startMoveMultiple()
    {
        Intent intent = new Intent(getActivity(), SelectFolderActivity.class);
        putCommonExtras(intent);
        intent.putExtra("excludeIds", getFolderIds());
        startActivityForResult(intent, REQUEST_SELECT_MULTIPLE);

        slideInIfPhone();
    }

    /**
     * The slide transition is applied only when the isTablet resource flag is false.
     */
    private void slideInIfPhone()
    {
        if (!isTablet)
        {
            ActivityTransitions.slideInFromRight(getActivity());
        }
    }

    /**
     * Removes the selected rows, then clears every header whose section became empty, then clears
     * the footer if it would be the only row left. Example: rows are empty header A, header B, one
     * map and the footer, so the count is 4. toDelete becomes [A], and 4 - 1 = 3, so the footer
     * stays. If only header A and the footer remain, the count is 2 and 2 - 1 = 1, so the footer
     * is added too.
     */
    private void removeSelectedFromList()
    {
        MapListAdapter adapter = (MapListAdapter) folderView.getCurrentAdapter();
        adapter.removeSelectedItems();
        ArrayList<MenuEntry> toDelete = new ArrayList<>();
        //collect all empty headers and delete
        for (SelectableAdapter.Header header : adapter.getHeaders())
        {
            if (adapter.getItemsUnderHeader(header).size() == 0)
            {
                toDelete.add((MenuEntry) header);
            }
        }
        //delete orphaned footer if present
        if (adapter.getFooter() != null && adapter.getItemCount() - toDelete.size() == 1)
        {
            toDelete.add((MenuEntry) adapter.getFooter());
        }

        // All positions are resolved before anything is removed and then dropped in a single call,
        // so earlier removals cannot shift later indices.
        adapter.removePositions(adapter.indicesOf(toDelete));

        // Clear any selection
        actionMode.finish();
    }

    /**
     * Reads the ids from the current adapter selection, so it must run before the selection is
     * cleared or the action mode is finished.
     */
    private void deleteSelectedFromStore()
    {
        mapRepository.deleteMaps(getMapIds());
        mapRepository.deleteFolders(getFolderIds());
    }

    /**
     * Used as the view's list feeder: it returns the parent folder's items, or null when the
     * folder stack is empty at the root.
     */
    private Vector<MenuEntry> getFolderStackList()
    {
        Vector<MenuEntry> bottomList;
        if (!getFolderStack().isEmpty())
        {
            bottomList = loadItems(getParentFolderId());
        }
        else
        {
            bottomList = null;
        }
        return bottomList;
    }

    /**
     * Acts only after startFolderDrag has set the flag. It reloads the parent list, unblocks touch
     * and clears the flag, so repeated callbacks do nothing.
     */
    private void finishForwardNavigation()
    {
        if (forwardCompletePending)
        {
            refreshBelowList();
            folderView.setTouchBlocked(false);
            forwardCompletePending = false;
        }
    }

    /**
     * Pops the stack first, so peekFolder hands the listener the folder that is now current.
     */
    private void goBack()
    {
        popFolder();
        listener.onFolderNavigated(peekFolder());
    }

    /**
     * Reads the persisted default rather than the layoutMode field: a stored 1 becomes 0 and any
     * other value becomes 1. For example, a stored 0 gives 1. The mode is set before
     * reloadAdapters because createRowHolder picks layouts from getLayoutMode.
     */
    private int toggleLayoutMode()
    {
        int viewState = MapPreferences.getDefaultLayout(getActivity());

        int requestedViewState = 1;

        if (viewState == 1)
        {
            requestedViewState = 0;
        }

        setLayoutMode(requestedViewState);
        reloadAdapters();
        MapPreferences.setDefaultLayout(requestedViewState, getActivity());

        return requestedViewState;
    }

    private void showSortDialog()
    {
        Resources resources = getResources();
        // Two columns on tablets and one otherwise. Item ids 0, 1 and 2 match the values
        // onSortSelected accepts.
        int column = isTablet ? 2 : 1;
        final TypeListAdapter listAdapter = (TypeListAdapter) new TypeListAdapter(getActivity(), column)
                .addItem(new TypeItem(0, null, resources.getString(R.string.dialog_sort_name)))
                .addItem(new TypeItem(1, null, resources.getString(R.string.dialog_sort_creation)))
                .addItem(new TypeItem(2, null, resources.getString(R.string.dialog_sort_last_edited)))
                .populate();
        // Preselects the current sort order so the dialog opens showing the active choice.
        listAdapter.selectItem(sortOrder);
        listAdapter.setOnItemClickedListener(this::onSortSelected);
        ViewDialogs.showDialog(getActivity(), listAdapter, resources.getString(R.string.menu_sort));
    }

    /**
     * Loads folder id -1, which is what this fragment shows when the folder stack is empty.
     */
    private void showRootList()
    {
        folderView.setItemList(loadItems(-1));
    }

    /**
     * Anything that is not a MapInfo is deleted as a folder. The store is updated first, then the
     * row at currentPosition is removed from the adapter.
     */
    private void onDeleteResult()
    {
        if (selectedItem instanceof MapInfo)
        {
            mapRepository.deleteMap(selectedItem.getId());
        }
        else
        {
            mapRepository.deleteFolder(selectedItem.getId());
        }
        removeItemAt(currentPosition);
    }

    /**
     * The layout mode comes from saved state when there is one, and otherwise from the newInstance
     * argument. Layout managers are set before any list is loaded.
     */
    private void setupList(View rootView, Bundle savedInstanceState)
    {
        folderView = rootView.findViewById(R.id.map_list);
        layoutMode = savedInstanceState != null ? savedInstanceState.getInt(KEY_LAYOUT_MODE) :
                getArguments().getInt(ARG_LAYOUT_MODE);

        folderView.setEmptyViews(R.layout.empty_map_list_layout, getActivity());
        folderView.setAdapterLoader(this::createAdapter);
        attachLayoutManager(folderView);
        folderView.setLayoutManagers(layoutMode);

        // An empty stack shows the root only. Otherwise both layers are filled, the current folder
        // above and its parent below.
        if (getFolderStack().isEmpty())
        {
            showRootList();
        }
        else
        {
            setItemLists(getCurrentFolderId(), getParentFolderId());
        }

        folderView.setOnBackListener(this::goBack);
        folderView.setOnForwardCompleteListener(this::finishForwardNavigation);
        folderView.setListFeeder(this::getFolderStackList);
    }

    /**
     * Loads the top and bottom lists separately from the store and hands both to the view in one
     * call.
     */
    private void setItemLists(int topFolderId, int bottomListFolderId)
    {
        Vector<MenuEntry> listAbove = loadItems(topFolderId);
        Vector<MenuEntry> listBelow = loadItems(bottomListFolderId);
        folderView.setItemLists(listAbove, listBelow);
    }

    /**
     * Writes the "title" extra onto the stored model and saves it. It then swaps the model into
     * the adapter entry and redraws only that row.
     */
    private void handleRename(Intent data)
    {
        if (selectedItem instanceof MapInfo)
        {
            MapInfo map = (MapInfo) selectedItem;
            map.setName(data.getExtras().getString("title"));
            mapRepository.updateMap(map);
        }
        else
        {
            MapFile folder = (MapFile) selectedItem;
            folder.setTitle(data.getExtras().getString("title"));
            mapRepository.updateFolder(folder);
        }

        refreshCurrentItem();
        folderView.getCurrentAdapter().notifyItemChanged(currentPosition);
    }

    /**
     * Every folder picker gets the current sort order, folder id -1 and the folder the items are
     * coming from.
     */
    private void putCommonExtras(Intent intent)
    {
        intent.putExtra("sortOrder", getSortOrder());
        intent.putExtra("folderId", -1);
        intent.putExtra("fromFolderId", getCurrentFolderId());
    }

    /**
     * Assumes the row at currentPosition is still the ItemEntry for selectedItem and replaces its
     * wrapped item with the renamed object.
     */
    private void refreshCurrentItem()
    {
        ((MenuItems.ItemEntry) folderView.getCurrentAdapter().getItem(currentPosition)).setItem(selectedItem);
    }

    /**
     * Drops the row at removalIndex, and its header too when it was the only item in its section.
     */
    private void removeItemAt(int removalIndex)
    {
        MapListAdapter adapter = (MapListAdapter) folderView.getCurrentAdapter();
        MenuEntry menuEntry = adapter.getItem(removalIndex);
        // Remove the precedent header if section would become empty after deletion
        if (menuEntry instanceof SelectableAdapter.HeaderedItem && adapter.getItemsUnderHeader(
                ((SelectableAdapter.HeaderedItem) menuEntry).getHeader()).size() == 1)
        {
            adapter.removeRange(removalIndex - 1, 2);
        }
        else
        {
            adapter.removeItem(removalIndex);
        }

        // Runs after either branch so that a footer left on its own is also removed.
        removeLoneFooter(adapter);
    }

    /**
     * Splits the selected entries into folder ids and map ids. Entries that are not ItemEntry,
     * such as headers, are skipped.
     */
    private void moveSelectedItems(int targetFolderId)
    {
        Vector<MenuEntry> selectedItems = folderView.getCurrentAdapter().getSelectedItems();

        Vector<Integer> folderIds = new Vector<>();
        Vector<Integer> mapIds = new Vector<>();
        for (MenuEntry menuEntry : selectedItems)
        {
            if (menuEntry instanceof MenuItems.ItemEntry)
            {
                MindMapInfo item = ((MenuItems.ItemEntry) menuEntry).getItem();
                if (item instanceof MapFile)
                {
                    folderIds.add((item).getId());
                }
                else if (item instanceof MapInfo)
                {
                    mapIds.add(item.getId());
                }
            }
        }
        // Items are moved in the repository before the list is changed, so removeSelectedFromList sees
        // the updated sections.
        mapRepository.moveFolderIds(folderIds, targetFolderId);
        mapRepository.moveMapsToFolderIds(mapIds, targetFolderId);

        // Remove folder that has been emptied
        removeSelectedFromList();

        // Update list if this is the parent
        refreshIfParent(targetFolderId);
    }

    /**
     * Moves the single touched item in the store, removes its row from the current list, then
     * refreshes the parent list if that is where the item went.
     */
    private void moveCurrentItem(int folderId)
    {
        if (selectedItem instanceof MapFile)
        {
            mapRepository.moveFoldersToFolder(selectedItem.getId(), folderId);
        }
        else if (selectedItem instanceof MapInfo)
        {
            mapRepository.moveMapsToFolder(selectedItem.getId(), folderId);
        }

        removeItemAt(currentPosition);

        // Update list if this is the parent
        refreshIfParent(folderId);
    }

    /**
     * The below layer shows the parent folder, so a move into the parent needs that list reloaded
     * for the items to appear there.
     */
    private void refreshIfParent(int folderId)
    {
        if (getParentFolderId() == folderId)
        {
            refreshBelowList();
        }
    }

    /**
     * On any RuntimeException it shows the crash screen and returns null, and the callers pass
     * that null on to the view.
     */
    private Vector<MenuEntry> loadItems(int folderId)
    {
        Vector<MenuEntry> items;
        try {
            items = MenuItems.buildMenuWithDefaults(getContext(), mapRepository, null, getSortOrder(), folderId,
                    new int[]{0, 1});
        } catch (RuntimeException e){
            showCrash(e);
            items = null;
        }
        return items;
    }

    /**
     * Starts the action mode on the first change. selectedCount is stored before invalidate so
     * that onPrepareActionMode enables or disables the menu items from the new count.
     */
    private void onSelectionChanged(int selectionSize)
    {
        if (!actionModeActive)
        {
            startActionMode();
        }
        updateSelectionTitle(selectionSize);
        selectedCount = selectionSize;

        // Cause selection changes to be processed
        actionMode.invalidate();
    }

    /**
     * Requires the host to be an AppCompatActivity. The callback's onCreateActionMode is what sets
     * actionModeActive.
     */
    private void startActionMode()
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        actionMode = activity.startSupportActionMode(actionModeCallback);

        listener.onActionModeChanged(true);
        setStatusBarColor(R.color.colorPrimaryDark);
    }

    private void setStatusBarColor(int colorId)
    {
        final Window window = getActivity().getWindow();
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), colorId));
    }

    /**
     * Only 0, 1 and 2 are accepted. Any other id returns without changing or persisting the sort
     * order.
     */
    private void onSortSelected(int menuId)
    {
        int newSortOrder;
        switch (menuId)
        {
            case 0:
                newSortOrder = 0;
                break;
            case 1:
                newSortOrder = 1;
                break;
            case 2:
                newSortOrder = 2;
                break;
            default:
                return;
        }
        setSortOrder(newSortOrder);
    }

    private static final String KEY_LAYOUT_MODE = "keyLayoutMode";

    /**
     * Set by openMap and markForRefresh, and cleared in onResume after the above list is reloaded.
     */
    private boolean
            refreshPending = false;
    private MindMapStore mapRepository;
    private View rootView;
    /**
     * Two-layer list view: the above list is the current folder and the below list is the parent.
     */
    private FlexibleFolderCompoundView<MenuEntry> folderView;
    private ActionMode
            actionMode;
    private boolean actionModeActive = false;
    private int selectedCount = 0;
    private MenuItem moveMenuItem, deleteAllMenuItem;
    /**
     * Drives multi-select. Create blocks touch on the view, prepare enables or disables move and
     * delete from selectedCount, and destroy undoes the create and start steps.
     */
    private ActionMode.Callback actionModeCallback =
            new ActionMode.Callback()
            {
                @Override
                public void onDestroyActionMode(ActionMode mode)
                {
                    actionMode = null;
                    listener.onActionModeChanged(false);
                    setStatusBarColor(R.color.colorPrimaryDarkMain);
                    setInteractionMode(0);
                    actionModeActive = false;
                    folderView.setTouchBlocked(false);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    mode.getMenuInflater().inflate(R.menu.multi_select_menu, menu);
                    moveMenuItem = menu.findItem(R.id.action_move);
                    // Move starts disabled. Both move and delete follow selectedCount from
                    // onPrepareActionMode on.
                    moveMenuItem.setEnabled(false);
                    deleteAllMenuItem = menu.findItem(R.id.action_delete_all);
                    actionModeActive = true;
                    folderView.setTouchBlocked(true);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.action_select_all:
                            toggleSelectAll();
                            return true;
                        case R.id.action_move:
                            startMoveMultiple();
                            return true;
                        case R.id.action_delete_all:
                            // Only asks for confirmation here. The actual delete happens in
                            // onActivityResult under REQUEST_BATCH_DELETE.
                            Intent intent = new Intent(getActivity(), DeleteConfirmationActivity.class);
                            intent.putExtra("keyTitle",
                                    MapListFragment.this.getString(R.string.dialog_delete_items));
                            MapListFragment.this.startActivityForResult(intent, REQUEST_BATCH_DELETE);
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    if (selectedCount == 0)
                    {
                        moveMenuItem.setEnabled(false);
                        deleteAllMenuItem.setEnabled(false);
                    }
                    else
                    {
                        moveMenuItem.setEnabled(true);
                        deleteAllMenuItem.setEnabled(true);
                    }
                    return true;
                }
            };

    /**
     * Each launched activity uses a distinct request code so that onActivityResult can tell the
     * results apart.
     */
    private static final int REQUEST_CONFIRMATION = 1;
    private static final int REQUEST_SHARE = 2;
    private static final int REQUEST_TITLE = 4;
    private static final int REQUEST_SELECT_MULTIPLE = 6;
    private static final int REQUEST_BATCH_DELETE = 7;
    private static final int REQUEST_MOVE_ITEM = 8;
    private MindMapInfo selectedItem; // The item that the user has touched
    private int
            currentPosition; // The position of the item that the user has touched
    private int sortOrder;
    private boolean isTablet;
    private Listener listener;
    /**
     * Checked by the click and long-click handlers. It is cleared by openMap and set again in
     * onResume.
     */
    boolean interactionEnabled = true;
    private int layoutMode;
    /**
     * Set by startFolderDrag and consumed by finishForwardNavigation.
     */
    private boolean forwardCompletePending = false;

    /**
     * Selects everything unless all rows are already selected, in which case it clears the
     * selection. The resulting count then goes through onSelectionChanged.
     */
    public void toggleSelectAll()
    {
        folderView.getCurrentAdapter().selectAll(!folderView.getCurrentAdapter().isAllSelected());
        int selectionSize = folderView.getCurrentAdapter().getSelectedItems().size();
        onSelectionChanged(selectionSize);
    }

    /**
     * The host activity must implement this; onAttach casts the context to it.
     */
    public interface Listener
    {
        void onFolderNavigated(MapFile newFolder);

        void onActionModeChanged(boolean active);

        void onFolderOpened(MapFile folder);

        void onCrashed();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.map_list_layout, container, false);

        // The repository is fetched before setupList because loadItems reads it. The selected item
        // is restored before the lists are built.
        sortOrder = MapPreferences.getDefaultSortOrder(getActivity());

        if (savedInstanceState != null)
        {
            MindMapInfo selected = savedInstanceState.getParcelable(KEY_SELECTED_ITEM);
            if (selected != null)
            {
                setSelectedItem(selected, savedInstanceState.getInt(KEY_SELECTED_POSITION));
            }
        }
        mapRepository = MapApplication.getMapStore(getActivity());
        setupList(view, savedInstanceState);

        // Restore selection state if an action is taking place
        if (savedInstanceState != null && savedInstanceState.getBoolean(ACTION_MODE_ACTIVE))
        {
            folderView.getCurrentAdapter().restoreState(savedInstanceState, ADAPTER_SELECTION);
            int selectedCount = folderView.getCurrentAdapter().getSelectedItems().size();
            onSelectionChanged(selectedCount);
        }
        rootView = view;

        return view;
    }

    /**
     * The cast inside the loop holds because isInstanceOf admits only ItemEntry rows.
     */
    public ArrayList<Integer> getSelectedIdsOfType(Class cls)
    {
        ArrayList<MenuEntry> selected =
                folderView.getCurrentAdapter().filter(item -> isInstanceOf(cls, item), true);
        ArrayList<Integer> ids = new ArrayList<>();
        for (MenuEntry item : selected)
        {
            // getId() is the value this fragment passes to the repository as the item's id.
            ids.add(((MenuItems.ItemEntry) item).getItem().getId());
        }
        return ids;
    }

    /**
     * Adapter for one folder's rows. It has stable ids, and the folder and export icons are loaded
     * once per adapter instance.
     */
    private class MapListAdapter
            extends SectionAdapter<SectionAdapter.RippleViewHolder, MenuEntry>
    {
        public MapListAdapter(Vector<MenuEntry> elements)
        {
            super(elements);
            Resources resources = MapListFragment.this.getResources();
            folderIcon = resources.getDrawable(R.drawable.ic_folder_black_24dp);
            exportIcon = resources.getDrawable(R.drawable.ic_icon_export2_bw);

            setHasStableIds(true);
        }

        /**
         * placeholderDrawable is filled lazily by getPlaceholder.
         */
        Drawable
                folderIcon,
                exportIcon,
                placeholderDrawable;


        @Override
        public RippleViewHolder createHolder(ViewGroup parent,
                int viewType)
        {
            return createRowHolder(parent, viewType);
        }

        @Override
        public void bindHolder(RippleViewHolder holder, int position)
        {
            bindRow(holder, position);
        }

        // View types: 0 = map, 1 = folder, 2 = section header
        public void bindRow(final RippleViewHolder holder, final int position)
        {
            // Layout mode 1 uses ItemViewHolder for both maps and folders; other modes use
            // MapViewHolder or FolderViewHolder. This casting has to match the choice made in
            // createRowHolder. Footer rows are not bound.
            int viewType = holder.getItemViewType();

            if (viewType == 1 || viewType == 0)
            {
                if (viewType == 1)
                {
                    if (MapListFragment.this.getLayoutMode() == 1)
                    {
                        bindGridFolder((ItemViewHolder) holder, position);
                    }
                    else
                    {
                        bindFolderRow((FolderViewHolder) holder, position);
                    }
                    bindFolderOverflow((SelectableItemViewHolder) holder);
                }
                else
                {
                    if (MapListFragment.this.getLayoutMode() == 1)
                    {
                        bindGridMap((ItemViewHolder) holder, position);
                    }
                    else
                    {
                        bindMapRow((MapViewHolder) holder, position);
                    }
                    bindMapOverflow((SelectableItemViewHolder) holder);
                }
            }
            else if (viewType == 2)
            {
                bindSectionHeader(holder, position);
            }
        }

        /**
         * Click and long-click listeners are attached once, when the holder is created. They read
         * the holder's info at click time, so rebinding through setInfo keeps them pointing at the
         * right item.
         */
        public RippleViewHolder createRowHolder(ViewGroup parent,
                int viewType)
        {
            View mainView;
            RippleViewHolder holder;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == 0 || viewType == 1)
            {
                if (MapListFragment.this.getLayoutMode() == 1)
                {
                    mainView = inflater.inflate(R.layout.checkable_list_item_layout, parent, false);
                    holder = new ItemViewHolder(mainView);
                }
                else
                {
                    if (viewType == 0)
                    {
                        mainView = inflater.inflate(R.layout.map_grid_file_item, parent, false);
                        holder = new MapViewHolder(mainView);
                    }
                    else
                    {
                        mainView = inflater.inflate(R.layout.map_grid_folder_item, parent, false);
                        holder = new FolderViewHolder(mainView);
                    }
                }

                if (viewType == 0)
                {
                    bindFileClick(mainView, (SelectableItemViewHolder) holder);
                }
                else
                {
                    bindFolderClick(mainView, (SelectableItemViewHolder) holder);
                }
                bindLongClick(mainView, (SelectableItemViewHolder) holder);
            }
            else if (viewType == 2)
            {
                holder = createSectionHeader(inflater, parent);
            }
            else
            {
                holder = createFooter(inflater, parent);
            }

            return holder;
        }

        private RippleViewHolder createFooter(LayoutInflater inflater,
                ViewGroup parent)
        {
            View mainView = inflater.inflate(R.layout.map_list_footer, parent, false);
            return new MenuItems.PlaceholderHolder(mainView);
        }

        private RippleViewHolder createSectionHeader(LayoutInflater inflater,
                ViewGroup parent)
        {
            View mainView = inflater.inflate(R.layout.section_header, parent, false);
            return new MenuItems.SectionHolder(mainView);
        }

        private void bindSectionHeader(final RippleViewHolder holder,
                int listIndex)
        {
            // Reads the header title from the row at listIndex, which must be a SectionHeader for
            // this view type.
            MenuItems.SectionHeader header = (MenuItems.SectionHeader) getItems().get(listIndex);
            MenuItems.SectionHolder sectionHolder = (MenuItems.SectionHolder) holder;
            sectionHolder.setTitle(header.getTitle());
        }

        private void bindMapOverflow(final SelectableItemViewHolder holder)
        {
            holder.setOverflowClickListener(v -> showMapOverflow(holder, v));
        }

        private void bindFolderOverflow(final SelectableItemViewHolder holder)
        {
            holder.setOverflowClickListener(v -> showFolderOverflow(holder, v));
        }

        private void bindLongClick(View mainView,
                SelectableItemViewHolder holder)
        {
            mainView.setOnLongClickListener(v -> MapListAdapter.this.onItemLongClick(holder, v));
        }

        /**
         * Returns false when interaction is disabled, so the long press is not consumed. Otherwise
         * it returns true so the normal click does not also fire.
         */
        private boolean onItemLongClick(SelectableItemViewHolder holder,
                View v)
        {
            if (!interactionEnabled)
            {
                return false;
            }

            // Entering choice mode 2 first starts the action mode with a count of 1.
            // toggleSelection then recounts the real selection.
            if (getChoiceMode() == 0)
            {
                setChoiceMode(2);
                MapListFragment.this.onSelectionChanged(1);
            }
            MapListFragment.this.toggleSelection(this, holder);

            return true;
        }

        private void bindFileClick(View mainView,
                SelectableItemViewHolder holder)
        {
            mainView.setOnClickListener(v -> onMapClick(holder, v));
        }

        private void bindFolderClick(View mainView,
                SelectableItemViewHolder holder)
        {
            mainView.setOnClickListener(v -> onFolderClick(holder, v));
        }

        private boolean onMapMenuItem(SelectableItemViewHolder holder,
                MenuItem menuItem)
        {
            MapInfo map = (MapInfo) holder.getInfo();
            // The adapter position is read when the menu item is picked, so it matches the row's
            // position at that moment.
            MapListFragment.this.handleMapMenu(menuItem.getItemId(), map, holder.getAdapterPosition());
            return true;
        }

        /**
         * A non-empty thumbnail path loads the image, and a null or empty path shows the shared
         * placeholder.
         */
        private void bindMapRow(MapViewHolder holder, int index)
        {
            MapInfo map = (MapInfo) ((MenuItems.ItemEntry) getItems().get(index)).getItem();
            holder.setTitle(map.getName());
            holder.setInfo(map);
            String thumbnailPath = map.getThumbnailPath();
            if (thumbnailPath != null && !thumbnailPath.equals(""))
            {
                // In TRANSITION_STATE the thumbnail loads synchronously. In every other state it loads
                // asynchronously.
                if (folderView.getState() == FlexibleFolderCompoundView.TRANSITION_STATE)
                {
                    holder.loadThumbnail(MapListFragment.this.getContext(), thumbnailPath);
                } else
                {
                    holder.loadThumbnailAsync(MapListFragment.this.getContext(), thumbnailPath);
                }
            }
            else
            {
                holder.setThumbnail(getPlaceholder());
            }
        }

        private boolean onFolderMenuItem(SelectableItemViewHolder holder,
                MenuItem menuItem)
        {
            MapFile folder = (MapFile) holder.getInfo();
            MapListFragment.this.handleFolderMenu(menuItem.getItemId(), folder, holder.getAdapterPosition());
            return true;
        }

        /**
         * Grid row for a folder: the subtitle is the helper_created string filled with the
         * long-format creation date.
         */
        private void bindGridFolder(ItemViewHolder holder, int index)
        {
            MapFile folder = (MapFile) ((MenuItems.ItemEntry) getItems().get(index)).getItem();
            holder.setTitle(folder.getTitle());
            String createdText = MapListFragment.this.getResources().getString(R.string.helper_created,
                    formatDate(folder.getCreatedDate()));

            holder.setSubtitle(createdText);
            holder.setIcon(folderIcon);
            holder.setInfo(folder);
        }

        /**
         * Same as bindGridFolder but for a map, using the export icon.
         */
        private void bindGridMap(ItemViewHolder holder, int index)
        {
            MapInfo map = (MapInfo) ((MenuItems.ItemEntry) getItems().get(index)).getItem();
            holder.setTitle(map.getName());
            String createdText =
                    MapListFragment.this.getResources().getString(R.string.helper_created, formatDate(map.getCreatedDate()));
            holder.setSubtitle(createdText);
            holder.setIcon(exportIcon);
            holder.setInfo(map);
        }

        private void showMapOverflow(final SelectableItemViewHolder originatingHolder, View v)
        {
            // The popup is anchored to the holder's overflow button, not to the clicked view v.
            PopupMenu popup = new PopupMenu(MapListFragment.this.getContext(), originatingHolder.getOverflowButton());

            popup.getMenuInflater().inflate(R.menu.overflow_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> MapListAdapter.this.onMapMenuItem(originatingHolder, item));
            popup.show();
        }

        private void showFolderOverflow(final SelectableItemViewHolder originatingHolder, View v)
        {
            PopupMenu popup = new PopupMenu(MapListFragment.this.getContext(), originatingHolder.getOverflowButton());

            popup.getMenuInflater().inflate(R.menu.overflow_menu_folder, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> MapListAdapter.this.onFolderMenuItem(originatingHolder, item));
            popup.show();
        }

        /**
         * Builds the placeholder on first use and returns the same instance afterwards.
         */
        private Drawable getPlaceholder()
        {
            Resources resources = MapListFragment.this.getResources();

            // The placeholder is created once per adapter and reused for every map without a thumbnail
            // path.
            if (placeholderDrawable == null)
            {
                placeholderDrawable = resources.getDrawable(R.drawable.placeholder_image_500px);
                // mutate() gives this drawable its own state, so the multiply colour filter does
                // not affect other drawables loaded from the same resource.
                placeholderDrawable.mutate().setColorFilter(
                        resources.getColor(R.color.colorPlaceholderImage), PorterDuff.Mode.MULTIPLY);
            }

            return placeholderDrawable;
        }

        /**
         * In choice mode 0 a tap opens the map. In any other mode it toggles the row's selection
         * instead.
         */
        private void onMapClick(SelectableItemViewHolder holder,
                View v)
        {
            if (!interactionEnabled)
            {
                return;
            }
            if (getChoiceMode() == 0)
            {
                openMap((MapInfo) holder.getInfo());
            }
            else
            {
                MapListFragment.this.toggleSelection(this, holder);
            }

        }

        /**
         * In choice mode 0 a tap opens the folder; otherwise it toggles selection, as onMapClick
         * does.
         */
        private void onFolderClick(SelectableItemViewHolder holder,
                View v)
        {
            if (!interactionEnabled)
            {
                return;
            }
            if (getChoiceMode() == 0)
            {
                MapFile folder = (MapFile) holder.getInfo();
                MapListFragment.this.openFolder(folder);
            }
            else
            {
                MapListFragment.this.toggleSelection(this, holder);
            }
        }

        private void bindFolderRow(FolderViewHolder holder, int position)
        {
            MapFile folder = (MapFile) ((MenuItems.ItemEntry) getItems().get(position)).getItem();
            holder.setTitle(folder.getTitle());
            holder.setIcon(folderIcon);
            holder.setInfo(folder);
        }
    }

    /**
     * At the root there are no folders, so it returns false and leaves the back press to the host.
     */
    public boolean handleBack()
    {
        boolean handled = hasFolders();
        if (handled)
        {
            folderView.slideOut();
        }
        return handled;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * The below list is reloaded only when there is a parent, that is, when the stack is not
     * empty.
     */
    public void reloadAdapters()
    {
        folderView.setItemListAbove(loadItems(getCurrentFolderId()));
        if (!getFolderStack().isEmpty())
        {
            folderView.setItemListBelow(loadItems(getParentFolderId()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and selectedItem keeps its last value.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CONFIRMATION)
            {
                onDeleteResult();

            }
            else if (requestCode == REQUEST_SHARE)
            {
                handleShare(data);
            }
            else if (requestCode == REQUEST_TITLE)
            {
                handleRename(data);
            }
            else if (requestCode == REQUEST_SELECT_MULTIPLE)
            {
                // The picker returns the destination under "moveToFolderId".
                int folderId = data.getExtras().getInt("moveToFolderId");
                moveSelectedItems(folderId);
            }
            else if (requestCode == REQUEST_MOVE_ITEM)
            {
                int folderId = data.getExtras().getInt("moveToFolderId");
                moveCurrentItem(folderId);

            }
            else if (requestCode == REQUEST_BATCH_DELETE)
            {
                // The IDs come from the current adapter selection. The repository delete therefore
                // runs before removeSelectedFromList finishes the action mode.
                deleteSelectedFromStore();
                removeSelectedFromList();
            }
        }
    }

    /**
     * shareType 3 builds the controller with a callback and shares from inside it. Other types
     * share right after construction. The cast assumes the selection is a map, because only the
     * map menu offers share.
     */
    private void handleShare(Intent data)
    {
        final int shareType = data.getExtras().getInt("shareType");
        if (shareType == 3)
        {
            new MindMapController(ImageFileManager.getInstance(getContext()), (MapInfo) selectedItem,
                    mapRepository, null, new Theme.DefaultTheme(getContext()),
                    model -> launchShare(shareType, model));
        }
        else
        {
            MindMapController model =
                    new MindMapController(ImageFileManager.getInstance(getContext()), (MapInfo) selectedItem,
                            mapRepository, null, new Theme.DefaultTheme(getContext()));
            ShareHelper.share(shareType, getActivity(), model);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement Listener; a failed cast is rethrown with the host's description
        // in the message.
        try
        {
            listener = (Listener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement OnButtonClickedListener ");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.action_bar_main_activity, menu);
        MenuItem item = menu.findItem(R.id.action_change_layout);
        // Sets the icon from the current layoutMode as the menu is built.
        updateLayoutIcon(getLayoutMode(), item);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void openMap(MapInfo map)
    {
        disableInteraction();
        // Opening a map disables clicks, which blocks repeat taps. onResume() re-enables them and reloads
        // the above list only while refreshPending is set.
        refreshPending = true;
        Intent intent = new Intent(getActivity(), MapSurfaceActivity.class);
        Bundle bundle = new Bundle();
        // The map is passed as a parcelable under "mmWrapper".
        bundle.putParcelable("mmWrapper", map);
        intent.putExtras(bundle);
        startActivity(intent);
        ActivityTransitions.slideInFromRight(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_change_layout)
        {
            // Toggles and persists the mode, then sets this item's icon from the new value.
            int requestedViewState = toggleLayoutMode();
            updateLayoutIcon(requestedViewState, item);
            return true;
        }
        else if (itemId == R.id.action_sort)
        {
            showSortDialog();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The folder id and layout mode go into the arguments. setupList reads the layout mode from
     * them when there is no saved state.
     */
    public static MapListFragment newInstance(int folderId,
            int layoutMode)
    {
        MapListFragment frag = new MapListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FOLDER_ID, folderId);
        args.putInt(ARG_LAYOUT_MODE, layoutMode);
        frag.setArguments(args);
        return frag;
    }

    public void markForRefresh()
    {
        // This only marks the list for a reload on the next onResume().
        refreshPending = true;
    }

    /**
     * Reloads the parent folder's items into the below layer.
     */
    public void refreshBelowList()
    {
        folderView.setItemListBelow(loadItems(getParentFolderId()));
    }

    /**
     * Reloads the current folder's items into the above layer.
     */
    public void refreshAboveList()
    {
        folderView.setItemListAbove(loadItems(getCurrentFolderId()));
    }

    public void disableInteraction()
    {
        interactionEnabled = false;
    }

    public void enableInteraction()
    {
        interactionEnabled = true;
    }

    /**
     * Ids of the selected folders; getMapIds does the same for maps.
     */
    public ArrayList<Integer> getFolderIds()
    {
        return getSelectedIdsOfType(MapFile.class);
    }

    public ArrayList<Integer> getMapIds()
    {
        return getSelectedIdsOfType(MapInfo.class);
    }

    public int getLayoutMode()
    {
        return layoutMode;
    }

    /**
     * Items are loaded by the folder's own id before pushFolder, so the animated list does not
     * depend on the stack. The listener is told before the push.
     */
    public void openFolder(MapFile folder)
    {
        folderView.setItemListAnimated(loadItems(folder.getId()));
        listener.onFolderOpened(folder);
        pushFolder(folder);
    }

    /**
     * Blocks touch and sets the pending flag before opening, so finishForwardNavigation can reload
     * the parent list and unblock touch once.
     */
    public void startFolderDrag(MapFile folder)
    {
        forwardCompletePending = true;
        folderView.setTouchBlocked(true);
        openFolder(folder);
    }

    /**
     * Updates the view's layout managers first, then stores the mode.
     */
    public void setLayoutMode(int layoutMode)
    {
        folderView.setLayoutManagers(layoutMode);
        this.layoutMode = layoutMode;
    }

    /**
     * Persists the new order as the default, then reloads both layers with it.
     */
    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
        MapPreferences.setDefaultSortOrder(this.sortOrder, getActivity());
        reloadAdapters();
    }

    public void setInteractionMode(int mode)
    {
        folderView.setInteractionMode(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read once here; it decides the slide transitions and the sort dialog's column count.
        isTablet = getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Needs a non-null actionMode, so it must be called only after startActionMode.
     */
    public void updateSelectionTitle(int selected)
    {
        if (selected > 0)
        {
            actionMode.setTitle(getString(R.string.menu_selected, String.valueOf(selected)));
        }
        else
        {
            actionMode.setTitle(getString(R.string.menu_select_items));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (selectedItem != null)
        {
            savedInstanceState.putParcelable(KEY_SELECTED_ITEM, selectedItem);
            savedInstanceState.putInt(KEY_SELECTED_POSITION, currentPosition);
        }
        if (!getFolderStack().isEmpty())
        {
            // The folder stack is copied into an ArrayList so it can be stored as a parcelable
            // list.
            ArrayList arrayList = new ArrayList<>();
            arrayList.addAll(getFolderStack());
            savedInstanceState.putParcelableArrayList(KEY_FOLDER_STACK, arrayList);
        }

        // Save action mode status
        folderView.getCurrentAdapter().saveState(savedInstanceState, ADAPTER_SELECTION);
        savedInstanceState.putBoolean(ACTION_MODE_ACTIVE, actionModeActive);
        savedInstanceState.putInt(KEY_LAYOUT_MODE, layoutMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads only when a refresh was marked, and it is the only place that re-enables clicks
        // after openMap.
        if (refreshPending)
        {
            refreshAboveList();
            refreshPending = false;
            enableInteraction();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    //keys
    private static final String KEY_FOLDER_STACK = "folderStack";
    /**
     * Keys used by onSaveInstanceState and onCreateView for the touched item and its position.
     */
    private static final String KEY_SELECTED_ITEM = "FLWHoldForResult";
    private static final String KEY_SELECTED_POSITION = "positionFLWHoldForResult";
    /**
     * Argument keys written by newInstance.
     */
    private static final String ARG_FOLDER_ID = "folderId";
    private static final String ARG_LAYOUT_MODE = "argLayoutMode";
    private static final String ACTION_MODE_ACTIVE = "actionModeActive";
    private static final String ADAPTER_SELECTION = "adapterSelection";
}
