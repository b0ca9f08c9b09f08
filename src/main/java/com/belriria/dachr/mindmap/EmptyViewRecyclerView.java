/*
 * A RecyclerView that trades visibility with a separate empty view. An observer on the current
 * adapter hides the list and shows the empty view when the adapter has no items, and does the
 * reverse otherwise. setAdapter moves the observer from the old adapter to the new one and runs
 * the check at once. setEmptyView runs no check itself, so calling it before setAdapter lets the
 * first check include the view; calling it after leaves visibility as it is until the next adapter
 * event.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyViewRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Both checks do nothing until an adapter and an empty view are both set.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                }
            }
        }

        // After an insert the list may have items again, so the full check runs.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        // A removal can only make the list empty, so only that direction is checked here; the list
        // is never shown again by a removal.
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    setVisibility(View.GONE);
                }
            }
        }
    };

    public EmptyViewRecyclerView(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The old adapter stops reporting to this list.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        // Runs the check even for a null adapter, where it does nothing, so a list given a
        // non-empty adapter becomes visible straight away.
        dataObserver.onChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
}
