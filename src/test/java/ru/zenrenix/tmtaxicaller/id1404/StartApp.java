/*
 * Drives the app from its launcher intent on a Host, then replays the start.script steps one at a
 * time. start() splits each step into words. act() carries it out, either on the screen on top or
 * on mService's last order. After each step the host runs 1500 ms and prints the top screen. The
 * map and geocoding overrides go into ShadowBuildResources before host.start, so the first screen
 * already reads them. Views and menu items are found by resource name through id() and view().
 */
package ru.zenrenix.tmtaxicaller.id1404;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.lang.reflect.Field;

import org.holoeverywhere.widget.AutoCompleteTextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SplashActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

/**
 * The start (README): the app from its launcher activity on the host, against the stand-ins, each
 * screen printed as it opens ("the app has closed" once none is left). It ends by itself after
 * -Dstart.seconds (default 10). -Dstart.map=0 and -Dstart.geocoding=1 run it as a build with the
 * other map or address source. -Dstart.script takes a person's actions, separated by ';' (ids by
 * name): type ID TEXT, click ID, item ID N (a list row), pick ID N (the N-th address offered under a field),
 * menu ID|N (an item of the screen's menu), button N (of the dialog shown: -1 yes, -2 no), back,
 * longtap X Y (on the map, in pixels), restart (the earlier screens ended, the app started again from
 * its launcher, its settings kept),
 * rotate (the device turned), away SECONDS (the user leaves the app for that long, then comes back),
 * code ID (types the SMS code the service sent), wait SECONDS, and a dispatcher's actions on the
 * last order: assign LAT LON, move LAT LON, at_place, inside, finish SUM SECONDS KM.
 */
public class StartApp extends AppTestCase {
	/**
	 * The launcher intent of the first start, kept for the restart action. act() is only reached
	 * after it is set.
	 */
	private Intent mLauncher;

