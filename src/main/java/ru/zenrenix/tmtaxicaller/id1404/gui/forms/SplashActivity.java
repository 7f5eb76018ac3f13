/*
 * Shows a full-screen splash image chosen by display width, then opens ExistingOrdersActivity and
 * finishes once at least MAX_SPLASH_TIME ms have passed since onCreate. onCreate records the start
 * time. onResume posts a runnable that checks the elapsed time every WAIT_TIME ms. onPause removes
 * every pending callback, so the check runs only while the activity is resumed. The start time is
 * set only in onCreate, so time spent paused still counts toward the limit.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;

import java.util.Date;

import org.holoeverywhere.app.Activity;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.utils.TimeUtils;

public class SplashActivity extends Activity {
	private Date mStartTime;
	/**
	 * Minimum time the splash stays up, measured from the end of onCreate.
	 */
	private int MAX_SPLASH_TIME = 1500; // Millisecond.
	/**
	 * Polling step, so the handoff happens between 1500 and roughly 1600 ms after start.
	 */
	private int WAIT_TIME = 100; // Millisecond.
	private final Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		hideSystemUI();
		LoadSplashImage();
		// Recorded after the layout and image are loaded, so decoding time does not count toward
		// the splash duration.
		mStartTime = new Date();
	}

	private void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later the bars are dimmed and navigation hidden. Jelly Bean adds
			// fullscreen and layout flags so content also lays out behind the hidden bars.
			int visibilty = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				visibilty |= View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}
			getWindow().getDecorView().setSystemUiVisibility(visibilty);
		}
	}

	private int getDisplayWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	private void LoadSplashImage() {
		int splashId;
		int width = getDisplayWidth();
		// Picks the largest image whose width fits the screen width. A width of 800 gets 720x1280,
		// and anything under 320 gets 240x320.
		if (width >= 1080) {
			splashId = R.drawable.splash1080x1920;
		} else {
			if (width >= 720) {
				splashId = R.drawable.splash720x1280;
			} else {
				if (width >= 540) {
					splashId = R.drawable.splash540x960;
				} else {
					if (width >= 480) {
						splashId = R.drawable.splash480x800;
					} else {
						if (width >= 320) {
							splashId = R.drawable.splash320x480;
						} else {
							splashId = R.drawable.splash240x320;
						}
					}
				}
			}
		}
		ImageView splash = (ImageView) findViewById(R.id.splashImage);

		splash.setImageDrawable(getResources().getDrawable(splashId));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TimeUtils.initTools(this);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Date current = new Date();
				// With 1450 ms elapsed the runnable reposts itself, and the next check at about
				// 1550 ms launches the main screen.
				long milliseconds = current.getTime() - mStartTime.getTime();
				if (milliseconds >= MAX_SPLASH_TIME) {
					Intent mainIntent = new Intent(SplashActivity.this,
							ExistingOrdersActivity.class);
					// Set before startActivity so the flag is already in place when the target
					// activity is created.
					ExistingOrdersActivity.setFirstCall(true);
					SplashActivity.this.startActivity(mainIntent);
					// Finishing removes the splash from the back stack, so Back does not return to
					// it.
					SplashActivity.this.finish();
				} else {
					mHandler.postDelayed(this, WAIT_TIME);
				}
			}
		}, WAIT_TIME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The polling starts again in onResume.
		mHandler.removeCallbacksAndMessages(null);
	}
}
