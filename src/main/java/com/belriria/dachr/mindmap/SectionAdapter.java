/*
 * Adds per-item view types and ripple control on top of SelectableAdapter: each item's getViewType
 * picks its row layout, and setAllRippleVisible passes a flag to every holder the adapter still
 * tracks.
 */
package com.belriria.dachr.mindmap;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Vector;

public abstract class SectionAdapter<VH extends SectionAdapter.RippleViewHolder, IT extends SelectableAdapter.Item> extends SelectableAdapter<VH, IT> {

    public SectionAdapter(Vector<IT> items) {
        super(items);
    }

    @Override
    public int getItemViewType(int position) {
        return getItems().get(position).getViewType();
    }

    public void setAllRippleVisible(boolean visible) {
        forEachHolder(holder -> holder.setRippleVisible(visible));
    }


    public static abstract class RippleViewHolder extends RecyclerView.ViewHolder {

        public RippleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Does nothing by default; SelectableItemViewHolder overrides it.
         */
        public void setRippleVisible(boolean visible) {}
    }

}
