/*
 * Feeds an autocomplete drop-down from the public suggestions list, which the caller fills
 * directly. getView shows each entry in a one-line drop-down row. The filter never narrows
 * anything: it returns the whole current list and then tells the view the data changed.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down of completed email addresses; the screen fills suggestions itself, so the filter
 * passes them through unchanged.
 */
public class AutoTextViewEmailAdapter extends BaseAdapter implements Filterable {

    /**
     * Every count, item and filter pass reads this list, so changes to it appear on the next
     * filter run or data-change notification.
     */
    public List<String> suggestions = new ArrayList<>();
    private final Context context;

    public AutoTextViewEmailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused; only new rows are inflated from the platform one-line
            // drop-down layout, whose root is a TextView, as the cast below needs.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(suggestions.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The typed constraint is ignored and every suggestion is returned.
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
