/*
 * Polls one order on a main-thread Handler and reports each step through the PendingIntent that
 * the starter passed. onStartCommand stores the order id and the PendingIntent, then posts mPoll
 * once. The ApiWrapper.getOrder listener inside mPoll either stores the order in OrderList and
 * reposts itself, or answers with the close code and stops. mPolling keeps at most one poll chain
 * running, and onDestroy removes any repost still queued. The static close-for-error flag is set
 * on an API error and exposed through the static accessors.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;
import ru.zenrenix.tmtaxicaller.id1404.domain.OrderList;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;

/**
 * Polls the state of the order given in "id" while it is in process, puts each reply into
 * OrderList and answers through the "PendingIntent" extra: 0 fresh data, CLOSE_ACTIVTY_RESULT
 * close the screen.
 */
public class OrderInfoService extends Service {

	/**
	 * Milliseconds from one reply to the next request, because the repost is made only after a
	 * reply arrives.
	 */
	private static final long POLL_INTERVAL = 5000;
	private static final int RESULT_FRESH_DATA = 0;

	/**
	 * Static, so it outlives the service instance. onError sets it before sending the close code,
	 * so the receiver can read it when that code arrives.
	 */
	private static volatile boolean mCloseForError = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile String mOrderId;
	private volatile PendingIntent mPendingIntent;
	/**
	 * Prevents a second chain: a later start while polling only swaps the id and PendingIntent,
	 * which the running chain reads on its next pass.
	 */
	private volatile boolean mPolling = false;

	public static boolean isCloseForError() {
		return mCloseForError;
	}

	public static void setCloseForError(boolean value) {
		mCloseForError = value;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A later start replaces the followed order and its answer.
		mOrderId = intent.getStringExtra("id");
		mPendingIntent = intent.getParcelableExtra("PendingIntent");
		if (!mPolling) {
			mPolling = true;
			mHandler.post(mPoll);
		}
		// The system does not restart the service after its process is killed, so the caller must
		// start it again.
		return START_NOT_STICKY;
	}

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			ApiWrapper.getOrder(OrderInfoService.this, mOrderId, false, new ApiWrapper.GetOrderListener() {
				@Override
				public void onResult(Order order) {
					// A missing order, or one in the aborted state, closes the screen at once and
					// is never stored in OrderList.
					if (order == null || order.getState().getCode().equals(ApiConst.ABORTED_ORDER_STATE)) {
						answer(ActivityUtils.CLOSE_ACTIVTY_RESULT);
						stop();
						return;
					}
					OrderList.put(order);
					answer(RESULT_FRESH_DATA);
					// A finished order keeps its screen for the bill and the rating.
					if (order.getState().isInProcess()) {
						mHandler.postDelayed(mPoll, POLL_INTERVAL);
					} else {
						stop();
					}
				}

				@Override
				public boolean onError(int resultCode, JSONObject data) {
					mCloseForError = true;
					answer(ActivityUtils.CLOSE_ACTIVTY_RESULT);
					stop();
					// false: the error is still shown.
					return false;
				}
			});
		}
	};

	/**
	 * Sends the code as the PendingIntent's result code with no extra data. A cancelled
	 * PendingIntent is only logged, and polling still goes on or stops as the caller decided.
	 */
	private void answer(int code) {
		try {
			mPendingIntent.send(this, code, null);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing mPolling lets a later onStartCommand begin a new chain. stopSelf leads to
	 * onDestroy, which drops any repost still queued.
	 */
	private void stop() {
		mPolling = false;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mPoll);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
