package com.syvalia.glossyshell.tabactivity.view.tabitem;

import android.graphics.Bitmap;

/**
 * Model of one tab in the bar or in the More list.
 */
public class TabItem {

    /**
     * Every field stays null until its setter runs; nothing is checked.
     */
    private String mId;
    private String mTitle;
    private Bitmap mIcon;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }
}
