/*
 * Shows the extra tabs as a vertical LinearLayout inside a ScrollView, with one TabMoreItemView
 * per TabItem. setMoreNavigationTabs stores the list and the tint and rebuilds the rows. Each row
 * reports taps back to this view through onSelect, which passes them on to the delegate given to
 * setNavigationDelegate.
 */
package com.syvalia.glossyshell.tabactivity.more.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItem;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItemView;
import com.syvalia.glossyshell.tabactivity.view.tabnavigation.NavigationTabs;

import java.util.List;

/**
 * A scrolling vertical list of "more" tabs. A tap is forwarded as a tab switch with addBackStack
 * set to true.
 */
public class TabMoreView extends ScrollView implements TabItemView.OnSelectListener
{
    /**
     * The ScrollView's single child; all rows go into it.
     */
    private LinearLayout vContainer;

    private NavigationTabs.Delegate mNavigationDelegate;

    private List<TabItem> mTabItems;

    private int mTintColor;

    public TabMoreView(Context context)
    {
        this(context, null);
    }

    public TabMoreView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TabMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public TabMoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void setNavigationDelegate(NavigationTabs.Delegate navigationDelegate)
    {
        mNavigationDelegate = navigationDelegate;
    }

    private void init()
    {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);

        this.setBackgroundColor(getResources().getColor(R.color.gs_color_white));


        {
            vContainer = new LinearLayout(getContext());
            LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            vContainer.setLayoutParams(lps);
            vContainer.setOrientation(LinearLayout.VERTICAL);
            this.addView(vContainer);
        }
    }

    public void setMoreNavigationTabs(List<TabItem> tabItems, int tintColor)
    {
        mTabItems = tabItems;
        mTintColor = tintColor;

        updateViewAccordingToModel();
    }

    private void updateViewAccordingToModel()
    {
        // A null or empty list returns before removeAllViews, so rows built from an earlier list
        // stay on screen.
        if (mTabItems == null || mTabItems.size() <= 0)
        {
            return;
        }

        if (vContainer != null)
        {
            // Each rebuild drops the old rows first, so calling setMoreNavigationTabs twice with 3
            // items leaves 3 rows, not 6.
            vContainer.removeAllViews();
        }

        for (TabItem tabItem : mTabItems)
        {
            TabMoreItemView vItem = new TabMoreItemView(getContext());
            // Every row reports its taps to this view, which forwards them to the delegate.
            vItem.setSelectionListener(this);
            vItem.setModel(tabItem, mTintColor);

            if (vContainer != null)
            {
                vContainer.addView(vItem);
            }
        }
    }

    @Override
    public void onSelect(String tabItemId)
    {
        if (mNavigationDelegate != null)
        {
            mNavigationDelegate.setCurrentTab(tabItemId, true);
        }
    }
}