	@Test
	public void start() throws Exception {
		Host host = new Host(true);
		// Integer.getInteger gives null when the property is absent or not a number, which leaves
		// the build's own value in place.
		if (Integer.getInteger("start.geocoding") != null)
			ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, Integer.getInteger("start.geocoding"));
		if (Integer.getInteger("start.map") != null)
			ShadowBuildResources.mIntegers.put(R.integer.map_source, Integer.getInteger("start.map"));
		// ACTION_MAIN with CATEGORY_LAUNCHER is what a launcher sends; here it is addressed to
		// SplashActivity by class name.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("ru.zenrenix.tmtaxicaller.id1404", SplashActivity.class.getName());
		host.start(launcher);
		host.run(3000);
		mLauncher = launcher;
		// A missing or empty script splits to one empty step, which the isEmpty check skips. So do
		// the empty pieces made by ';;' or a leading ';'.
		for (String step : System.getProperty("start.script", "").split(";")) {
			// Splits into at most three words: the action, its first argument and the rest left
			// whole. For example, 'type address Ленина 1' keeps 'Ленина 1' as the text. Actions
			// with two numbers split the third word again themselves.
			String[] words = step.trim().split(" +", 3);
			if (words[0].isEmpty())
				continue;
			System.out.println(">> " + step.trim());
			act(host, words);
			host.run(1500);
			host.printTop();
		}
		// This runs after the script, so the time spent on the steps comes on top of it.
		host.run(Long.getLong("start.seconds", 10) * 1000);
	}

	/**
	 * The screen and the last order id are read before the switch. An action that opens a new
	 * screen therefore acts on the one that was on top when it began. A missing argument ends in
	 * an ArrayIndexOutOfBoundsException or a NumberFormatException, and an unknown action throws
	 * IllegalArgumentException; either one stops the run.
	 */
	private void act(Host host, String[] words) throws Exception {
		Activity activity = host.top();
		int order = mService.lastOrderId();
		switch (words[0]) {
			case "type":
				((TextView) view(activity, words[1])).setText(words.length > 2 ? words[2] : "");
				break;
			case "click":
				view(activity, words[1]).performClick();
				break;
			case "item":
				AdapterView<?> list = (AdapterView<?>) view(activity, words[1]);
				int position = Integer.parseInt(words[2]);
				// AdapterView.performItemClick still calls the listener with the position and id
				// when getChildAt gives null for a row that is not laid out.
				list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
				break;
			case "pick":
				AutoCompleteTextView edit = (AutoCompleteTextView) view(activity, words[1]);
				StringBuilder offered = new StringBuilder();
				// The offered rows are printed first so the person can see which N to give; with
				// no adapter only the label is printed.
				for (int i = 0; edit.getAdapter() != null && i < edit.getAdapter().getCount(); i++)
					offered.append(i > 0 ? " | " : "").append(edit.getAdapter().getItem(i));
				System.out.println("-- offered: " + offered);
				// setListSelection marks row N, and performCompletion puts that row into the field
				// as a tap on it would.
				edit.setListSelection(Integer.parseInt(words[2]));
				edit.performCompletion();
				break;
			case "menu":
				// mMenu is read by reflection from TaxiCallerActivity. Field.get throws
				// IllegalArgumentException if the top screen is not of that class or a subclass.
				Field field = TaxiCallerActivity.class.getDeclaredField("mMenu");
				field.setAccessible(true);
				Menu menu = (Menu) field.get(activity);
				// A plain number is taken as the menu's N-th item and turned into its id; any
				// other word is looked up as an id name.
				if (words[1].matches("\\d+"))
					menu.performIdentifierAction(menu.getItem(Integer.parseInt(words[1])).getItemId(), 0);
				else
					menu.performIdentifierAction(id(words[1]), 0);
				break;
			case "button":
				// getButton is found on the dialog's runtime class, so the latest dialog needs a
				// public getButton(int), as AlertDialog has. Here -1 and -2 are
				// DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
				Dialog dialog = ShadowDialog.getLatestDialog();
				((View) dialog.getClass().getMethod("getButton", int.class).invoke(dialog, Integer.parseInt(words[1]))).performClick();
				break;
			case "longtap":
				// The map is the view of the fragment in R.id.content, so the top screen must be a
				// FragmentActivity.
				View map = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content).getView();
				// words[1] is X and the third word holds Y. For 'longtap 120 340', x is 120 and y
				// is 340.
				String[] at = words[2].split(" ");
				// The screen shows the map before a person touches it
				map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
				long now = SystemClock.uptimeMillis();
				float x = Float.parseFloat(words[1]), y = Float.parseFloat(at[0]);
				// DOWN and UP share one down time and one point, with the host run for 1000 ms
				// between them. The touch is therefore a press held in place rather than a tap or
				// a drag.
				map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				host.run(1000);
				map.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
				break;
			case "restart":
				// All screens are ended before statics are reset and the launcher intent is
				// started again, so the new start sees none of the old screens.
				host.endAll();
				resetStatics();
				host.start(mLauncher);
				break;
			case "rotate":
				host.rotate();
				break;
			case "away":
				host.leave();
				host.run(Long.parseLong(words[1]) * 1000);
				host.comeBack();
				break;
			case "back":
				activity.onBackPressed();
				break;
			case "code":
				// The code is looked up by the phone number the app has stored in its settings.
				String phone = new SettingsProvider(RuntimeEnvironment.getApplication()).getPhoneNumber();
				((TextView) view(activity, words[1])).setText(mService.lastCode(phone));
				break;
			case "wait":
				host.run(Long.parseLong(words[1]) * 1000);
				break;
			case "assign":
			case "move":
				// assign and move share the parsing: words[1] is the latitude and the third word
				// gives the longitude. For example, 'move 55.70 37.50' applies to the order read
				// before the switch.
				String[] point = words[2].split(" ");
				double lat = Double.parseDouble(words[1]), lon = Double.parseDouble(point[0]);
				if (words[0].equals("assign"))
					mService.assign(order, lat, lon);
				else
					mService.move(order, lat, lon);
				break;
			case "at_place":
				mService.atPlace(order);
				break;
			case "inside":
				mService.inside(order);
				break;
			case "finish":
				String[] rest = words[2].split(" ");
				// For 'finish 180.5 3725 7', 180.5 is the sum, 3725 the seconds and 7 the km;
				// seconds and km must be whole numbers.
				mService.finish(order, Double.parseDouble(words[1]), Integer.parseInt(rest[0]), Integer.parseInt(rest[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown action: " + words[0]);
		}
	}

	/**
	 * getIdentifier gives 0 for an unknown name, which view() then turns into an error naming the
	 * screen.
	 */
	private static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "ru.zenrenix.tmtaxicaller.id1404");
	}

	/**
	 * Fails with the name and the screen's class instead of returning null, so a wrong id in the
	 * script stops at its own step.
	 */
	private static View view(Activity activity, String name) {
		View view = activity.findViewById(id(name));
		if (view == null)
			throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
		return view;
	}
}
