/*
 * Immutable value object for one news article with a position: the constructor sets every field
 * once, and the class has only getters and no other logic.
 */
package com.syvalia.glossyshell.common;

/**
 * One article with a location, read from the marker list of the "heutear" tab.
 */
public class NewsLocationModel {

    private final double mLatitude;
    private final double mLongitude;
    private final String mTitle;
    private final String mArticleUrl;
    private final String mTeaserImageUrl;
    /**
     * Kept as the text it was given; nothing here parses or checks it.
     */
    private final String mDate;

    public NewsLocationModel(double latitude, double longitude, String title, String articleUrl, String teaserImageUrl, String date) {
        mLatitude = latitude;
        mLongitude = longitude;
        mTitle = title;
        mArticleUrl = articleUrl;
        mTeaserImageUrl = teaserImageUrl;
        mDate = date;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArticleUrl() {
        return mArticleUrl;
    }

    public String getTeaserImageUrl() {
        return mTeaserImageUrl;
    }

    public String getDate() {
        return mDate;
    }
}
