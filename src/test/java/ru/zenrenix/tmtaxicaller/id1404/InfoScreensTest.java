/*
 * Checks the screens reached from the shared options menu, plus the error screen, against the
 * dispatch service. A test builds a screen's menu by hand, performs an item, steps the Host and
 * then checks the new top screen's texts, the intents sent to other apps, toasts and the settings
 * the app saved. Data comes from the service asynchronously, so checks wait with Host.until for up
 * to ten seconds.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.id1404.gui.forms.AboutActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.ErrorActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.HistoryActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewsActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.RatesInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.id1404.wrap.HistoryProvider;
import ru.zenrenix.tmtaxicaller.id1404.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.id1404.wrap.NewsProvider;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class InfoScreensTest extends AppTestCase {

	/** The screen's options menu as the action bar builds it. */
	private static MenuBuilder menu(Activity screen) {
		// The menu is built directly and filled by the screen's own onCreateOptionsMenu, since no
		// action bar draws it here; the screen must be a TaxiCallerActivity.
		MenuBuilder menu = new MenuBuilder(screen);
		((TaxiCallerActivity) screen).onCreateOptionsMenu(menu);
		return menu;
	}


	/** Picks a common menu item on the screen on top; the screen it opens. */
	private Activity choose(int item) {
		// performIdentifierAction runs the screen's handler for the item; the step launches
		// whatever it started, and the top returned may be the same screen.
		menu(mHost.top()).performIdentifierAction(item, 0);
		mHost.step();
		return mHost.top();
	}

	private static String texts(Activity activity) {
		return Host.texts(activity.getWindow().getDecorView());
	}

	private boolean shows(Activity activity, String text) {
		// Waits up to ten seconds for the text to appear anywhere in the screen's view tree.
		return mHost.until(() -> texts(activity).contains(text), 10000);
	}

	@Test
	public void historyDeletesItem() {
		// Two history entries are written before any screen opens, so the history list has two
		// rows.
		HistoryProvider history = new HistoryProvider(RuntimeEnvironment.getApplication());
		history.add("улица Ленина, 1");
		history.add("проспект Мира, 2");
		history.applyUpdates();
		mHost.start(NewOrderMapActivity.class);
		Activity screen = choose(R.id.viewHistory);
		assertTrue(screen instanceof HistoryActivity);
		ListView list = (ListView) screen.findViewById(R.id.lastItems);
		assertTrue(mHost.until(() -> list.getChildCount() == 2, 10000));
		// Clicking row 0 removes the address added second, so the list shows the latest addition
		// first.
		list.getChildAt(0).findViewById(R.id.imageView1).performClick();
		assertTrue(mHost.until(() -> !texts(screen).contains("проспект Мира, 2"), 10000));

		// Closing and reopening the screen checks that the deletion was stored, not only removed
		// from the list on screen.
		screen.finish();
		mHost.step();
		Activity again = choose(R.id.viewHistory);
		assertTrue(again instanceof HistoryActivity);
		assertTrue(shows(again, "улица Ленина, 1"));
		assertFalse(texts(again).contains("проспект Мира"));
		// Its own item opens nothing; another one opens and closes this supporting screen.
		assertEquals(again, choose(R.id.viewHistory));
		assertTrue(choose(R.id.viewRates) instanceof RatesInfoActivity);
		assertTrue(again.isFinishing());
	}

	@Test
	public void historyHiddenWithLocalGeocoding() {
		// With the integer resource geocoding_source overridden to 1, the history item is built
		// but hidden.
		ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, 1);
		assertFalse(menu(mHost.start(AboutActivity.class)).findItem(R.id.viewHistory).isVisible());
	}

	@Test
	public void ratesAndOffice() {
		mHost.start(NewOrderMapActivity.class);
		Activity rates = choose(R.id.viewRates);
		assertTrue(rates instanceof RatesInfoActivity);
		// Both tariff lines come from one TextView, so they are joined by a newline, not by " | ".
		assertTrue(shows(rates, "Посадка — 100 руб.\nКилометр — 20 руб."));

		Activity office = choose(R.id.aboutOffice);
		assertTrue(office instanceof OfficeInfoActivity);
		assertTrue(shows(office, "Такси «Озёрск» | +74951234567 | taxi-ozersk.example | info@taxi-ozersk.example | Круглосуточная служба такси города Озёрск"));
		// Each click sends an intent for another app; the step moves it into otherIntents.
		for (int id : new int[] {R.id.phoneText, R.id.siteText, R.id.emailText}) {
			office.findViewById(id).performClick();
			mHost.step();
		}
		// Counted from the end: the three latest are the dial, browser and mail intents, in click
		// order.
		int n = mHost.otherIntents().size();
		assertEquals("tel:+74951234567", mHost.otherIntents().get(n - 3).getDataString());
		assertEquals(Intent.ACTION_DIAL, mHost.otherIntents().get(n - 3).getAction());
		assertEquals("http://taxi-ozersk.example", mHost.otherIntents().get(n - 2).getDataString());
		assertArrayEquals(new String[] {"info@taxi-ozersk.example"}, mHost.otherIntents().get(n - 1).getStringArrayExtra(Intent.EXTRA_EMAIL));

		// No app answers: startActivity throws ActivityNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		office.findViewById(R.id.phoneText).performClick();
		mHost.step();
		assertEquals("Нет программы для звонков", ShadowToast.getTextOfLatestToast());
		office.findViewById(R.id.siteText).performClick();
		mHost.step();
		assertEquals("Нет браузера, чтобы открыть http://taxi-ozersk.example", ShadowToast.getTextOfLatestToast());
		office.findViewById(R.id.emailText).performClick();
		mHost.step();
		assertEquals("Нет почтовой программы", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void news() {
		NewsProvider.instance(RuntimeEnvironment.getApplication()).refresh();
		SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
		// Waiting for news_version "1" makes sure the list was fetched and stored before the
		// screen reads it.
		assertTrue(mHost.until(() -> settings.getStringSetting("news_version").equals("1"), 10000));
		mHost.start(NewOrderMapActivity.class);
		Activity news = choose(R.id.viewNews);
		assertTrue(news instanceof NewsActivity);
		assertTrue(shows(news, "Мы открылись | 01.03.2025 | Такси «Озёрск» работает круглосуточно."));
		assertTrue(texts(news).contains("Новый тариф | 15.03.2025 | Поездка по городу — от 100 руб."));
	}

	@Test
	public void newsOfSameVersionNotFetched() throws Exception {
		SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
		settings.setStringSetting("news", new JSONArray().put(new JSONObject().put("id", 9).put("header", "Старое").put("body", "-")
				.put("create_time", "20250101000000")).toString());
		settings.setStringSetting("news_version", "1");
		// The stored version already equals the "1" the service reports, so the cached list must
		// stay; two seconds give any fetch time to finish.
		NewsProvider.instance(RuntimeEnvironment.getApplication()).refresh();
		mHost.run(2000);
		assertTrue(settings.getStringSetting("news").contains("Старое"));
	}

	@Test
	public void aboutAndError() throws Exception {
		Activity about = mHost.start(AboutActivity.class);
		assertTrue(texts(about).contains(about.getString(R.string.aboutText)));

		// Started from the application context with code 2 and a service description; the until
		// below waits for the screen to reach the top.
		MessageProvider.showError(RuntimeEnvironment.getApplication(), 2, new JSONObject().put("descr", "Неизвестная ошибка сервиса"));
		assertTrue(mHost.until(() -> mHost.top() instanceof ErrorActivity, 10000));
		Activity error = mHost.top();
		assertTrue(texts(error).contains("Произошла ошибка:\nНеизвестная ошибка сервиса"));
		SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
		// The mail address comes from the office info, so the test waits until that setting holds
		// text.
		assertTrue(mHost.until(() -> settings.getStringSetting("office_info").length() > 0, 10000));
		mHost.step();
		error.findViewById(R.id.sendButton).performClick();
		mHost.step();
		// The send button's mail intent is the latest one sent to another app.
		Intent mail = mHost.otherIntents().get(mHost.otherIntents().size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"info@taxi-ozersk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Неизвестная ошибка сервиса", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Sending the report also finishes the error screen.
		assertTrue(error.isFinishing());
	}
}
