/*
 * Sends the app's requests to its HTTPS service and to an external geocoder, each on a shared
 * background thread pool. Every public static method builds a URL from a template and wraps it in
 * an ApiTask subclass chosen by HTTP method and target, then calls execute. For the app's own
 * service the template takes the host and port, which are read once from string resources or set
 * by testInit. The task then runs onPreExecute, doInBackground and onPostExecute in that order on
 * a pool thread, and can show a spinner dialog on the UI thread while it works. The listener
 * receives an API code plus the parsed JSON, or NETWORK_ERROR with null on failure.
 */
package ru.zenrenix.tmtaxicaller.id1404.api;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;

public class ApiCaller {
	/**
	 * Receives the outcome of each request. onResult is invoked from the pool thread, not the UI
	 * thread, so implementations that touch views must post back themselves. apiCode is the
	 * response's integer code field, or NETWORK_ERROR when data is null or lacks that field.
	 */
	public interface ResultListener {
		void onResult(int apiCode, JSONObject data);
	}
	
	public interface XmlResultListener {
		void onResult(Document data);
	}
	
	/**
	 * Cached after the first lookup and shared by all calls; testInit can replace both at any
	 * time.
	 */
	private static String serviceAddress = null;
	private static String servicePort = null;
	
	public static void startAuth(Context context, String userName, String phoneNumber, ResultListener resultListener) {
		ApiTask authTask = new HttpGetApiTask(context, resultListener, true);
		authTask.execute(String.format(START_AUTH_URI, getServiceAddress(context), getServicePort(context), ApiConst.USER_NAME_PARAM, userName, ApiConst.PHONE_PARAM, phoneNumber));
	}
	
	public static void finishAuth(Context context, String phoneNumber, String code, ResultListener resultListener) {
		ApiTask authTask = new HttpGetApiTask(context, resultListener, true);
		authTask.execute(String.format(FINISH_AUTH_URI, getServiceAddress(context), getServicePort(context), ApiConst.PHONE_PARAM, phoneNumber, ApiConst.CODE_PARAM, code));
	}

	public static void checkAuth(Context context, String authToken, ResultListener resultListener) {
		// Only the token identifies the user here; the URL carries no query string.
		ApiTask authTask = new HttpGetApiTask(context, resultListener, true, authToken);
		authTask.execute(String.format(CHECK_AUTH_URI, getServiceAddress(context), getServicePort(context)));
	}

	public static void getCrewGroups(Context context, ResultListener resultListener) {
		// Catalogue lookups run without a dialog and without a token.
		ApiTask getCrewGroupsTask = new HttpGetApiTask(context, resultListener, false);
		getCrewGroupsTask.execute(String.format(GET_CREW_GROUPS_URI, getServiceAddress(context), getServicePort(context)));
	}

	public static void getCrewServices(Context context, ResultListener resultListener) {
		ApiTask getCrewServicesTask = new HttpGetApiTask(context, resultListener, false);
		getCrewServicesTask.execute(String.format(GET_CREW_SERVICES_URI, getServiceAddress(context), getServicePort(context)));
	}
	
	public static void createOrder(Context context, String authToken, JSONObject order, ResultListener resultListener) {
		// POST calls send the JSONObject as the request body with the token alongside; the URL
		// itself has no query.
		ApiTask createOrderTask = new HttpPostApiTask(context, resultListener, true, authToken, order);
		createOrderTask.execute(String.format(CREATE_ORDER_URI, getServiceAddress(context), getServicePort(context)));		
	}
	
	public static void estimateCost(Context context, String authToken, JSONObject order, ResultListener resultListener) {
		ApiTask estimateCostTask = new HttpPostApiTask(context, resultListener, true, authToken, order);
		estimateCostTask.execute(String.format(ESTIMATE_COST_URI, getServiceAddress(context), getServicePort(context)));		
	}

