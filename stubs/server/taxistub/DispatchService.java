package taxistub;

import static taxistub.StandIns.o;
import static taxistub.StandIns.put;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the taxi dispatch service (HTTPS on localhost:8443, /taxi_caller_api/1.0/...): keeps
 * codes, tokens and orders in memory; a dispatcher's actions are the public methods below and the
 * GET paths /admin/assign, move, at_place, inside, finish and code.
 */
public class DispatchService implements HttpHandler {
	public static final String STORE_PASS = "changeit";
	private static final File mDir = new File("target/stub-tls");
	private static final long CODE_LIFETIME = 10 * 60 * 1000;
	private static final List<String> mNeedToken = Arrays.asList("check_auth", "create_order", "calc_order_cost", "get_my_orders", "get_order_state", "feed_back", "cancel_order");
	private static final String[] mCrews = {"белый|Лада|Гранта|А123ВС77|Иван Петров|+79160000001", "чёрный|Kia|Rio|М456ОР77|Сергей Орлов|+79160000002"};

	private final Random mRandom = new Random();
	private final Map<String, String> mCodes = new HashMap<>();
	private final Map<String, Long> mCodeTimes = new HashMap<>();
	private final Map<String, String> mTokens = new HashMap<>();
	private final TreeMap<Integer, JSONObject> mOrders = new TreeMap<>();
	private final JSONObject mOptions = o("use_flat", true, "use_stops", true, "use_destination", true, "destination_required", false, "use_calc_order_cost", true);
	private int mLastId;

	DispatchService() throws Exception {
		HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
		SSLContext tls = tls();
		// Sets up the JDK's TLS at once, before a host (Robolectric) puts its own providers first
		tls.createSSLEngine();
		s.setHttpsConfigurator(new HttpsConfigurator(tls));
		s.createContext("/", this);
		s.start();
	}

	/** The trust store holding only this server's certificate (password STORE_PASS). */
	public static String trustStore() {
		return new File(mDir, "trust.p12").getAbsolutePath();
	}

