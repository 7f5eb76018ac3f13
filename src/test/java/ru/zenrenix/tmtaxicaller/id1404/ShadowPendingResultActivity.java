/*
 * Shadows Activity.createPendingResult with a broadcast round trip. Each call registers a receiver
 * for an action unique to the activity and the request code, then returns a broadcast
 * PendingIntent for that action. When the intent is sent, the receiver calls the activity's
 * onActivityResult with the request code, the broadcast's result code and the delivered intent.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The host's pending results: the sandbox gives no createPendingResult, so its results reach onActivityResult here. */
@Implements(Activity.class)
public class ShadowPendingResultActivity extends ShadowActivity {
	@Implementation
	protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
		// The real activity is read from the shadow's realActivity field.
		final Activity activity = ReflectionHelpers.getField(this, "realActivity");
		// Identity hash plus request code keeps actions apart, e.g. "result.<hash>.3" for request
		// 3, so two activities or two requests of one activity do not receive each other's
		// results.
		String action = "result." + System.identityHashCode(activity) + "." + requestCode;
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult", ClassParameter.from(int.class, requestCode),
						ClassParameter.from(int.class, getResultCode()), ClassParameter.from(Intent.class, intent));
			}
		}, new IntentFilter(action));
		// The request code and action match the filter registered above, so sending this intent
		// reaches that receiver.
		return PendingIntent.getBroadcast(activity, requestCode, new Intent(action), 0);
	}
}
