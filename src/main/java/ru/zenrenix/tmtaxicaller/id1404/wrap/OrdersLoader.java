/*
 * Runs the existing-orders request and holds its outcome for the screen that asks for it. load
 * clears the finished flag and starts the request. finish stores the success flag and orders under
 * the lock and posts the waiting listener, if there is one, to the main thread. getResult either
 * runs the listener at once or leaves it for finish. Every field shared between the request's
 * thread and the callers is guarded by this.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.zenrenix.tmtaxicaller.id1404.domain.Order;

/**
 * Loads the signed-in user's orders at start, so the first existing-orders screen can use the
 * result. Without an auth token the load ends at once, unsuccessful.
 */
public class OrdersLoader
{
	public interface FinishLoad
	{
		void onFinish();
	}

	private static OrdersLoader mInstance;

	private final Context mContext;
	private boolean mFinished = false;
	private boolean mSuccessfull = false;
	private Order[] mOrders = null;
	private FinishLoad mFinishLoad = null;

	public static synchronized OrdersLoader instance(Context context)
	{
		if (mInstance == null)
			mInstance = new OrdersLoader(context.getApplicationContext());
		return mInstance;
	}

	private OrdersLoader(Context context)
	{
		mContext = context;
	}

	public void load()
	{
		synchronized (this)
		{
			// Only the flag is reset. The previous orders and success flag stay readable until
			// finish replaces them.
			mFinished = false;
		}
		if (new SettingsProvider(mContext).getAuthToken().length() == 0)
			finish(false, null);
		else
			ApiWrapper.getExistingOrders(mContext, new ApiWrapper.GetOrderListListener()
			{
				@Override
				public void onResult(Order[] orderList)
				{
					finish(true, orderList);
				}

				@Override
				public void onError()
				{
					finish(false, null);
				}
			});
	}

	private void finish(boolean successfull, Order[] orders)
	{
		final FinishLoad finishLoad;
		synchronized (this)
		{
			mSuccessfull = successfull;
			mOrders = orders;
			mFinished = true;
			finishLoad = mFinishLoad;
			// Cleared so each listener is called once. It is read and cleared inside the lock, so
			// getResult cannot store a listener that finish then misses.
			mFinishLoad = null;
		}
		// Posted, so the waiting screen has shown its dialog before onFinish runs.
		if (finishLoad != null)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					finishLoad.onFinish();
				}
			});
	}

	/**
	 * Returns true after calling onFinish when the load has ended. Otherwise keeps the listener
	 * for the end of the load and returns false.
	 */
	public boolean getResult(FinishLoad finishLoad)
	{
		synchronized (this)
		{
			if (!mFinished)
			{
				// Only one listener is kept, so a second call before the load ends replaces the
				// first, which is then never called.
				mFinishLoad = finishLoad;
				return false;
			}
		}
		// Called outside the lock, on the caller's own thread, unlike the posted call from finish.
		finishLoad.onFinish();
		return true;
	}

	public synchronized boolean isSuccessfull()
	{
		return mSuccessfull;
	}

	public synchronized Order[] getOrders()
	{
		// Null when the load failed or there was no token, so check isSuccessfull first.
		return mOrders;
	}
}
