/*
 * Robolectric tests for address search, run against the bundled address database and through the
 * new-order map screen. Two tests query LocalDb directly for streets, points of interest, houses
 * and nearest addresses. The other two start at SplashActivity, wait for NewOrderMapActivity, and
 * check what typing in the address field or long-tapping the map puts into the field or offers
 * below it. Three tests set the geocoding_source integer through ShadowBuildResources before the
 * database or screen is used.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.tmtaxicaller.id1404.NewOrderMapTest.edit;
import static ru.zenrenix.tmtaxicaller.id1404.NewOrderMapTest.offered;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.holoeverywhere.widget.AutoCompleteTextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.AddressItem;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.Street;
import ru.zenrenix.tmtaxicaller.id1404.db.LocalDb;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SplashActivity;
import ru.zenrenix.tmtaxicaller.id1404.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.CommonGeoPoint;

public class AddressSearchTest extends AppTestCase {
	/**
	 * The Robolectric application, used as the context for LocalDb and for its files directory.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	private NewOrderMapActivity openMap() {
		mHost.start(SplashActivity.class);
		// Fails the test if the map screen is not on top within the 10000 given to until.
		assertTrue(mHost.until(() -> mHost.top(NewOrderMapActivity.class) != null, 10000));
		return mHost.top(NewOrderMapActivity.class);
	}

	private LocalDb bundledDb() throws Exception {
		// Put in before checkLoad and instance run, so both read this value.
		ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, 1);
		LocalDb.checkLoad(mApp);
		return LocalDb.instance(mApp);
	}

	@Test
	public void manyCityWordsHousesAndNearest() throws Exception {
		LocalDb db = bundledDb();
		// Matching works on word starts: "ул Лен" finds улица Ленина, while "енина", which starts
		// inside a word, finds nothing.
		assertEquals("[улица Ленина (Озёрск)]", db.getStreetsAndPOIs(mApp, "ул Лен", 10).toString());
		assertEquals("[]", db.getStreetsAndPOIs(mApp, "енина", 10).toString());
		assertEquals("[Парк Победы (Озёрск)]", db.getStreetsAndPOIs(mApp, "парк", 10).toString());
		// the priority city first, then by name; POIs after the streets
		assertEquals("[Садовая улица (Озёрск), Советская улица (Озёрск), улица Ленина (Озёрск), Полевая улица (Луговое)]",
				db.getStreetsAndPOIs(mApp, "улица", 10).toString());
		assertEquals("[Полевая улица (Луговое), Парк Победы (Озёрск)]", db.getStreetsAndPOIs(mApp, "по", 10).toString());
		// The last argument caps the count, so only two of the four streets that match "улица"
		// come back.
		assertEquals(2, db.getStreetsAndPOIs(mApp, "улица", 2).size());
		List<AddressItem> streets = db.getStreetsAndPOIs(mApp, "Полевая", 10);
		// getHouses lists each house of the street, printed as the street followed by the number.
		assertEquals("[Полевая улица (Луговое), 1, Полевая улица (Луговое), 3]", db.getHouses((Street) streets.get(0)).toString());
		// Three results within 300 m of the point, in the order the expected string gives.
		assertEquals("[улица Ленина (Озёрск), 5, улица Ленина (Озёрск), 3, Советская улица (Озёрск), 7]",
				db.getNearest(55.7001, 37.4985, 300, 3).toString());
	}

	@Test
	public void oneCityLeavesCityOut() throws Exception {
		ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, 1);
		// The raw database is copied into the files directory so it can be opened writable and
		// changed before LocalDb opens it.
		File file = new File(mApp.getFilesDir(), "addresses.db");
		try (InputStream in = mApp.getResources().openRawResource(R.raw.addresses)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Deleting city 2 leaves a single city, after which names no longer carry the city in
		// brackets.
		sqlite.delete("cities", "id=?", new String[] {"2"});
		sqlite.close();
		LocalDb db = LocalDb.instance(mApp);
		List<AddressItem> streets = db.getStreetsAndPOIs(mApp, "ленина", 10);
		assertEquals("[улица Ленина]", streets.toString());
		assertEquals("улица Ленина, 5", db.getHouses((Street) streets.get(0)).get(2).toString());
		// a box, not a circle: the corner's 115 m house is in
		assertEquals("[Кинотеатр Родина, улица Ленина, 10, Советская улица, 7]", db.getNearest(55.7004, 37.5014, 100, 10).toString());
	}

	@Test
	public void searchWaitsForTypingPause() {
		NewOrderMapActivity map = openMap();
		AutoCompleteTextView edit = edit(map);
		edit.setText("Садовая");
		mHost.run(500);
		edit.setText("Ленина 5");
		// After 2000 the field still holds the typed text, so the lookup has not overwritten it
		// yet.
		mHost.run(2000);
		assertEquals("Ленина 5", edit.getText().toString());
		// one place found fills the field; the first text was never looked up; none found marks the field
		assertTrue(mHost.until(() -> edit.getText().toString().equals("улица Ленина (Озёрск), 5"), 10000));
		assertFalse(offered(edit, "Садовая улица (Озёрск)"));
		edit.setText("Нет такой");
		assertTrue(mHost.until(() -> edit.getError() != null, 10000));
		// The error is the exact resource text shown when nothing is found.
		assertEquals("Адрес не найден на карте. Продолжить?", edit.getError().toString());
	}

	@Test
	public void localPointTakesNearestWhenClearlyNearer() {
		// Set before openMap, so the screen is created with this value.
		ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, 1);
		NewOrderMapActivity map = openMap();
		AutoCompleteTextView edit = edit(map);
		OsmMapFragment fragment = (OsmMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.content);
		// 13 m and 61 m: the second is outside 50 m and farther than 1.2 times
		fragment.onLongTap(new CommonGeoPoint(55.7, 37.5011));
		// 61 m is about 4.7 times 13 m, well over 1.2, so the nearer house alone fills the field.
		assertTrue(mHost.until(() -> edit.getText().toString().equals("улица Ленина (Озёрск), 10"), 10000));
		// both within 50 m: offered
		fragment.onLongTap(new CommonGeoPoint(55.7002, 37.50125));
		assertTrue(mHost.until(() -> offered(edit, "Кинотеатр Родина (Озёрск)") && offered(edit, "улица Ленина (Озёрск), 10"), 10000));
		// While two places are offered, the field stays empty until one is picked.
		assertEquals("", edit.getText().toString());
		// 79 m and 85 m: not 1.2 times farther
		fragment.onLongTap(new CommonGeoPoint(55.69846, 37.49915));
		// 85 / 79 is about 1.08, under 1.2, so both houses are offered.
		assertTrue(mHost.until(() -> offered(edit, "Советская улица (Озёрск), 2") && offered(edit, "Советская улица (Озёрск), 4"), 10000));
		// nothing within 60 m: the point itself first, then what is within 300 m
		fragment.onLongTap(new CommonGeoPoint(55.7025, 37.503));
		// The point's own entry prints both coordinates with five decimals.
		assertTrue(mHost.until(() -> offered(edit, "Точка 55.70250, 37.50300") && offered(edit, "проспект Мира (Озёрск), 15"), 10000));
		// nothing within 300 m: the point itself
		fragment.onLongTap(new CommonGeoPoint(55.75, 37.6));
		// With nothing to offer, the point entry fills the field directly, with 55.75 printed as
		// 55.75000.
		assertTrue(mHost.until(() -> edit.getText().toString().equals("Точка 55.75000, 37.60000"), 10000));
	}
}
