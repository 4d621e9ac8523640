package com.syvalia.glossyshell.tabactivity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.syvalia.glossyshell.common.PermissionRequestHandler;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.tabactivity.view.TabsView;

import de.ixravan.mobile.survey.SpringMobileSurvey;

import java.util.List;

/**
 * base class (framework-code) you must extend with your glossy-shell-application
 * <p/>
 * This GSTabsActivity:
 *
 * HAS A TabsController - to handle the TabBar
 *
 * HAS A NavigationController - to handle the Content (fragments) of the selected Tab
 * - Navigation on the deeper level (history)
 * - Navigation on the wider level (moving from one tab to another - not to previous history)
 *
 */

public class GSTabsActivity extends AppCompatActivity {

	protected TabsView vTabsView;
	protected TabsController mTabsController;
	protected NavigationController mNavigationController;
	protected SpringMobileSurvey mSpringMobileSurvey;
	/**
	 * Passed to requestPermissions; results arrive in onRequestPermissionsResult with this code.
	 */
	final int PERMISSION_REQUEST_CODE = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        vTabsView = new TabsView(getApplicationContext());
		setContentView(vTabsView);

        // The controller is created after setContentView so the fragment container id already
        // belongs to the shown view hierarchy.
        mNavigationController = new NavigationControllerImpl(this, vTabsView.getFragmentContainer().getId());
		mNavigationController.onCreateActivity(savedInstanceState);

		// Must follow the navigation controller setup, because tabs hand their content to it.
		mTabsController = new GSTabsController(this, mNavigationController, vTabsView);

		// allow SDK users to register their custom UI-tabs
		registerNativeTabFactories(mTabsController);

		// init the TabsController
		mTabsController.init(savedInstanceState);

		// Called from both onCreate and onNewIntent so GSManager sees every launch intent.
		GSManager.getInstance().onCreate(getIntent());

		// POST_NOTIFICATIONS exists only from API 33, hence the check for greater than 32.
		if (Build.VERSION.SDK_INT > 32) {
			if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
				getNotificationPermission();
			}
		}
		// Created last; onResume skips the survey check while this is still null.
		mSpringMobileSurvey = GSManager.getInstance().createOEWASpringSurveyInstance(this);

	}

	/**
	 * Hook for subclasses to register their own tab fragment factories; does nothing by default.
	 *
	 * @param tabsController
	 */
	protected void registerNativeTabFactories(TabsController tabsController) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the new one for GSManager below.
		setIntent(intent);
		// notifying GSManager about launching with a new Intent
		GSManager.getInstance().onCreate(getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// notifying GSManager that its now active
		GSManager.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null checks guard lifecycle calls that can arrive before onCreate finished assigning the
		// controllers.
		if (mNavigationController != null) {
			mNavigationController.onResume();
		}
		if (mSpringMobileSurvey != null) {
			mSpringMobileSurvey.checkSurvey();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// notifying GSManager that its no longer active
		GSManager.getInstance().onStop();
	}

	public void getNotificationPermission() {
		try {
			if (Build.VERSION.SDK_INT > 32) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
			}
		} catch (Exception e) {
			Log.d(getClass().getName(), "getNotificationPermission: Notifications permission are disabled!");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every attached fragment that implements PermissionRequestHandler gets the same result,
		// whatever the request code; filtering by code is up to each handler.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null && fragments.size() > 0) {
			// forward the result to every fragment that handles permission results
			for (Fragment fragment : fragments) {
				if (fragment instanceof PermissionRequestHandler) {
					((PermissionRequestHandler) fragment).onPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}

	// ===========================================================
	// NavigationController delegates
	// ===========================================================

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (mNavigationController != null)
			mNavigationController.onAttachFragment(fragment);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mNavigationController != null)
			mNavigationController.onSaveInstanceState(outState);
		if (mTabsController != null)
			mTabsController.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mNavigationController != null)
			mNavigationController.onRestoreInstanceState(savedInstanceState);
		if (mTabsController != null)
			mTabsController.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Tabs get the first chance to consume back, then the fragment back stack, and only then
		// the default finish behaviour.
		if (mTabsController != null && mTabsController.onBackPressed())
			return;
		if (mNavigationController != null && mNavigationController.onBackPressed())
			return;
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation behaves like back within the fragment history; returns false when
				// nothing was popped.
				return mNavigationController != null && mNavigationController.onMenuOptionsHomeSelected();
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	public void showNavigationTabs() {
		if (vTabsView != null)
			vTabsView.showNavigationTabs();
	}

	public void hideNavigationTabs() {
		if (vTabsView != null)
			vTabsView.hideNavigationTabs();
	}

	@Override
	protected void onDestroy() {
		// Controller state is released before GSManager and the activity itself are torn down.
		if (mNavigationController != null) {
			mNavigationController.onActivityDestroy();
		}
		GSManager.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(getClass().getName(), "onLowMemory");
	}
}
