/*
 * A horizontally scrolling tab bar. setModel stores a NavigationTabs, and updateAccordingToModel
 * builds one TabItemView per item into a horizontal row, keyed by item id in mTabs. Taps on each
 * tab and setSelectedTab calls from code both go through onSelect. onSelect records the id in the
 * model, asks the delegate to switch, and moves the highlight only when the delegate returns true.
 */
package com.syvalia.glossyshell.tabactivity.view.tabnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItem;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItemView;

import java.util.HashMap;

public class NavigationTabsView extends HorizontalScrollView implements TabItemView.OnSelectListener {

    private NavigationTabs mNavigationTabs;
    private NavigationTabs.Delegate mTabNavigationDelegate;

    private LinearLayout vTabsContainer;

    /**
     * Maps item id to its view. With duplicate ids only the last view stays in the map while all
     * of them join the row, so the earlier ones never get highlighted.
     */
    private HashMap<String, TabItemView> mTabs = new HashMap<>();

    public NavigationTabsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public NavigationTabsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The one- and two-argument forms chain to the three-argument one, so init runs exactly once
     * for every constructor.
     */
    public NavigationTabsView(Context context) {
        this(context, null);
    }

    public NavigationTabsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Puts the tab row at the bottom and a 1-pixel gray separator at the top of the scroll view's
     * single child. fillViewport stretches that child to the visible width, so weighted tabs share
     * the screen when they fit.
     */
    private void init() {
        setId(R.id.gs__view_tab_navigation);

        RelativeLayout.LayoutParams paramsTabNavigation = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(paramsTabNavigation);

        setFillViewport(true);

        setBackgroundColor(getResources().getColor(R.color.gs_color_light_gray));

        RelativeLayout vTabNavigationContent = new RelativeLayout(getContext());
        vTabNavigationContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        vTabsContainer = new LinearLayout(getContext());
        RelativeLayout.LayoutParams paramsTabsContainer = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsTabsContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vTabsContainer.setLayoutParams(paramsTabsContainer);
        vTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        vTabNavigationContent.addView(vTabsContainer);

        ImageView vSeparator = new ImageView(getContext());
        RelativeLayout.LayoutParams paramsSeparator = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        paramsSeparator.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vSeparator.setLayoutParams(paramsSeparator);
        vSeparator.setBackgroundColor(getResources().getColor(R.color.gs_color_gray));

        vTabNavigationContent.addView(vSeparator);

        addView(vTabNavigationContent);
    }


    public void setTabNavigationDelegate(NavigationTabs.Delegate delegate) {
        mTabNavigationDelegate = delegate;
    }

    public void setModel(NavigationTabs tabs) {
        if (tabs == null) {
            return;
        }
        mNavigationTabs = tabs;
        updateAccordingToModel();
    }

    /**
     * Requires setModel to have stored a model first. Each call discards and rebuilds every tab
     * view, so all tabs come back unselected until onSelect runs again.
     */
    public void updateAccordingToModel() {
        if ((mNavigationTabs.getTabItems() == null || mNavigationTabs.getTabItems().size() == 0)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        vTabsContainer.removeAllViews();
        mTabs.clear();
        for (TabItem item : mNavigationTabs.getTabItems()) {
            TabItemView tabItemView = new TabItemView(getContext());
            tabItemView.setModel(item, mNavigationTabs.getNumberOfTabs(), mNavigationTabs.getTintColor(), mNavigationTabs.getTabbarTintColor());
            tabItemView.setOnSelectionListener(this);
            mTabs.put(item.getId(), tabItemView);
            vTabsContainer.addView(tabItemView);
        }
    }


    public void setSelectedTab(String id) {
        onSelect(id);
    }

    // Interface

    @Override
    public void onSelect(String id) {
        // The id is written to the model before the delegate is asked, so it stays there even when
        // the delegate returns false or is not set. No highlight changes without a delegate.
        if (mNavigationTabs == null || id == null) {
            return;
        }
        mNavigationTabs.setSelectedItemId(id);
        if (mTabNavigationDelegate != null) {
            if (mTabNavigationDelegate.setCurrentTab(mNavigationTabs.getSelectedItemId(), false)) {
                // All tabs are cleared first, so an id with no matching view leaves none
                // highlighted.
                for (TabItemView tabItemView : mTabs.values()) {
                    if (tabItemView != null) {
                        tabItemView.setSelected(false);
                    }
                }

                if (mTabs.containsKey(mNavigationTabs.getSelectedItemId())) {
                    TabItemView tabItemView = mTabs.get(mNavigationTabs.getSelectedItemId());
                    if (tabItemView != null) {
                        tabItemView.setSelected(true);
                    }
                }
            }
        }
    }
}
