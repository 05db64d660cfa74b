/*
 * Binds a list of sticker records to a recycler grid of square cells. Binding looks for the local
 * file named by the record's label; when it is missing, the cell shows the remote image built from
 * the base URL and the record's name, and a download to that file starts at most once per path for
 * the adapter's lifetime, tracked in a set. Taps report the adapter position to the listener.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtils;
import app.image.ItemRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Grid of the stickers of one pack. A sticker is shown from its file under
 * StickerPackChoiceActivity.stickerDirPath when that file is there; otherwise it is shown from
 * its URL and fetched to that file, so the path handed back on a tap exists once downloaded.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {

    public interface OnStickerClickListener {
        void onStickerSelected(int position);
    }

    private ArrayList<ItemRecord> stickers;
    private Context context;
    /**
     * Cell side in pixels, applied to both width and height.
     */
    private int size;
    private OnStickerClickListener listener;
    // Files already being fetched by this adapter, so a rebind does not start a second download.
    private HashSet<String> requested = new HashSet<>();

    public StickerAdapter(ArrayList<ItemRecord> stickers, Context context, int size, OnStickerClickListener listener) {
        this.stickers = stickers;
        this.context = context;
        this.size = size;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemRecord sticker = stickers.get(position);
        holder.imageView.getLayoutParams().width = size;
        holder.imageView.getLayoutParams().height = size;
        // The size is set before this check, so a null record still takes up a square slot but
        // loads no image.
        if (sticker == null) {
            return;
        }
        try {
            File file = new File(StickerPackChoiceActivity.stickerDirPath + "/" + sticker.getLabel());
            // An empty file is treated as missing and is shown from the URL again, but a path
            // already in requested is not fetched a second time.
            if (file.exists() && file.length() > 0) {
                ImageUtils.loadPreviewImage(context, ImageUtils.typePreview, holder.imageView, file.getAbsolutePath());
            } else {
                String url = Global.baseUrl + sticker.getName();
                ImageUtils.loadPreviewImage(context, ImageUtils.typePreview, holder.imageView, url);
                // The path is recorded before the download starts and is never removed, so a
                // failed download is not retried while this adapter lives.
                if (!requested.contains(file.getAbsolutePath())) {
                    requested.add(file.getAbsolutePath());
                    // The parent folder is created first so the download has somewhere to write.
                    File dir = file.getParentFile();
                    if (dir != null && !dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    ImageUtils.downloadToFile(context, sticker.getLabel(), file, url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return stickers == null ? 0 : stickers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgSticker);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onStickerSelected(position);
                }
            });
        }
    }
}
