/*
 * RecyclerView adapter for menu rows, each a plain TextView; a null or empty entry is drawn as a
 * thin grey spacer between groups. Entries are read by position with valueAt, so rows follow the
 * SparseArray's key order, not insertion order.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Profile menu rows; an empty entry is a blank gap between groups.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private final Context context;
    private SparseArray<String> menuItems;

    public MenuAdapter(Context context, SparseArray<String> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    /**
     * Replaces the whole array and redraws every row.
     */
    public void setData(SparseArray<String> menuItems) {
        this.menuItems = menuItems;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTextSize(16);
        view.setTextColor(Color.parseColor("#333333"));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String text = menuItems.valueAt(position);
        boolean gap = TextUtils.isEmpty(text);
        // Spacers use 5dp padding and text rows 15dp; on a 2x screen that is 10px and 30px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gap ? 5 : 15, context.getResources().getDisplayMetrics());
        // Multiplying by 0 removes the left padding on spacers, while text rows keep the full left
        // inset.
        holder.text.setPadding(pad * (gap ? 0 : 1), pad, pad, pad);
        holder.text.setBackgroundColor(gap ? Color.parseColor("#f2f2f2") : Color.WHITE);
        holder.text.setText(text);
    }

    @Override
    public int getItemCount() {
        // A null array shows no rows.
        return menuItems == null ? 0 : menuItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
