/*
 * Checks how ApiWrapper turns an order-details reply and an order-list reply into Order objects.
 * json() builds one details reply for a given state, with a pickup address, a second address
 * without coordinates, crew data and a bill. Each test then changes only the state or one field.
 * time() formats the order's time back into yyyyMMddHHmmss so it can be compared with SOURCE and
 * CREATE as strings.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.id1404.AppTestCase;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;

public class OrderDetailsTest extends AppTestCase {

	/**
	 * Two times one hour apart in the reply's format, so a test can tell which one the order took.
	 */
	private static final String SOURCE = "20300101120000", CREATE = "20300101110000";

	private static JSONObject json(String state) throws Exception {
		return new JSONObject().put("order_id", "7").put("state", state).put("source_time", SOURCE).put("create_time", CREATE)
				.put("addresses", new JSONArray().put(new JSONObject().put("address", "Садовая улица, 5").put("lat", 55.696).put("lon", 37.498))
						.put(new JSONObject().put("address", "Вокзал")))
				.put("crew_info", new JSONObject().put("crew_id", 2).put("car_color", "чёрный").put("car_mark", "Kia").put("car_model", "Rio")
						.put("car_number", "М456ОР77").put("driver_phone", "+79160000002").put("lat", 55.7).put("lon", 37.5))
				.put("bill", new JSONObject().put("sum", 180.5).put("trip_time", 3725).put("trip_distance", 7));
	}

	private static Order convert(JSONObject json) {
		return ApiWrapper.convertOrderDetailsFromJson(RuntimeEnvironment.getApplication(), json);
	}

	private static String time(Order order) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(order.getTime().getValue());
	}

	@Test
	public void readsFieldsByState() throws Exception {
		// A non-prior new order takes create_time and has no assigned crew even though crew_info
		// is present. Without is_prior, it takes source_time instead.
		Order order = convert(json("new").put("is_prior", false));
		assertEquals("7", order.getId());
		assertEquals("Садовая улица, 5", order.getFrom().getSource());
		assertEquals(55.696, order.getFrom().getLatitude(), 1e-9);
		assertFalse(order.getCrewInfo().assigned());
		assertNull(order.getDriverPhone());
		assertEquals(CREATE, time(order));
		assertEquals(SOURCE, time(convert(json("new"))));

		// From crew_assigned on, the crew counts as assigned and the car reads 'colour mark model,
		// number'. The time is source_time, and the distance stays 0 before the order is finished.
		order = convert(json("crew_assigned").put("is_prior", false));
		assertTrue(order.getCrewInfo().assigned());
		assertEquals("чёрный Kia Rio, М456ОР77", order.getCrewInfo().getCar().toString());
		assertEquals("+79160000002", order.getDriverPhone());
		assertEquals(37.5, order.getCrewInfo().getLongitude(), 1e-9);
		assertEquals(SOURCE, time(order));
		assertEquals(0, order.getStatistics().getDistance());
		assertTrue(convert(json("client_inside")).getCrewInfo().assigned());
		// org.json's put with a null value removes crew_info. A crew state without it makes the
		// conversion give null rather than an order.
		assertNull(convert(json("crew_at_place").put("crew_info", (Object) null)));

		// Once finished, no crew counts as assigned. The bill's 3725 s reads 01:02:05 (3600 + 120
		// + 5), and the distance is 7.
		order = convert(json("finished"));
		assertFalse(order.getCrewInfo().assigned());
		assertEquals(180.5, order.getStatistics().getTax(), 1e-9);
		assertEquals("01:02:05", order.getStatistics().getTimeAsString());
		assertEquals(7, order.getStatistics().getDistance());
	}

	@Test
	public void orderListSkipsAnOrderWithABadTime() throws Exception {
		// 'вчера' cannot be read as a time, so order 8 is dropped and only 9 remains, instead of
		// the whole list failing.
		JSONArray orders = new JSONArray().put(new JSONObject().put("id", "8").put("source", "Вокзал").put("source_time", "вчера"))
				.put(new JSONObject().put("id", "9").put("source", "Садовая улица, 5").put("source_time", SOURCE));
		JSONObject reply = new JSONObject().put("data", new JSONObject().put("orders", orders));
		Order[] list = ApiWrapper.convertOrderListFromJson(RuntimeEnvironment.getApplication(), reply);
		assertEquals(1, list.length);
		assertEquals("9", list[0].getId());
	}
}
