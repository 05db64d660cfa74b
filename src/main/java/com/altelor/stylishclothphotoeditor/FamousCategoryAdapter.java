package com.altelor.stylishclothphotoeditor;

import android.content.Context;

import app.image.StickerInfo;

import java.util.ArrayList;

/**
 * Horizontal row of the trending categories: each item shows the category banner at width x height
 * and its name. A tap reports the position to the listener.
 */
public class FamousCategoryAdapter extends CategoryAdapter {

    public interface OnFamousCategoryClickListener {
        void onFamousCategoryClick(int position);
    }

    public FamousCategoryAdapter(ArrayList<StickerInfo> categories, Context context, int width, int height, OnFamousCategoryClickListener listener) {
        super(categories, context, width, listener::onFamousCategoryClick);
        this.height = height;
    }

    @Override
    protected String imageUrl(StickerInfo info) {
        return info.getColor();
    }
}
