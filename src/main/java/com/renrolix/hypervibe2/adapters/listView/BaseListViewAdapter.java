package com.renrolix.hypervibe2.adapters.listView;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collection;

/**
 * Every row inflates the same layout once; its holder is kept in the row's tag and rebound for
 * each position.
 */
public abstract class BaseListViewAdapter<T, VH extends BaseListViewAdapter.ViewHolder> extends ArrayAdapter<T> {

    @LayoutRes private int resourceId;

    public BaseListViewAdapter(Context context, @LayoutRes int resourceId) {
        super(context, resourceId);
        this.resourceId = resourceId;
    }

    /**
     * Replaces the items with one change notification; a null collection leaves the list empty.
     */
    public void setItems(Collection<T> items) {
        setNotifyOnChange(false);
        clear();
        if (items != null) {
            addAll(items);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindViewHolder(holder, position);
        return convertView;
    }

    protected abstract VH createViewHolder(View view);

    protected abstract void bindViewHolder(VH holder, int position);

    protected abstract static class ViewHolder {

        public ViewHolder() {
        }
    }
}
