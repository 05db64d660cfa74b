/*
 * Binds a caller-owned list of frame items to a recycler grid, choosing a loading holder or a
 * frame holder for each row from whether the entry is null. Frame rows are sized square and get an
 * image source chosen at bind time, and a tap is passed on as an adapter position to the listener.
 * The adapter keeps the same list object it was given, so the caller adds or removes entries and
 * notifies the adapter itself.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.FrameItem;
import app.image.ImageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of frames (type 0) or backgrounds (type 1). A null entry in the list is the paging
 * placeholder and is shown as a progress item. The thumbnail is the cached file under the
 * frames or wallpapers folder when it is there, otherwise the frame's URL.
 */
public class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnFrameClickListener {
        void onFrameClick(int position);
    }

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;

    private ArrayList<FrameItem> frames;
    private Context context;
    private int width;
    private int type;
    private OnFrameClickListener listener;

    public FrameAdapter(ArrayList<FrameItem> frames, Context context, int width, int type, OnFrameClickListener listener) {
        this.frames = frames;
        this.context = context;
        this.width = width;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder branches on this same value, so a null entry always gets the loading
        // layout.
        return frames.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(inflater.inflate(R.layout.item_loading, parent, false));
        }
        return new FrameViewHolder(inflater.inflate(R.layout.item_frame, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This return also keeps a null entry from reaching item.getFrameName() below.
        if (!(holder instanceof FrameViewHolder)) {
            return;
        }
        FrameItem item = frames.get(position);
        ImageView imageView = ((FrameViewHolder) holder).imageView;
        // Width is used for both sides, so a width of 240 gives a 240 x 240 cell.
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = width;

        String baseDir = (type == 1) ? Global.wallpapersDir : Global.framesDir;
        File cached = new File(baseDir + "/." + ScreenSize.folderName + "/" + item.getFrameName());
        try {
            String image;
            // A zero-length file counts as absent, so an empty cached file falls back to the
            // remote image.
            if (cached.exists() && cached.length() > 0) {
                image = cached.getAbsolutePath();
            } else {
                // The stored path goes through the cipher's decrypt and is trimmed before it is
                // joined to the base URL and folder name; if decrypt throws, the exception is
                // printed and no image is requested for this cell.
                String path = new String(Global.cipher.decrypt(item.getFramePath())).trim();
                image = Global.baseUrl + Global.folderName + path;
            }
            ImageUtils.loadPreviewImage(context, ImageUtils.typePreview, imageView, image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return frames == null ? 0 : frames.size();
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public FrameViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgFrame);
            itemView.setOnClickListener(v -> {
                // The position is read at click time, so it follows later inserts and removals; a
                // click is dropped on NO_POSITION or when no listener was given.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onFrameClick(position);
                }
            });
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
