/*
 * Base fragment that keeps a stack of opened folders, the top being the current one, and supplies
 * list or grid layout managers to folder views. The stack survives recreation: onSaveInstanceState
 * stores it as a parcelable list, and onCreate rebuilds it before the superclass runs, so current
 * and parent ids are ready from then on.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Stack;

public abstract class FolderStackFragment extends Fragment {
    private Stack<MapFile> folderStack = new Stack<>();
    private int columnCount;

    /**
     * Display mode 1 gives a single-column list; any other value gives a grid whose header and
     * footer rows span all the columns computed in onCreate.
     */
    private RecyclerView.LayoutManager createLayoutManager(final SectionAdapter adapter, int displayMode) {
        if (displayMode == 1) {
            return new LinearLayoutManager(getContext());
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    Object item = adapter.getItems().get(position);
                    // Header and footer items take the full row
                    return item instanceof SelectableAdapter.Header
                            || item instanceof SelectableAdapter.Footer ? columnCount : 1;
                }
            });
            return gridLayoutManager;
        }
    }

    private int computeColumnCount() {
        // Screen width in dp divided by 197, rounded down, with a minimum of 2 columns. Example:
        // 411 dp gives 2.09, so 2; 800 dp gives 4.06, so 4.
        return (int)Math.max(2, Math.floor(ScreenSize.getScreenSizeDp(getContext()).x / 197f));
    }

    public void attachLayoutManager(FlexibleFolderCompoundView flexibleFolderCompoundView) {
        flexibleFolderCompoundView.setLayoutManagerLoader(this::createLayoutManager);
    }

    public void pushFolder(MapFile folder) {
        folderStack.add(folder);
    }

    public int getCurrentFolderId() {
        if (folderStack.isEmpty()) {
            return -1;
        } else {
            return folderStack.peek().getId();
        }
    }

    public int getParentFolderId() {
        // The parent is the entry just below the top, so fewer than two folders means there is
        // none and -1 is returned.
        if (folderStack.size() - 2 < 0) {
            return -1;
        } else {
            return folderStack.get(folderStack.size() - 2).getId();
        }
    }

    public MapFile popFolder() {
        // Throws EmptyStackException on an empty stack, unlike peekFolder; check hasFolders first.
        return folderStack.pop();
    }

    public boolean hasFolders() {
        return folderStack.size() > 0;
    }

    public Stack<MapFile> getFolderStack() {
        return folderStack;
    }

    public MapFile peekFolder() {
        if (!folderStack.isEmpty()) {
            return folderStack.peek();
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts from a fresh stack so a recreated fragment does not append restored entries to
        // old ones.
        folderStack = new Stack<>();
        restoreFolderStack(savedInstanceState);
        columnCount = computeColumnCount();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveFolderStack(outState);
        super.onSaveInstanceState(outState);
    }

    public void restoreFolderStack(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<MapFile> stackList = savedInstanceState.getParcelableArrayList("folderStack");
            if (stackList != null) {
                folderStack.addAll(stackList);
            }
        }
    }

    public void saveFolderStack(Bundle outState) {
        if (!folderStack.isEmpty()) {
            outState.putParcelableArrayList("folderStack", new ArrayList<>(folderStack));
        }
    }
}