	public static void getExistiongOrders(Context context, String authToken, ResultListener resultListener) {
		ApiTask getExistingOrdersTask = new HttpGetApiTask(context, resultListener, false, authToken);
		getExistingOrdersTask.execute(String.format(GET_EXSISTING_ORDERS_URI, getServiceAddress(context), getServicePort(context)));
	}

	/**
	 * The caller picks needProgress; the order id goes into the query as order_id=<orderId>.
	 */
	public static void getOrder(Context context, String orderId, String authToken, boolean needProgress, ResultListener resultListener) {
		ApiTask getOrderTask = new HttpGetApiTask(context, resultListener, needProgress, authToken);
		getOrderTask.execute(String.format(GET_ORDER_URI, getServiceAddress(context), getServicePort(context), ApiConst.ORDER_ID_PARAM, orderId));
	}

	public static void sendFeedback(Context context, String authToken, JSONObject rateData, ResultListener resultListener) {
		ApiTask sendFeedbackTask = new HttpPostApiTask(context, resultListener, true, authToken, rateData);
		sendFeedbackTask.execute(String.format(FEEDBACK_URI, getServiceAddress(context), getServicePort(context)));
	}

	public static void getOfficeInfo(Context context, boolean needProgress, ResultListener resultListener) {
		ApiTask getOfficeInfoTask = new HttpGetApiTask(context, resultListener, needProgress);
		getOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServiceAddress(context), getServicePort(context)));
	}

	public static void getNewsVersion(Context context, boolean needProgress, ResultListener resultListener) {
		ApiTask getNewsVersionTask = new HttpGetApiTask(context, resultListener, needProgress);
		getNewsVersionTask.execute(String.format(GET_NEWS_VESRION_URI, getServiceAddress(context), getServicePort(context)));
	}

	public static void getNews(Context context, boolean needProgress, ResultListener resultListener) {
		ApiTask getNewsTask = new HttpGetApiTask(context, resultListener, needProgress);
		getNewsTask.execute(String.format(GET_NEWS_URI, getServiceAddress(context), getServicePort(context)));
	}
	
	public static void rejectOrder(Context context, String authToken, JSONObject orderData, ResultListener resultListener) {
		ApiTask rejectOrderTask = new HttpPostApiTask(context, resultListener, true, authToken, orderData);
		rejectOrderTask.execute(String.format(REJECT_ORDER_URI, getServiceAddress(context), getServicePort(context)));
	}
	
	/**
	 * Queries the external geocoder for free text near a point. searchData is URL-encoded as
	 * UTF-8, the only step here that can throw, and Locale.ENGLISH keeps a dot as the decimal
	 * separator. Longitude comes before latitude in ll and spn, and %% yields a literal %2C, the
	 * encoded comma. For centre lat 55.75 and lon 37.5 the query holds ll=37.500000%2C55.750000.
	 */
	public static void getReverseGeoCode(Context context, String searchData, double latitudeCenter, double longitudeCenter, double latitudeOffset, double longitudeOffset, ResultListener resultListener) throws UnsupportedEncodingException {
		HttpExternalGetApiTask geoCodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geoCodeTask.execute(String.format(Locale.ENGLISH, REVERSE_GEO_CODE_URI, URLEncoder.encode(searchData, "UTF-8"), longitudeCenter, latitudeCenter, longitudeOffset, latitudeOffset));
	}
	
	/**
	 * Looks up what lies at one coordinate, again longitude first: lat 55.75 and lon 37.5 give
	 * geocode=37.500000%2C55.750000. No dialog is shown.
	 */
	public static void getForwardGeoCode(Context context, double latitude, double longitude, ResultListener resultListener) {
		HttpExternalGetApiTask geoCodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geoCodeTask.execute(String.format(Locale.ENGLISH, FORWARD_GEO_CODE_URI, longitude, latitude));
	}
	
	public static void getServerTime(Context context, ResultListener resultListener) {
		ApiTask getServerTimeTask = new HttpGetApiTask(context, resultListener, false);
		getServerTimeTask.execute(String.format(GET_SERVER_TIME_URI, getServiceAddress(context), getServicePort(context)));
	}

	public static void getOptions(Context context, ResultListener resultListener) {
		ApiTask getOptionsTask = new HttpGetApiTask(context, resultListener, false);
		getOptionsTask.execute(String.format(GET_OPTIONS_URI, getServiceAddress(context), getServicePort(context)));
	}

	/**
	 * Reads the resource only while the cached value is null, so a null stored by testInit makes
	 * the next call fall back to the resource.
	 */
	private static String getServiceAddress(Context context) {
		if(serviceAddress == null) {
			serviceAddress = context.getString(R.string.service_address);
		}
			
		return serviceAddress;
	}

	private static String getServicePort(Context context) {
		if(servicePort == null) {
			servicePort = context.getString(R.string.service_port);
		}

		return servicePort;
	}

	/**
	 * Base for a single request: one instance per call, run once on the shared pool. Subclasses
	 * supply internalDoInBackground, while this class handles the dialog, exception capture and
	 * code extraction.
	 */
	abstract static class ApiTask implements Runnable {
		protected Context mContext;
		/**
		 * Non-null only when the context is a holoeverywhere Activity; without it no dialog is
		 * shown, because showing one needs runOnUiThread.
		 */
		protected Activity mActivity = null;
		/**
		 * Stays null unless a constructor taking a token supplied one.
		 */
		protected String mAuthToken = null;
		protected ResultListener mResultListener;
		protected ProgressDialog mProgressDialog;
		protected Boolean mNeedProgress;
		
		// Shared by all tasks, created lazily on first use
		private static ExecutorService mExecutorService = null;

		public ApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
			mContext = context;
			
			if(mContext instanceof Activity) {
				mActivity = (Activity)mContext;
			}
			
			mResultListener = resultListener;
			
			mNeedProgress = needProgress;
			
			// A cached pool creates threads as needed, so requests run concurrently instead of
			// queueing behind each other.
			if (mExecutorService == null) {
			    synchronized (getClass()) {
			        if(mExecutorService == null) {
			        	mExecutorService = Executors.newCachedThreadPool();
			        }
			    }
			}
		}
		
		public ApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
			this(context, resultListener, needProgress);
			
			mAuthToken = authToken;
		}

		/**
		 * Runs on the pool thread, so the dialog is built inside runOnUiThread, and
		 * mProgressDialog is assigned only when the UI thread gets to it, after this method has
		 * returned.
		 */
		protected void onPreExecute() {
			if(mNeedProgress && mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setMessage(mContext.getString(R.string.waitMessage));
		
						mProgressDialog.show();
					}
				});
			}
		}

		/**
		 * Every checked failure from the subclass is printed and turned into null, so the listener
		 * is still called, and getApiCode then reports NETWORK_ERROR.
		 */
		protected JSONObject doInBackground(String param) {
			try {
				return internalDoInBackground(param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}		
		
		protected abstract JSONObject internalDoInBackground(String param) throws URISyntaxException, ClientProtocolException, IOException, JSONException;

		protected void onPostExecute(JSONObject result) {
			// The dismiss runnable is posted after the show runnable from the same thread, so the
			// UI queue runs show first and mProgressDialog is set by the time dismiss runs.
			if(mNeedProgress && mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	mProgressDialog.dismiss();
	                }
	            });	
			}

			// Called right away on the pool thread, without waiting for the dismiss to run.
			mResultListener.onResult(getApiCode(result), result);
		}

		/**
		 * Stores the URL and hands this Runnable to the pool. The call returns at once, and the
		 * result arrives only through the listener.
		 */
		public void execute(String param) {
			this.mParam = param;

            mExecutorService.execute(this);		
		}

		String mParam = null;
		
		/**
		 * Fixed order, all within one pool thread: request the dialog, make the network call, then
		 * dismiss and call back.
		 */
		@Override
		public void run() {
			onPreExecute();
			
			JSONObject result = doInBackground(mParam);
			
			onPostExecute(result);		
		}
		
		/**
		 * Example: {"code":101} gives INVALID_PHONE_NUMBER, while a null result or one without an
		 * integer code field keeps NETWORK_ERROR (-1).
		 */
		protected int getApiCode(JSONObject result) {
			int apiCode = ApiConst.NETWORK_ERROR;
			
			if(result != null) {
				try {
					apiCode = result.getInt(ApiConst.CODE_FIELD);
				} catch (JSONException e) {
				}
			}
			
			return apiCode;
		}
	}
	
	/**
	 * GET against the app's own service. It passes the URL, the token (null when built without
	 * one) and the program_key string resource to HttpUtils.callGet.
	 */
	public static class HttpGetApiTask extends ApiTask {
		public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
			super(context, resultListener, needProgress, authToken);
		}
		
		public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
			super(context, resultListener, needProgress);
		}

		@Override
		protected JSONObject internalDoInBackground(String param) throws URISyntaxException, ClientProtocolException, IOException, JSONException {
			return HttpUtils.callGet(param, mAuthToken, mContext.getString(R.string.program_key));
		}
	}

	public static class HttpPostApiTask extends ApiTask {
		/**
		 * JSON request body. This field hides ApiTask's String mParam, which still holds the URL
		 * that reaches internalDoInBackground as param.
		 */
		private JSONObject mParam;
		
		public HttpPostApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken, JSONObject param) {
			super(context, resultListener, needProgress, authToken);
			this.mParam = param;
		}
		
		@Override
		protected JSONObject internalDoInBackground(String param) throws URISyntaxException, ClientProtocolException, IOException, JSONException {
			return HttpUtils.callPost(param, mAuthToken, mParam, mContext.getString(R.string.program_key));
		}
	}
	
	/**
	 * GET against the external geocoder with only the URL: no token and no program key.
	 */
	public static class HttpExternalGetApiTask extends ApiTask {
		public HttpExternalGetApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
			super(context, resultListener, needProgress);
		}

		@Override
		protected JSONObject internalDoInBackground(String param) throws URISyntaxException, ClientProtocolException, IOException, JSONException {
			return HttpUtils.callExternalGet(param);
		}
		
		// External responses carry no API code, so any response counts as success
		@Override
		protected int getApiCode(JSONObject result) {
			return result == null ? ApiConst.NETWORK_ERROR : 0;
		}
	}

	/**
	 * Templates take the host as %1$s and the port as %2$s. Those with a query take parameter
	 * names and values as alternating pairs from %3$s on.
	 */
	private static final String START_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/start_auth?%3$s=%4$s&%5$s=%6$s";
	private static final String FINISH_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/finish_auth?%3$s=%4$s&%5$s=%6$s";
	private static final String CHECK_AUTH_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/check_auth";
	
	private static final String GET_CREW_GROUPS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_crew_groups";
	private static final String GET_CREW_SERVICES_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_requirements";

	private static final String CREATE_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/create_order";
	private static final String ESTIMATE_COST_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/calc_order_cost";
	private static final String GET_EXSISTING_ORDERS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_my_orders";
	private static final String GET_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_order_state?%3$s=%4$s";
	private static final String FEEDBACK_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/feed_back";
	private static final String ABOUT_OFFICE_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_taxi_info";
	private static final String GET_NEWS_VESRION_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_news_version";
	private static final String GET_NEWS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_news";
	private static final String REJECT_ORDER_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/cancel_order";
	private static final String GET_SERVER_TIME_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_server_time";
	private static final String GET_OPTIONS_URI = "https://%1$s:%2$s/taxi_caller_api/1.0/get_options";


	private static final String REVERSE_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&format=json";
	private static final String FORWARD_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$f%%2C%2$f&format=json";
	
	// Overrides the service address and port with values from settings
	public static void testInit(SettingsProvider settings) {
		// Replaces the cached values even if they were already read, so calls made afterwards use
		// the settings stored under server_address and server_port.
		serviceAddress = settings.getStringSetting("server_address");
		servicePort = settings.getStringSetting("server_port");
	}
}
