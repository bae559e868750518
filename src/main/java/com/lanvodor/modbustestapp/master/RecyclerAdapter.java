/*
 * Backs the master register list: a RecyclerView adapter over RegisterContent rows, with selection
 * state kept by SelectableAdapter and read when binding the overlay. Rows are appended with
 * addItem and removed singly or in batches, where removeItems sorts positions descending and
 * collapses consecutive runs into one range removal each. Each ViewHolder forwards row clicks and
 * long clicks to a ClickListener and taps on its value area to a RefreshOrSendClickListener with
 * REFRESH or SEND. A row's refreshOrSend field decides whether it binds as an editable send row or
 * a read-only refresh row.
 */
package com.lanvodor.modbustestapp.master;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
     * Rows indexed by adapter position; addItem appends without notifying the RecyclerView, and
     * getRegisterList hands out this same list.
     */
    private volatile List<RegisterContent> mRegistersList = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)
    public RecyclerAdapter(ViewHolder.ClickListener clickListener, ViewHolder.RefreshOrSendClickListener refreshOrSendClickListener) {
        // Both listeners are passed to every ViewHolder made in onCreateViewHolder; either may be
        // null, which the holders check before calling.
        this.clickListener = clickListener;
        this.refreshOrSendClickListener = refreshOrSendClickListener;
    }

    public void addItem(RegisterContent register) {
        mRegistersList.add(register);
    }

    /**
     * Notifies just this position so the RecyclerView can animate the removal; an out-of-range
     * index makes List.remove throw.
     */
    public void removeItem(int position) {
        mRegistersList.remove(position);
        notifyItemRemoved(position);
    }
    /**
     * Removing from the highest position down keeps pending indices valid, since a removal only
     * shifts items after it. Example: [2, 5, 4, 3, 9] sorts to [9, 5, 4, 3, 2]; 9 is removed
     * alone, then 5, 4, 3, 2 form one run removed as removeRange(2, 4). The list passed in is
     * sorted and emptied in place.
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
                // The run grows while each next entry is exactly one below the previous; equals
                // compares the boxed Integer values.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    // The last entry of a descending run is its lowest position, which is where
                    // the range starts.
                    removeRange(positions.get(count - 1), count);
                }

                // The handled entries are dropped from the front before the next run is searched.
                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }
    }

    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            // Removing at the same index itemCount times deletes the whole run, because each
            // removal shifts the next item into that index; one range notification follows.
            mRegistersList.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }
    /**
     * Codes stored in RegisterContent.refreshOrSend and sent as the first argument of
     * RefreshOrSendClickListener.onItemClicked.
     */
    public static final int SEND = 1;
    public static final int REFRESH = 2;

    private ViewHolder.ClickListener clickListener;
    private ViewHolder.RefreshOrSendClickListener refreshOrSendClickListener;

    // Holds the views of one register item
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        public TextView mItemCntTextView;
        public TextView mRegisterType;
        public TextView mRegisterValue;
        public TextView mRegisterAddress;
        public TextView mSlaveId;
        /**
         * Covers the row while it is selected; onBindViewHolder sets its visibility from the
         * selection state.
         */
        View selectedOverlay;
        private ClickListener listener;
        public LinearLayout mRefreshValue;
        public ImageView mRefreshIcon;
        public ImageView mSendIcon;
        public AppCompatEditText mEditTextRegisterValue;

        public ViewHolder(View v, final ClickListener listener, final RefreshOrSendClickListener refreshOrSendClickListener) {
            super(v);
            mItemCntTextView = (TextView)v.findViewById(R.id.item_cnt_master);
            mRegisterType = (TextView)v.findViewById(R.id.textView_itemType_master);
            mRegisterValue = (TextView)v.findViewById(R.id.textView_reg_master_value);
            mRegisterAddress = (TextView) v.findViewById(R.id.textView_address_master_value);
            mSlaveId = (TextView)v.findViewById(R.id.textView_slaveid_master);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay_master);
            mRefreshValue = (LinearLayout) v.findViewById(R.id.refresh_value_item_master);
            mRefreshIcon = (ImageView) v.findViewById(R.id.refresh_icon_master);
            mSendIcon = (ImageView) v.findViewById(R.id.send_icon_master);
            mEditTextRegisterValue = (AppCompatEditText) v.findViewById(R.id.editText_send_value_master);

            // Loaded once per holder and reused on every refresh tap.
            final Animation rotate = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_around_center_point);

            this.listener = listener;

            // Taps and long presses anywhere on the row go to this holder's onClick and
            // onLongClick.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);

            // The action follows whichever icon onBindViewHolder left visible: the refresh icon
            // sends REFRESH, the send icon sends SEND with the typed value.
            mRefreshValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (refreshOrSendClickListener != null) {
                        if (mRefreshIcon.getVisibility() == View.VISIBLE) {
                            mRefreshIcon.startAnimation(rotate);
                            // REFRESH carries no value, so 0 is passed.
                            refreshOrSendClickListener.onItemClicked(REFRESH, 0, getAdapterPosition());
                        } else if (mSendIcon.getVisibility() == View.VISIBLE) {
                            String val = mEditTextRegisterValue.getText().toString();
                            try {
                                // Integer.valueOf throws NumberFormatException on empty text,
                                // non-digits or out-of-range numbers; for example "70000" parses
                                // but "3000000000" does not.
                                int value = Integer.valueOf(val);
                                refreshOrSendClickListener.onItemClicked(SEND, value, getAdapterPosition());
                            } catch (NumberFormatException e) {
                                // Invalid input is reported with Integer.MIN_VALUE as position
                                refreshOrSendClickListener.onItemClicked(SEND, 0, Integer.MIN_VALUE);
                            }
                        }
                    }
                }
            });

        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener the long click is reported as not handled.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed; it is passed on unchanged.
                listener.onItemClicked(getAdapterPosition());
            }
        }

        /**
         * The boolean from onItemLongClicked becomes the return value of onLongClick.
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

        /**
         * Gets REFRESH or SEND, the parsed value (0 for REFRESH) and the row position, or
         * Integer.MIN_VALUE as position when the typed value did not parse.
         */
        public interface RefreshOrSendClickListener {
            void onItemClicked(int refreshOrSend, int value, int position);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_content_master, parent, false);

        // Every holder gets the adapter's listeners, so all rows report to the same callbacks.
        ViewHolder vh = new ViewHolder(v, clickListener, refreshOrSendClickListener);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The counter shows the zero-based adapter position.
        holder.mItemCntTextView.setText(String.valueOf(holder.getAdapterPosition()));
        holder.mRegisterType.setText(mRegistersList.get(holder.getAdapterPosition()).registerType);
        holder.mRegisterAddress.setText(mRegistersList.get(holder.getAdapterPosition()).address);
        holder.mSlaveId.setText(mRegistersList.get(holder.getAdapterPosition()).slaveId);
        // SEND rows show the editable field with the stored value and hide the read-only text, and
        // REFRESH rows do the reverse; both branches set all four views because a recycled holder
        // may still carry the other mode's visibility.
        if (mRegistersList.get(holder.getAdapterPosition()).refreshOrSend == SEND) {
            holder.mRefreshIcon.setVisibility(View.GONE);
            holder.mRegisterValue.setVisibility(View.GONE);
            holder.mEditTextRegisterValue.setVisibility(View.VISIBLE);
            holder.mSendIcon.setVisibility(View.VISIBLE);
            holder.mEditTextRegisterValue.setText(mRegistersList.get(holder.getAdapterPosition()).value);

        } else if (mRegistersList.get(holder.getAdapterPosition()).refreshOrSend == REFRESH) {
            holder.mEditTextRegisterValue.setVisibility(View.GONE);
            holder.mSendIcon.setVisibility(View.GONE);
            holder.mRefreshIcon.setVisibility(View.VISIBLE);
            holder.mRegisterValue.setVisibility(View.VISIBLE);
            holder.mRegisterValue.setText(mRegistersList.get(holder.getAdapterPosition()).value);

        } else {
            // Any other refreshOrSend value only logs and leaves visibility as the recycled holder
            // had it.
            Log.d("RecyclerAdapter", "onBindViewHolder: error");
        }

        // Selection is looked up from SelectableAdapter by the bound position.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mRegistersList.size();
    }
    /**
     * Returns the live list, not a copy, so edits through it reach the adapter without any change
     * notification.
     */
    public List<RegisterContent> getRegisterList() { return mRegistersList; }
}
