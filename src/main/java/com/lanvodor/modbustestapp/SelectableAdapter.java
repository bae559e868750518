/*
 * Records selected adapter positions as the keys of a SparseBooleanArray, storing only true
 * entries. RecyclerView is notified of just the rows whose selection changes.
 */
package com.lanvodor.modbustestapp;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter base that remembers which positions are selected and redraws the rows it changes.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray mSelectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return mSelectedItems.get(position);
    }

    public void toggleSelection(int position) {
        // A deselected position is deleted rather than stored as false. This keeps size() equal to
        // the number of selected rows, which getSelectedItemCount relies on.
        if (mSelectedItems.get(position)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        // Positions are copied before clearing, because afterwards nothing records which rows need
        // redrawing.
        List<Integer> selection = getSelectedItems();
        mSelectedItems.clear();
        for (Integer position : selection) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        // Keys come out in ascending order, because SparseBooleanArray keeps its keys sorted.
        for (int i = 0; i < mSelectedItems.size(); ++i) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }
}
