/*
 * Drives a tabbed shell screen from a configuration that GSManager loads and caches. On init it
 * restores the saved tab, then either shows a splash fragment while the configuration reloads or
 * builds the tab bar at once. setupViewForConfig turns the configuration into NavigationTabs,
 * hands them to the TabsView and opens the saved, pending or first tab. Tab selections come back
 * through the NavigationTabs delegate into the private openTab, which asks the FragmentFactory
 * registered for the tab's type for a fragment and passes it to the NavigationController. The same
 * object acts as open-tab and external-URL delegate for the web and e-paper fragments, starting
 * outside activities through the Context.
 */
package com.syvalia.glossyshell.tabactivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.syvalia.glossyshell.GlossyShellHelper;
import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.common.BackPressedListener;
import com.syvalia.glossyshell.common.ExternalUrlDelegate;
import com.syvalia.glossyshell.common.GSDialogFragment;
import com.syvalia.glossyshell.common.GSIconHelper;
import com.syvalia.glossyshell.common.OpenTabDelegate;
import com.syvalia.glossyshell.common.ReloadableFragment;
import com.syvalia.glossyshell.common.URLTargetFragment;
import com.syvalia.glossyshell.gsepaperfragment.GSEPaperFragment;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gsmanager.GSTabConfig;
import com.syvalia.glossyshell.gswebfragment.GSWebFragment;
import com.syvalia.glossyshell.gswebfragment.GSWebNavFragment;
import com.syvalia.glossyshell.splashscreen.SplashScreenFragment;
import com.syvalia.glossyshell.tabactivity.more.GSTabMoreFragment;
import com.syvalia.glossyshell.tabactivity.view.TabsView;
import com.syvalia.glossyshell.tabactivity.view.tabitem.TabItem;
import com.syvalia.glossyshell.tabactivity.view.tabnavigation.NavigationTabs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The default implementation of the {@link TabsController}.
 */
public class GSTabsController implements TabsController, ExternalUrlDelegate, OpenTabDelegate {

    /**
     * Bundle keys for the selected tab id and its back-stack flag; init and onRestoreInstanceState
     * read the same keys that onSaveInstanceState writes.
     */
    private final static String sSaveInstanceStateCurrentBackStack  = "sSaveInstanceStateCurrentBackStack";
    private final static String sSaveInstanceStateCurrentTabId      = "sSaveInstanceStateCurrentTabId";

    /**
     * Maps a tab type string from the configuration to the factory that builds its fragment;
     * register overwrites any entry with the same type, so a caller can replace a default type
     * after construction.
     */
    private HashMap<String, FragmentFactory> mTabFactories;
    private Context mContext;
    private NavigationController mNavigationController;
    private TabsView vTabsView;

    /**
     * Id of the tab last shown through the private openTab, including the more tab id; when
     * restored from a Bundle, setupViewForConfig reopens it instead of the first tab.
     */
    private String mCurrentTabId;
    /**
     * Back-stack flag passed with that tab, stored alongside it in the Bundle.
     */
    private boolean mCurrentTabBackStack;
    private GSManager mManager;

    /**
     * Tabs built from the configuration; null until setupViewForConfig succeeds, which openTab and
     * onSaveInstanceState use as the sign that the UI exists.
     */
    private NavigationTabs mNavigationTabs;
    /**
     * An openTab request that arrived while the splash screen was current; setupViewForConfig
     * replays it once and then clears both fields.
     */
    private String mPendingOpenTabId, mPendingOpenTabUrl;


    public GSTabsController(Context context, NavigationController controller, TabsView tabsView) {
        mTabFactories = new HashMap<>();
        mContext = context;
        mNavigationController = controller;
        this.vTabsView = tabsView;

        // The manager gets only a weak reference, so registering here does not keep this
        // controller or its Context reachable.
        mManager = GSManager.getInstance();
        mManager.setTabController(new WeakReference<TabsController>(this));

        // Register default tab types
        registerDefaultTypes();
    }

