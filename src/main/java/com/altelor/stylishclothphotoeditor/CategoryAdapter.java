/*
 * Binds a list of StickerInfo categories to cells that show an image and a name, and passes taps
 * on as adapter positions to a listener. By default the image is square at width and is loaded
 * from the label. Subclasses change the size through the protected width and height and the image
 * source through imageUrl.
 */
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
 * Grid of the other categories: each item shows the category icon as a width x width square and
 * its name. A tap reports the position to the listener. FamousCategoryAdapter shows the banner.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(int position);
    }

    private ArrayList<StickerInfo> categories;
    private Context context;
    /**
     * height starts equal to width, giving square cells; FamousCategoryAdapter sets its own height
     * after calling this constructor.
     */
    protected int width, height;
    private OnCategoryClickListener listener;

    public CategoryAdapter(ArrayList<StickerInfo> categories, Context context, int width, OnCategoryClickListener listener) {
        this.categories = categories;
        this.context = context;
        this.width = width;
        this.height = width;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StickerInfo info = categories.get(position);
        // Set on every bind, because recycled holders must take this adapter's size before the
        // image is loaded into them.
        holder.imageView.getLayoutParams().width = width;
        holder.imageView.getLayoutParams().height = height;
        holder.nameView.setText(info.getName());
        ImageUtils.loadPreviewImage(context, ImageUtils.typePreview, holder.imageView, imageUrl(info));
    }

    /**
     * Hook for the image source: the label here, while FamousCategoryAdapter returns the color
     * field.
     */
    protected String imageUrl(StickerInfo info) {
        return info.getLabel();
    }

    @Override
    public int getItemCount() {
        // A null list shows no items instead of throwing.
        return categories == null ? 0 : categories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgCategory);
            nameView = itemView.findViewById(R.id.txtCategoryName);
            itemView.setOnClickListener(v -> {
                // NO_POSITION appears when the item was removed or the data changed before the
                // next layout, so such taps are ignored; a null listener ignores all taps.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onCategoryClick(position);
                }
            });
        }
    }
}
