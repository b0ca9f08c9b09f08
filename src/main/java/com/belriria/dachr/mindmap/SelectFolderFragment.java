/*
 * A folder picker that lists the subfolders of a starting folder. Tapping a folder drills into it
 * by pushing it on the inherited folder stack, and going back pops it. Move then reports the
 * current folder as the destination. newInstance packs the start folder, sort order and excluded
 * ids into arguments, and onCreateView reads them before building the list. The move button is
 * enabled only while the current folder differs from fromFolderId, which comes from the activity's
 * intent. Each listener is optional and is null-checked before use.
 */
package com.belriria.dachr.mindmap;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Vector;

public class SelectFolderFragment extends FolderStackFragment {
    /**
     * folderId is the starting folder and sortOrder is passed to every list load. fromFolderId is
     * the folder the moved items come from; the move button stays disabled while it is the current
     * folder.
     */
    int folderId, sortOrder, fromFolderId;
    /**
     * Passed to buildMenu for every list. It is null if the arguments carry no "excludeIds" entry.
     */
    ArrayList<Integer> excludeIds;

    Button moveButton, cancelButton;

    private OnMoveListener moveListener;
    private OnBackListener backListener;
    private OnFolderSelectedListener folderSelectedListener;
    private OnCancelListener cancelListener;

    private MindMapStore mapManager;
    FlexibleFolderCompoundView<MenuEntry> folderList;

    private Drawable folderIcon;

    public interface OnFolderSelectedListener {
        void onFolderSelected(MapFile item);
    }

    public interface OnMoveListener {
        void onMove(int destinationFolderId);
    }

