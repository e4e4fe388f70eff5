/*
 * Hosts the app's main screens in a drawer layout. Six fragments are created once and added to one
 * container, and the screens are switched by hiding the active fragment and showing the chosen
 * one, so each keeps its state between visits. Some drawer entries also refresh their fragment,
 * and the store entry needs a saved user token. A settings flag hides the store, downloads and
 * terms entries; it is applied at start from prefs and again whenever the settings fragment
 * reports a change. A fresh start offers a connection dialog, while a recreated activity skips it
 * and reopens on settings.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.ConnectionDialogBuilder;
import com.renrolix.hypervibe2.dialogs.LoginDialogBuilder;
import com.renrolix.hypervibe2.fragments.BaseFragment;
import com.renrolix.hypervibe2.fragments.DownloadManagerFragment;
import com.renrolix.hypervibe2.fragments.DownloadManagerFragment_;
import com.renrolix.hypervibe2.fragments.HomeFragment_;
import com.renrolix.hypervibe2.fragments.ProfileFragment;
import com.renrolix.hypervibe2.fragments.ProfileFragment_;
import com.renrolix.hypervibe2.fragments.SettingsFragment;
import com.renrolix.hypervibe2.fragments.SettingsFragment_;
import com.renrolix.hypervibe2.fragments.StoreCategoriesFragment;
import com.renrolix.hypervibe2.fragments.StoreCategoriesFragment_;
import com.renrolix.hypervibe2.fragments.WebViewFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, SettingsFragment.MenuRestrictionListener {

	private BaseFragment  activeFragment;
	/**
	 * True when the system recreated the activity. init uses it to pick the first screen and to
	 * skip the connection offer.
	 */
	private boolean       isActivityRestored;
	@ViewById(R.id.drawerLayout)
	protected DrawerLayout drawerLayout;
	@ViewById(R.id.navigationView)
	protected NavigationView navigationView;
	private   ActionBarDrawerToggle drawerToggle;

	private BaseFragment              homeFragment;
	private BaseFragment              settingsFragment;
	private BaseFragment              termsFragment;
	private StoreCategoriesFragment   storeFragment;
	private ProfileFragment           profileFragment;
	private DownloadManagerFragment downloadManagerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isActivityRestored = savedInstanceState != null;
		// Passing null instead of the saved state keeps the fragment manager from restoring old
		// fragments, so initFragments can add a fresh set without duplicates.
		super.onCreate(null);
	}

	@AfterViews
	protected void init() {
		initFragments();
		initDrawer();
		checkMenuRestrictionFirstTime();
		if (!isActivityRestored) {
			offerConnect();
		}
	}

	private void initDrawer() {
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);
		navigationView.setNavigationItemSelectedListener(this);
	}

	private void checkMenuRestrictionFirstTime() {
		if (prefs.isMenuRestricted()) {
			updateMenuRestriction(true);
		}
	}

	@Override
	public void onRestrictionStateChanged(boolean restricted) {
		updateMenuRestriction(restricted);
	}

	private void updateMenuRestriction(boolean restrict) {
		Menu menu = navigationView.getMenu();
		// Each of these ids must exist in the navigation menu, because the result of findItem is
		// used directly.
		int[] ids = { R.id.drawer_store, R.id.drawer_downloads, R.id.drawer_terms };
		for (int id : ids) {
			menu.findItem(id).setVisible(!restrict);
		}
	}

	private void initFragments() {
		homeFragment = HomeFragment_.builder().build();
		storeFragment = StoreCategoriesFragment_.builder().build();
		downloadManagerFragment = DownloadManagerFragment_.builder().build();
		profileFragment = ProfileFragment_.builder().build();
		settingsFragment = SettingsFragment_.builder().build().setRestrictionListener(this);
		termsFragment = WebViewFragment_.builder().pageResId(R.raw.terms).build();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Every fragment is added up front. All but home and settings are hidden here, and one of
		// those two is hidden below, which leaves exactly one visible.
		transaction.add(R.id.container, homeFragment)
		           .add(R.id.container, storeFragment).hide(storeFragment)
		           .add(R.id.container, downloadManagerFragment).hide(downloadManagerFragment)
		           .add(R.id.container, profileFragment).hide(profileFragment)
		           .add(R.id.container, settingsFragment)
		           .add(R.id.container, termsFragment).hide(termsFragment);

		// After a recreate the screen opens on settings, where a language change recreates the
		// activity.
		activeFragment = isActivityRestored ? settingsFragment : homeFragment;
		Fragment fragmentToHide = isActivityRestored ? homeFragment : settingsFragment;
		setTitle(isActivityRestored ? R.string.label_drawer_settings : R.string.label_drawer_home);
		transaction.hide(fragmentToHide)
		           .commit();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.drawer_home:
				setFragment(homeFragment);

				break;
			case R.id.drawer_store:
				// Without a saved token the store stays closed: the drawer shuts, a login prompt
				// appears, and the early return leaves the title and checked item unchanged.
				if (prefs.getUserToken() == null) {
					drawerLayout.closeDrawers();
					new LoginDialogBuilder(this, R.string.error_logged_off_enter_store).show();
					return false;
				}
				setFragment(storeFragment);
				// The store and profile screens refresh each time their entry is chosen, even when
				// already showing, and downloads reload with a true flag.
				storeFragment.refresh();
				break;
			case R.id.drawer_downloads:
				setFragment(downloadManagerFragment);
				downloadManagerFragment.loadData(true);

				break;
			case R.id.drawer_profile:
				setFragment(profileFragment);
				profileFragment.refresh();

				break;
			case R.id.drawer_settings:
				setFragment(settingsFragment);

				break;
			case R.id.drawer_terms:
				setFragment(termsFragment);

				break;
		}

		setTitle(menuItem.getTitle());

		navigationView.setCheckedItem(menuItem.getItemId());
		return super.onOptionsItemSelected(menuItem);
	}

	private void setFragment(BaseFragment fragment) {
		drawerLayout.closeDrawers();

		// Choosing the screen that is already shown only closes the drawer and commits no
		// transaction.
		if (!fragment.equals(activeFragment)) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (activeFragment != null) {transaction.hide(activeFragment);}
			transaction.show(fragment)
			           .commit();
			activeFragment = fragment;
		}
	}

	private void offerConnect() {
		new ConnectionDialogBuilder(this, R.string.error_would_you_like_to_connect).show();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the drawer indicator to the drawer's open or closed state once restoration is
		// done. It expects init to have built drawerToggle during creation.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes taps on the action bar's home icon to open or close the drawer; other
		// items fall through.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
