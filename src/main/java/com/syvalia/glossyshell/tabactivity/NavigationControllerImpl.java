/*
 * Keeps one content fragment visible in the activity's container and keeps the action bar and
 * navigation tabs in step with it. Each switch hides the previous fragment and adds or shows the
 * next one in a single transaction. setContentFragment either pushes onto the back stack, or first
 * pops the whole back stack so the new fragment becomes the base. The back-stack listener
 * registered in onCreateActivity works out the current fragment again after pops, using the
 * visible fragments tracked through weak references from onAttachFragment. A commit or dialog show
 * that throws IllegalStateException is kept pending and retried in onResume. The current tag and
 * the bar/tab flags pass through the saved-state Bundle.
 */
package com.syvalia.glossyshell.tabactivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.tabactivity.more.GSTabMoreFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NavigationControllerImpl implements NavigationController {

	private GSTabsActivity mActivity;
	private int mFragmentContainerId;
	/**
	 * Every fragment the activity reports as attached, in attach order. The references are weak,
	 * so readers skip cleared entries. Entries are only ever removed all at once, in
	 * onActivityDestroy.
	 */
	private List<WeakReference<Fragment>> mActiveFragments = new ArrayList<WeakReference<Fragment>>();
	/**
	 * These are the Bundle keys written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String sSaveInstanceStateBackStackBaseFragmentTag = "sSaveInstanceStateBackStackBaseFragmentTag";
	private static final String sSaveInstanceStateCurrentFragmentTag = "sSaveInstanceStateCurrentFragmentTag";
	private static final String sSaveInstanceStateCurrentFragmentHasActionBar = "sSaveInstanceStateCurrentFragmentHasActionBar";
	private static final String sSaveInstanceStateCurrentFragmentHasNavigationTabs = "sSaveInstanceStateCurrentFragmentHasNavigationTabs";
	/**
	 * The fragment most recently set without a back-stack entry, which is the root of the current
	 * history. Its tag is saved with instance state.
	 */
	private Map.Entry<String, Fragment> mBackStackBaseFragmentHolder;
	/**
	 * The tag and fragment currently displayed. It is null until the first successful commit, a
	 * back-stack change that finds a visible fragment, or a restore.
	 */
	private Map.Entry<String, Fragment> mCurrentFragmentHolder;
	private boolean mCurrentFragmentHasActionBar;
	private boolean mCurrentFragmentHasNavigationTabs;
	/**
	 * Holds a dialog whose show threw IllegalStateException, or a fragment switch whose commit
	 * threw it. onResume retries it, and only a successful retry clears it back to null.
	 */
	private Map.Entry<String, DialogFragment> mPendingDialogFragmentHolder;
	private ContentFragment mPendingFragmentHolder;
	/**
	 * Kept so that a later call can cancel a tab reveal that has not fired yet.
	 */
	private Timer mShowNavigationTabsTimer;

	public NavigationControllerImpl(GSTabsActivity activity, int fragmentContainerId) {
		mActivity = activity;
		mFragmentContainerId = fragmentContainerId;
	}

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		// The bar starts hidden. handleActionBarAndTabs shows it later if the current content
		// fragment asks for it.
		if (mActivity.getSupportActionBar() != null) {
			mActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			mActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			mActivity.getSupportActionBar().setDisplayUseLogoEnabled(false);
			this.hideActionBar();
		}

        /*
         * The OnBackStackChangedListener is called whenever entries are added
         * to or removed from the back stack. Updates the current fragment when
         * user press back button.
         */
		mActivity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// After any back-stack change, the first tracked fragment that is still visible
				// becomes current. If none is visible, the previous holder stays.
				List<Fragment> activeFragments = getActiveFragments(true);
				if (activeFragments != null && activeFragments.size() > 0) {
					Fragment fragment = activeFragments.get(0);
					mCurrentFragmentHolder = new AbstractMap.SimpleEntry<String, Fragment>(fragment.getTag(), fragment);
				}
				// handle Actionbar&Tabs after Back-Button was pressed
				handleActionBarAndTabs();
			}
		});

		// Reinitialize active fragments when activity is recreated.
		if (savedInstanceState != null) {
			// On recreation the FragmentManager restores the fragments itself. Passing them
			// through onAttachFragment rebuilds the tracking list, which onRestoreInstanceState
			// then uses to hide and show them.
			List<Fragment> fragments = mActivity.getSupportFragmentManager().getFragments();
			for (Fragment fragment : fragments) {
				onAttachFragment(fragment);
			}

		}
	}

	@Override
	public void onResume() {
		// Retries a fragment switch or dialog that failed earlier. If it fails again, it simply
		// stays queued for the next onResume.
		if (mPendingFragmentHolder != null)
			setContentFragment(mPendingFragmentHolder);
		if (mPendingDialogFragmentHolder != null)
			showDialogFragment(mPendingDialogFragmentHolder.getValue(), mPendingDialogFragmentHolder.getKey());
	}

	/**
	 * @param mustBeVisible - if true, the fragment must also by visible for us to add it to the result
	 * @return the currently alive and attached/active fragments
	 */
	private List<Fragment> getActiveFragments(boolean mustBeVisible) {
		// With mustBeVisible false, this returns every tracked fragment that is still reachable.
		// Cleared references are skipped but left in the list.
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		for (WeakReference<Fragment> ref : mActiveFragments) {
			Fragment f = ref.get();
			if (f != null) {
				if (mustBeVisible) {
					if (f.isVisible()) {
						ret.add(f);
					}
				} else {
					ret.add(f);
				}
			}
		}
		return ret;
	}

	@Override
	public void onUpdateStatusBarColor(int color) {
		mActivity.getWindow().setStatusBarColor(color);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		mActiveFragments.add(new WeakReference<Fragment>(fragment));
	}

	@Override
	public Fragment getFragment(String fragmentTag) {
		return mActivity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
	}

	public List<Fragment> getFragments() {
		return mActivity.getSupportFragmentManager().getFragments();
	}

	@Override
	public Map.Entry<String, Fragment> getCurrentFragment() {
		return mCurrentFragmentHolder;
	}

	@Override
	public void showDialogFragment(DialogFragment dialogFragment, String tag) {
		// A null dialog or tag is ignored and any pending dialog is left unchanged.
		if (dialogFragment == null || tag == null)
			return;
		try {
			dialogFragment.show(mActivity.getSupportFragmentManager(), tag);
			mPendingDialogFragmentHolder = null;
		} catch (IllegalStateException ex) {
			Log.e(getClass().getName(), ex.toString());
			mPendingDialogFragmentHolder = new AbstractMap.SimpleEntry<String, DialogFragment>(tag, dialogFragment);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void showPlayServicesErrorDialog(int code, int requestCode) {
		// requestCode is the code the activity receives back if the dialog's resolution starts
		// another activity for a result.
		GooglePlayServicesUtil.getErrorDialog(code, mActivity, requestCode).show();
	}

	@Override
	public void setContentFragment(ContentFragment contentFragment) {
		// A null argument is a caller error and throws, whereas a null tag just returns with
		// nothing changed.
		if (contentFragment == null)
			throw new IllegalArgumentException("missing contentFragment");
		String fragmentTag = contentFragment.mFragmentTag;
		if (fragmentTag == null)
			return;
		String fragmentTitle = contentFragment.mTitle;
		boolean addToBackStack = contentFragment.mAddBackStack;
		boolean showActionBar = contentFragment.mShowActionBar;
		boolean showNavigationTabs = contentFragment.mShowNavigationTabs;
		// A fragment already registered under the tag is reused in preference to the supplied
		// instance. Asking again for an existing tag therefore shows that fragment instead of
		// adding another.
		Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment == null) { // Fragment is not attached yet.
			fragment = contentFragment.mFragment;
		}
		if (fragment == null) {
			Log.e(getClass().getName(), "No fragment supplied for fragmentTag: " + fragmentTag);
			return;
		}

		// A null or empty title falls back to the app_name string.
		if (fragmentTitle != null && !fragmentTitle.equals("")) { // Fragment has explicitly specified title.
			if (mActivity.getSupportActionBar() != null)
				mActivity.getSupportActionBar().setTitle(fragmentTitle);
		} else {
			if (mActivity.getSupportActionBar() != null)
				mActivity.getSupportActionBar().setTitle(mActivity.getResources().getString(R.string.app_name));
		}

		// The fragment to hide: the current one, or whichever is current after popping.
		final Fragment currentFragment = (mCurrentFragmentHolder == null) ? null : mCurrentFragmentHolder.getValue();
		Fragment toBeHiddenFragment = currentFragment;
		// Asking for the fragment that is already current stops here. The title has already been
		// updated, but no transaction, flag or pending state changes.
		if (currentFragment == fragment) {
			return;
		}

		final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

		/*
		 * pop fragments to root: pop to the first entry of the backstack to
		 * get rid of any history saved for the currently active base fragment.
		 */
		if (!addToBackStack && mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Popping inclusively from the first entry empties the whole back stack synchronously.
			// The back-stack listener runs during the pop and may replace mCurrentFragmentHolder,
			// so the fragment to hide is read again afterwards. Example: base A with entries for B
			// and C. Switching to D without the back stack pops B and C, A becomes current again,
			// and A is the fragment hidden.
			final FragmentManager.BackStackEntry firstEntry = mActivity.getSupportFragmentManager().getBackStackEntryAt(0);
			int firstEntryId = firstEntry.getId();
			mActivity.getSupportFragmentManager().popBackStackImmediate(firstEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			toBeHiddenFragment = mCurrentFragmentHolder != null ? mCurrentFragmentHolder.getValue() : null;
		}

		// Only a switch without a back-stack entry records a new base.
		if (!addToBackStack)
			mBackStackBaseFragmentHolder = new AbstractMap.SimpleEntry<String, Fragment>(fragmentTag, fragment);

		// hide the currently active fragment
		if (toBeHiddenFragment != null)
			fragmentTransaction.hide(toBeHiddenFragment);

		// New fragments are added under their tag so that findFragmentByTag and the back-stack
		// listener can find them later. An already added fragment is just shown again, which keeps
		// its state.
		if (!fragment.isAdded()) { // Fragment is not attached yet.
			fragmentTransaction.add(mFragmentContainerId, fragment, fragmentTag);
		} else {
			fragmentTransaction.show(fragment);
		}

		// Pushing makes this hide/add pair reversible by one back press, under an entry named with
		// the tag.
		if (addToBackStack)
			fragmentTransaction.addToBackStack(fragmentTag);

		// if the commit fails, the fragment is kept pending and set again in onResume()
		try {
			fragmentTransaction.commit();
			// Current state changes only after commit returns. Because commit is asynchronous, the
			// fragment may not be visible yet when handleActionBarAndTabs runs.
			mCurrentFragmentHolder = new AbstractMap.SimpleEntry<String, Fragment>(fragmentTag, fragment);
			mCurrentFragmentHasNavigationTabs = showNavigationTabs;
			mCurrentFragmentHasActionBar = showActionBar;
			handleActionBarAndTabs();
			mPendingFragmentHolder = null;
		} catch (IllegalStateException ex) {
			Log.e(getClass().getName(), ex.toString());
			// The whole request is kept, so onResume replays it from the start, including the tag
			// lookup.
			mPendingFragmentHolder = contentFragment;
		}
	}

	/**
	 * makes sure the Actionbar and the Tabs are set according to the current content-fragment
	 */
	public void handleActionBarAndTabs() {

		// dealing with the Actionbar
		if (mCurrentFragmentHasActionBar) {
			// Reads only the stored flags and holder, so it can run from the back-stack listener
			// and after a restore without knowing which fragment changed.
			showActionBar();
		} else {
			hideActionBar();
		}

		// for the moreTab
		if (mCurrentFragmentHolder != null && mCurrentFragmentHolder.getKey().equals(GSTabMoreFragment.sGSTabMoreFragmentTag)) {
			// The More tab gets its own title and no home or up button. Every other fragment has
			// home and up enabled again.
			if (mActivity.getSupportActionBar() != null) {
				mActivity.getSupportActionBar().setTitle(mActivity.getResources().getString(R.string.gs__more_tab_item_name));
				mActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
				mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
		} else {
			if (mActivity.getSupportActionBar() != null) {
				mActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
				mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// dealing with the Tabs; a show still pending from the previous fragment is dropped
		if (mShowNavigationTabsTimer != null) {
			// Cancelling a timer that has already fired has no effect, so any existing timer is
			// simply cancelled.
			mShowNavigationTabsTimer.cancel();
		}
		if (mCurrentFragmentHasNavigationTabs) {

			// show the Tabs after a delay of 200ms, on the main thread
			final Timer timer = new Timer();
			// A new Timer is created each time, because a cancelled Timer cannot schedule another
			// task.
			mShowNavigationTabsTimer = timer;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// the timer's thread ends after this one task
					timer.cancel();
					Runnable showTabs = new Runnable() {

						@Override
						public void run() {
							showNavigationTabs();
						}
					};
					// A TimerTask runs on the timer's own background thread, so the tab view is
					// changed through a post to the main looper.
					if (Looper.myLooper() != Looper.getMainLooper()) {
						new Handler(Looper.getMainLooper()).post(showTabs);
					} else {
						showTabs.run();
					}
				}
			};
			// If handleActionBarAndTabs runs again within these 200 ms, the reveal is cancelled
			// before it fires.
			timer.schedule(task, 200);
		} else {
			// Hiding happens at once, without any delay.
			hideNavigationTabs();
		}
	}

	public void showActionBar() {
		if (mActivity.getSupportActionBar() == null) {
			return;
		}
		// Animation is switched off before every show and hide, so the bar changes at once
		// together with the fragment switch.
		disableActionBarAnimation();
		mActivity.getSupportActionBar().show();
	}

	public void hideActionBar() {
		if (mActivity.getSupportActionBar() == null) {
			return;
		}
		disableActionBarAnimation();
		mActivity.getSupportActionBar().hide();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null Bundle is ignored.
		if (outState == null)
			return;
		if (mBackStackBaseFragmentHolder != null) {
			outState.putString(sSaveInstanceStateBackStackBaseFragmentTag, mBackStackBaseFragmentHolder.getKey());
		}
		// The flags are saved only together with a current tag, and onRestoreInstanceState reads
		// them only when that tag is present.
		if (mCurrentFragmentHolder != null) {
			outState.putString(sSaveInstanceStateCurrentFragmentTag, mCurrentFragmentHolder.getKey());
			outState.putBoolean(sSaveInstanceStateCurrentFragmentHasActionBar, mCurrentFragmentHasActionBar);
			outState.putBoolean(sSaveInstanceStateCurrentFragmentHasNavigationTabs, mCurrentFragmentHasNavigationTabs);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;

		if (savedInstanceState.containsKey(sSaveInstanceStateBackStackBaseFragmentTag)) {
			String tag = savedInstanceState.getString(sSaveInstanceStateBackStackBaseFragmentTag);
			// The tag is looked up in the restored FragmentManager. If no fragment has that tag,
			// the holder keeps its previous value.
			Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null)
				mBackStackBaseFragmentHolder = new AbstractMap.SimpleEntry<String, Fragment>(tag, f);
		}

		if (savedInstanceState.containsKey(sSaveInstanceStateCurrentFragmentTag)) {
			String tag = savedInstanceState.getString(sSaveInstanceStateCurrentFragmentTag);
			Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null)
				mCurrentFragmentHolder = new AbstractMap.SimpleEntry<String, Fragment>(tag, f);

			// Ensure correct state of FragmentManager after restoring it.
			final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
			// Only the restored current fragment stays shown and every other tracked fragment is
			// hidden. If the tag found no fragment, f is null and all of them are hidden.
			for (Fragment activeFragment : getActiveFragments(false)) {
				if (activeFragment == f) {
					fragmentTransaction.show(activeFragment);
				} else {
					fragmentTransaction.hide(activeFragment);
				}
			}
			// If the commit throws IllegalStateException, the flags are not restored and nothing
			// is retried.
			try {
				fragmentTransaction.commit();
				mCurrentFragmentHasActionBar = savedInstanceState.getBoolean(sSaveInstanceStateCurrentFragmentHasActionBar);
				mCurrentFragmentHasNavigationTabs = savedInstanceState.getBoolean(sSaveInstanceStateCurrentFragmentHasNavigationTabs);
				handleActionBarAndTabs();
			} catch (IllegalStateException ex) {
				Log.e(getClass().getName(), ex.toString());
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Pops one entry asynchronously and reports the press as handled. With an empty stack it
		// returns false, so GSTabsActivity falls back to the default back behaviour.
		if (mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			mActivity.getSupportFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

	@Override
	public boolean onMenuOptionsHomeSelected() {
		// The home/up button behaves exactly like a back press.
		return onBackPressed();
	}

	@Override
	public void showNavigationTabs() {
		// Tabs are shown and hidden through the activity, which forwards the call to its TabsView
		// when that view exists.
		mActivity.showNavigationTabs();
	}

	@Override
	public void hideNavigationTabs() {
		mActivity.hideNavigationTabs();
	}

	public void disableActionBarAnimation() {
		if (mActivity.getSupportActionBar() != null) {
			mActivity.getSupportActionBar().setShowHideAnimationEnabled(false);
		}
	}

	@Override
	public void onActivityDestroy() {
		// Forgets the tracked fragments and the current and base holders.
		mActiveFragments.clear();
		mCurrentFragmentHolder = null;
		mBackStackBaseFragmentHolder = null;
	}
}