    /**
     * Startup order: restore the saved tab, hook up the tab view's delegate, then show the UI.
     * With a cached configuration and a positive splash interval the splash stays for that many
     * seconds while updateConfig runs; with a zero interval the tabs are built at once; with no
     * configuration the splash stays until updateConfig's callback builds the view or shows the
     * retry dialog.
     */
    @Override
    public void init(Bundle bundle) {
        // Load saved state
        if(bundle != null && bundle.containsKey(sSaveInstanceStateCurrentTabId)) {
            mCurrentTabId = bundle.getString(sSaveInstanceStateCurrentTabId);
        }
        if(bundle != null && bundle.containsKey(sSaveInstanceStateCurrentBackStack)) {
            mCurrentTabBackStack = bundle.getBoolean(sSaveInstanceStateCurrentBackStack);
        }

        // Taps on the tab view are routed to mNavigationTabsDelegate, which decides between
        // reloading the current tab and opening another.
        if(vTabsView != null) {
            vTabsView.setNavigationTabsDelegate(mNavigationTabsDelegate);
        }

        // Load config file if available
        if (mManager.getConfig() != null) {
            if(mManager.getConfig().getSplashScreenInterval() > 0) {
                // Show splash screen for X seconds while we update the config in the background
                showSplashScreen();

                final Timer timer = new Timer();
                TimerTask t = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer's thread ends after this one task
                        timer.cancel();

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                setupViewForConfig();
                            }
                        };
                        // A TimerTask runs on the Timer's own thread, so this check normally fails
                        // and setupViewForConfig is posted to the main looper, where view changes
                        // must happen.
                        if(Looper.myLooper() != Looper.getMainLooper()) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(runnable);
                        } else {
                            // Run on same thread
                            runnable.run();
                        }
                    }
                };
                // The interval is in seconds; multiplying by 1000 gives the millisecond delay
                // Timer.schedule expects, so an interval of 3 gives 3000 ms.
                timer.schedule(t, mManager.getConfig().getSplashScreenInterval()*1000);
                // updateConfig starts right away, in parallel with the splash delay; since a
                // configuration was already present, its success callback does not build the view,
                // leaving that to the timer.
                updateConfig();
            } else {
                // No splash: the cached configuration is shown at once and refreshed in the
                // background.
                setupViewForConfig();
                updateConfig();
            }

        } else {
            // Without any configuration the splash remains until updateConfig's callback either
            // builds the view or, on failure, shows the retry dialog.
            showSplashScreen();
            updateConfig();
        }
    }

    /**
     * Sets the required delegates on fragments that have already been loaded.
     */
    private void ensureFragmentsPrepared(List<Fragment> fragments) {
        // Fragments the NavigationController already holds, for example after recreation, did not
        // come from this controller's factories in this run, so their delegates are set again
        // here; a null or empty list does nothing.
        if(fragments != null && fragments.size() > 0) {
            for(Fragment f : fragments) {
                if(f instanceof GSWebFragment) {
                    ((GSWebFragment) f).setOpenTabDelegate(this);
                    ((GSWebFragment) f).setExternalUrlDelegate(this);
                }
                if(f instanceof GSEPaperFragment) {
                    ((GSEPaperFragment) f).setExternalUrlDelegate(this);
                }
                // The more screen needs the tabs delegate so its entries open tabs, and its list
                // can only be filled once NavigationTabs exists.
                if(f instanceof GSTabMoreFragment) {
                    ((GSTabMoreFragment) f).setNavigationDelegate(mNavigationTabsDelegate);
                    // The config might not have arrived yet, so check for that
                    if(mNavigationTabs != null && mNavigationTabs.getMoreTabItems() != null) {
                        ((GSTabMoreFragment) f).setMoreTabs(mNavigationTabs.getMoreTabItems());
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only a built tab bar makes the saved id meaningful; leaving the Bundle untouched means
        // init and onRestoreInstanceState keep their current values.
        if(mNavigationTabs == null) {
            // UI was never set up, nothing to save
            return;
        }
        if(bundle != null) {
            bundle.putString(sSaveInstanceStateCurrentTabId, mCurrentTabId);
            bundle.putBoolean(sSaveInstanceStateCurrentBackStack, mCurrentTabBackStack);
        }
    }

    /**
     * Reads the same keys as init, then builds the view, which reopens the restored tab; with a
     * null configuration it only tints the status bar and logs.
     */
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        if(bundle != null && bundle.containsKey(sSaveInstanceStateCurrentTabId)) {
            mCurrentTabId = bundle.getString(sSaveInstanceStateCurrentTabId);
        }
        if(bundle != null && bundle.containsKey(sSaveInstanceStateCurrentBackStack)) {
            mCurrentTabBackStack = bundle.getBoolean(sSaveInstanceStateCurrentBackStack);
        }
        setupViewForConfig();
    }

    private void showSplashScreen() {
        // The splash tint comes from a color resource, not the configuration, so this path works
        // when no configuration exists yet.
        int splashBackgroundColor = mContext.getResources().getColor(R.color.splash_background_color);
        if(mNavigationController != null) {
            mNavigationController.onUpdateStatusBarColor(splashBackgroundColor);
        }
        if(vTabsView != null) {
            vTabsView.hideNavigationTabs();
        }
        // openTab compares the current fragment's key with this same string to detect the splash
        // and queue requests; the splash adds no back stack and shows no action bar or tabs.
        NavigationController.ContentFragment splashFragment = getContentFragment("sSplashScreenFragmentTag", SplashScreenFragment.createInstance(), mContext.getString(R.string.app_name), false, false, false);
        if(mNavigationController != null) {
            mNavigationController.setContentFragment(splashFragment);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Navigation tabs delegate

    private NavigationTabs.Delegate mNavigationTabsDelegate = new NavigationTabs.Delegate() {
        @Override
        public boolean setCurrentTab(String tabId, boolean addBackStack) {
            if(tabId == null) {
                return false;
            }

            // If this is the same as the current ID and the fragment is a reload fragment --> reload it instead of opening the same tab again
            if(mNavigationController != null && mNavigationController.getCurrentFragment() != null) {
                String currentId = mNavigationController.getCurrentFragment().getKey();
                Fragment f = mNavigationController.getCurrentFragment().getValue();
                if(currentId == null || f == null) {
                    return false;
                }
                if(tabId.equals(currentId)) {
                    if(f instanceof ReloadableFragment) {
                        ((ReloadableFragment) f).reloadBaseUrl();
                        return true;
                    }
                }
            }

            // Falls through to the private boolean overload, which builds and shows the fragment
            // and records it as the current tab.
            return openTab(tabId, addBackStack);
        }
    };


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // TabsController implementation

    private void setupViewForConfig() {
        // Builds the tab bar once a configuration exists and opens the right tab. Every caller
        // reaches it on the main thread: init directly or via a posted runnable,
        // onRestoreInstanceState, and updateConfig's callback. With no configuration it only tints
        // the status bar gray and logs.
        int splashScreenColor = mContext.getResources().getColor(R.color.gs_color_gray);
        if (mManager.getConfig() == null) {
            if(mNavigationController != null) {
                mNavigationController.onUpdateStatusBarColor(splashScreenColor);
            }
            Log.e(getClass().getName(), "Error: cannot setup UI since config is null");
            return;
        }
        // Returns the cached tabs after the first build, so later calls do not pick up a newer
        // configuration; null when there are no tabs for this device type, in which case nothing
        // is shown.
        NavigationTabs tabs = getNavigationTabsForConfig();
        mNavigationTabs = tabs;
        if (tabs != null && vTabsView != null) {
            // Save current tabs
            vTabsView.setNavigationTabs(tabs);

            // Update the delegates for the fragments that have been loaded
            ensureFragmentsPrepared(mNavigationController.getFragments());

            // Open last tab if necessary
            if(mCurrentTabId != null) {
                // The null literal cannot match the boolean overload, so this is the public
                // openTab, which selects the saved tab's position on the view; a pending request
                // is not replayed on this path.
                openTab(mCurrentTabId, null);
            } else {
                // Open first tab
                vTabsView.setSelectedTab(0);
                // Position 0 is the first tab in the bar; the status bar takes the configuration's
                // theme color.
                mNavigationController.onUpdateStatusBarColor(mManager.getConfig().getThemeColor());

                // Check if we had a pending tab open request, if so open that tab
                if(mPendingOpenTabId != null) {
                    // Replayed after the first tab is selected so the requested tab and its target
                    // URL end up shown; clearing the fields makes the request run once.
                    openTab(mPendingOpenTabId, mPendingOpenTabUrl);
                    mPendingOpenTabId = null;
                    mPendingOpenTabUrl = null;
                }

            }
        }
    }

    /**
     * Reloads the configuration through GSManager and reacts in the callback. Whether the view
     * still needs building is decided from hadConfigAlready, captured before the reload, because
     * after a successful reload getConfig() is non-null either way.
     */
    private void updateConfig() {
        // Remember whether a config was already present before reloading
        final boolean hadConfigAlready = mManager.getConfig() != null;

        mManager.reloadConfig(new GSManager.ReloadConfigCallback() {
            @Override
            public void onReloadConfig(boolean success, String errorMessage, boolean fromCache) {
                if(success) {
                    // A configuration requiring a newer library version than this one brings up
                    // the non-cancelable update dialog, whether or not a view is already showing.
                    if (mManager.getConfig().getMinimumAppVersion() > mManager.getCurrentGlossyShellVersion()) {
                        // GlossyShell lib is too old, show message
                        handleTooOldVersion();
                    } else {
                        if(hadConfigAlready) {
                            // Do nothing, the view was already set up with the previous config
                        } else {
                            // We managed to download a config file
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {

                                    setupViewForConfig();

                                }
                            };
                            // The callback's thread is not set by this code, so view setup is
                            // moved onto the main looper when the callback runs elsewhere.
                            if(Looper.myLooper() != Looper.getMainLooper()) {
                                // Run on main thread
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(task);
                            } else {
                                // Run on same thread
                                task.run();
                            }

                        }
                    }
                } else {
                    // A failed refresh is only logged while an older configuration remains usable;
                    // with none at all the user gets a dialog whose retry button runs updateConfig
                    // again.
                    if(mManager.getConfig() != null) {
                        // We already have a config file so nothing to bother about
                        Log.e(getClass().getName(), String.format("Error downloading configuration file for Tab Configuration: %s", errorMessage));
                    } else {
                        // We failed to download a config file, show alert
                        handleCouldNotLoadConfig(errorMessage);
                    }
                }
            }
        });

    }

    /**
     * Non-cancelable dialog whose button opens the configuration's update URL with ACTION_VIEW;
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
     */
    private void handleTooOldVersion() {
        GSDialogFragment dialog = GSDialogFragment.createInstance(
                mContext.getString(R.string.gs__dialog_title__app_requires_update),
                mContext.getString(R.string.gs__dialog_message__app_requires_update),
                mContext.getString(R.string.gs__dialog_button__app_requires_update));
        dialog.setCancelable(false);
        dialog.setNeutralButtonDelegate(new GSDialogFragment.NeutralButtonDelegate() {
            @Override
            public void onClick() {
                if (mManager.getConfig() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(mManager.getConfig().getAppUpdateURL()));
                    mContext.startActivity(intent);
                }
            }
        });
        showDialogFragment(dialog, GSDialogFragment.sGSDialogFragmentTag);
    }

    /**
     * With an error message such as timeout, the dialog text is the update-config error string
     * followed directly by timeout; with null it falls back to the generic network error string.
     */
    private void handleCouldNotLoadConfig(String message) {
        GSDialogFragment dialog = GSDialogFragment.createInstance(
                mContext.getString(R.string.gs__dialog_title__error_update_config),
                message != null ? mContext.getString(R.string.gs__dialog_message__error_update_config) + message : mContext.getString(R.string.gs__dialog_message__error_network),
                mContext.getString(R.string.gs__dialog_button__retry));
        dialog.setCancelable(false);
        dialog.setNeutralButtonDelegate(new GSDialogFragment.NeutralButtonDelegate() {
            @Override
            public void onClick() {
                // Retry all steps again
                updateConfig();
            }
        });
        showDialogFragment(dialog, GSDialogFragment.sGSDialogFragmentTag);
    }

    /**
     * Dialogs are dropped silently when there is no NavigationController.
     */
    @Override
    public void showDialogFragment(DialogFragment fragment, String tag) {
        if(mNavigationController != null) {
            mNavigationController.showDialogFragment(fragment, tag);
        }
    }

    /**
     * Turns the device's tab configs into bar items plus an optional more tab. Configs whose type
     * is neither external nor a registered factory type are logged and skipped. Trace with a limit
     * of 4 and six configs where the second has an unknown type: the first, third and fourth fill
     * the bar, the limit drops to 3, the fifth and sixth go to the more list, and the more item
     * brings the count to 4.
     */
    private NavigationTabs getNavigationTabsForConfig() {
        if(mNavigationTabs != null) {
            // Is cached, return that
            return mNavigationTabs;
        }
        if (mManager == null || mManager.getConfig() == null) {
            return null;
        }

        List<GSTabConfig> tabConfigs;
        // Set tab items if we have any in the config file
        if(GlossyShellHelper.isTablet(mContext.getApplicationContext())) {
            tabConfigs = mManager.getConfig().getTabConfigs(GSTabConfig.DeviceType.TABLET);
        } else {
            tabConfigs = mManager.getConfig().getTabConfigs(GSTabConfig.DeviceType.PHONE);
        }
        if(tabConfigs == null || tabConfigs.size() <= 0) {
            // No config present, just return, cannot setup view
            return null;
        }

        NavigationTabs tabs = new NavigationTabs();
        tabs.setTintColor(mManager.getConfig().getTintColor());
        tabs.setThemeColor(mManager.getConfig().getThemeColor());
        tabs.setTabbarTintColor(mManager.getConfig().getTabbarTintColor());
        List<TabItem> items = new ArrayList<>();



        int numberOfTabItemsForConfig = mManager.getConfig().getNumberOfTabItems();
        // The configured bar size is capped at the size of getTabConfigs(), so asking for 10 tab
        // items with 6 configs gives 6.
        if(numberOfTabItemsForConfig > mManager.getConfig().getTabConfigs().size()) {
            // Never use more tab items than there are tabs configured
            numberOfTabItemsForConfig = mManager.getConfig().getTabConfigs().size();
        }
        int currentTabItemCount = 0;
        int numberOfLookedAtConfigs = 0;

        // Configs met after the limit is reached are not counted in numberOfLookedAtConfigs, so
        // that count is the index where the more list starts.
        for(GSTabConfig config : tabConfigs) {
            if(currentTabItemCount < numberOfTabItemsForConfig) {
                numberOfLookedAtConfigs++;
                if(config.getType().equals("external") || mTabFactories.containsKey(config.getType())) {
                    TabItem item = new TabItem();
                    item.setId(config.getIdentifier());
                    item.setIcon(GSIconHelper.getTabIcon(mContext.getApplicationContext(), config.getIcon()));
                    item.setTitle(config.getName());
                    items.add(item);
                } else {
                    Log.e(getClass().getName(), "Cannot find FragmentFactory for config: " + config.getName());
                    // Each skipped config also shrinks the limit by one, so an unsupported type
                    // costs a bar slot instead of letting a later config take its place.
                    numberOfTabItemsForConfig--;
                    continue;
                }
                currentTabItemCount++;
            }
        }

        // More tab should have more tabs!
        if(numberOfLookedAtConfigs < tabConfigs.size()) {
            // Show more tab item
            // subList is a view backed by tabConfigs, so it is only read here while that list is
            // unchanged.
            List<GSTabConfig> moreConfigs = tabConfigs.subList(numberOfLookedAtConfigs, tabConfigs.size());
            List<TabItem> moreTabItems = new ArrayList<>();
            // The more item is created lazily, only when at least one leftover config is
            // supported, so leftovers of unknown types alone add no more tab.
            TabItem moreTabItem = null;
            for(GSTabConfig moreConfig : moreConfigs) {
                if(moreConfig.getType().equals("external") || mTabFactories.containsKey(moreConfig.getType())) {
                    // Create the more tab item the first time a tab goes into the more list
                    if(moreTabItem == null) {
                        moreTabItem = new TabItem();
                        // Its id is the more fragment's tag, which the private openTab recognises
                        // to show GSTabMoreFragment instead of looking up a config.
                        moreTabItem.setId(GSTabMoreFragment.sGSTabMoreFragmentTag);
                        moreTabItem.setIcon(GSIconHelper.getBitmapIcon(mContext.getApplicationContext(), R.drawable.gs__icon_more_tab));
                        moreTabItem.setTitle(mContext.getApplicationContext().getString(R.string.gs__more_tab_item_name));
                        items.add(moreTabItem);
                        // The more item takes a bar slot and is counted in the number of tabs.
                        currentTabItemCount++;
                    }
                    TabItem item = new TabItem();
                    item.setId(moreConfig.getIdentifier());
                    item.setIcon(GSIconHelper.getTabIcon(mContext.getApplicationContext(), moreConfig.getIcon()));
                    item.setTitle(moreConfig.getName());
                    moreTabItems.add(item);

                } else {
                    Log.e(getClass().getName(), "Cannot find FragmentFactory for config: " + moreConfig.getName());
                    continue;
                }
            }
            tabs.setMoreTabItems(moreTabItems);
        }
        // Every accepted bar tab plus the more item, if one was added.
        tabs.setNumberOfTabs(currentTabItemCount);
        tabs.setTabItems(items);
        // Cached so that the next call returns this same instance.
        mNavigationTabs = tabs;
        return mNavigationTabs;
    }

    /**
     * Registers the three built-in tab types. Each factory returns originalFragment when it
     * already is the class it would create, so a reopened tab keeps its fragment and state;
     * otherwise it builds a new fragment and sets this controller as its delegate. A null config
     * yields null.
     */
    private void registerDefaultTypes() {
        register(new FragmentFactory() {
            @Override
            public Fragment createFragment(GSTabConfig config, Fragment originalFragment) {
                Fragment f = null;
                if (config == null) {
                    return null;
                }
                // Tabs configured with a navigation bar use GSWebNavFragment, the others a plain
                // GSWebFragment.
                if (config.isShowNavigationBar()) {
                    if (originalFragment == null || !(originalFragment instanceof GSWebNavFragment)) {
                        f = GSWebNavFragment.createInstance(config.getBaseUrl(), config.getIdentifier());
                        ((GSWebNavFragment) f).setOpenTabDelegate(GSTabsController.this);
                        ((GSWebNavFragment) f).setExternalUrlDelegate(GSTabsController.this);
                    } else {
                        // Do nothing, keep reference to nav fragment
                        f = originalFragment;
                    }
                } else {
                    if (originalFragment == null || !(originalFragment instanceof GSWebFragment)) {
                        f = GSWebFragment.createInstance(config.getBaseUrl(), config.getIdentifier());
                        ((GSWebFragment) f).setOpenTabDelegate(GSTabsController.this);
                        ((GSWebFragment) f).setExternalUrlDelegate(GSTabsController.this);
                    } else {
                        // Do nothing, just keep reference to the original fragment
                        f = originalFragment;
                    }
                }
                return f;
            }
        }, "web");
        register(new FragmentFactory() {
            @Override
            public Fragment createFragment(GSTabConfig config, Fragment originalFragment) {
                Fragment f = null;
                if (config == null) {
                    return null;
                }
                if (originalFragment == null || !(originalFragment instanceof GSWebFragment)) {
                    f = GSWebFragment.createInstance("file:///android_asset/" + config.getBaseUrl(), config.getIdentifier());
                    ((GSWebFragment) f).setOpenTabDelegate(GSTabsController.this);
                    ((GSWebFragment) f).setExternalUrlDelegate(GSTabsController.this);
                } else {
                    // Do nothing, just keep reference to the original fragment
                    f = originalFragment;
                }
                return f;
            }
        }, "local_html");
        register(new FragmentFactory() {
            @Override
            public Fragment createFragment(GSTabConfig config, Fragment originalFragment) {
                Fragment f = null;
                if (config == null) {
                    return null;
                }
                if (originalFragment == null || !(originalFragment instanceof GSEPaperFragment)) {
                    // The configured interval is in seconds, so a value of 30 becomes 30000 ms.
                    long reloadInterval = config.getReloadInterval() * 1000; // convert from seconds to milliseconds
                    // E-paper fragments get only the external URL delegate, not the open-tab
                    // delegate.
                    f = GSEPaperFragment.createInstance(config.getBaseUrl(), config.getIdentifier(), reloadInterval);
                    ((GSEPaperFragment) f).setExternalUrlDelegate(GSTabsController.this);
                } else {
                    // Do nothing, just keep reference to the original fragment
                    f = originalFragment;
                }
                return f;
            }
        }, "glossyshell");
    }


    @Override
    public void register(FragmentFactory factory, String typeIdentifier) {
        // HashMap.put replaces any factory already registered under the same type.
        mTabFactories.put(typeIdentifier, factory);
    }

    /**
     * Packs a fragment and its display options into the descriptor that
     * NavigationController.setContentFragment takes.
     */
    private NavigationController.ContentFragment getContentFragment(String tag, Fragment f, String title, boolean addBackStack, boolean showActionBar, boolean showNavigationTabs) {
        NavigationController.ContentFragment contentFragment = new NavigationController.ContentFragment();
        contentFragment.mFragment = f;
        contentFragment.mFragmentTag = tag;
        contentFragment.mTitle = title;
        contentFragment.mAddBackStack = addBackStack;
        contentFragment.mShowActionBar = showActionBar;
        contentFragment.mShowNavigationTabs = showNavigationTabs;
        return contentFragment;
    }

    /**
     * Looks up the factory for the config's type and hands it any fragment the
     * NavigationController already holds under the tab's identifier, so the factory can reuse it;
     * an unknown or null type gives null, which makes the caller fail the open.
     */
    private Fragment getContentFragment(GSTabConfig config) {
        if(config != null && config.getType() != null) {
            FragmentFactory factory = mTabFactories.get(config.getType());
            if(factory != null) {
                Fragment originalFragment = null;
                // Provide factory with current fragment that is loaded or null
                if (mNavigationController.getFragment(config.getIdentifier()) != null) {
                    originalFragment = mNavigationController.getFragment(config.getIdentifier());
                }
                return factory.createFragment(config, originalFragment);
            }
        }
        return null;
    }

    @Override
    public boolean openTab(String tabId, String target) {
        if (tabId == null) {
            // Attempt to select single tab if that is configured
            try {
                // With a null id and exactly one configured tab, that tab is used; a null
                // configuration throws inside the try and is only logged, leaving the id null.
                if(GSManager.getInstance().getConfig().getTabConfigs().size() == 1) {
                    tabId = GSManager.getInstance().getConfig().getTabConfigs().get(0).getIdentifier();
                }
            } catch (Exception e) {
                Log.d(getClass().getName(), e.getLocalizedMessage());
            }

            if (tabId == null) {
                return false;
            }
        }

        // Check if already initiated
        if(mNavigationTabs == null || vTabsView == null) {
            // If the splash screen is showing wait until the config is downloaded and registered before processing this request.
            if(mNavigationController != null && mNavigationController.getCurrentFragment() != null && mNavigationController.getCurrentFragment().getKey().equals("sSplashScreenFragmentTag")) {
                // The request is kept only while the splash is current; a later request overwrites
                // an earlier one, and the call still returns false.
                mPendingOpenTabId = tabId;
                mPendingOpenTabUrl = target;
            }
            return false;
        }

        int position = mNavigationTabs.getTabPosition(tabId);
        // A negative position means NavigationTabs does not know the id, and nothing changes.
        if (position < 0) {
            return false;
        }

        // Selection goes through the tab view; the target is then sent to whichever fragment is
        // current after that call, and only if it implements URLTargetFragment.
        vTabsView.setSelectedTab(position);

        // Handle target URL in case we need to, otherwise just ignore it
        if(target != null && mNavigationController != null && mNavigationController.getCurrentFragment() != null) {
            Fragment f = mNavigationController.getCurrentFragment().getValue();
            if(f != null) {
                if(f instanceof URLTargetFragment) {
                    ((URLTargetFragment) f).openTargetURL(target);
                }
            }
        }

        return true;
    }

    /**
     * Shows the fragment for a tab id and records it as current. The more tab id builds a fresh
     * GSTabMoreFragment tinted with the configuration's tint color, or transparent without one. An
     * external tab opens its base URL in an outside app; other ids go through the factory for
     * their type.
     */
    private boolean openTab(String tabId, boolean addBackStack) {
        if (tabId == null) {
            return false;
        }

        if (tabId.equals(GSTabMoreFragment.sGSTabMoreFragmentTag)) {
            // More tab, open this fragment
            int tintColor = Color.TRANSPARENT;
            if(mManager != null) {
                if(mManager.getConfig() != null) {
                    tintColor = mManager.getConfig().getTintColor();
                }
            }
            // The more screen shows the action bar but never adds to the back stack; the tab bar
            // stays visible unless the configuration hides it.
            NavigationController.ContentFragment moreFragment = getContentFragment(GSTabMoreFragment.sGSTabMoreFragmentTag, GSTabMoreFragment.createInstance(tintColor), mContext.getString(R.string.gs__more_tab_item_name), false, true, !mManager.getConfig().isHideTabBar());
            if(moreFragment == null || moreFragment.mFragment == null) {
                return false;
            }
            if(moreFragment.mFragment instanceof GSTabMoreFragment) {
                // Set navigation delegate
                ((GSTabMoreFragment) moreFragment.mFragment).setNavigationDelegate(mNavigationTabsDelegate);
                // The config might not have arrived yet, so check for that
                if(mNavigationTabs != null && mNavigationTabs.getMoreTabItems() != null) {
                    ((GSTabMoreFragment) moreFragment.mFragment).setMoreTabs(mNavigationTabs.getMoreTabItems());
                }
            }
            // Check if we can show this Fragment
            if(mNavigationController != null) {
                mNavigationController.setContentFragment(moreFragment);
                // Update tab info so that we can restore back to the previous tab
                mCurrentTabId = tabId;
                // Recorded only after the fragment is handed over, so a failed open leaves the
                // previous tab as the one onSaveInstanceState writes.
                mCurrentTabBackStack = addBackStack;
                return true;
            } else {
                // Cannot handle Fragment yet
                return false;
            }
        }

        GSTabConfig config = null;
        if(GSManager.getInstance().getConfig() != null) {
            // Tablet or phone decides which list getTabConfig searches, matching how the bar was
            // built.
            boolean forTablet = GlossyShellHelper.isTablet(mContext);
            config = GSManager.getInstance().getConfig().getTabConfig(tabId, forTablet);
        }
        if(config != null && config.getType().equals("external")) {
            // Special external type --> open link in external browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(config.getBaseUrl()));
            mContext.startActivity(intent);
            // Returning false here leaves the current tab id unchanged, since the tab's content
            // opened outside this screen.
            return false;
        }

        if (config == null) {
            // Could not find config for tab id, FAIL!
            return false;
        }

        Fragment f = getContentFragment(config);
        if(f == null) {
            // Cannot handle fragments of this type yet
            return false;
        }

        // addBackStack is passed for both the back stack and the action bar, so tabs pushed onto
        // the back stack also show an action bar, while plain tab switches show neither.
        NavigationController.ContentFragment contentFragment = getContentFragment(config.getIdentifier(), f, config.getName(), addBackStack, addBackStack, !mManager.getConfig().isHideTabBar());
        if (mNavigationController != null) {
            mNavigationController.setContentFragment(contentFragment);
            // Update tab info so that we can restore back to the previous tab
            mCurrentTabId = tabId;
            mCurrentTabBackStack = addBackStack;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showPlayServicesErrorDialog(int errorCode, int requestCode) {
        // Forwarded unchanged; nothing happens without a NavigationController.
        if(mNavigationController != null) {
            mNavigationController.showPlayServicesErrorDialog(errorCode, requestCode);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Pass along to current fragment, if possible, otherwise return false
        if(mNavigationController != null && mNavigationController.getCurrentFragment() != null) {
            // Only a current fragment implementing BackPressedListener can consume back; false
            // leaves back handling to the caller.
            Fragment fragment = mNavigationController.getCurrentFragment().getValue();
            if(fragment instanceof BackPressedListener) {
                return ((BackPressedListener) fragment).onBackPressed();
            }
        }
        return false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ExternalUrlDelegate implementation

    @Override
    public void openExternalUrl(String url) {
        // Null URLs are ignored. The intent is only started while a NavigationController exists,
        // and any exception from parsing or starting, such as ActivityNotFoundException when no
        // app handles the URL, is printed and swallowed.
        if(url == null) {
            return;
        }
        try {
            if(mNavigationController != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleWhatsAppIntentAction(String url) {
        // Shares text with the single app package set below. A text query parameter is used when
        // present, so a URL ending in ?text=hi sends hi; otherwise the whole URL is sent.
        if(url == null) {
            return false;
        }
        Intent whatsappIntent = new Intent();
        whatsappIntent.setAction(Intent.ACTION_SEND);
        whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(url); // handle text parameter
        String text = uri.getQueryParameter("text");
        if(text != null) {
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, url);
        }
        whatsappIntent.setType("text/plain");
        whatsappIntent.setPackage("com.whatsapp");

        PackageManager pm = mContext.getPackageManager();
        // Querying the PackageManager for the package-restricted intent first means startActivity
        // is only called when that app can receive it; an empty result shows a dialog instead.
        List<ResolveInfo> list = pm.queryIntentActivities(whatsappIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            // If activities exist --> ok to proceed
            mContext.startActivity(whatsappIntent);
            return true;
        } else {
            // Otherwise show error message to the user
            GSDialogFragment dialog = GSDialogFragment.createInstance(
                    mContext.getString(R.string.gs__dialog_title__whatsapp_not_installed),
                    mContext.getString(R.string.gs__dialog_message__whatsapp_not_installed),
                    mContext.getString(R.string.gs__dialog_button__whatsapp_not_installed));
            showDialogFragment(dialog, GSDialogFragment.sGSDialogFragmentTag);
        }
        // Reached after the dialog, so callers get true only when the share activity was started.
        return false;
    }
}
