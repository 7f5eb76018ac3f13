/*
 * Checks where the app goes when it starts, using the host and mService from AppTestCase. With
 * nobody signed in, with a stored token and no sign-in, or with no orders, it ends on the
 * new-order map. With one order, the splash opens that order's info. Orders are added to mService
 * before the screen starts. Screens are awaited with mHost.until and a time limit rather than a
 * fixed run. The last test checks StringUtils' Russian plural choice on its own.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.id1404.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SplashActivity;
import ru.zenrenix.tmtaxicaller.id1404.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class StartTest extends AppTestCase {
	/**
	 * Every test order gets the same point, so only phone and address tell them apart. The
	 * returned id is what the screens carry as order_id.
	 */
	private int order(String phone, String address) {
		return mService.addOrder(phone, address, 55.7001, 37.495);
	}

	@Test
	public void startWithNobodySignedInOpensTheNewOrderMap() {
		Activity splash = mHost.start(SplashActivity.class);
		ImageView image = (ImageView) splash.findViewById(R.id.splashImage);
		// The splash must show the splash320x480 picture, compared by the resource id it was
		// created from.
		assertEquals(R.drawable.splash320x480, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(mHost.until(() -> mHost.top() instanceof NewOrderMapActivity, 10000));
		// The splash finishes once it moves on, which is why back on the map closes the app
		// instead of returning to it.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backOnTheNewOrderMapClosesTheApp() {
		mHost.start(SplashActivity.class);
		assertTrue(mHost.until(() -> mHost.top() instanceof NewOrderMapActivity, 10000));
		mHost.top().onBackPressed();
		// A null top means no screen is left.
		assertTrue(mHost.until(() -> mHost.top() == null, 3000));
	}

	@Test
	public void leavingDuringTheSplashHoldsTheStartUntilComingBack() {
		mHost.start(SplashActivity.class);
		// While the app is away, 2500 ms pass and the splash stays on top. Only coming back lets
		// it go on to the map, and back then still closes everything.
		mHost.leave();
		mHost.run(2500);
		assertTrue(mHost.top() instanceof SplashActivity);
		mHost.comeBack();
		assertTrue(mHost.until(() -> mHost.top() instanceof NewOrderMapActivity, 10000));
		mHost.top().onBackPressed();
		assertTrue(mHost.until(() -> mHost.top() == null, 3000));
	}

	@Test
	public void startWithOneOrderOpensIt() {
		String phone = "+7 (916) 560-00-01";
		// The order id arrives as a string extra, hence the comparison with String.valueOf.
		signIn("Дарья", phone);
		int id = order(phone, "улица Ленина, 1");
		mHost.start(SplashActivity.class);
		assertTrue(mHost.until(() -> mHost.top() instanceof OrderInfoActivity, 10000));
		assertEquals(String.valueOf(id), mHost.top().getIntent().getStringExtra("order_id"));
	}

	@Test
	public void noOrdersGoToTheNewOrderMap() {
		signIn("Дарья", "+7 (916) 560-00-02");
		mHost.start(ExistingOrdersActivity.class);
		assertTrue(mHost.until(() -> mHost.top() instanceof NewOrderMapActivity, 10000));
	}

	@Test
	public void aRejectedTokenGoesToTheNewOrderMap() {
		// The token is stored directly, with no signIn behind it; the orders screen must still end
		// on the map.
		new SettingsProvider(RuntimeEnvironment.getApplication()).setAuthToken("old-token");
		mHost.start(ExistingOrdersActivity.class);
		assertTrue(mHost.until(() -> mHost.top() instanceof NewOrderMapActivity, 10000));
	}

	@Test
	public void threeOrdersAreListedAndATapOpensOne() {
		String phone = "+7 (916) 560-00-03";
		signIn("Дарья", phone);
		order(phone, "улица Ленина, 1");
		int second = order(phone, "Советская улица, 2");
		order(phone, "проспект Мира, 15");
		Activity screen = mHost.start(ExistingOrdersActivity.class);
		// For 3 the header uses 'заказа', the form getWordByCount picks for counts ending in 2 to
		// 4. The check is repeated until the list has arrived.
		assertTrue(mHost.until(() -> "У вас 3 текущих заказа".equals(Host.texts(screen.findViewById(R.id.existingOrdersInfo))), 10000));
		ListView list = (ListView) screen.findViewById(R.id.ordersListView);
		assertEquals(3, list.getAdapter().getCount());
		// Rows keep the order in which the orders were added, so row 1 is the second order and its
		// tap must open that order's id.
		assertEquals("Советская улица, 2", list.getAdapter().getItem(1).toString());
		// getView(1, null, list) builds the row directly, so the tap does not depend on the list
		// having laid out its children.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(mHost.until(() -> mHost.top() instanceof OrderInfoActivity, 10000));
		assertEquals(String.valueOf(second), mHost.top().getIntent().getStringExtra("order_id"));
	}

	@Test
	public void newOrderButtonUnderTheList() {
		String phone = "+7 (916) 560-00-04";
		signIn("Дарья", phone);
		order(phone, "Садовая улица, 5");
		order(phone, "Садовая улица, 8");
		Activity screen = mHost.start(ExistingOrdersActivity.class);
		assertTrue(mHost.until(() -> "У вас 2 текущих заказа".equals(Host.texts(screen.findViewById(R.id.existingOrdersInfo))), 10000));
		ViewGroup content = (ViewGroup) screen.findViewById(R.id.ordersListView).getParent();
		// The button is found as the sibling right after the list in the same parent, so the
		// layout must keep it there.
		View button = content.getChildAt(content.indexOfChild(screen.findViewById(R.id.ordersListView)) + 1);
		assertEquals("Новый заказ", Host.texts(button));
		button.performClick();
		assertTrue(mHost.until(() -> mHost.top() instanceof NewOrderMapActivity, 10000));
	}

	@Test
	public void russianPluralForms() {
		// Forms for 1, for 2 to 4 and for 5 or more. 12 takes the third form although it ends in
		// 2, 21 and 22 follow their last digit, and 0 takes the third form.
		String[] words = {"заказ", "заказа", "заказов"};
		assertEquals("заказ", StringUtils.getWordByCount(1, words));
		assertEquals("заказа", StringUtils.getWordByCount(4, words));
		assertEquals("заказов", StringUtils.getWordByCount(5, words));
		assertEquals("заказов", StringUtils.getWordByCount(12, words));
		assertEquals("заказ", StringUtils.getWordByCount(21, words));
		assertEquals("заказа", StringUtils.getWordByCount(22, words));
		assertEquals("заказов", StringUtils.getWordByCount(0, words));
	}
}
