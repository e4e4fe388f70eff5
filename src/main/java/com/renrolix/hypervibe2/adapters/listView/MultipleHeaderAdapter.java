/*
 * Flattens a series of named sections into one list, where each section contributes one header row
 * followed by the rows of its own ListAdapter. Sections keep their insertion order through the
 * LinkedHashMap, and the header labels sit in a parallel ArrayAdapter in the same order, so the
 * n-th key pairs with the n-th header view. Every position-based method walks the sections in that
 * order and subtracts each section's size (child count plus one header) until the position falls
 * inside one section.
 */
package com.renrolix.hypervibe2.adapters.listView;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.renrolix.hypervibe2.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultipleHeaderAdapter extends BaseAdapter {
    /**
     * View type of every header row; child view types are shifted to start at 1 so they never
     * collide with it.
     */
    public final static int TYPE_SECTION_HEADER = 0;

    public final ArrayAdapter<String> headers;
    public final Map<String, ListAdapter> sections = new LinkedHashMap<>();

    public MultipleHeaderAdapter(Context context) {
        headers = new ArrayAdapter<>(context, R.layout.item_header);
    }

    /**
     * Appends the label and the adapter in step; a name added twice gets a second header label
     * while the map keeps one entry, replacing its adapter in the original slot.
     */
    public void addSection(String section, ListAdapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    @Override
    public @Nullable Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            // Example: section A with 2 items and B with 3 gives position 0 as header A, 1 and 2
            // as A's items, then 3 becomes 0 after subtracting 3 and is header B, and 4 to 6 are
            // B's items.
            int size = adapter.getCount() + 1;

            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            position -= size;
        }
        // Positions at or past getCount fall through every section and yield null.
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public boolean isEmpty() {
        // True when only header rows are present; with no sections at all, 0 <= 0 also reports
        // empty.
        return this.getCount() <= this.sections.size();
    }

    @Override
    public int getViewTypeCount() {
        // One shared header type plus the sum of every section's own type count.
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's child types are offset by the types used before it, e.g. A with 2 types
        // maps to 1 and 2, and B's types then start at 3.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Object section : this.sections.keySet()) {
            ListAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Header rows are never enabled, so they don't react to taps.
            if (position == 0) return false;
            if (position < size) return adapter.isEnabled(position - 1);

            position -= size;
        }
        return false;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // The section counter indexes the header adapter, which holds the labels in the same
            // order as the map's keys.
            if (position == 0) return headers.getView(sectionnum, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just the flat position, so they change whenever sections are added.
        return position;
    }
}
