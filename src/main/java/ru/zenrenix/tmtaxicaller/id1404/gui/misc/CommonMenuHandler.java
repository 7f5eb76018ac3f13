/*
 * Attaches one shared click listener to the five common menu items of a TaxiCallerActivity. The
 * listener opens the screen matching the clicked item. The item id passed as ignoredItem is
 * consumed without any action, so the current screen can make its own entry inert. After opening a
 * screen, a sender whose isSupportingActivity returns true finishes itself, so supporting screens
 * do not pile up on the back stack.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.misc;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.HistoryActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewsActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.RatesInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.TaxiCallerActivity;

public class CommonMenuHandler {

	private static void finishIfSupporting(TaxiCallerActivity sender) {
		if (sender.isSupportingActivity()) {
			sender.finish();
		}
	}

	public static void set(final TaxiCallerActivity sender, Menu menu, final int ignoredItem) {

		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// The ignored item falls through to return true, so it neither navigates nor
				// finishes the sender.
				if (item.getItemId() != ignoredItem) {
					switch (item.getItemId()) {
					case R.id.editProfile:
						// Profile editing is opened through EditProfileActivity.show instead of a
						// plain Intent.
						EditProfileActivity.show(sender);
						break;
					case R.id.viewHistory:
						sender.startActivity(new Intent(sender, HistoryActivity.class));
						break;
					case R.id.viewRates:
						sender.startActivity(new Intent(sender, RatesInfoActivity.class));
						break;
					case R.id.viewNews:
						sender.startActivity(new Intent(sender, NewsActivity.class));
						break;
					case R.id.aboutOffice:
						sender.startActivity(new Intent(sender, OfficeInfoActivity.class));
						break;
					}
					// Runs after the new screen is started, for every item that is not ignored.
					finishIfSupporting(sender);
				}
				// Always reports the click as handled, so no further menu processing happens.
				return true;
			}
		};

		int[] menuItems = new int[] { R.id.editProfile, R.id.viewHistory, R.id.viewRates,
				R.id.viewNews, R.id.aboutOffice };
		for (int menuItem : menuItems) {
			// Each of these ids must exist in the menu, because the found item is used without a
			// null check.
			menu.findItem(menuItem).setOnMenuItemClickListener(handler);
		}
	}
}
