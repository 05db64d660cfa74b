/*
 * Binds a list of app entries to a recycler grid, each row showing a square icon loaded through
 * ImageUtils and the entry's name. A row tap reads the current adapter position and starts a view
 * intent for that entry's package from the context passed in.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.AppItem;
import app.image.ImageUtils;

import java.util.ArrayList;

/**
 * Grid of the publisher's other apps: icon (width x width) and name. A tap opens the app's page
 * on the Play Store.
 */
public class OurAppsAdapter extends RecyclerView.Adapter<OurAppsAdapter.ViewHolder> {

    private ArrayList<AppItem> apps;
    private Context context;
    /**
     * Icon side in pixels, used for both the width and the height of every icon.
     */
    private int width;

    public OurAppsAdapter(ArrayList<AppItem> apps, Context context, int width) {
        this.apps = apps;
        this.context = context;
        this.width = width;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_our_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppItem app = apps.get(position);
        holder.iconView.getLayoutParams().width = width;
        holder.iconView.getLayoutParams().height = width;
        holder.nameView.setText(app.getName());
        ImageUtils.loadPreviewImage(context, ImageUtils.typePreview, holder.iconView, app.getIcon());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return apps == null ? 0 : apps.size();
    }

    private void openStorePage(int position) {
        try {
            AppItem app = apps.get(position);
            // The package name is appended to the store details address; if the position is stale
            // or no activity handles the intent, the exception is printed and nothing opens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imgAppIcon);
            nameView = itemView.findViewById(R.id.txtAppName);
            itemView.setOnClickListener(v -> {
                // NO_POSITION comes back while the row is being removed or rebound, and such
                // clicks are ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    openStorePage(position);
                }
            });
        }
    }
}