	private static SSLContext tls() throws Exception {
		File keys = new File(mDir, "server.p12"), trust = new File(trustStore());
		char[] pass = STORE_PASS.toCharArray();
		boolean made = !keys.exists();
		if (made) {
			mDir.mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, pass);
		}
		if (made || !trust.exists()) {
			KeyStore ts = KeyStore.getInstance("PKCS12");
			ts.load(null, null);
			ts.setCertificateEntry("stub", ks.getCertificate("stub"));
			try (OutputStream out = new FileOutputStream(trust)) {
				ts.store(out, pass);
			}
		}
		// The JDK's own TLS, also when the host has put another provider first
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	// 11 digits starting with 7 or 8, kept as 7XXXXXXXXXX; else null
	private static String phone(String s) {
		s = s == null ? "" : s.replaceAll("\\D", "");
		return s.matches("[78]\\d{10}") ? "7" + s.substring(1) : null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private static JSONObject ok(JSONObject data) {
		return o("code", 0, "descr", "OK", "data", data);
	}

	private static JSONObject err(int code, String descr) {
		return o("code", code, "descr", descr, "data", o());
	}

	private static JSONArray items(String... names) {
		JSONArray a = new JSONArray();
		for (int i = 0; i < names.length; i++)
			a.put(o("id", i + 1, "name", names[i]));
		return a;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
		String body = new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
		Map<String, String> q = StandIns.query(ex.getRequestURI().getRawQuery());
		JSONObject reply;
		try {
			if (path.startsWith("/admin/"))
				reply = admin(name, q);
			else if (!"tm1404-demo-key".equals(ex.getRequestHeaders().getFirst("X-Program-Key")))
				reply = err(1, "Неверный ключ программы");
			else
				reply = call(name, q, mTokens.get(ex.getRequestHeaders().getFirst("X-Auth-Token")), body.isEmpty() ? null : new JSONObject(body));
		} catch (Exception e) {
			reply = err(2, "Ошибка запроса: " + e);
		}
		StandIns.send(ex, reply);
	}

	private JSONObject call(String name, Map<String, String> q, String phone, JSONObject in) throws Exception {
		if (mNeedToken.contains(name) && phone == null)
			return err(100, "Требуется авторизация");
		Object id = in != null ? in.opt("order_id") : q.get("order_id");
		JSONObject order = id == null ? null : mOrders.get(Integer.valueOf(id.toString()));
		if (id != null && (order == null || !order.getString("phone").equals(phone)))
			return err(2, "Заказ не найден");
		switch (name) {
		case "start_auth": {
			String p = phone(q.get("phone")), c = String.format("%04d", mRandom.nextInt(10000));
			if (p == null)
				return err(101, "Неверный номер телефона");
			mCodes.put(p, c);
			mCodeTimes.put(p, System.currentTimeMillis());
			// The code is only printed to standard output, not sent by SMS; lastCode and the
			// /admin/code path read it back for a test.
			System.out.println("SMS to " + p + ": code " + c);
			return ok(o());
		}
		case "finish_auth": {
			String p = phone(q.get("phone")), c = mCodes.get(p);
			if (c == null || !c.equals(q.get("code")))
				return err(102, "Неверный код");
			if (System.currentTimeMillis() - mCodeTimes.get(p) > CODE_LIFETIME)
				return err(103, "Код устарел, запросите новый");
			mCodes.remove(p);
			return ok(o("auth_token", token(p)));
		}
		case "check_auth":
			return ok(o());
		case "create_order":
			return ok(o("order_id", store(in, phone)));
		case "calc_order_cost": {
			// 100 + 20 per km along the route; an empty placeholder after the pickup is skipped
			JSONArray a = in.getJSONArray("addresses");
			double km = 0, lat = 0, lon = 0;
			for (int i = 0; i < a.length(); i++) {
				JSONObject x = a.getJSONObject(i);
				double la = x.optDouble("lat", 0), lo = x.optDouble("lon", 0);
				if (la == 0 && lo == 0) {
					if (i == 0 || !x.optString("address").isEmpty())
						return err(2, "Не указаны координаты адреса " + x.optString("address"));
					continue;
				}
				if (i > 0)
					km += StandIns.km(lat, lon, la, lo);
				lat = la;
				lon = lo;
			}
			return ok(o("cost", Math.round(100 + 20 * km)));
		}
		case "get_my_orders": {
			JSONArray a = new JSONArray();
			for (JSONObject x : mOrders.values())
				if (x.getString("phone").equals(phone) && !x.getString("state").matches("finished|aborted"))
					a.put(o("id", x.get("order_id"), "source", x.getJSONArray("addresses").getJSONObject(0).optString("address"),
							"source_time", x.get("source_time"), "state", x.get("state")));
			return ok(o("orders", a));
		}
		case "get_order_state":
			return ok(order);
		case "cancel_order":
			put(order, "state", "aborted");
			return ok(o());
		case "feed_back":
			put(order, "rating", in.get("rating"));
			return ok(o());
		case "get_crew_groups":
			return ok(o("crew_groups", items("Эконом", "Комфорт", "Минивэн")));
		case "get_requirements":
			return ok(o("crew_props", items("Детское кресло", "Перевозка животных", "Некурящий водитель")));
		case "get_options":
			return ok(mOptions);
		case "get_taxi_info":
			return ok(o("name", "Такси «Озёрск»", "phone", "+74951234567", "url", "taxi-ozersk.example", "email", "info@taxi-ozersk.example",
					"descr", "Круглосуточная служба такси города Озёрск", "tariffs", "Посадка — 100 руб.\nКилометр — 20 руб."));
		case "get_news_version":
			return ok(o("version", 1));
		case "get_news":
			return ok(o("news", new JSONArray()
					.put(o("id", 1, "header", "Мы открылись", "body", "Такси «Озёрск» работает круглосуточно.", "create_time", "20250301090000"))
					.put(o("id", 2, "header", "Новый тариф", "body", "Поездка по городу — от 100 руб.", "create_time", "20250315120000"))));
		case "get_server_time":
			return ok(o("server_time", now()));
		default:
			return err(2, "Неизвестный метод " + name);
		}
	}

	private JSONObject admin(String name, Map<String, String> q) {
		if (name.equals("code"))
			return ok(o("code", lastCode(q.get("phone"))));
		int id = Integer.parseInt(q.get("order_id"));
		switch (name) {
		case "assign":
			assign(id, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
			break;
		case "move":
			move(id, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
			break;
		case "at_place":
			atPlace(id);
			break;
		case "inside":
			inside(id);
			break;
		case "finish":
			finish(id, Double.parseDouble(q.get("sum")), Integer.parseInt(q.get("trip_time")), Integer.parseInt(q.get("trip_distance")));
			break;
		default:
			return err(2, "Неизвестное действие " + name);
		}
		return ok(mOrders.get(id));
	}

	private int store(JSONObject order, String phone) {
		mOrders.put(++mLastId, put(order, "order_id", mLastId, "phone", phone, "state", "new", "create_time", now(),
				"is_prior", !order.optBoolean("source_time_is_now")));
		return mLastId;
	}

	/** The last code sent to the phone, null when none is pending. */
	public synchronized String lastCode(String phone) {
		return mCodes.get(phone(phone));
	}

	/** Makes the pending codes older by the given time. */
	public synchronized void ageCodes(long millis) {
		for (Map.Entry<String, Long> e : mCodeTimes.entrySet())
			e.setValue(e.getValue() - millis);
	}

	/** Issues a token for the phone, as finish_auth does. */
	public synchronized String token(String phone) {
		String t = UUID.randomUUID().toString();
		mTokens.put(t, phone(phone));
		return t;
	}

	/** Adds a new order "now" for the phone with one pickup address; returns its id. */
	public synchronized int addOrder(String phone, String address, double lat, double lon) {
		return store(o("source_time", now(), "source_time_is_now", true, "addresses", new JSONArray().put(o("address", address, "lat", lat, "lon", lon)), "comment", ""), phone(phone));
	}

	public synchronized int lastOrderId() {
		return mLastId;
	}

	/** The order as sent, with order_id, phone, state, create_time, is_prior, crew_info, bill and rating. */
	public synchronized JSONObject order(int id) {
		return mOrders.get(id);
	}

	public synchronized void setOption(String name, boolean value) {
		put(mOptions, name, value);
	}

	public synchronized void assign(int id, double lat, double lon) {
		String[] c = mCrews[(id - 1) % mCrews.length].split("\\|");
		put(mOrders.get(id), "state", "crew_assigned", "crew_info", o("crew_id", (id - 1) % mCrews.length + 1, "car_color", c[0], "car_mark", c[1],
				"car_model", c[2], "car_number", c[3], "driver_name", c[4], "driver_phone", c[5], "lat", lat, "lon", lon));
	}

	public synchronized void move(int id, double lat, double lon) {
		put(mOrders.get(id).optJSONObject("crew_info"), "lat", lat, "lon", lon);
	}

	public synchronized void atPlace(int id) {
		put(mOrders.get(id), "state", "crew_at_place");
	}

	public synchronized void inside(int id) {
		put(mOrders.get(id), "state", "client_inside");
	}

	/** tripTime in seconds, tripDistance in km. */
	public synchronized void finish(int id, double sum, int tripTime, int tripDistance) {
		put(mOrders.get(id), "state", "finished", "bill", o("sum", sum, "trip_time", tripTime, "trip_distance", tripDistance));
	}
}
