/*
 * Follows one order through the order-info screen while the dispatch service mService moves it
 * through its states. After each change the test advances the main looper so the screen's next
 * poll shows the new state. stored(id) reads the order as the service holds it, so effects of
 * screen actions such as rating or cancelling can be checked. Times are written as yyyyMMddHHmmss
 * relative to now, so the waiting and pickup timers can be checked by their leading minutes.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.tmtaxicaller.id1404.gui.forms.ErrorActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.map.MapFragment;
import taxistub.DispatchService;

public class OrderTrackingTest extends AppTestCase {
	/**
	 * Signs in with the phone first and returns the id the service gives the new order.
	 */
	private int order(String phone) {
		signIn("Анна", phone);
		return mService.addOrder(phone, "улица Ленина, 1", 55.70010, 37.49500);
	}

	private OrderInfoActivity open(int id) {
		// The order id is passed as a string extra under "order_id", not as an int.
		mHost.start(new Intent(RuntimeEnvironment.getApplication(), OrderInfoActivity.class).putExtra("order_id", String.valueOf(id)));
		return mHost.top(OrderInfoActivity.class);
	}

	/** A field of the order at the stand-in changed, as a dispatcher would; time in seconds from now. */
	private static void change(int id, String name, Object value) throws Exception {
		// Reflection reaches the service's order method and the returned object's put, so any
		// field can be set by name. A later poll then sees the new value.
		Object order = DispatchService.class.getMethod("order", int.class).invoke(mService, id);
		order.getClass().getMethod("put", String.class, Object.class).invoke(order, name, value);
	}

	private static String time(int seconds) {
		// Multiplying by 1000L keeps the offset in long. For example, time(-150) is the moment 2
		// min 30 s ago, formatted to the second.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	private static Object rating(int id) {
		try {
			// opt gives null while no rating is stored, so until can poll this. Checked exceptions
			// are wrapped so the call fits in a lambda.
			return stored(id).opt("rating");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String texts(Activity activity) {
		return Host.texts(activity.getWindow().getDecorView());
	}

	/** The next poll of the service, without waiting its period out. */
	private boolean shows(Activity activity, String text) {
		// Runs main-thread tasks due within the next 5 s, then polls the screen text for up to 10
		// s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return mHost.until(() -> texts(activity).contains(text), 10000);
	}

	@Test
	public void followsOrderToFinish() throws Exception {
		int id = order("+7 (916) 900-00-01");
		OrderInfoActivity screen = open(id);
		// Before any state arrives, the rating prompt must not be shown.
		assertFalse(texts(screen), texts(screen).contains(screen.getString(R.string.rateTrip)));
		assertTrue(mHost.until(() -> texts(screen).contains("Ищем машину"), 10000));
		assertTrue(texts(screen), texts(screen).contains("Адрес подачи: улица Ленина, 1"));

		mService.assign(id, 55.70200, 37.50100);
		assertTrue(shows(screen, "Машина назначена"));
		JSONObject crew = stored(id).getJSONObject("crew_info");
		assertTrue(texts(screen).contains(crew.getString("car_color") + " " + crew.getString("car_mark") + " " + crew.getString("car_model") + ", " + crew.getString("car_number")));
		screen.findViewById(R.id.callButton).performClick();
		mHost.step();
		// The dial request is the last intent the host recorded as leaving the app.
		Intent dial = mHost.otherIntents().get(mHost.otherIntents().size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + crew.getString("driver_phone"), dial.getDataString());
		MapFragment map = (MapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(mHost.until(() -> map.getCarPoint() != null, 10000));
		assertEquals(55.70200, map.getCarPoint().getLatitude(), 1e-6);

		mService.atPlace(id);
		assertTrue(shows(screen, "Машина ждёт вас"));
		mService.inside(id);
		assertTrue(shows(screen, "Вы в пути"));
		// With cost 250, 600 s and 5 km, the screen must show the formatted 250.0, the duration
		// 10:00 and "5 км".
		mService.finish(id, 250, 600, 5);
		assertTrue(shows(screen, "Поездка завершена"));
		assertTrue(texts(screen), texts(screen).contains(screen.getString(R.string.tripTaxFormat, screen.getString(R.string.currency_format, 250.0))));
		assertTrue(texts(screen).contains("10:00") && texts(screen).contains("Расстояние: 5 км"));
		assertTrue(texts(screen), texts(screen).contains("Хорошо | Нормально | Плохо"));

		// The plus face stores rating 5. Two seconds later the rating panel must be hidden.
		screen.findViewById(R.id.smilePlus).performClick();
		assertTrue(mHost.until(() -> rating(id) != null, 10000));
		assertEquals(5, stored(id).getInt("rating"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, screen.findViewById(R.id.orderRatingsPanel).getVisibility());
	}

	@Test
	public void rejectAsksFirst() throws Exception {
		int id = order("+7 (916) 900-00-02");
		OrderInfoActivity screen = open(id);
		assertTrue(mHost.until(() -> texts(screen).contains("Ищем машину"), 10000));
		screen.findViewById(R.id.rejectButton).performClick();
		mHost.step();
		org.holoeverywhere.app.AlertDialog ask = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("Отменить заказ?"));
		// Declining keeps the order in state "new". Accepting, below, aborts it, returns to the
		// map and shows a toast.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.run(500);
		assertFalse(ask.isShowing());
		assertEquals("new", stored(id).getString("state"));

		screen.findViewById(R.id.rejectButton).performClick();
		mHost.step();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(mHost.until(() -> mHost.top(NewOrderMapActivity.class) != null, 10000));
		assertEquals("aborted", stored(id).getString("state"));
		assertEquals("Заказ отменён", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timerGoesOnAfterComingBackAndNoDialerIsTold() throws Exception {
		int id = order("+7 (916) 900-00-05");
		OrderInfoActivity screen = open(id);
		assertTrue(mHost.until(() -> texts(screen).contains("Ищем машину"), 10000));
		// Moves the screen to the background and back. Timer readings taken 2.2 s apart must then
		// differ, so the timer keeps running after the return.
		mHost.leave();
		mHost.run(1500);
		mHost.comeBack();
		// The next poll, then two seconds without one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		mHost.run(500);
		String timer = Host.texts(screen.findViewById(R.id.waitTimer));
		mHost.run(2200);
		assertFalse(timer, timer.equals(Host.texts(screen.findViewById(R.id.waitTimer))));

		mService.assign(id, 55.70200, 37.50100);
		assertTrue(shows(screen, "Машина назначена"));
		// Makes Robolectric check that an activity resolves each started intent, so with no dialer
		// the call button must show its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		screen.findViewById(R.id.callButton).performClick();
		mHost.step();
		assertEquals("Нет программы для звонков", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closesForError() throws Exception {
		int id = order("+7 (916) 900-00-03");
		// An id 1000 above a real one is not known to the service. The screen finishes,
		// ErrorActivity opens and the close-for-error flag is set.
		OrderInfoActivity screen = open(id + 1000);
		assertTrue(mHost.until(() -> mHost.top(ErrorActivity.class) != null, 10000));
		assertTrue(screen.isFinishing());
		assertTrue(OrderInfoService.isCloseForError());
		assertTrue(texts(mHost.top()).contains("Заказ не найден"));
		// Until a screen clears the flag, an order screen closes as it opens.
		assertNull(open(id));
	}

	@Test
	public void timerAndStatesOfNewOrders() throws Exception {
		String phone = "+7 (916) 900-00-04";
		int started = order(phone);
		// Created 150 s ago, the waiting timer reads 02:30 or a little more, so only the "02:"
		// prefix is checked.
		change(started, "create_time", time(-150));
		OrderInfoActivity screen = open(started);
		assertTrue(mHost.until(() -> texts(screen).contains("Ищем машину"), 10000));
		assertTrue(texts(screen), texts(screen).contains("Ожидание: 02:"));

		int prior = mService.addOrder(phone, "проспект Мира, 2", 55.70400, 37.50000);
		change(prior, "is_prior", true);
		// A preliminary order due in 630 s starts at 10:30 until pickup, so only "10:" is checked.
		change(prior, "source_time", time(630));
		OrderInfoActivity later = open(prior);
		assertTrue(mHost.until(() -> texts(later).contains("Заказ принят"), 10000));
		assertTrue(texts(later), texts(later).contains("До подачи: 10:"));
	}
}
