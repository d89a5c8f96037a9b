/*
 * RecyclerView adapter that shows each drawable resource id in the array as a full-width image
 * with a 20px gap below it. Rows are read with valueAt, so images appear in the SparseArray's key
 * order.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Full-width sample selfie pictures, one per row.
 */
public class SampleImageAdapter extends RecyclerView.Adapter<SampleImageAdapter.ViewHolder> {

    private final Context context;
    private final SparseArray<Integer> images;

    public SampleImageAdapter(Context context, SparseArray<Integer> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Adjusting view bounds lets the wrap_content height follow the image's aspect ratio at
        // full width.
        view.setAdjustViewBounds(true);
        view.setPadding(0, 0, 0, 20);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each value is a drawable resource id.
        holder.image.setImageResource(images.valueAt(position));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(ImageView itemView) {
            super(itemView);
            image = itemView;
        }
    }
}
