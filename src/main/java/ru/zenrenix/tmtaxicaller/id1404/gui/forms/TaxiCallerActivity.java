/*
 * Base activity for the app's screens. onCreate applies the app theme and icon.
 * onCreateOptionsMenu builds the shared options menu, lets subclasses add items and mark one as
 * inert, and hides history when geocoding is local. The hardware menu key opens the "more" item
 * and the home button finishes the screen. A CLOSE_ACTIVTY_RESULT from a child makes each activity
 * in the chain finish in turn.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;

public class TaxiCallerActivity extends Activity {

	protected ActionBar mActionBar;
	protected Menu mMenu;

	/**
	 * Subclasses returning true are finished by CommonMenuHandler right after they open another
	 * screen from the menu.
	 */
	public boolean isSupportingActivity() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate so it applies to the window being created.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.app_icon);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.common, menu);
		// Subclass hook, run after the common menu is inflated and before the listeners are
		// attached.
		addMenuItems(menu);

		// The item id from getIgnoredMenuItemId is consumed by the handler without starting
		// anything.
		CommonMenuHandler.set(this, menu, getIgnoredMenuItemId());

		GeoUtils.GeoCoding.Source gcoder = GeoUtils.GeoCoding.getSource(this);
		boolean localGeocoder = (gcoder == GeoUtils.GeoCoding.Source.Local);

		// History is hidden whenever the geocoding source is Local.
		if (localGeocoder) {
			menu.findItem(R.id.viewHistory).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected void addMenuItems(Menu menu) {
	}

	protected int getIgnoredMenuItemId() {
		// -1 matches no menu item id, so by default every common item acts.
		return -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		// нажатие на меню
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Uses the menu saved in onCreateOptionsMenu to open the menuMore item's action, and
			// consumes the key.
			mMenu.performIdentifierAction(R.id.menuMore, 0);
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	protected void finishApp() {
		// CLOSE_ACTIVTY_RESULT tells the calling TaxiCallerActivity to finish as well.
		setResult(ActivityUtils.CLOSE_ACTIVTY_RESULT);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finished with CLOSE_ACTIVTY_RESULT makes this activity finish with it too, so
		// the whole chain closes.
		if (resultCode == ActivityUtils.CLOSE_ACTIVTY_RESULT) {
			finishApp();
		}
	}

}