    public interface OnBackListener {
        void onBack(MapFile newFolder);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    private class FolderAdapter extends SectionAdapter<SectionAdapter.RippleViewHolder, MenuEntry> {

        public FolderAdapter(Vector<MenuEntry> items) {
            super(items);
        }

        /**
         * The position is read when the click happens through getAdapterPosition, so it follows
         * the row even if the list changed after binding.
         */
        private void attachClick(View itemView, RippleViewHolder holder) {
            itemView.setOnClickListener(v -> onItemClicked(holder, v));
        }

        private void onItemClicked(RippleViewHolder holder, View v) {
            // Each entry must be an ItemEntry wrapping a MapFile, or the casts fail.
            MapFile file = (MapFile) ((MenuItems.ItemEntry) getItems().get(holder.getAdapterPosition())).getItem();
            onFolderClicked(file);
        }

        public void bindHolder(RippleViewHolder folderHolder, int position) {
            CompactFolderViewHolder holder = (CompactFolderViewHolder) folderHolder;
            MapFile file = (MapFile) ((MenuItems.ItemEntry) getItem(position)).getItem();
            holder.setTitle(file.getTitle());
            holder.setIcon(folderIcon);
        }

        public RippleViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.compact_map_list_item, parent, false);
            RippleViewHolder holder = new CompactFolderViewHolder(view);
            attachClick(view, holder);
            return holder;
        }
    }

    private void onFolderClicked(MapFile file) {
        // The list for the clicked folder is shown first. updateMoveButton runs after pushFolder,
        // so the stack already holds the new folder when the button state is recomputed.
        folderList.setItemListAnimated(loadFolders(file.getId()));
        pushFolder(file);
        updateMoveButton();

        if (folderSelectedListener != null)
            folderSelectedListener.onFolderSelected(file);

    }

    /**
     * Given to folderList as its adapter loader in setupFolderList.
     */
    private SectionAdapter createFolderAdapter(Vector menuItems) {
        return new FolderAdapter(menuItems);
    }

    /**
     * The arguments use the same keys that readArguments reads back: "folderId", "sortOrder" and
     * "excludeIds".
     */
    public static SelectFolderFragment newInstance(int folderId, int sortOrder, ArrayList<Integer> excludeIds) {
        SelectFolderFragment fragment = new SelectFolderFragment();
        Bundle args = createArguments(folderId, sortOrder);
        args.putIntegerArrayList("excludeIds", excludeIds);
        fragment.setArguments(args);
        return fragment;
    }

    private static Bundle createArguments(int folderId, int sortOrder) {
        Bundle args = new Bundle();
        args.putInt("folderId", folderId);
        args.putInt("sortOrder", sortOrder);
        return args;
    }

    /**
     * Must run before any loadFolders call, because sortOrder and excludeIds feed buildMenu.
     * onCreateView calls it before setupFolderList.
     */
    private void readArguments() {
        Bundle args = getArguments();
        sortOrder = args.getInt("sortOrder");
        folderId = args.getInt("folderId");
        excludeIds = args.getIntegerArrayList("excludeIds");
    }

    private void setMoveEnabled(boolean enabled) {
        moveButton.setEnabled(enabled);
        // The text colour follows the enabled state: accent colour when enabled, inactive text
        // colour when disabled.
        moveButton.setTextColor(enabled ? getResources().getColor(R.color.colorAccent)
                : getResources().getColor(R.color.colorTextInactive));
    }

    private void showFolderList() {
        folderList.setItemList(loadFolders(folderId));
    }

    private void updateFolderLists() {
        // Loads both the current folder's list and its parent's list and hands both to the view in
        // one call.
        Vector nestedList = loadFolders(getCurrentFolderId());
        Vector parentList = loadFolders(getParentFolderId());
        folderList.setItemLists(nestedList, parentList);
    }

    /**
     * Serves as the list feeder. It returns null when the stack is empty and otherwise the parent
     * folder's list.
     */
    private Vector getFolderListOrNull() {
        return getFolderStack().isEmpty()
                ? null
                : loadFolders(getParentFolderId());
    }

    /**
     * Every folder list in this fragment is built here with the fragment's sortOrder and
     * excludeIds.
     */
    private Vector<MenuEntry> loadFolders(int folderId) {
        return MenuItems.buildMenu(getContext(), mapManager, null, sortOrder, folderId, excludeIds,
                false, false, 0);
    }

    private void updateMoveButton() {
        // Example: items come from folder 5. While folder 5 is current the button is disabled;
        // after entering folder 7 it is enabled.
        setMoveEnabled(getCurrentFolderId() != fromFolderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_folder_layout_fragment, container, false);
        this.mapManager = MapApplication.getMapStore(getActivity());
        // The intent must carry extras. Bundle.getInt returns 0 when "fromFolderId" is missing.
        fromFolderId = getActivity().getIntent().getExtras().getInt("fromFolderId");

        // bindViews must come before updateMoveButton because moveButton is assigned there.
        // readArguments must come before setupFolderList because list loading uses the argument
        // fields.
        bindViews(v);
        readArguments();
        setupFolderList(v);
        updateMoveButton();

        return v;
    }

    private void setupFolderList(View v) {
        folderList = v.findViewById(R.id.folder_list);
        attachLayoutManager(folderList);

        folderList.setEmptyViews(R.layout.no_folders_layout, getContext());
        folderList.setLayoutManagers(1);
        folderList.setAdapterLoader(this::createFolderAdapter);

        // If the stack already holds folders, the nested and parent lists are restored; otherwise
        // the list starts from the folderId argument.
        if (!getFolderStack().isEmpty())
            updateFolderLists();
        else
            showFolderList();

        folderList.setOnBackListener(this::onBackPressed);
        folderList.setListFeeder(this::getFolderListOrNull);
    }

    private void onBackPressed() {
        // The pop happens first, so the back listener receives the folder now on top and the move
        // button reflects that folder.
        popFolder();
        if (backListener != null)
            backListener.onBack(peekFolder());
        updateMoveButton();
    }

    private void onCancelClicked(View v) {
        if (cancelListener != null)
            cancelListener.onCancel();
    }

    private void onMoveClicked(View v) {
        if (moveListener != null) {
            // Disabling the button before notifying stops a further tap from sending a second
            // move. Without a listener the tap does nothing and the button stays enabled.
            moveButton.setEnabled(false);
            moveListener.onMove(getCurrentFolderId());
        }
    }

    public void setOnBackListener(OnBackListener listener) {
        this.backListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOnFolderSelectedListener(OnFolderSelectedListener listener) {
        this.folderSelectedListener = listener;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.moveListener = listener;
    }

    private void bindViews(View v) {
        moveButton = v.findViewById(R.id.move_button);
        moveButton.setOnClickListener(this::onMoveClicked);

        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Returns true only when folders are on the stack and the slide-out was started; false tells
     * the caller to handle back itself.
     */
    public boolean handleBack() {
        if (hasFolders()) {
            folderList.slideOut();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once here and shared by every row that bindHolder fills.
        folderIcon = getResources().getDrawable(R.drawable.ic_folder_black_24dp);
    }
}
