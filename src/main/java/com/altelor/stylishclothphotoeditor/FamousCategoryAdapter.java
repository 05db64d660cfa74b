package com.altelor.stylishclothphotoeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtils;
import app.image.StickerInfo;

import java.util.ArrayList;

/**
 * Horizontal row of trending categories: each card shows the category banner at width x height
 * and its name. A tap reports the position to the listener.
 */
public class FamousCategoryAdapter extends RecyclerView.Adapter<FamousCategoryAdapter.ViewHolder> {

    public interface OnFamousCategoryClickListener {
        void onFamousCategoryClick(int position);
    }

    private ArrayList<StickerInfo> categories;
    private Context context;
    private int width, height;
    private OnFamousCategoryClickListener listener;

    public FamousCategoryAdapter(ArrayList<StickerInfo> categories, Context context, int width, int height, OnFamousCategoryClickListener listener) {
        this.categories = categories;
        this.context = context;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_famous_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StickerInfo info = categories.get(position);
        holder.imageView.getLayoutParams().width = width;
        holder.imageView.getLayoutParams().height = height;
        holder.nameView.setText(info.getName());
        ImageUtils.loadPreviewImage(context, ImageUtils.typePreview, holder.imageView, info.getColor());
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imgFamousCategory);
            nameView = (TextView) itemView.findViewById(R.id.txtFamousCategoryName);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onFamousCategoryClick(position);
                }
            });
        }
    }
}
