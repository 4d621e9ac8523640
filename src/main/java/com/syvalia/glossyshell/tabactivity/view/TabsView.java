/*
 * Lays out the tabbed screen: a bar container pinned to the bottom that holds a
 * NavigationTabsView, and a FrameLayout above it that serves as the fragment container.
 * setNavigationTabs and setSelectedTab update a NavigationTabs model and push it into the bar
 * through updateViewAccordingToModel, which also applies the theme color from GSManager's config.
 * Taps in the bar arrive at setCurrentTab. It can remove the bar according to the config, then
 * relays the switch to the delegate given to setNavigationTabsDelegate.
 */
package com.syvalia.glossyshell.tabactivity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.tabactivity.view.tabnavigation.NavigationTabs;
import com.syvalia.glossyshell.tabactivity.view.tabnavigation.NavigationTabs.Delegate;
import com.syvalia.glossyshell.tabactivity.view.tabnavigation.NavigationTabsView;

public class TabsView extends RelativeLayout implements NavigationTabs.Delegate
{
    private RelativeLayout vTabsContainer;

    private FrameLayout vFragmentContainer;

    /**
     * The outside receiver of tab switches; without it setCurrentTab returns false.
     */
    private Delegate mDelegate;

    private NavigationTabs mNavigationTabs;

    private NavigationTabsView vNavigationTabs;

    private GSManager mManager;

    public TabsView(Context context)
    {
        this(context, null);
    }

    public TabsView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TabsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    public TabsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void setNavigationTabsDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    private void init()
    {
        // Fixed ids let code outside this view find the root and its two containers; the bar
        // container's id also anchors the ABOVE rule below.
        this.setId(R.id.gs_tabsactivity__root_container);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                       (int)getResources().getDimension(R.dimen.gs_navigation_tabs_height));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            vTabsContainer = new RelativeLayout(getContext());
            vTabsContainer.setId(R.id.gs_tabsactivity__tab_bar_container);
            vTabsContainer.setLayoutParams(layoutParams);
            this.addView(vTabsContainer);
        }

        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // vTabsContainer was created and given its id in the block above, which this ABOVE
            // rule needs; the fragment area fills the height the bar leaves.
            layoutParams.addRule(RelativeLayout.ABOVE, vTabsContainer.getId());

            vFragmentContainer = new FrameLayout(getContext());
            vFragmentContainer.setId(R.id.gs_tabsactivity__fragment_container);
            vFragmentContainer.setLayoutParams(layoutParams);
            this.addView(vFragmentContainer);
        }

        {
            vNavigationTabs = new NavigationTabsView(getContext());
            vNavigationTabs.setTabNavigationDelegate(this);

            // The cast needs the newly built NavigationTabsView to already carry RelativeLayout
            // params of its own.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)vNavigationTabs.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            vNavigationTabs.setLayoutParams(layoutParams);

            vTabsContainer.removeAllViews();
            // addView throws IllegalStateException for a view that still has a parent, so any
            // earlier parent is detached first.
            if (vNavigationTabs.getParent() != null)
            {
                if (vNavigationTabs.getParent() instanceof ViewGroup)
                {
                    ViewGroup vParent = (ViewGroup)vNavigationTabs.getParent();
                    vParent.removeView(vNavigationTabs);
                }
            }
            vTabsContainer.addView(vNavigationTabs);
        }
    }

    public FrameLayout getFragmentContainer()
    {
        return vFragmentContainer;
    }

    public void setNavigationTabs(NavigationTabs navigationTabs)
    {
        if (navigationTabs == null)
        {
            return;
        }

        // A model whose main list is null or empty is ignored, even if it has more items, and the
        // previous model stays.
        if (navigationTabs.getTabItems() != null && navigationTabs.getTabItems().size() > 0)
        {
            mNavigationTabs = navigationTabs;
            updateViewAccordingToModel();
        }
    }

    /**
     * If the index is past the end of the main list, it is looked up in the more list instead,
     * counting on from the main items. With 3 main items, index 1 selects a main tab, while index
     * 4 selects the more item at position 1.
     */
    public void setSelectedTab(int index)
    {
        if (index < 0)
        {
            return;
        }

        if (mNavigationTabs == null)
        {
            return;
        }

        // An index past both lists matches neither branch and changes nothing.
        if (mNavigationTabs.getTabItems() != null && mNavigationTabs.getTabItems().size() > index)
        {
            mNavigationTabs.setSelectedItemId(mNavigationTabs.getTabItems().get(index).getId());
            // After the id is stored, the whole model is pushed to the bar again so it highlights
            // the new tab.
            updateViewAccordingToModel();
        }
        else if (mNavigationTabs.getMoreTabItems() != null && mNavigationTabs.getMoreTabItems().size() > index - mNavigationTabs.getTabItems().size())
        {
            mNavigationTabs.setSelectedItemId(mNavigationTabs.getMoreTabItems().get(index - mNavigationTabs.getTabItems().size()).getId());
            updateViewAccordingToModel();
        }
    }

    private void updateViewAccordingToModel()
    {
        if (mNavigationTabs == null)
        {
            hideNavigationTabs();
            return;
        }

        // The bar is hidden only when both the main and the more lists are empty.
        if (mNavigationTabs.getTabItems().size() <= 0 && mNavigationTabs.getMoreTabItems().size() <= 0)
        {
            hideNavigationTabs();
            return;
        }

        vNavigationTabs.setModel(mNavigationTabs);
        // The delegate is set again on every update, together with the model.
        vNavigationTabs.setTabNavigationDelegate(this);
        vNavigationTabs.setSelectedTab(mNavigationTabs.getSelectedItemId());

        mManager = GSManager.getInstance();
        // Without a config the bar keeps its current background.
        if (mManager.getConfig() != null)
        {
            vNavigationTabs.setBackgroundColor(mManager.getConfig().getThemeColor());
        }
    }

    public void showNavigationTabs()
    {
        if (vTabsContainer == null)
        {
            return;
        }

        vTabsContainer.setVisibility(VISIBLE);
    }

    public void hideNavigationTabs()
    {
        if (vTabsContainer == null)
        {
            return;
        }

        vTabsContainer.setVisibility(GONE);
    }

    @Override
    public boolean setCurrentTab(String itemId, boolean addBackStack)
    {
        mManager = GSManager.getInstance();
        // When the config hides the tab bar, the container is taken out of the hierarchy rather
        // than set GONE, so showNavigationTabs cannot bring it back. The fragment container loses
        // its ABOVE anchor. Without a config the bar stays.
        if (mManager.getConfig() != null && mManager.getConfig().isHideTabBar())
            removeView(vTabsContainer);
        if (mDelegate != null)
        {
            return mDelegate.setCurrentTab(itemId, addBackStack);
        }

        return false;
    }
}
