/*
 * start() launches both servers once and returns the same DispatchService later; helpers parse
 * query strings, send JSON replies with status 200, build JSON from key-value pairs and give
 * haversine distance in kilometres.
 */
package taxistub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the stand-ins of the taxi dispatch service (DispatchService) and of the map geocoder
 * (Geocoder), and holds what both share.
 */
public class StandIns {
	private static DispatchService mService;

	public static synchronized DispatchService start() {
		if (mService == null) {
			try {
				mService = new DispatchService();
				Geocoder.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return mService;
	}

	public static void main(String[] args) {
		start();
		System.out.println("Dispatch service: https://localhost:8443/taxi_caller_api/1.0/ (dispatcher: /admin/assign, move, at_place, inside, finish, code)");
		System.out.println("Trust store: " + DispatchService.trustStore() + " (password " + DispatchService.STORE_PASS + ")");
		System.out.println("Geocoder: http://localhost:8089 (as http.proxyHost=localhost, http.proxyPort=8089)");
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	static void send(HttpExchange ex, JSONObject reply) throws IOException {
		byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static JSONObject o(Object... kv) {
		return put(new JSONObject(), kv);
	}

	// A null value leaves the key out
	static JSONObject put(JSONObject r, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2)
				r.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return r;
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}
}
