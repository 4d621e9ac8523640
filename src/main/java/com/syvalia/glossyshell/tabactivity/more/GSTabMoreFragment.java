/*
 * Hosts the list of extra tabs in a fragment: it creates a TabMoreView, feeds it the tab list and
 * a tint color, and relays a tapped tab's id to an outside delegate. The tint arrives through the
 * arguments Bundle built by createInstance and is read in onCreate. The tab list and the delegate
 * come in through setters. setMoreTabs may be called before or after the view exists, because
 * onViewCreated replays whatever list is stored.
 */
package com.syvalia.glossyshell.tabactivity.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syvalia.glossyshell.tabactivity.more.view.TabMoreView;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItem;
import com.syvalia.glossyshell.tabactivity.view.tabnavigation.NavigationTabs;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the "more" tabs and forwards the selected one to the navigation delegate.
 */
public class GSTabMoreFragment extends Fragment implements NavigationTabs.Delegate
{
    /**
     * Public key for callers that look the fragment up by tag; the fragment itself never reads it.
     */
    public static final String sGSTabMoreFragmentTag = "sGSTabMoreFragmentTag";

    protected static final String ARG_KEY__TINT_COLOR__INT = "ARG_KEY__TINT_COLOR__INT";

    private TabMoreView vView;

    private NavigationTabs.Delegate mNavigationDelegate;

    /**
     * Stays 0 when the arguments lack the tint key, and that 0 is then passed to every row as the
     * tint.
     */
    private int mTintColor;

    /**
     * Starts as an empty list rather than null, and setMoreTabs ignores null, so onViewCreated
     * always has a list to hand over.
     */
    private List<TabItem> mMoreTabs = new ArrayList<>();

    public static GSTabMoreFragment createInstance(int tintColor)
    {
        final GSTabMoreFragment result = new GSTabMoreFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_KEY__TINT_COLOR__INT, tintColor);

        result.setArguments(args);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            if (getArguments().containsKey(ARG_KEY__TINT_COLOR__INT))
            {
                mTintColor = getArguments().getInt(ARG_KEY__TINT_COLOR__INT);
            }
        }
    }

    public void setMoreTabs(List<TabItem> moreTabs)
    {
        if (moreTabs == null)
        {
            // A null list is ignored, so the previously stored tabs stay in place.
            return;
        }

        mMoreTabs = moreTabs;

        if (vView != null)
        {
            vView.setMoreNavigationTabs(moreTabs, mTintColor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Built on the application context rather than the activity, so getActivity() must be
        // non-null when the view is created.
        vView = new TabMoreView(getActivity().getApplicationContext());

        return vView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (vView != null)
        {
            if (mMoreTabs != null)
            {
                vView.setMoreNavigationTabs(mMoreTabs, mTintColor);
            }

            // Registering the fragment as the view's delegate makes row taps come back through
            // setCurrentTab below.
            vView.setNavigationDelegate(this);
        }
    }

    public void setNavigationDelegate(NavigationTabs.Delegate navigationDelegate)
    {
        mNavigationDelegate = navigationDelegate;
    }

    @Override
    public boolean setCurrentTab(String itemId, boolean addBackStack)
    {
        if (mNavigationDelegate != null)
        {
            return mNavigationDelegate.setCurrentTab(itemId, addBackStack);
        }

        // Without a delegate the tap is dropped and reported as not handled.
        return false;
    }
}
