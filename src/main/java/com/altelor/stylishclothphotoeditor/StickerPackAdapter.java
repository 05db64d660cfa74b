/*
 * Displays the static pack list held by StickerPackChoiceActivity rather than a list of its own,
 * so that list must be filled before binding, and changes to it need a notify call. The adapter
 * keeps only the selected index; a tap moves it, redraws the old and new rows and then calls the
 * listener.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtils;
import app.image.ProductInfo;

/**
 * Horizontal strip of the sticker packs in StickerPackChoiceActivity.stickerPacks. The selected
 * pack is highlighted; a tap selects the pack and reports its position to the listener.
 */
public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackAdapter.ViewHolder> {

    public interface OnPackClickListener {
        void onPackSelected(int position);
    }

    private Context context;
    private int size;
    /**
     * Index of the highlighted row, taken from the constructor and afterwards changed only by
     * taps.
     */
    private int selected;
    private OnPackClickListener listener;

    public StickerPackAdapter(Context context, int size, int selected, OnPackClickListener listener) {
        this.context = context;
        this.size = size;
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_pack, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductInfo pack = StickerPackChoiceActivity.stickerPacks.get(position);
        holder.imageView.getLayoutParams().width = size;
        holder.imageView.getLayoutParams().height = size;
        // The selected row gets the highlight colour and full opacity; every other row gets no
        // background and half opacity.
        if (position == selected) {
            holder.itemView.setBackgroundColor(Color.parseColor("#551E78C8"));
            holder.imageView.setAlpha(1.0f);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            holder.imageView.setAlpha(0.5f);
        }
        // A null pack keeps its size and highlight but loads no image; otherwise the value from
        // getColor is passed as the image source.
        if (pack != null) {
            holder.imageView.setContentDescription(pack.getName());
            ImageUtils.loadPreviewImage(context, ImageUtils.typePreview, holder.imageView, pack.getColor());
        }
    }

    @Override
    public int getItemCount() {
        return StickerPackChoiceActivity.stickerPacks == null ? 0 : StickerPackChoiceActivity.stickerPacks.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgStickerPack);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int previous = selected;
                selected = position;
                // Both rows are rebound so the highlight moves, e.g. from 2 to 5: row 2 drops to
                // half opacity and row 5 is highlighted; tapping the selected row notifies it
                // twice and keeps it selected.
                notifyItemChanged(previous);
                notifyItemChanged(position);
                if (listener != null) {
                    listener.onPackSelected(position);
                }
            });
        }
    }
}
