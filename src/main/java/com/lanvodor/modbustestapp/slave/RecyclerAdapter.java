/*
 * Backs the slave register list: a RecyclerView adapter over RegisterContent rows that shows
 * counter, type, address and value as read-only text, with the selection overlay driven by
 * SelectableAdapter. Its removal logic matches the master adapter, where removeItems sorts
 * positions descending and removes each run of consecutive positions with one range notification.
 * Each ViewHolder forwards row clicks and long clicks to a ClickListener; rows have no refresh or
 * send control.
 */
package com.lanvodor.modbustestapp.slave;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvodor.modbustestapp.R;
import com.lanvodor.modbustestapp.RegisterContent;
import com.lanvodor.modbustestapp.SelectableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provide views to RecyclerView with data from mRegistersList.
 */
public class RecyclerAdapter extends SelectableAdapter<RecyclerAdapter.ViewHolder> {

    /**
     * Rows indexed by adapter position; addItem appends without notifying, and getRegisterList
     * exposes this same list.
     */
    private volatile List<RegisterContent> mRegistersList = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)
    public RecyclerAdapter(ViewHolder.ClickListener clickListener) {
        // Passed to each ViewHolder; it may be null, which the holder checks before calling.
        this.clickListener = clickListener;
    }

    public void addItem(RegisterContent register) {
        mRegistersList.add(register);
    }

    public void removeItem(int position) {
        // An out-of-range index makes List.remove throw IndexOutOfBoundsException.
        mRegistersList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Working from the highest position down means earlier removals never shift indices still
     * pending. Example: [1, 2, 7] sorts to [7, 2, 1]; 7 goes alone through removeItem, then 2 and
     * 1 form a run removed with removeRange(1, 2). The list passed in is emptied.
     */
    public void removeItems(List<Integer> positions) {
        // Reverse-sort the list
        Collections.sort(positions, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                // Subtracting in this order puts the largest position first.
                return rhs - lhs;
            }
        });

        // Split the list in ranges
        while (!positions.isEmpty()) {
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {
                int count = 1;
                // A run continues while each entry is one below the previous.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    // The run's last entry is its lowest position and the start of the range.
                    removeRange(positions.get(count - 1), count);
                }

                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }
    }

    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            // Each removal at positionStart pulls the next item of the run into that index.
            mRegistersList.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    private ViewHolder.ClickListener clickListener;

    // Holds the views of one register item
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        public TextView mItemCntTextView;
        public TextView mRegisterType;
        public TextView mRegisterValue;
        public TextView mRegisterAddress;
        View selectedOverlay;
        private ClickListener listener;

        public ViewHolder(View v, final ClickListener listener) {
            super(v);
            mItemCntTextView = (TextView)v.findViewById(R.id.item_cnt_slave);
            mRegisterType = (TextView)v.findViewById(R.id.textView_itemType_slave);
            mRegisterValue = (TextView)v.findViewById(R.id.textView_reg_slave_value);
            mRegisterAddress = (TextView) v.findViewById(R.id.textView_address_slave_value);
            // Shown over the row while it is selected.
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);

            this.listener = listener;

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener the long click is reported as not handled.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClicked(getAdapterPosition());
            }
        }

        /**
         * The result of onItemLongClicked becomes the return value of onLongClick.
         */
        public interface ClickListener {
            /**
             * Called when the view is clicked.
             *
             * @param position of the clicked item
             */
            boolean onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_content_slave, parent, false);

        // Every holder gets the same listener, so all rows report to one callback.
        ViewHolder vh = new ViewHolder(v, clickListener);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The counter shows the zero-based adapter position.
        holder.mItemCntTextView.setText(String.valueOf(holder.getAdapterPosition()));
        holder.mRegisterType.setText(mRegistersList.get(holder.getAdapterPosition()).registerType);
        holder.mRegisterAddress.setText(mRegistersList.get(holder.getAdapterPosition()).address);
        holder.mRegisterValue.setText(mRegistersList.get(holder.getAdapterPosition()).value);
        // Selection state comes from SelectableAdapter for the bound position.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mRegistersList.size();
    }
    /**
     * Returns the live list, not a copy.
     */
    public List<RegisterContent> getRegisterList() { return mRegistersList; }
}
