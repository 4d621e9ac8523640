/*
 * A contract for the object that swaps content fragments inside the tab activity's container and
 * tracks which one is current. The host activity forwards its lifecycle, state-saving, back and
 * home callbacks to it. ContentFragment is a plain holder that describes one switch: the tag, the
 * title, whether to push onto the back stack, and whether the action bar and the navigation tabs
 * should show.
 */
package com.syvalia.glossyshell.tabactivity;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;

public interface NavigationController {
    public static class ContentFragment {
        public String mFragmentTag;
        public String mTitle;
        /**
         * If the caller does not change these defaults, a new ContentFragment is pushed onto the
         * back stack with the action bar shown and the tabs hidden.
         */
        public boolean mAddBackStack = true;
        public boolean mShowActionBar = true;
        public boolean mShowNavigationTabs = false;
        public Fragment mFragment;
    }

    public void onCreateActivity(Bundle savedInstanceState);

    public void onAttachFragment(Fragment fragment);

    public void setContentFragment(ContentFragment contentFragment);

    public Fragment getFragment(String fragmentTag);

    public List<Fragment> getFragments();

    public Map.Entry<String, Fragment> getCurrentFragment();

    public void showDialogFragment(DialogFragment dialogFragment, String tag);

    public void showPlayServicesErrorDialog(int code, int requestCode);

    public void onUpdateStatusBarColor(int color);

    public void onSaveInstanceState(Bundle outState);

    public void onRestoreInstanceState(Bundle savedInstanceState);

    public boolean onBackPressed();

    public void showNavigationTabs();

    public void hideNavigationTabs();

    public boolean onMenuOptionsHomeSelected();

    public void onActivityDestroy();

    public void onResume();
}
