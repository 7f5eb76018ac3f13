/*
 * Tests the new order form end to end against the dispatch service. open() optionally signs in,
 * sets five service options, refreshes the option and crew caches and waits until they agree, then
 * opens the map and has it create the form. Tests fill the form's parts through their views, feed
 * map-selection results in through callOnActivityResult, choose a time in the picker dialog and
 * commit. send() waits for OrderInfoActivity and reads the stored order back from the service, so
 * checks cover what the app actually sent. Other tests cover validation messages, the two lines of
 * the cost estimate, rotation and signing in on the way to sending.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.tmtaxicaller.id1404.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.ConfirmAuthenticationActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.LoginActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OptionsCache;

public class NewOrderFormTest extends AppTestCase {
	/**
	 * Milliseconds each wait may take.
	 */
	private static final long WAIT = 10000;

	/**
	 * Sets the service's options (use_flat, use_stops, use_destination, destination_required, use_calc_order_cost),
	 * refreshes the caches as the start does and opens the form from the map with the given pickup.
	 */
	private NewOrderInfoActivity open(String phone, boolean[] options, String address, double lat, double lon) {
		Application app = RuntimeEnvironment.getApplication();
		// A null phone leaves the user signed out.
		if (phone != null)
			signIn("Анна", phone);
		String[] names = {"use_flat", "use_stops", "use_destination", "destination_required", "use_calc_order_cost"};
		// Options are given in the order of names, so options[0] is use_flat; the wait below reads
		// the app's getters in that same order.
		for (int i = 0; i < names.length; i++)
			mService.setOption(names[i], options[i]);
		// Both caches are refreshed as at start-up; the form needs crew services and groups, so
		// the wait also asks for both to be non-empty.
		OptionsCache.instance(app).refresh();
		CrewCache.instance(app).refresh();
		assertTrue(mHost.until(() -> {
			OptionsCache.Options o = OptionsCache.instance(app).getOptions();
			return o.isUseApartment() == options[0] && o.isUseStops() == options[1] && o.isUseDestination() == options[2]
					&& o.isDestinationRequired() == options[3] && o.isUseCostEsimation() == options[4]
					&& CrewCache.instance(app).getCrewServices().size() > 0 && CrewCache.instance(app).getCrewGroups().size() > 0;
		}, WAIT));
		// Overrides the integer resource map_source before the map screen is created.
		ShadowBuildResources.mIntegers.put(R.integer.map_source, 0);
		NewOrderMapActivity map = (NewOrderMapActivity) mHost.start(NewOrderMapActivity.class);
		// A null address opens the form with an empty pickup.
		NewOrderInfoActivity.createOrder(map, address, lat, lon);
		assertTrue(mHost.until(() -> mHost.top() instanceof NewOrderInfoActivity, WAIT));
		return (NewOrderInfoActivity) mHost.top();
	}

	/** The views of order part i (0 pickup, 1 stops, 2 destination, 3 time, 4 crew): 0 collapsed header, 2 body. */
	private static View part(NewOrderInfoActivity form, int i, int view) {
		ViewGroup parts = (ViewGroup) form.getOrderFragment().getView();
		// Single-child wrappers are unwrapped down to the container that holds the parts directly.
		while (parts.getChildCount() == 1)
			parts = (ViewGroup) parts.getChildAt(0);
		// Each part takes three children, header at 0 and body at 2: the destination body is child
		// 2*3+2 = 8 and the time header child 3*3+0 = 9.
		return parts.getChildAt(i * 3 + view);
	}

	/** The result SelectFromMapActivity returns for request 1 (pickup), 2 (destination) or 3 (stop). */
	private void pick(NewOrderInfoActivity form, int request, int stop, String address, double lat, double lon) {
		// stop_index only matters for request 3; the tests pass -1 for pickup and destination.
		Intent data = new Intent().putExtra("source", address).putExtra("latitude", lat).putExtra("longitude", lon).putExtra("stop_index", stop);
		// Calls the form's onActivityResult directly, without a map screen on the stack.
		shadowOf(form).callOnActivityResult(request, Activity.RESULT_OK, data);
	}

	private void addStop(NewOrderInfoActivity form) {
		// The stops body must already be expanded by clicking its header.
		part(form, 1, 2).findViewById(R.id.addStopoverButton).performClick();
	}

	private static EditText stop(NewOrderInfoActivity form, int i) {
		return (EditText) ((ViewGroup) part(form, 1, 2).findViewById(R.id.stopoverContainer)).getChildAt(i).findViewById(R.id.sourceEdit);
	}

	/** Opens the time picker from the time part, sets the given date and time, presses OK. */
	private Dialog pickTime(NewOrderInfoActivity form, GregorianCalendar when) {
		// Clicking the time header opens the picker; the latest dialog is taken to be that picker.
		part(form, 3, 0).performClick();
		mHost.step();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.getWindow().getDecorView();
		((DatePicker) view.findViewById(R.id.dateSpecifiedPicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		((TimePicker) view.findViewById(R.id.timeSpecifiedPicker)).setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		((TimePicker) view.findViewById(R.id.timeSpecifiedPicker)).setCurrentMinute(when.get(Calendar.MINUTE));
		view.findViewById(R.id.buttonOk).performClick();
		// After OK, the step lets the form either take the time or show its alert.
		mHost.step();
		return dialog;
	}

	private static String text(Activity activity, int id) {
		return Host.texts(activity.findViewById(id));
	}

	private JSONObject send(NewOrderInfoActivity form) throws Exception {
		// The id before commit: a larger one afterwards proves a new order was stored.
		int last = mService.lastOrderId();
		// Called as the commit button's handler, without a view.
		form.handleCommitNewOrder(null);
		assertTrue(mHost.until(() -> mHost.top() instanceof OrderInfoActivity, WAIT));
		int id = mService.lastOrderId();
		assertTrue(id > last);
		// OrderInfoActivity receives the new id as a decimal string in its order_id extra.
		assertEquals(String.valueOf(id), mHost.top().getIntent().getStringExtra("order_id"));
		return stored(id);
	}

	@Test
	public void sendsFilledOrder() throws Exception {
		// Flat, stops and destination on, destination not required, cost estimate on.
		NewOrderInfoActivity form = open("+7 (916) 800-00-01", new boolean[] {true, true, true, false, true}, "улица Ленина, 1", 55.70010, 37.49500);
		View from = part(form, 0, 2);
		((EditText) from.findViewById(R.id.entranceEdit)).setText("2");
		((EditText) from.findViewById(R.id.apartmentEdit)).setText("15");
		((EditText) from.findViewById(R.id.orderCommentEdit)).setText("У подъезда");

		// Each part's header is clicked to expand it before its body is used.
		part(form, 1, 0).performClick();
		addStop(form);
		// Request 3 with stop index 0 fills the stop row just added.
		pick(form, 3, 0, "Советская улица, 7", 55.70100, 37.49990);
		mHost.step();
		part(form, 2, 0).performClick();
		pick(form, 2, -1, "проспект Мира, 15", 55.70400, 37.50400);
		mHost.step();

		GregorianCalendar when = new GregorianCalendar();
		when.add(Calendar.DAY_OF_MONTH, 1);
		when.set(Calendar.HOUR_OF_DAY, 10);
		when.set(Calendar.MINUTE, 30);
		pickTime(form, when);
		// The time header shows day, month, year and then 10:30 for the chosen day.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(when.getTime()), Host.texts(part(form, 3, 0)));

		part(form, 4, 0).performClick();
		View crew = part(form, 4, 2);
		// Robolectric's TabHost keeps the tab views to itself: the tab is chosen as a click on it would
		((TabHost) crew.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		((ViewGroup) crew.findViewById(R.id.crewProperties)).getChildAt(0).performClick();

		// send both commits and waits for the order screen, so everything after reads the order as
		// the service stored it.
		JSONObject order = send(form);
		assertFalse(order.getBoolean("source_time_is_now"));
		// Only the prefix up to the minute is compared, so seconds after it do not matter.
		assertTrue(order.getString("source_time").startsWith(new SimpleDateFormat("yyyyMMddHHmm").format(when.getTime())));
		JSONArray addresses = order.getJSONArray("addresses");
		assertEquals(3, addresses.length());
		// The entrance and then the apartment are appended to the pickup address through their
		// format strings.
		assertEquals("улица Ленина, 1" + form.getString(R.string.addEntranceFormat, "2") + form.getString(R.string.addApartmentFormat, "15"),
				addresses.getJSONObject(0).getString("address"));
		assertEquals(55.70010, addresses.getJSONObject(0).getDouble("lat"), 1e-6);
		assertEquals("Советская улица, 7", addresses.getJSONObject(1).getString("address"));
		assertEquals(37.49990, addresses.getJSONObject(1).getDouble("lon"), 1e-6);
		assertEquals("проспект Мира, 15", addresses.getJSONObject(2).getString("address"));
		assertEquals(55.70400, addresses.getJSONObject(2).getDouble("lat"), 1e-6);
		// Tab 1 and its first property come out as group 2 and requirement 1 with the service's
		// crew data.
		assertEquals(2, order.getInt("crew_group"));
		assertEquals("[1]", order.getJSONArray("requirements").toString());
		assertEquals("У подъезда", order.getString("comment"));
	}

	@Test
	public void optionsHidePartsAndMissingAddressesGoAsPlaceholders() throws Exception {
		// Only stops are on, and there is no pickup.
		NewOrderInfoActivity form = open("+7 (916) 800-00-02", new boolean[] {false, true, false, false, false}, null, 0, 0);
		assertEquals(View.GONE, part(form, 0, 2).findViewById(R.id.apartmentEdit).getVisibility());
		// With use_destination off, the destination part shows no text at all, and without cost
		// estimation the estimate group is never added.
		assertEquals("", Host.texts(part(form, 2, 0)) + Host.texts(part(form, 2, 2)));
		assertNull(form.findViewById(R.id.costEstimationGroup));
		assertEquals(form.getString(R.string.stopoverTitle), Host.texts(part(form, 1, 0)));

		part(form, 1, 0).performClick();
		addStop(form);
		pick(form, 3, 0, "Садовая улица, 5", 55.69600, 37.49800);
		mHost.step();
		JSONArray addresses = send(form).getJSONArray("addresses");
		// Missing pickup and destination still go as entries with an empty address and no
		// coordinates, so the list always begins with the pickup and ends with the destination;
		// JSON writes 55.69600 as 55.696.
		assertEquals("[{\"address\":\"\"},{\"address\":\"Садовая улица, 5\",\"lat\":55.696,\"lon\":37.498},{\"address\":\"\"}]",
				addresses.toString());
	}

	@Test
	public void stopNeedsPreviousAddressAndPastTimeIsRefused() throws Exception {
		NewOrderInfoActivity form = open("+7 (916) 800-00-03", new boolean[] {true, true, true, false, false}, "улица Ленина, 3", 55.70010, 37.49700);
		part(form, 1, 0).performClick();
		addStop(form);
		// The second add is refused while the first stop is empty: the count stays 1 and the first
		// stop field gets the error.
		addStop(form);
		assertEquals(1, form.getOrderFragment().getOrder().getStopOver().getStops().size());
		// getError returns a CharSequence, so String.valueOf turns it into text for the
		// comparison.
		assertEquals(form.getString(R.string.errorNeedSetPreviousStop), String.valueOf(stop(form, 0).getError()));
		stop(form, 0).setText("Вокзал");
		addStop(form);
		assertEquals(2, form.getOrderFragment().getOrder().getStopOver().getStops().size());

		GregorianCalendar past = new GregorianCalendar();
		past.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday is refused: the picker stays open, an alert is shown on top of it and the
		// order time stays "now".
		Dialog picker = pickTime(form, past);
		assertTrue(picker.isShowing());
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert != picker && alert.isShowing());
		assertTrue(Host.texts(alert.getWindow().getDecorView()).contains(form.getString(R.string.errorInvalidDate)));
		OrderTime time = form.getOrderFragment().getOrder().getTime();
		assertTrue(time.isNow());
		assertEquals(form.getString(R.string.timeNow), Host.texts(part(form, 3, 0)));
	}

	@Test
	public void turningKeepsOneCostPanelAndTheDateAlert() throws Exception {
		NewOrderInfoActivity form = open("+7 (916) 800-00-06", new boolean[] {true, true, true, false, true}, "улица Ленина, 1", 55.70010, 37.49500);
		GregorianCalendar past = new GregorianCalendar();
		past.add(Calendar.DAY_OF_MONTH, -1);
		pickTime(form, past);
		// After the turn the cost container must hold one panel, not one per creation.
		Activity turned = mHost.rotate();
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.costEstimationContainer)).getChildCount());
		// reduce keeps the last dialog still showing, the one shown most recently.
		Dialog alert = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((first, second) -> second).get();
		assertTrue(Host.texts(alert.getWindow().getDecorView()).contains(form.getString(R.string.errorInvalidDate)));
	}

	@Test
	public void leavingBeforeTheEstimateArrives() throws Exception {
		// The form opens signed out; signing in through the settings afterwards is what leave and
		// comeBack make the form notice.
		NewOrderInfoActivity form = open(null, new boolean[] {true, true, true, false, true}, "улица Ленина, 1", 55.70010, 37.49500);
		signIn("Анна", "+7 (916) 800-00-07");
		// Back from signing in elsewhere; the service answers only once the form is closed
		synchronized (mService) {
			mHost.leave();
			mHost.comeBack();
			assertEquals(form.getString(R.string.estimateInProgress), text(form, R.id.infoFirstLine));
			form.finish();
			mHost.step();
		}
		// Once the monitor is released, a second lets the late answer arrive; the map must still
		// be on top.
		mHost.run(1000);
		assertTrue(mHost.top() instanceof NewOrderMapActivity);
	}

	@Test
	public void costEstimateTellsWhatIsMissingThenTheCost() throws Exception {
		NewOrderInfoActivity form = open("+7 (916) 800-00-04", new boolean[] {true, true, true, true, true}, null, 0, 0);
		// With neither pickup nor destination, the first line says there is no data and the second
		// asks for both.
		assertEquals(form.getString(R.string.estimatedNoData), text(form, R.id.infoFirstLine));
		assertEquals(form.getString(R.string.estimatedNeedFromAndToAddresses), text(form, R.id.infoSecondLine));
		pick(form, 2, -1, "улица Ленина, 5", 55.70010, 37.49900);
		// The second line changes as soon as the result is handled, before any step.
		assertEquals(form.getString(R.string.estimatedNeedFromAddress), text(form, R.id.infoSecondLine));
		mHost.step();
		part(form, 1, 0).performClick();
		addStop(form);
		// Request 1 sets the pickup; the empty stop added just before now keeps the estimate back.
		pick(form, 1, -1, "улица Ленина, 1", 55.70010, 37.49500);
		assertEquals(form.getString(R.string.estimatedNeedStopsAddresses), text(form, R.id.infoSecondLine));
		mHost.step();
		pick(form, 3, 0, "улица Ленина, 3", 55.70010, 37.49700);
		// With every address set the request goes out at once, so the first line shows it in
		// progress.
		assertEquals(form.getString(R.string.estimateInProgress), text(form, R.id.infoFirstLine));
		// the stand-in: 100 + 20 per km, here 0.25 km along one street
		String cost = form.getString(R.string.preliminarilyEstimatedCost, String.format(form.getString(R.string.currency_format), 105.0));
		assertTrue(mHost.until(() -> cost.equals(text(form, R.id.infoFirstLine)), WAIT));
		assertEquals(form.getString(R.string.preliminarilyEstimatedCostWarning), text(form, R.id.infoSecondLine));
	}

	@Test
	public void notSignedInSignsInFirstThenSends() throws Exception {
		// Reflection sets ApiWrapper's private static to the null resetStatics also gives it, just
		// before the flow that asks for an SMS code.
		Field smsTime = ApiWrapper.class.getDeclaredField("mLastSmsRequestTime");
		smsTime.setAccessible(true);
		smsTime.set(null, null);
		NewOrderInfoActivity form = open(null, new boolean[] {true, true, true, false, true}, "Советская улица, 2", 55.69800, 37.50010);
		assertEquals(form.getString(R.string.estimateNeedAuth), text(form, R.id.infoFirstLine));
		assertEquals(form.getString(R.string.estimateAuth), text(form, R.id.infoSecondLine));

		int last = mService.lastOrderId();
		form.handleCommitNewOrder(null);
		// Committing while signed out opens the sign-in screen instead of sending.
		assertTrue(mHost.until(() -> mHost.top() instanceof LoginActivity, WAIT));
		String phone = "+7 (916) 800-00-05";
		LoginActivity login = (LoginActivity) mHost.top();
		((EditText) login.findViewById(R.id.userNameEdit)).setText("Борис");
		((EditText) login.findViewById(R.id.phoneNumberEdit)).setText("9168000005");
		login.handleCommit(null);
		assertTrue(mHost.until(() -> mHost.top() instanceof ConfirmAuthenticationActivity, WAIT));
		ConfirmAuthenticationActivity confirm = (ConfirmAuthenticationActivity) mHost.top();
		((EditText) confirm.findViewById(R.id.codeEdit)).setText(mService.lastCode(phone));
		confirm.handleCommit(null);
		// Confirming the code goes straight on to sending the order, with no second commit.
		assertTrue(mHost.until(() -> mHost.top() instanceof OrderInfoActivity, WAIT));
		int id = mService.lastOrderId();
		assertTrue(id > last);
		assertEquals(String.valueOf(id), mHost.top().getIntent().getStringExtra("order_id"));
		JSONObject order = stored(id);
		assertEquals("79168000005", order.getString("phone"));
		assertEquals("Советская улица, 2", order.getJSONArray("addresses").getJSONObject(0).getString("address"));
	}
}
