// Stand-in for com.mzelzoghbi.zgallery.ZGrid (library not served here): the builder our callers
// use, ZGrid.with(activity, paths)...show(), which opens ZGridActivity with the settings as
// Intent extras.
package com.mzelzoghbi.zgallery;

import android.app.Activity;
import android.content.Intent;

import com.mzelzoghbi.zgallery.entities.ZColor;

import java.util.ArrayList;

public class ZGrid {

    private final Activity activity;
    private final ArrayList<String> imagesList;
    private int toolbarColorResId;
    private String title;
    private ZColor titleColor = ZColor.WHITE;
    private int spanCount = 2;
    private int placeHolderResId;

    private ZGrid(Activity activity, ArrayList<String> imagesList) {
        this.activity = activity;
        this.imagesList = imagesList;
    }

    public static ZGrid with(Activity activity, ArrayList<String> imagesList) {
        return new ZGrid(activity, imagesList);
    }

    public ZGrid setToolbarColorResId(int colorResId) {
        toolbarColorResId = colorResId;
        return this;
    }

    public ZGrid setTitle(String title) {
        this.title = title;
        return this;
    }

    public ZGrid setToolbarTitleColor(ZColor color) {
        titleColor = color;
        return this;
    }

    public ZGrid setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public ZGrid setGridImgPlaceHolder(int colorResId) {
        placeHolderResId = colorResId;
        return this;
    }

    public void show() {
        Intent intent = new Intent(activity, ZGridActivity.class);
        intent.putStringArrayListExtra(ZGridActivity.EXTRA_IMAGES, imagesList);
        intent.putExtra(ZGridActivity.EXTRA_TOOLBAR_COLOR, toolbarColorResId);
        intent.putExtra(ZGridActivity.EXTRA_TITLE, title);
        intent.putExtra(ZGridActivity.EXTRA_TITLE_COLOR, titleColor.name());
        intent.putExtra(ZGridActivity.EXTRA_SPAN_COUNT, spanCount);
        intent.putExtra(ZGridActivity.EXTRA_PLACEHOLDER, placeHolderResId);
        activity.startActivity(intent);
    }
}
