/*
 * A contract for the tab bar controller. GSTabsActivity lets subclasses register a FragmentFactory
 * per tab class before calling init, and then forwards state saving, restoring and back presses to
 * it.
 */
package com.syvalia.glossyshell.tabactivity;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.syvalia.glossyshell.gsmanager.GSTabConfig;

public interface TabsController {
	public interface FragmentFactory {
		/**
		 * Receives the tab configuration and the fragment, if any, already present for that tab,
		 * and returns the fragment to use.
		 */
		Fragment createFragment(GSTabConfig tabConfig, Fragment existingFragment);
	}

	public void init(Bundle savedInstanceState);

	public void register(FragmentFactory factory, String tabClass);

	public boolean openTab(String tabId, String target);

	public void onSaveInstanceState(Bundle outState);

	public void onRestoreInstanceState(Bundle savedInstanceState);

	public boolean onBackPressed();

	public void showPlayServicesErrorDialog(int code, int requestCode);

	public void showDialogFragment(DialogFragment dialogFragment, String tag);
}
