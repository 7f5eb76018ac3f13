/*
 * Exercises the new-order map screen in the test host: the app starts from the splash screen and
 * the user types an address, picks a suggestion or long-taps the map, and the order command must
 * open the order form with that address and point. All helpers share mHost from AppTestCase. Each
 * one waits with until and a 10 s limit instead of sleeping, so geocoding and activity starts can
 * finish. Some tests change the geocoding or map source in ShadowBuildResources.mIntegers before
 * openMap, so the screen is created with the changed value.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.CustomMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SelectFromMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SplashActivity;
import ru.zenrenix.tmtaxicaller.id1404.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.id1404.map.yandex.YandexMapFragment;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.id1404.wrap.HistoryProvider;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class NewOrderMapTest extends AppTestCase {
	/**
	 * Full suggestion text the tests expect for this house; its expected point is 55.7001, 37.499.
	 */
	static final String LENINA_5 = "улица Ленина (Озёрск), 5";

	static AutoCompleteTextView edit(CustomMapActivity map) {
		return (AutoCompleteTextView) map.findViewById(R.id.fromAddressEdit);
	}

	/**
	 * Compares each adapter item by toString. A null adapter, meaning no suggestions yet, gives
	 * false instead of throwing, so this check can be polled inside until.
	 */
	static boolean offered(AutoCompleteTextView edit, String text) {
		ListAdapter adapter = edit.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i).toString().equals(text))
				return true;
		return false;
	}

	/** A tap on the offered item of the drop-down. */
	static void pick(Host host, AutoCompleteTextView edit, String text) {
		// The wait requires both the item in the adapter and an open popup before anything is
		// selected. The loop below assumes the item is still present once the wait has passed.
		assertTrue(text + " offered", host.until(() -> offered(edit, text) && edit.isPopupShowing(), 10000));
		ListAdapter adapter = edit.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).toString().equals(text)) {
				// Selecting row i and then calling performCompletion copies that item into the
				// field, as a user's choice in the drop-down would.
				edit.setListSelection(i);
				edit.performCompletion();
				// Lets the callbacks from the completion run before the caller checks the field.
				host.step();
				return;
			}
	}

	/**
	 * Goes through SplashActivity so the app's normal launch path leads to the map, then returns
	 * the map once it is on top.
	 */
	NewOrderMapActivity openMap() {
		mHost.start(SplashActivity.class);
		assertTrue(mHost.until(() -> mHost.top(NewOrderMapActivity.class) != null, 10000));
		return mHost.top(NewOrderMapActivity.class);
	}

	/**
	 * Calls the fragment's long-tap handler directly with a geographic point. The cast fails if
	 * the content fragment is of another type, such as the Yandex one in mapKitLongTapSetsPoint.
	 */
	void longTap(CustomMapActivity map, double lat, double lon) {
		((OsmMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.content)).onLongTap(new CommonGeoPoint(lat, lon));
	}

	/** "Make order" opens the order form with the field's address and the point. */
	Intent makeOrder(CustomMapActivity map, String address, double lat, double lon) {
		// The null view argument stands for a click that has no view.
		map.handleCommitNewOrder(null);
		assertTrue(mHost.until(() -> mHost.top(NewOrderInfoActivity.class) != null, 10000));
		Intent intent = mHost.top().getIntent();
		assertEquals(address, intent.getStringExtra("address"));
		// Coordinates are compared within 1e-6 degrees. A missing extra reads as 0 and fails
		// unless 0 is expected.
		assertEquals(lat, intent.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(lon, intent.getDoubleExtra("longitude", 0), 1e-6);
		return intent;
	}

	@Test
	public void typedStreetIsOfferedAndOrdered() {
		NewOrderMapActivity map = openMap();
		edit(map).setText("Ленина");
		pick(mHost, edit(map), LENINA_5);
		assertEquals(LENINA_5, edit(map).getText().toString());
		makeOrder(map, LENINA_5, 55.7001, 37.499);
	}

	@Test
	public void localStreetThenHouseIsOfferedAndOrdered() {
		// With geocoding_source 1 the street is offered alone first. Completing it leaves "street,
		// " in the field, ready for the house to be typed.
		ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, 1);
		NewOrderMapActivity map = openMap();
		edit(map).setText("Ленин");
		pick(mHost, edit(map), "улица Ленина (Озёрск)");
		assertEquals("улица Ленина (Озёрск), ", edit(map).getText().toString());
		pick(mHost, edit(map), LENINA_5);
		// Gives the lookup of the picked house 500 ms before ordering.
		mHost.run(500);
		makeOrder(map, LENINA_5, 55.7001, 37.499);
	}

	@Test
	public void longTapFillsAddress() {
		NewOrderMapActivity map = openMap();
		longTap(map, 55.70012, 37.49903);
		assertTrue(mHost.until(() -> edit(map).getText().toString().equals(LENINA_5), 10000));
		makeOrder(map, LENINA_5, 55.70012, 37.49903);
	}

	@Test
	public void localLongTapFillsStreetAndHouse() {
		ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, 1);
		NewOrderMapActivity map = openMap();
		longTap(map, 55.70012, 37.49903);
		assertTrue(mHost.until(() -> edit(map).getText().toString().equals(LENINA_5), 10000));
		// Unlike longTapFillsAddress, the order carries the found house's point 55.7001, 37.499
		// rather than the tapped 55.70012, 37.49903.
		makeOrder(map, LENINA_5, 55.7001, 37.499);
	}

	@Test
	public void historyIsOffered() {
		// The history entry is written and committed with applyUpdates before the screen opens, so
		// the suggestions can include it.
		HistoryProvider history = new HistoryProvider(RuntimeEnvironment.getApplication());
		history.add(LENINA_5);
		history.applyUpdates();
		NewOrderMapActivity map = openMap();
		edit(map).setText("Лен");
		pick(mHost, edit(map), LENINA_5);
		// the picked text is looked up after the 3 s pause
		mHost.run(3500);
		makeOrder(map, LENINA_5, 55.7001, 37.499);
	}

	@Test
	public void orderWithoutPointAsksFirst() {
		NewOrderMapActivity map = openMap();
		orderUnknown(map, "Где-то здесь");
		// The default of 1 means this passes only if the latitude extra is present and equal to 0.
		assertEquals(0, mHost.top().getIntent().getDoubleExtra("latitude", 1), 0);
	}

	@Test
	public void turningKeepsOneMapAndTheQuestion() {
		NewOrderMapActivity map = openMap();
		edit(map).setText("Где-то здесь");
		mHost.step();
		map.handleCommitNewOrder(null);
		mHost.step();
		// rotate recreates the activity. One child in R.id.content shows the map fragment was not
		// added twice, and the latest dialog shows the question was kept.
		CustomMapActivity turned = (CustomMapActivity) mHost.rotate();
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.content)).getChildCount());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Адрес не найден на карте. Продолжить?"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(mHost.until(() -> mHost.top(NewOrderInfoActivity.class) != null, 10000));
	}

	/**
	 * Commits text that finds no point. No form may open until the confirmation dialog is
	 * accepted, and the form then carries the typed text.
	 */
	void orderUnknown(CustomMapActivity map, String address) {
		edit(map).setText(address);
		// Lets the text change be handled before the commit reads the field.
		mHost.step();
		map.handleCommitNewOrder(null);
		mHost.step();
		assertEquals(null, mHost.top(NewOrderInfoActivity.class));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Адрес не найден на карте. Продолжить?"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(mHost.until(() -> mHost.top(NewOrderInfoActivity.class) != null, 10000));
		assertEquals(address, mHost.top().getIntent().getStringExtra("address"));
	}

	@Test
	public void pickupPickedOnMapReturnsToForm() {
		NewOrderMapActivity map = openMap();
		longTap(map, 55.70012, 37.49903);
		assertTrue(mHost.until(() -> edit(map).getText().toString().equals(LENINA_5), 10000));
		makeOrder(map, LENINA_5, 55.70012, 37.49903);
		NewOrderInfoActivity form = mHost.top(NewOrderInfoActivity.class);
		// From the form, choosing the pickup on the map opens SelectFromMapActivity filled with
		// the current address. A new long tap replaces the address, and committing returns to the
		// same form instance, which then shows the new address.
		form.findViewById(R.id.addressLocation).performClick();
		assertTrue(mHost.until(() -> mHost.top(SelectFromMapActivity.class) != null, 10000));
		SelectFromMapActivity select = mHost.top(SelectFromMapActivity.class);
		assertEquals(LENINA_5, edit(select).getText().toString());
		longTap(select, 55.704, 37.504);
		assertTrue(mHost.until(() -> edit(select).getText().toString().equals("проспект Мира (Озёрск), 15"), 10000));
		select.handleCommitNewOrder(null);
		assertTrue(mHost.until(() -> mHost.top() == form, 10000));
		assertTrue(Host.texts(form.getWindow().getDecorView()), Host.texts(form.getWindow().getDecorView()).contains("проспект Мира (Озёрск), 15"));
	}

	@Test
	public void mapPositionIsLoadedAndSavedOnPause() {
		SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
		// A stored zoom of 13 plus one zoom-in click gives 14. Leaving the map inside orderUnknown
		// must save it, while the center stays at 55.73, 37.45 within 1e-3.
		settings.setFloatSetting("map_zoom", 13);
		settings.setFloatSetting("map_center_lat", 55.73f);
		settings.setFloatSetting("map_center_lon", 37.45f);
		NewOrderMapActivity map = openMap();
		map.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.map_zoom_plus).performClick();
		orderUnknown(map, "Полевая");
		assertEquals(14, settings.getFloatSetting("map_zoom", 0), 0);
		assertEquals(55.73, settings.getFloatSetting("map_center_lat", 0), 1e-3);
		assertEquals(37.45, settings.getFloatSetting("map_center_lon", 0), 1e-3);
	}

	@Test
	public void mapKitLongTapSetsPoint() {
		// With map_source 0 the content fragment is the YandexMapFragment cast below.
		ShadowBuildResources.mIntegers.put(R.integer.map_source, 0);
		NewOrderMapActivity map = openMap();
		YandexMapFragment fragment = (YandexMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.content);
		MapController controller = fragment.getMapView().getMapController();
		// Converts the expected point to screen coordinates so the touch lands on it.
		ScreenPoint at = controller.getScreenPoint(new GeoPoint(55.7001, 37.499));
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent. The wait below relies on the map view reacting to it without a
		// matching ACTION_UP.
		fragment.getMapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
		assertTrue(mHost.until(() -> edit(map).getText().toString().equals(LENINA_5), 10000));
		makeOrder(map, LENINA_5, 55.7001, 37.499);
	}
}
