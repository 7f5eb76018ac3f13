/*
 * Checks how ApiWrapper and GeoUtils turn Yandex geocoder replies and address lists into what the
 * app shows. It covers which results pass the precision and kind filter, and how the reply's
 * nested JSON becomes GeoInfo entries. It also covers how full address strings are formed and how
 * lists are sorted with the priority city first. member() and street() build the reply pieces in
 * the geocoder's nesting, so each test only gives the values that differ.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.id1404.AppTestCase;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;

public class GeoRulesTest extends AppTestCase {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Builds one featureMember. The name and position go on the GeoObject, with pos written 'lon
	 * lat'. kind and precision go under GeocoderMetaData. The given locality sits under
	 * SubAdministrativeArea, whose name is the area.
	 */
	private static JSONObject member(String name, String kind, String precision, String pos, JSONObject locality, String area) throws Exception {
		JSONObject sub = new JSONObject().put("SubAdministrativeAreaName", area).put("Locality", locality);
		JSONObject details = new JSONObject().put("Country", new JSONObject().put("AdministrativeArea", new JSONObject().put("SubAdministrativeArea", sub)));
		JSONObject meta = new JSONObject().put("kind", kind).put("precision", precision).put("AddressDetails", details);
		return new JSONObject().put("GeoObject", new JSONObject().put("name", name).put("Point", new JSONObject().put("pos", pos))
				.put("metaDataProperty", new JSONObject().put("GeocoderMetaData", meta)));
	}

	/**
	 * A Thoroughfare with the street name and, when house is not null, a Premise with that number.
	 * The caller then adds LocalityName or wraps the result in DependentLocality.
	 */
	private static JSONObject street(String street, String house) throws Exception {
		JSONObject thoroughfare = new JSONObject().put("ThoroughfareName", street);
		return new JSONObject().put("Thoroughfare", house == null ? thoroughfare : thoroughfare.put("Premise", new JSONObject().put("PremiseNumber", house)));
	}

	@Test
	public void precisionAndKindFilter() {
		// Exact precision passes for a house, and OTHER with Airport passes in upper and mixed
		// case. 'near' for a house and 'other' for a locality are refused.
		assertTrue(ApiWrapper.allowYandexGeoResult("exact", "house"));
		assertTrue(ApiWrapper.allowYandexGeoResult("OTHER", "Airport"));
		assertFalse(ApiWrapper.allowYandexGeoResult("near", "house"));
		assertFalse(ApiWrapper.allowYandexGeoResult("other", "locality"));
	}

	@Test
	public void geocoderReplyToAddresses() throws Exception {
		// Four members: a house with street and locality, the town itself, a street known only
		// through a DependentLocality, and a station with an empty Locality.
		JSONArray members = new JSONArray()
				.put(member("улица Ленина, 5", "house", "exact", "37.499 55.7001", street("улица Ленина", "5").put("LocalityName", "Озёрск"), "округ"))
				.put(member("Озёрск", "locality", "other", "37.5 55.7", new JSONObject().put("LocalityName", "Озёрск"), "округ"))
				.put(member("Полевая улица", "street", "street", "37.45 55.73",
						new JSONObject().put("DependentLocality", street("Полевая улица", null)), "Луговское"))
				.put(member("Вокзал", "railway", "other", "37.505 55.695", new JSONObject(), "округ"));
		JSONObject reply = new JSONObject().put("response", new JSONObject().put("GeoObjectCollection", new JSONObject().put("featureMember", members)));
		List<ApiWrapper.GeoInfo> list = ApiWrapper.getGeoInfoListFromYandex(mApp, reply);
		// the locality is dropped; the area stands for a missing locality name; no thoroughfare takes the name
		assertEquals("[улица Ленина (Озёрск), 5, Полевая улица (Луговское), Вокзал (округ)]", list.toString());
		// The pos '37.499 55.7001' is longitude first, so 55.7001 becomes the latitude and 37.499
		// the longitude.
		assertEquals(55.7001, list.get(0).getGeoPoint().getLatitude(), 1e-9);
		assertEquals(37.499, list.get(0).getGeoPoint().getLongitude(), 1e-9);
	}

	@Test
	public void distanceOfAPointToItselfIsZero() {
		// 200 latitudes 0.0001 apart, from 55.69 to 55.7099. Each must be within 0.001 km, 1 m, of
		// itself, with the latitude as the failure message.
		for (int i = 0; i < 200; i++) {
			double lat = 55.69 + i * 0.0001;
			assertEquals(lat + "", 0, GeoUtils.getDistanceInKm(lat, 37.5, lat, 37.5), 0.001);
		}
	}

	@Test
	public void fullAddressAndPriorityCitySort() {
		// The address, then the city in brackets, then the house after a comma; a null house or
		// city leaves its part out.
		assertEquals("A (C), 7", GeoUtils.makeFullAddress(mApp, "A", "7", "C"));
		assertEquals("A (C)", GeoUtils.makeFullAddress(mApp, "A", null, "C"));
		assertEquals("A, 7", GeoUtils.makeFullAddress(mApp, "A", "7", null));
		assertEquals("A", GeoUtils.makeFullAddress(mApp, "A", null, null));
		// the priority city (any case) first, the rest by address
		List<ApiWrapper.GeoInfo> infos = new ArrayList<>(Arrays.asList(new ApiWrapper.GeoInfo(mApp, "Б", null, "Луговое", null),
				new ApiWrapper.GeoInfo(mApp, "а", null, null, null), new ApiWrapper.GeoInfo(mApp, "Я", null, "ОЗЁРСК", null)));
		// ОЗЁРСК sorts first although Я is last, so Озёрск is the priority city here. The others
		// come а before Б, which plain char order would reverse, since 'Б' is below 'а' in
		// Unicode.
		GeoUtils.sortGeoInfoList(mApp, infos);
		assertEquals("[Я (ОЗЁРСК), а, Б (Луговое)]", infos.toString());
		List<DbAddresses.AddressItem> items = new ArrayList<>(Arrays.asList(new DbAddresses.POI("Б", "Луговое", 0, 0),
				new DbAddresses.POI("а", null, 0, 0), new DbAddresses.Street(1, "Я", "Озёрск")));
		// The same order holds for database items, with a POI and a Street mixed in one list.
		GeoUtils.sortAdressItemList(mApp, items);
		assertEquals("[Я (Озёрск), а, Б (Луговое)]", items.toString());
	}
}
