package taxistub;

import static taxistub.StandIns.o;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the map geocoder (HTTP on localhost:8089, reached as the JVM's http proxy): searches
 * the streets, houses and places of a small town list by text in a box, or by distance to a point.
 */
public class Geocoder implements HttpHandler {
	private static final String SPLIT = "[^\\p{L}\\p{N}]+";

	private static class Item {
		JSONObject mJson;
		double mLat, mLon;
		String[] mWords;
		boolean mPoint;
	}

	private static final List<Item> mItems = new ArrayList<>();
	private static String mCity;

	static {
		city("Озёрск", 55.7, 37.5);
		street("улица Ленина", "1 55.70010 37.49500 3 55.70010 37.49700 5 55.70010 37.49900 10 55.69990 37.50100 12 55.69990 37.50300");
		street("Советская улица", "2 55.69800 37.50010 4 55.69900 37.50010 7 55.70100 37.49990 9 55.70200 37.49990");
		street("проспект Мира", "1 55.70400 37.49600 2 55.70400 37.50000 15 55.70400 37.50400");
		street("Садовая улица", "5 55.69600 37.49800 8 55.69600 37.50200");
		add("Вокзал", null, null, "railway", "other", 55.695, 37.505);
		add("Парк Победы", null, null, "vegetation", "other", 55.703, 37.498);
		add("Аэропорт Озёрск", null, null, "airport", "other", 55.72, 37.55);
		add("Кинотеатр Родина", null, null, "house", "other", 55.7005, 37.5015);
		city("Луговое", 55.73, 37.45);
		street("Полевая улица", "1 55.73000 37.44900 3 55.73000 37.45100");
	}

	static void start() throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		s.createContext("/", new Geocoder());
		s.start();
	}

	private static void city(String name, double lat, double lon) {
		mCity = name;
		add(name, null, null, "locality", "other", lat, lon);
	}

	// houses: "number lat lon ..."; the street's point is the middle of its houses
	private static void street(String name, String houses) {
		String[] h = houses.split(" ");
		double lat = 0, lon = 0;
		for (int i = 0; i < h.length; i += 3) {
			lat += Double.parseDouble(h[i + 1]) * 3 / h.length;
			lon += Double.parseDouble(h[i + 2]) * 3 / h.length;
		}
		add(name, name, null, "street", "street", Math.round(lat * 1e5) / 1e5, Math.round(lon * 1e5) / 1e5);
		for (int i = 0; i < h.length; i += 3)
			add(name + ", " + h[i], name, h[i], "house", "exact", Double.parseDouble(h[i + 1]), Double.parseDouble(h[i + 2]));
	}

	private static void add(String name, String street, String house, String kind, String precision, double lat, double lon) {
		Item x = new Item();
		x.mLat = lat;
		x.mLon = lon;
		x.mWords = norm(name + " " + mCity).split(SPLIT);
		x.mPoint = !kind.equals("street") && !kind.equals("locality");
		JSONObject locality = o("LocalityName", mCity, "Thoroughfare", street == null ? null
				: o("ThoroughfareName", street, "Premise", house == null ? null : o("PremiseNumber", house)));
		x.mJson = o("GeoObject", o("name", name, "Point", o("pos", lon + " " + lat),
				"metaDataProperty", o("GeocoderMetaData", o("kind", kind, "precision", precision,
				"AddressDetails", o("Country", o("AdministrativeArea", o("SubAdministrativeArea",
				o("SubAdministrativeAreaName", "городской округ " + mCity, "Locality", locality))))))));
		mItems.add(x);
	}

	private static String norm(String s) {
		return s.toLowerCase(Locale.ROOT).replace('ё', 'е');
	}

	private static double[] pair(String s) {
		String[] p = s.split(",");
		return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
	}

	// Every word of the query starts a word of the item; numbers match whole
	private static boolean matches(Item x, String[] words) {
		for (String w : words) {
			boolean found = w.isEmpty();
			for (String t : x.mWords)
				found |= t.equals(w) || !w.isEmpty() && !Character.isDigit(w.charAt(0)) && t.startsWith(w);
			if (!found)
				return false;
		}
		return true;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIns.query(ex.getRequestURI().getRawQuery());
		String g = String.valueOf(q.get("geocode"));
		List<Item> found = new ArrayList<>();
		if (g.matches("-?[\\d.]+,-?[\\d.]+")) {
			// geocode=lon,lat: places within 300 m, nearest first
			double[] p = pair(g);
			// Only houses and places pass the mPoint check, so no street or locality comes back,
			// whereas Yandex's geocoder also returns the enclosing street, locality and larger
			// areas for a point.
			for (Item x : mItems)
				if (x.mPoint && StandIns.km(p[1], p[0], x.mLat, x.mLon) < 0.3)
					found.add(x);
			found.sort(Comparator.comparingDouble(x -> StandIns.km(p[1], p[0], x.mLat, x.mLon)));
		} else {
			// ll and spn give the box's centre and size, longitude first
			boolean box = "1".equals(q.get("rspn"));
			double[] c = box ? pair(q.get("ll")) : null, s = box ? pair(q.get("spn")) : null;
			String[] words = norm(g).split(SPLIT);
			// Without rspn=1, ll and spn are not read at all, though Yandex's geocoder still ranks
			// results near them first. Results stop at 10, its default count, and no results
			// parameter is read.
			for (Item x : mItems)
				if (found.size() < 10 && matches(x, words) && (!box || Math.abs(x.mLon - c[0]) <= s[0] / 2 && Math.abs(x.mLat - c[1]) <= s[1] / 2))
					found.add(x);
		}
		JSONArray members = new JSONArray();
		for (Item x : found)
			members.put(x.mJson);
		// The reply is always JSON, whereas Yandex's geocoder answers in XML unless format=json is
		// given.
		StandIns.send(ex, o("response", o("GeoObjectCollection", o("featureMember", members))));
	}
}
