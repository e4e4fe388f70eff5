/*
 * Generic RecyclerView adapter that keeps items in an in-memory list, inflates one layout for
 * every view type and routes row clicks to an optional listener. Subclasses supply
 * createViewHolder; onBindViewHolder here stores the bound position in the holder, and the
 * holder's click listener reports that stored position, so overriding binds must call super.
 */
package com.renrolix.hypervibe2.adapters.recyclerView;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseRecyclerViewAdapter<Item, VH extends BaseRecyclerViewAdapter.ViewHolder> extends
        RecyclerView.Adapter<VH> {
    protected List<Item> items;
    protected Context context;
    @LayoutRes private int resourceId;
    protected OnItemClickListener onItemClickListener;

    public BaseRecyclerViewAdapter(Context context, @LayoutRes int resourceId) {
        this.items = new ArrayList<>();
        this.context = context;
        this.resourceId = resourceId;
    }

    public void clear() {
        // Does not notify the RecyclerView; setItems relies on addItems to notify after refilling.
        items.clear();
    }

    public void setItems(Collection<Item> newItems) {
        clear();
        addItems(newItems);
    }

    public void addItems(Collection<Item> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Notifies even when newItems is null, so setItems(null) empties the list and refreshes
        // it.
        notifyDataSetChanged();
    }

    public void addItem(Item newItem) {
        // Null items are skipped without any notification.
        if (newItem != null) {
            items.add(newItem);
            notifyDataSetChanged();
        }
    }

    public boolean containsItem(Item item) {
        return items.contains(item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.size() == 0;
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(resourceId, parent, false);
        return createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.position = position;
    }

    protected abstract VH createViewHolder(View view);

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected abstract class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Snapshot of the position at the last bind; a row moved without being rebound still
         * reports its older position.
         */
        protected int position;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after rows were created still
                    // receives clicks.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
        }
    }
}
