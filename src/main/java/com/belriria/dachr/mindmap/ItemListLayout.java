/*
 * Shows a vertical list of item views, one per entry, built on demand. Callers queue entries with
 * addItem and then call populate, which asks the subclass's createHolder for a view for each entry
 * that has none yet. A tap on a row first runs the bindItem hook on that row's holder, then passes
 * the entry's id to the click listener. Calls to notifyActionFinished are passed on to the
 * registered ActionFinishedListener.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class ItemListLayout<VH extends ItemListLayout.ItemHolder, Element extends ItemListLayout.Item>
        extends LinearLayout
        implements ActionFinishedNotifier
{
    /**
     * Kept parallel to holders: the holder at index i shows the entry at index i. Holders only
     * cover entries that populate has already built.
     */
    private ArrayList<Element> entries = new ArrayList<>();
    private ArrayList<VH> holders = new ArrayList<>();
    private OnItemClickedListener clickListener;
    private ActionFinishedNotifier.ActionFinishedListener actionFinishedListener;

    public static class ItemHolder
    {
        View itemView;

        public ItemHolder(View itemView)
        {
            this.itemView = itemView;
        }

        public View getItemView()
        {
            return itemView;
        }
    }

    public ItemListLayout(Context context)
    {
        super(context);
        this.setOrientation(VERTICAL);
        // AbsListView.LayoutParams is the params type an AbsListView expects of its rows, so this
        // layout can serve as a row. Width fills the parent and height wraps the stacked item
        // views.
        this.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The dimension comes back as a float and is truncated to whole pixels.
        this.setMinimumWidth((int)getResources().getDimension(R.dimen.min_menu_width));
    }

    /**
     * position indexes entries, so the entry and the holder match. bindItem runs before the
     * listener, so a subclass can refresh the row even when no listener is set.
     */
    private void onItemClick(VH holder, int position, View view)
    {
        bindItem(holder, entries.get(position));
        if (clickListener == null) return;
        clickListener.onItemClicked(entries.get(position).getItemId());
    }

    /**
     * Returns the holder at the first entry whose id matches. A null result means no entry carries
     * that id.
     */
    public VH findHolderByItemId(int itemId)
    {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getItemId() == itemId) return holders.get(i);
        }

        return null;
    }

    abstract VH createHolder(LayoutInflater inflater, ViewGroup viewGroup, Element item);

    /**
     * One holder is created per entry, in insertion order. The index is captured so each click
     * maps back to its own entry. Entries added later get no view until populate runs again,
     * which builds only theirs.
     */
    public ItemListLayout<VH, Element> populate()
    {
        for (int i = holders.size(); i < entries.size(); i++) {
            VH holder = createHolder(LayoutInflater.from(this.getContext()), this, entries.get(i));
            holders.add(holder);
            final int position = i;
            holder.getItemView().setOnClickListener(view -> onItemClick(holder, position, view));
            this.addView(holder.getItemView());
        }

        return this;
    }

    public ItemListLayout<VH, Element> addItem(Element element)
    {
        entries.add(element);
        return this;
    }

    /**
     * Hook for subclasses to refresh a row after it is clicked. The default does nothing.
     */
    protected void bindItem(VH holder, Element item) {}

    public void notifyActionFinished()
    {
        // With no listener registered, the notification is dropped.
        if (this.actionFinishedListener != null) this.actionFinishedListener.onActionFinished();
    }

    @Override
    public void setOnActionFinishedListener(ActionFinishedListener actionFinishedListener)
    {
        this.actionFinishedListener = actionFinishedListener;
    }

    public void setOnItemClickedListener(OnItemClickedListener clickedListener)
    {
        this.clickListener = clickedListener;
    }

    public interface OnItemClickedListener { void onItemClicked(int itemId); }

    public static class Item
    {
        int itemId;
        public Item(int itemId)
        {
            this.itemId = itemId;
        }

        public int getItemId()
        {
            return itemId;
        }
    }
}
