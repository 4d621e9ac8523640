/*
 * Holds the tab bar state that NavigationTabsView and its owner share: the item lists, colors, tab
 * count and selected item id, each set and read through plain accessors. The lists are stored by
 * reference, so later changes to a passed list show up here.
 */
package com.syvalia.glossyshell.tabactivity.view.tabnavigation;

import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItem;

import java.util.List;

public class NavigationTabs {

    private String mSelectedItemId;

    /**
     * NavigationTabsView gives this value to every tab as its layout weight.
     */
    private int mNumberOfTabs;
    private int mThemeColor;
    private int mTintColor;
    /**
     * NavigationTabsView passes this to each tab as its unselected color; mTintColor is the
     * selected color.
     */
    private int mTabbarTintColor;


    private List<TabItem> mTabItems;
    private List<TabItem> mMoreTabItems;

    public interface Delegate {
        /**
         * A true result lets NavigationTabsView move the highlight to this id, and false leaves
         * the highlight as it is.
         */
        boolean setCurrentTab(String id, boolean addBackStack);
    }

    public String getSelectedItemId() {
        return mSelectedItemId;
    }

    public void setSelectedItemId(String selectedItemId) {
        this.mSelectedItemId = selectedItemId;
    }

    public int getNumberOfTabs() {
        return mNumberOfTabs;
    }

    public void setNumberOfTabs(int numberOfTabs) {
        this.mNumberOfTabs = numberOfTabs;
    }

    public int getTintColor() {
        return mTintColor;
    }

    public int getTabbarTintColor() {
        return mTabbarTintColor;
    }

    public int getThemeColor() {
        return mThemeColor;
    }

    public void setTintColor(int tintColor) {
        this.mTintColor = tintColor;
    }

    public void setTabbarTintColor(int tabbarTintColor) {
        this.mTabbarTintColor = tabbarTintColor;
    }

    public void setThemeColor(int themeColor) {
        this.mThemeColor = themeColor;
    }

    public List<TabItem> getTabItems() {
        return mTabItems;
    }

    public void setTabItems(List<TabItem> tabItems) {
        this.mTabItems = tabItems;
    }

    public List<TabItem> getMoreTabItems() {
        return mMoreTabItems;
    }

    public void setMoreTabItems(List<TabItem> moreTabItems) {
        this.mMoreTabItems = moreTabItems;
    }

    /**
     * Linear search that returns the index of the first matching id, e.g. 2 for the third item. It
     * returns -1 for a null id, for a null or empty list, or when nothing matches.
     */
    public int getTabPosition(String id) {
        if (id == null) {
            return -1;
        }
        if (mTabItems != null && mTabItems.size() > 0) {
            for (int i=0; i< mTabItems.size(); i++) {
                if (mTabItems.get(i).getId().equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
