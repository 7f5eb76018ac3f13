/*
 * Does by hand what Android would do for the app's activities and services, since Robolectric only
 * records the intents the app starts. Host keeps its own back stack of ActivityControllers. step()
 * moves the main looper up to wall-clock time, drains the started services and activities,
 * launches them and closes finished screens, repeating until nothing changes. Activities started
 * for a result are remembered in mForResult, so a finishing one hands its result to the screen
 * below it. Intents that name no class of the app are collected for tests, and with printing on,
 * each screen, toast and dialog is written to standard output.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part that Android does for the app: it creates each activity the app starts from the app's
 * own intent, hands results back to the caller, starts the services the app starts and runs the main
 * looper. It prints each screen as it opens when asked to.
 */
public class Host {
	/**
	 * Back stack, bottom first; its last entry is the screen top() returns.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	/**
	 * Maps each activity started for a result to its caller's request intent; the entry is
	 * consumed when that activity closes and is carried over to the new object by rotate.
	 */
	private final Map<Activity, Intent> mForResult = new HashMap<>();
	private final List<Intent> mOtherIntents = new ArrayList<>();
	private final List<Service> mServices = new ArrayList<>();
	private final boolean mPrint;
	/**
	 * Toasts and the dialog that already existed when this Host was made, so report prints only
	 * later ones.
	 */
	private int mToasts = ShadowToast.shownToastCount();
	private Dialog mDialog = ShadowDialog.getLatestDialog();
	/**
	 * Looper time already caught up to; step idles the looper for the gap since this moment.
	 */
	private long mLastStep = System.currentTimeMillis();

	public Host(boolean print) {
		mPrint = print;
	}

	/** HoloEverywhere's LayoutInflater reads these packages, which the sandbox defines once a class of each loaded. */
	public static void loadPackages() throws ClassNotFoundException {
		// Class.forName on one class of each package makes the sandbox define that package before
		// any layout is inflated.
		for (String name : new String[] {"android.webkit.WebView", "android.view.View", "android.widget.TextView",
				"android.support.v4.view.ViewPager", "org.holoeverywhere.widget.TextView"})
			Class.forName(name);
	}

	public Activity start(Intent intent) {
		launch(intent);
		// The step runs what the new screen starts or posts, so the screen returned can differ
		// from the one launched if it started another or finished.
		step();
		return top();
	}

	public Activity start(Class<? extends Activity> activityClass) {
		return start(new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	public Activity top() {
		// Null once every screen has closed.
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> activityClass) {
		// Null when the top screen is of another class or the stack is empty.
		return activityClass.isInstance(top()) ? (T) top() : null;
	}

	/** Intents that no activity of the app answers (dial, browser, mail), in the order they were sent. */
	public List<Intent> otherIntents() {
		return mOtherIntents;
	}

	public List<Service> services() {
		return mServices;
	}

	/** Runs the app until the condition holds; false when the time ran out. */
	public boolean until(BooleanSupplier condition, long millis) {
		// The condition is checked only after a step, so at least one step runs even for millis 0.
		// Each round is a step, a check, a time check and a 20 ms sleep, so 10000 ms allows
		// roughly 500 rounds plus the time the steps take.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as if the time had run out.
				return false;
			}
		}
	}

	public void run(long millis) {
		// The condition is never true, so this steps until the time is up and discards the result.
		until(() -> false, millis);
	}

