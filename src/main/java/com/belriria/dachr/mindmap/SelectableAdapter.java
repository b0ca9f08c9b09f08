/*
 * Backs a RecyclerView list whose items can be clicked, singly selected or multi-selected. The
 * selection is kept in two parallel lists, the selected items and their adapter positions, which
 * every selection change updates together. Headers and at most one footer found in the item list
 * are registered separately, and each created holder is tracked weakly so choice mode and checked
 * state can be pushed to rows already on screen. Subclasses supply createHolder and bindHolder,
 * while removal methods adjust the items and notify the RecyclerView, and saveState and
 * restoreState carry the positions and choice mode across recreation.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder, IT extends SelectableAdapter.Item>
        extends RecyclerView.Adapter<VH> {

    // 0: click interaction, 1: single selection, 2: multi selection
    private int choiceMode = 0;
    /**
     * May be null, in which case getItemCount reports 0.
     */
    private Vector<IT> items;
    private Vector<IT> selectedItems;
    /**
     * Parallel to selectedItems; checkSelectionConsistency requires both lists to have the same
     * size.
     */
    private ArrayList<Integer> selectedPositions;

    /**
     * Weak so the adapter does not keep a recycled holder alive; used only in single mode.
     */
    private WeakReference<VH> singleSelectedHolder;

    private ArrayList<Header> headers;
    /**
     * Filled in onCreateViewHolder; forEachHolder prunes entries whose holder has been collected.
     */
    private Vector<WeakReference<VH>> boundHolders = new Vector<>();
    private Footer footer;

    public SelectableAdapter(Vector<IT> items) {
        this.items = items;
        this.selectedItems = new Vector<>();
        this.selectedPositions = new ArrayList<>();
        this.headers = new ArrayList<>();
        if (items != null) {
            this.addSpecialItems(items);
        }
    }

    private static int compareDescending(Integer lhs, Integer rhs) {
        // Subtraction is fine for non-negative positions, e.g. (2, 5) gives 3, which puts 5 before
        // 2.
        return rhs - lhs;
    }

    private void setItemSelected(VH holder, boolean selected) {
        if (holder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) holder).setSelected(selected);
        }
    }

    private void selectPositions(ArrayList<Integer> positions) {
        for (Integer i : positions) {
            // Adds only the items; the caller has already set selectedPositions.
            selectedItems.add(getItem(i));
        }
    }

    private void updateSelection(VH holder, boolean isSelected) {
        // Position and item are read from the list, and the caller must have already flipped the
        // holder's state.
        int pos = holder.getAdapterPosition();
        if (isSelected) {
            selectedItems.add(items.get(pos));
            selectedPositions.add(pos);
        } else {
            selectedItems.remove(items.get(pos));
            // indexOf finds where this position is stored and remove(int) drops that entry by
            // index; a position not in the list gives -1 and throws.
            selectedPositions.remove(selectedPositions.indexOf(pos));
        }
    }

    private void removeSpecialItem(IT item) {
        if (item instanceof Header) {
            headers.remove(headers.indexOf(item));
        }
        if (item instanceof Footer) {
            footer = null;
        }
    }

    private void addSpecialItems(List<IT> items) {
        for (IT item : items) {
            if (item instanceof Header) {
                headers.add(((Header) item));
            }
            if (item instanceof Footer) {
                if (footer != null) {
                    // A second Footer in the list throws; setItems clears the old footer before
                    // registering a new list.
                    throw new RuntimeException("Adapter can only contain 1 footer view!");
                }
                footer = ((Footer) item);
            }
        }
    }

    /**
     * Acts only in single mode. It keeps only this holder's entry in the selection, unchecks the
     * previously selected holder if that is another holder still alive, then remembers this one
     * weakly.
     */
    private void selectSingle(VH holder) {
        if (choiceMode == 1) {
            int pos = holder.getAdapterPosition();
            selectedItems.retainAll(Collections.singleton(items.get(pos)));
            selectedPositions.retainAll(Collections.singleton(pos));
            if (singleSelectedHolder != null && singleSelectedHolder.get() != null && singleSelectedHolder.get() != holder) {
                ((SelectableViewHolder) singleSelectedHolder.get()).setSelected(false);
            }
            singleSelectedHolder = new WeakReference<>(holder);
        }
    }

    private void clearHolderSelection(VH holder) {
        setItemSelected(holder, false);
    }

    private void clearHeaders() {
        headers.clear();
        footer = null;
    }

    private void clearSelection() {
        selectedItems.clear();
        selectedPositions.clear();
    }

    private void checkSelectionConsistency() {
        // A size mismatch means positions no longer match items, so removing by position would
        // remove the wrong rows.
        if (selectedItems.size() != selectedPositions.size()) {
            throw new RuntimeException("Inconsistent sizes! Selection and indices of selection are not same size!");
        }
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public int indexOf(IT item) {
        return items.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    public abstract VH createHolder(ViewGroup parent, int viewType);

    public ArrayList<IT> filter(ItemFilter<IT> filter, boolean fromSelection) {
        List<IT> list;
        if (fromSelection) {
            list = selectedItems;
        } else {
            list = items;
        }
        // The result is a new list, so changing it does not change items or the selection.
        ArrayList<IT> returnList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            IT item = list.get(i);
            if (filter.test(item)) {
                returnList.add(item);
            }
        }
        return returnList;
    }

    public ArrayList<Integer> indicesOf(List<IT> list) {
        ArrayList<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                // Matches by identity, not equals; positions come out in ascending order, e.g.
                // items [a, b, c] and list [c, a] give [0, 2].
                if (items.get(i) == list.get(j)) {
                    indexList.add(i);
                    break;
                }
            }
            // Stops scanning once every element of list has been matched.
            if (indexList.size() == list.size()) {
                break;
            }
        }
        return indexList;
    }

    public Vector<IT> getItemsUnderHeader(Header header) {
        // Collects the contiguous run after the header whose header equals it; if the header is
        // absent, indexOf gives -1 and the scan starts at position 0.
        int index = indexOf(((IT) header)) + 1;
        Vector<IT> list = new Vector<>();
        while (index < items.size() && belongsTo(items.get(index), header)) {
            list.add(items.get(index++));
        }
        return list;
    }

    public void saveState(Bundle outState, String identifier) {
        // The positions are stored under identifier and the choice mode under identifier plus
        // "_selection", the keys restoreState reads back.
        outState.putIntegerArrayList(identifier, selectedPositions);
        outState.putInt(identifier + "_selection", choiceMode);
    }


    @Override
    public void onBindViewHolder(VH holder, int pos) {
        if (holder instanceof SelectableViewHolder) {
            final SelectableViewHolder selectableHolder = (SelectableViewHolder) holder;
            selectableHolder.setSelectionMode(choiceMode != 0);
            // Membership is checked with contains, so recycled holders show the right checked
            // state for the item now bound.
            selectableHolder.setSelected(selectedItems.contains(items.get(pos)));
        }
        bindHolder(holder, pos);
    }

    protected void forEachHolder(ViewHolderAction<VH> action) {
        // An explicit iterator lets collected references be removed during the walk.
        Iterator<WeakReference<VH>> iterator = boundHolders.iterator();
        while (iterator.hasNext()) {
            WeakReference<VH> ref = iterator.next();
            if (ref.get() == null) {
                iterator.remove();
            } else {
                action.operation(ref.get());
            }
        }
    }

    public final void setItems(Vector<IT> items) {
        // The old selection and header registry are dropped because their positions refer to the
        // previous list.
        clearSelection();
        clearHeaders();
        if (items != null) {
            addSpecialItems(items);
        }
        this.items = items;

        notifyDataSetChanged();
    }

    public final void selectAll(final boolean checked) {
        if (choiceMode != 2) {
            throw new RuntimeException("Can only check all items if choice mode is set to INTERACTION_SELECT_MULTI!");
        }
        // All live holders are updated visually first, then the selection lists are rebuilt.
        forEachHolder(holder -> setItemSelected(holder, checked));
        if (checked) {
            selectedItems.clear();
            selectedPositions.clear();
            for (int i = 0; i < items.size(); i++) {
                IT item = items.get(i);
                // Items that are not selectable stay out of the selection, and positions are added
                // in ascending order.
                if (item.isSelectable()) {
                    selectedItems.add(item);
                    selectedPositions.add(i);
                }
            }
        } else {
            selectedItems.clear();
            selectedPositions.clear();
        }
    }

    public boolean belongsTo(IT toCheck, Header header) {
        Header h = getHeaderOf(toCheck);
        // A null header on either side gives false.
        return h != null && header != null && h.equals(header);
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final VH holder = createHolder(parent, viewType);
        // Each holder is registered when created, so forEachHolder can later reach rows already on
        // screen.
        boundHolders.add(new WeakReference<VH>(holder));
        return holder;
    }

    public Header getHeaderOf(IT item) {
        if (item instanceof HeaderedItem) {
            return ((HeaderedItem) item).getHeader();
        } else {
            return null;
        }
    }

    public final Vector<IT> getItems() {
        return items;
    }

    public void removeRange(int index, int size) {
        List<IT> range = items.subList(index, index + size);
        // Unregisters each removed header or footer first; clearing the subList view then removes
        // the range from items. The selection lists are not changed here.
        for (IT obj : range) {
            removeSpecialItem(obj);
        }
        range.clear();
        notifyItemRangeRemoved(index, size);
    }

    public void restoreState(Bundle savedState, String identifier) {
        // Choice mode must be restored first: setChoiceMode clears the selection when the mode
        // changes, which would wipe the positions restored below.
        setChoiceMode(savedState.getInt(identifier + "_selection"));
        ArrayList<Integer> savedPositions = savedState.getIntegerArrayList(identifier);
        if (savedPositions != null) {
            selectedPositions = savedPositions;
            // The items are looked up from the restored positions, so items must already be set to
            // the same list.
            selectPositions(selectedPositions);
        }
    }

    // Sorts the positions descending and removes runs of adjacent positions as one range
    public void removePositions(List<Integer> positions) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        if (positions.size() > 1) {
            // Descending order removes higher positions first, so lower positions stay valid. The
            // caller's list is sorted in place.
            Collections.sort(positions, SelectableAdapter::compareDescending);
        }
        // Example: [3, 4, 5, 8] sorts to [8, 5, 4, 3]; 8 forms a run of 1 and is removed as
        // removeRange(8, 1); 5, 4 and 3 each equal last minus runLength, so start becomes 3 and
        // removeRange(3, 3) follows the loop.
        int runLength = 0;
        int start = 0;
        int last = positions.get(0);
        for (Integer index : positions) {
            if (last - runLength == index) {
                start = index;
                runLength++;
            } else {
                if (runLength > 0) {
                    removeRange(start, runLength);
                }
                runLength = 1;
                start = last = index;
            }
        }
        if (runLength > 0) {
            removeRange(start, runLength);
        }
    }


    public final Vector<IT> getSelectedItems() {
        return selectedItems;
    }

    public void setHolderSelectionMode(VH holder, int mode) {
        if (holder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) holder).setSelectionMode(mode != 0);
        }
    }

    public final int getChoiceMode() {
        return choiceMode;
    }

    public abstract void bindHolder(VH holder, int position);

    public final void setChoiceMode(int choiceMode) {
        // The selection is kept only when the mode does not change.
        if (choiceMode != this.choiceMode) {
            clearSelection();
        }
        this.choiceMode = choiceMode;
        if (this.choiceMode == 0) {
            // Leaving selection entirely also unchecks every live row.
            forEachHolder(this::clearHolderSelection);
        }
        forEachHolder(holder -> setHolderSelectionMode(holder, choiceMode));
    }

    public final void toggleHolder(VH holder) {
        if (choiceMode == 0) {
            throw new RuntimeException("You can not toggle a viewHolder while using interaction mode INTERACTION_CLICK");
        } else if (holder instanceof SelectableViewHolder) {
            SelectableViewHolder sh = ((SelectableViewHolder) holder);
            // The visual state is flipped first because updateSelection reads the new state back
            // from the holder.
            setItemSelected(holder, !sh.isSelected());
            updateSelection(holder, sh.isSelected());
            // In single mode this then leaves this entry as the whole selection, or an empty
            // selection if this toggle unchecked it.
            selectSingle(holder);
        }
    }

    public IT getItem(int position) {
        return items.get(position);
    }

    /**
     * Also unregisters the item if it is a header or the footer, and drops it from the selection.
     */
    public IT removeItem(int position) {
        IT item = items.remove(position);
        removeSpecialItem(item);
        // The selection keeps step: the removed item leaves it and later positions move up by one.
        if (selectedItems.remove(item)) {
            // Integer.valueOf makes this remove the value, through remove(Object), not the entry
            // at that index.
            selectedPositions.remove(Integer.valueOf(position));
        }
        // Example: selected positions [2, 5] with position 3 removed become [2, 4].
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) > position) {
                selectedPositions.set(i, selectedPositions.get(i) - 1);
            }
        }
        notifyItemRemoved(position);
        return item;
    }

    public final boolean isAllSelected() {
        int selCount = 0;
        for (IT item : items) {
            if (item.isSelectable()) {
                selCount++;
            }
        }
        // Compares counts only: true when the selection holds as many entries as there are
        // selectable items, including 0 of 0.
        return selCount == selectedItems.size();
    }


    void removeSelectedItems() {
        // Checked first because removal works from the positions, which must match the items.
        checkSelectionConsistency();
        removePositions(selectedPositions);
        // The selection is cleared after removal, since its positions now point at shifted rows.
        clearSelection();
    }

    public Footer getFooter() {
        return footer;
    }

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    protected interface ViewHolderAction<T> {
        void operation(T element);
    }

    public interface SelectableViewHolder {
        void setSelected(boolean selected);

        void setSelectionMode(boolean isInSelectionMode);

        boolean isSelected();
    }

    /**
     * Marker type: items implementing it are registered in headers and act as section starts for
     * getItemsUnderHeader.
     */
    interface Header extends Item {
    }

    /**
     * Marker type: at most one item in the list may implement it.
     */
    interface Footer extends Item {
    }

    public interface HeaderedItem<IT extends Header> extends Item {
        IT getHeader();
    }

    public interface Item {
        int getViewType();

        boolean isSelectable();

        long getItemId();
    }
}