	/** Runs what the main looper holds, its clock kept up with the real one (the app mixes both). */
	public void step() {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// Delayed messages the app posted fall due as in real time: a step 300 ms after the last
		// runs messages posted with up to 300 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - mLastStep));
		mLastStep = now;
		// At most 50 rounds per step, so an app that keeps starting things cannot keep the step
		// from returning.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The sandbox hands the latest start first: they are run in the order the app made them.
			List<Intent> services = new ArrayList<>(), activities = new ArrayList<>();
			// Prepending reverses the newest-first order in which the sandbox hands them back.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
				services.add(0, intent);
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;)
				activities.add(0, intent);
			services.forEach(this::startService);
			activities.forEach(this::launch);
			// Stops once a round closed no screen and started nothing; a screen that closed may
			// have posted or started more work, so the loop goes round again.
			if (!closeFinished() && services.isEmpty() && activities.isEmpty())
				break;
		}
		report();
	}

	private void launch(Intent intent) {
		Class<? extends Activity> activityClass = activityClass(intent);
		if (activityClass == null) {
			// An intent without a component, or one whose class is not found, is treated as going
			// to another app and only recorded.
			mOtherIntents.add(intent);
			if (mPrint)
				System.out.println("-- intent for another app: " + intent);
			return;
		}
		Activity caller = top();
		// The caller is paused before the new screen is built and stopped only after it is set up,
		// the order Android uses; a finishing caller is skipped because closeFinished pauses and
		// stops it.
		if (caller != null && !caller.isFinishing())
			mStack.get(mStack.size() - 1).pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
		mStack.add(controller);
		// filterEquals compares action, data, type, class and categories but not extras; on a
		// match the caller's pending request is consumed, so the result goes back to exactly that
		// request.
		if (caller != null && shadowOf(caller).peekNextStartedActivityForResult() != null
				&& shadowOf(caller).peekNextStartedActivityForResult().intent.filterEquals(intent))
			mForResult.put(controller.get(), shadowOf(caller).getNextStartedActivityForResult().intent);
		// setup runs the new activity through create, start and resume and makes it visible.
		controller.setup();
		if (caller != null && !caller.isFinishing())
			mStack.get(mStack.size() - 2).stop();
		print(controller.get());
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		if (intent.getComponent() == null)
			return null;
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private boolean closeFinished() {
		// Scans from the top down and closes only the first finishing screen it finds per call;
		// step keeps calling until none is left.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			if (!mStack.get(i).get().isFinishing())
				continue;
			// Only the top screen is running, so only it is paused; every closed screen is stopped
			// before it is destroyed.
			boolean wasTop = i == mStack.size() - 1;
			if (wasTop)
				mStack.get(i).pause();
			mStack.get(i).stop();
			// A caller that finishes on its result is not resumed: it is closed in turn, down the chain.
			do {
				ActivityController<? extends Activity> controller = mStack.remove(i);
				Activity activity = controller.get();
				Intent request = mForResult.remove(activity);
				Activity caller = i > 0 ? mStack.get(i - 1).get() : null;
				if (request != null && caller != null)
					shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				controller.destroy();
			} while (wasTop && --i >= 0 && mStack.get(i).get().isFinishing());
			if (wasTop) {
				// When every screen has closed, i ends at -1 and print reports that the app has
				// closed.
				if (i >= 0)
					mStack.get(i).restart().resume();
				print(top());
			}
			return true;
		}
		return false;
	}

	/** The user leaves the app (Home): the screen on top is paused and stopped. */
	public void leave() {
		// Expects at least one screen on the stack.
		mStack.get(mStack.size() - 1).pause().stop();
	}

	/** The user comes back to the app left with leave(). */
	public void comeBack() {
		mStack.get(mStack.size() - 1).restart().resume();
		// The step runs whatever the resumed screen posts or starts.
		step();
	}

	/** The device turns: Android makes the screen on top again from its saved state. */
	public Activity rotate() {
		ActivityController<? extends Activity> controller = mStack.get(mStack.size() - 1);
		// recreate replaces the activity object, so the pending request is moved from the old
		// object to the new one; without that, the result would not reach the caller.
		Intent request = mForResult.remove(controller.get());
		controller.recreate();
		if (request != null)
			mForResult.put(controller.get(), request);
		step();
		print(top());
		return top();
	}

	/** Ends every screen, as when the app's process ends. */
	public void endAll() {
		// Only the top screen is running; the ones below were stopped when it was launched.
		if (!mStack.isEmpty())
			mStack.get(mStack.size() - 1).pause().stop();
		// Destroys from the top down without handing any results back or resuming anything.
		for (int i = mStack.size() - 1; i >= 0; i--)
			mStack.remove(i).destroy();
		mForResult.clear();
	}

	private void startService(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// The start id is the number of services started so far plus one, so the first is 1
			// and the second 2; each start builds a new instance, even for a class already
			// running.
			Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, mServices.size() + 1).get();
			mServices.add(service);
		} catch (ClassNotFoundException e) {
			// Unlike an activity, a service class that is not found is an error.
			throw new IllegalStateException(e);
		}
	}

	private void report() {
		if (!mPrint)
			return;
		// One line for each toast shown since the last report; mToasts catches up with the shown
		// count.
		for (; mToasts < ShadowToast.shownToastCount(); mToasts++)
			System.out.println("-- message: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog is printed once, when it is newer than the last one printed and is showing.
		if (dialog != null && dialog != mDialog && dialog.isShowing()) {
			mDialog = dialog;
			System.out.println("-- dialog: " + texts(dialog.getWindow().getDecorView()));
		}
	}

	public void printTop() {
		print(top());
	}

	private void print(Activity activity) {
		// A null activity means the stack is empty.
		if (mPrint && activity == null)
			System.out.println("== the app has closed");
		else if (mPrint)
			System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\": "
					+ texts(activity.getWindow().getDecorView()));
	}

	/** The texts shown in a view tree, an empty edit field by its hint. */
	public static String texts(View view) {
		StringBuilder result = new StringBuilder();
		collect(view, result);
		return result.toString();
	}

	private static void collect(View view, StringBuilder result) {
		// A view that is not visible is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText shows its hint; any other TextView shows its text, and texts are
			// joined with " | ", as in "Title | Name (required)".
			CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0)
				result.append(result.length() > 0 ? " | " : "").append(shown);
			// The error follows the field's own text without a separator.
			if (text.getError() != null)
				result.append(" (").append(text.getError()).append(")");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), result);
	}
}
