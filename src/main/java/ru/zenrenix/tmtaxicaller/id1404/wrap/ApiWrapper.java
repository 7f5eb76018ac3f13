/*
 * Wraps the taxi service's remote API and the geocoder for the rest of the app. Each public method
 * builds a request from stored settings (mainly the auth token) or from an Order. It passes the
 * request to ApiCaller with an anonymous ResultListener, then turns the JSON reply into domain
 * objects or plain values for a listener interface declared at the end of the class. A result code
 * of 0 means success. Other codes usually go to MessageProvider.showError, and JSON or date parse
 * failures are mostly printed and swallowed, so the caller's listener is not called.
 * Authentication runs from checkAuth to the login or code-confirmation screen and then through
 * startAuth and finishAuth, which stores the token. SMS code requests are throttled by a single
 * static timestamp.
 */
package ru.zenrenix.tmtaxicaller.id1404.wrap;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.util.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;
import ru.zenrenix.tmtaxicaller.id1404.domain.Address;
import ru.zenrenix.tmtaxicaller.id1404.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;
import ru.zenrenix.tmtaxicaller.id1404.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.ConfirmAuthenticationActivity;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.LoginActivity;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.DateTimeUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.TimeUtils;

public class ApiWrapper
{
	private static final long SECONDS_PER_MINUTE = 60;

	/**
	 * Minimum gap between two SMS code requests: 3 × 60 = 180 seconds, checked in
	 * checkRequestSmsTime.
	 */
	private static final long MIN_SMS_REQUEST_INTERVAL_IN_SECONDS = 3 * SECONDS_PER_MINUTE;
	/**
	 * Static, so one throttle applies to every caller in the process, and it is reset when the
	 * process restarts. It stays null until the first startAuth that passes the throttle, which
	 * makes the first request always allowed.
	 */
	private static Date mLastSmsRequestTime = null;

	/**
	 * Picks one of three paths from stored settings. With no token and a missing name or phone, it
	 * opens the login form. With no token but both values stored, it opens code confirmation. With
	 * a token, it asks the server to verify it, and on a non-zero code it shows the error and then
	 * opens code confirmation. A successful check does nothing more. The context must be an
	 * Activity because requestAuthCode needs startActivityForResult.
	 */
	public static void checkAuth(final Activity context)
	{
		SettingsProvider settingsProvider = new SettingsProvider(context);
		final String authToken = settingsProvider.getAuthToken();

		// Compares against the empty string with equals, so getAuthToken must return a non-null
		// value here.
		if (authToken.equals(""))
		{
            String userName = settingsProvider.getUserName();
            String phoneNumber = settingsProvider.getPhoneNumber();

			if ((userName.equals("")) || (phoneNumber.equals("")))
                requestAuthInfo(context);
            else
                requestAuthCode(context);
		}
		else
			ApiCaller.checkAuth(context, authToken, new ApiCaller.ResultListener()
			{
				@Override
				public void onResult(int resultCode, JSONObject data)
				{
					if (resultCode != 0)
					{
						MessageProvider.showError(context, resultCode, data);
						requestAuthCode(context);
					}
				}
			});
	}

	/**
	 * Starts the login form without waiting for a result, unlike requestAuthCode.
	 */
	private static void requestAuthInfo(final Context context)
	{
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
	}


	public static void requestAuthCode(final Activity context)
	{
        Intent intent = new Intent(context, ConfirmAuthenticationActivity.class);
        // AUTH_REQUEST identifies this confirmation in the activity's onActivityResult.
        context.startActivityForResult(intent, ActivityUtils.AUTH_REQUEST);
	}

	public static void getCrewGroups(final Context context, final GetCrewDataListener getCrewGroupsListener)
	{
		ApiCaller.getCrewGroups(context, getCrewDataListener(context, ApiConst.CREW_GROUPS_ARRAY, getCrewGroupsListener));
	}

	public static void getCrewServices(final Context context, final GetCrewDataListener getCrewServicesListener)
	{
		ApiCaller.getCrewServices(context, getCrewDataListener(context, ApiConst.CREW_PROPS_ARRAY, getCrewServicesListener));
	}

	/**
	 * Shared callback factory for crew groups and crew services. On success it passes the array at
	 * DATA_OBJECT[dataAttribute] to the listener. If that path is missing, the trace is printed
	 * and the listener is never called. A non-zero code only shows the error; the listener is not
	 * called either.
	 */
	private static ApiCaller.ResultListener getCrewDataListener(final Context context, final String dataAttribute, final GetCrewDataListener getCrewDataListener)
	{
		return new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						getCrewDataListener.onResult(data.getJSONObject(ApiConst.DATA_OBJECT).getJSONArray(dataAttribute));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
                    MessageProvider.showError(context, resultCode, data);
			}
		};
	}

	/**
	 * Serializes the order with convertOrderToJson. On success it passes the new id to the
	 * listener and only then records the route addresses in history. A reply without the id field
	 * skips both steps.
	 */
	public static void createNewOrder(final Context context, final Order order, final CreateOrderListener createOrderListener)
	{
		JSONObject jsonOrder = convertOrderToJson(order);
		ApiCaller.createOrder(context, getAuthToken(context), jsonOrder, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						createOrderListener.onResult(data.getJSONObject(ApiConst.DATA_OBJECT).getInt(ApiConst.ORDER_ID_FIELD));
						addAddressesToLastHistory(context, order);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
                    MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	/**
	 * Sends the same JSON as createNewOrder, but asks only for a price estimate, which is passed
	 * on as a double.
	 */
	public static void estimateCost(final Context context, final Order order, final CostEstimationListener costEstimationListener)
	{
		JSONObject jsonOrder = convertOrderToJson(order);
		ApiCaller.estimateCost(context, getAuthToken(context), jsonOrder, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						costEstimationListener.onResult(data.getJSONObject(ApiConst.DATA_OBJECT).getDouble(ApiConst.COST_FIELD));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
					MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	/**
	 * Adds the pickup address, each non-null stop and the destination, in route order, skipping
	 * null addresses. applyUpdates is called once, after all the adds.
	 */
	private static void addAddressesToLastHistory(Context context, Order order)
	{
		HistoryProvider historyProvider = new HistoryProvider(context);

		if (!order.getFrom().isNull())
			historyProvider.add(order.getFrom().getHistoryString());
		for (Address addr: order.getStopOver().getStops())
		{
			if (!addr.isNull())
				historyProvider.add(addr.getHistoryString());
		}
		if (!order.getTo().isNull())
			historyProvider.add(order.getTo().getHistoryString());

		historyProvider.applyUpdates();
	}

	/**
	 * On success the listener receives the filtered array from convertOrderListFromJson, which is
	 * null when the list JSON is malformed.
	 */
	public static void getExistingOrders(final Context context, final GetOrderListListener getOrdersListener)
	{
		ApiCaller.getExistiongOrders(context, getAuthToken(context), new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
					getOrdersListener.onResult(convertOrderListFromJson(context, data));
				else
				{
					// An auth error suppresses the error message, but onError is still called.
					if (resultCode != ApiConst.AUTH_ERROR)
                        MessageProvider.showError(context, resultCode, data);
					getOrdersListener.onError();
				}
			}
		});
	}

	/**
	 * needProgress is passed through to ApiCaller unchanged. On failure the listener decides
	 * first: if onError returns true, the default error message is suppressed. On success onResult
	 * can receive null, because convertOrderDetailsFromJson returns null on any parse failure.
	 */
	public static void getOrder(final Context context, final String orderId, final boolean needProgress, final GetOrderListener getOrderListener)
	{
		ApiCaller.getOrder(context, orderId, getAuthToken(context), needProgress, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						getOrderListener.onResult(convertOrderDetailsFromJson(context, data.getJSONObject(ApiConst.DATA_OBJECT)));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else if (!getOrderListener.onError(resultCode, data))
                    MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	/**
	 * orderId must be a decimal integer string. Integer.parseInt sits outside the JSONException
	 * catch, so a NumberFormatException leaves this method. On success a fixed confirmation
	 * message is shown; no listener is involved.
	 */
	public static void sendFeedback(final Context context, final String orderId, int rating)
	{
		JSONObject jsonRatingInfo = new JSONObject();
		try
		{
			jsonRatingInfo.put(ApiConst.ORDER_ID_FIELD, Integer.parseInt(orderId));
			jsonRatingInfo.put(ApiConst.RATING_PARAM, rating);

			ApiCaller.sendFeedback(context, getAuthToken(context), jsonRatingInfo, new ApiCaller.ResultListener()
			{
				@Override
				public void onResult(int resultCode, JSONObject data)
				{
					if (resultCode == 0)
						MessageProvider.showMessage(context, R.string.feedbackSendedInfo);
					else
                        MessageProvider.showError(context, resultCode, data);
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public static void getOfficeInfo(final Context context, final SimpleDataListener dataListener)
	{
		// The false flag is passed to ApiCaller as is.
		ApiCaller.getOfficeInfo(context, false, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						// A success reply with null data ends silently, without an error and
						// without a callback.
						if (data != null)
						{
							JSONObject dataObject = data.getJSONObject(ApiConst.DATA_OBJECT);
							dataListener.onResult(dataObject);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
					MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	/**
	 * Runs in two steps. First it fetches the current news version. If onVersion returns true, the
	 * listener already has that version and nothing more is fetched. If it returns false, the full
	 * list is fetched and passed to onNews with that version. For example, if version 7 arrives
	 * and onVersion(7) returns false, onNews(7, list) follows. A parse failure at either step
	 * calls onNews(-1, null). A non-zero code only shows the error.
	 */
	public static void getNews(final Context context, final NewsListener newsListener)
	{
		ApiCaller.getNewsVersion(context, false, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						// Declared final so the nested callback can capture it and report the news
						// under the same version it compared.
						final int actuaklVersion = data.getJSONObject(ApiConst.DATA_OBJECT).getInt(ApiConst.VERSION_FIELD);
						if (!newsListener.onVersion(actuaklVersion))
							ApiCaller.getNews(context, false, new ApiCaller.ResultListener()
							{
								@Override
								public void onResult(int resultCode, JSONObject data)
								{
									if (resultCode != 0)
									{
										MessageProvider.showError(context, resultCode, data);
										return;
									}
									try
									{
										newsListener.onNews(actuaklVersion, convertNewsFromJson(data.getJSONObject(ApiConst.DATA_OBJECT).getJSONArray(ApiConst.NEWS_ARRAY)));
									}
									catch (JSONException e)
									{
										e.printStackTrace();
										newsListener.onNews(-1, null);
									}
								}
							});
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						newsListener.onNews(-1, null);
					}
				}
				else
					MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	/**
	 * Same orderId rule as sendFeedback. On success the message is shown before the listener is
	 * notified.
	 */
	public static void rejectOrder(final Context context, final String orderId, final OrderRejectListener resultListener)
	{
		JSONObject jsonRejectInfo = new JSONObject();
		try
		{
			jsonRejectInfo.put(ApiConst.ORDER_ID_FIELD, Integer.parseInt(orderId));

			ApiCaller.rejectOrder(context, getAuthToken(context), jsonRejectInfo, new ApiCaller.ResultListener()
			{
				@Override
				public void onResult(int resultCode, JSONObject data)
				{
					if (resultCode == 0)
					{
						MessageProvider.showMessage(context, R.string.orderRejectedInfo);
						resultListener.onResult();
					}
					else
						MessageProvider.showError(context, resultCode, data);
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The throttle is checked first. When it refuses, checkRequestSmsTime has already shown the
	 * wait time, and the listener additionally gets onTooOftenSmsQuery. On success, an onSuccess
	 * that returns true means the listener handled the feedback itself, so the default "code
	 * requested" message is skipped. The listener may be null.
	 */
	public static void startAuth(final Context context, final StartAuthListener resultListener)
	{
		if (!checkRequestSmsTime(context))
		{
			if (resultListener != null)
				resultListener.onTooOftenSmsQuery();
			return;
		}

		SettingsProvider settingsProvider = new SettingsProvider(context);
		final String phoneNumber = settingsProvider.getPhoneNumber();
		String userName = settingsProvider.getUserName();

		try
		{
			// The name is URL-encoded as UTF-8 before it is handed to ApiCaller. The checked
			// UnsupportedEncodingException is reported as a network error.
			String encodedUserName = URLEncoder.encode(userName, "utf-8");
			ApiCaller.startAuth(context, encodedUserName, StringUtils.cleanPhoneNumber(phoneNumber), new ApiCaller.ResultListener()
			{
				@Override
				public void onResult(int resultCode, JSONObject data)
				{
					if (resultCode == 0)
					{
						boolean needShowMessageOnSuccess = true;
						if (resultListener != null)
							needShowMessageOnSuccess = !resultListener.onSuccess();
						if (needShowMessageOnSuccess)
							MessageProvider.showMessage(context, R.string.codeRequestedSuccessfully);
					}
					else
						MessageProvider.showError(context, resultCode, data);
				}
			});
		}
		catch (UnsupportedEncodingException e)
		{
			MessageProvider.showError(context, ApiConst.NETWORK_ERROR, null);
		}
		// Set whenever the throttle let the call through, whatever the server later replies and
		// even when encoding failed. Any call in the next 180 seconds is refused.
		mLastSmsRequestTime = new Date();
	}

	/**
	 * Sends the cleaned stored phone number with the code the user entered. On success the token
	 * is stored first, so getAuthToken returns it before the listener runs. The boolean returned
	 * by onSuccess is not read, and the listener may be null.
	 */
	public static void finishAuth(final Context context, final String confirmCode, final FinishAuthListener resultListener)
	{
		final SettingsProvider settingsProvider = new SettingsProvider(context);
		String phoneNumber = settingsProvider.getPhoneNumber();

		ApiCaller.finishAuth(context, StringUtils.cleanPhoneNumber(phoneNumber), confirmCode, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						String authToken = data.getJSONObject(ApiConst.DATA_OBJECT).getString(ApiConst.AUTH_TOKEN_FIELD);
						settingsProvider.setAuthToken(authToken);
						if (resultListener != null)
							resultListener.onSuccess();
					}
					catch (JSONException e)
					{
						// A success reply without a token is reported as a network error.
						MessageProvider.showError(context, ApiConst.NETWORK_ERROR, data);
					}
				}
				else
					MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	private static boolean checkRequestSmsTime(final Context context)
	{
		// No earlier request means the call is allowed at once.
		boolean canRequest = mLastSmsRequestTime == null;

		if (!canRequest)
		{
			// Elapsed milliseconds are truncated to whole seconds. For example, 179 999 ms gives
			// 179 s, which is still refused.
			long secondsDiff = (new Date().getTime() - mLastSmsRequestTime.getTime()) / DateTimeUtils.MSECS_PER_SECOND;
			canRequest = secondsDiff >= MIN_SMS_REQUEST_INTERVAL_IN_SECONDS;

			if (!canRequest)
			{
				// The remaining time is split for the warning. For example, a request 100 s ago
				// leaves 180 − 100 = 80 s, shown as 1 minute and 20 seconds.
				long minutes = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - secondsDiff) / SECONDS_PER_MINUTE;
				long seconds = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - secondsDiff) % SECONDS_PER_MINUTE;
				MessageProvider.showMessage(context, R.string.warningSmsTooOften, minutes, seconds);
			}
		}
		return canRequest;
	}

	/**
	 * Each item is parsed on its own, so an item with a missing field or a bad date is skipped and
	 * the rest are kept. A null array gives an empty list. Dates are parsed with DATE_TIME_FORMAT
	 * in the default time zone.
	 */
	public static List<News> convertNewsFromJson(JSONArray items)
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
		List<News> result = new ArrayList<News>();
		if (items != null)
			for (int i = 0; i < items.length(); i++)
			{
				try
				{
					JSONObject item = items.getJSONObject(i);
					News addedNews = new News(item.getInt(ApiConst.ID_FIELD), item.getString(ApiConst.HEADER_FIELD), item.getString(ApiConst.BODY_FIELD), dateFormatter.parse(item.getString(ApiConst.CREATE_TIME_FIELD)));
					result.add(addedNews);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
		return result;
	}

	/**
	 * Writes the same keys and date format that convertNewsFromJson reads, so the output can be
	 * parsed back by it. A null list gives an empty array, and an item whose JSON put fails is
	 * left out.
	 */
	public static JSONArray convertNewsToJson(List<News> items)
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
		JSONArray result = new JSONArray();
		if (items != null)
			for (News item : items)
			{
				try
				{
					JSONObject jsonItem = new JSONObject();
					jsonItem.put(ApiConst.ID_FIELD, item.getId());
					jsonItem.put(ApiConst.HEADER_FIELD, item.getHeader());
					jsonItem.put(ApiConst.BODY_FIELD, item.getBody());
					jsonItem.put(ApiConst.CREATE_TIME_FIELD, dateFormatter.format(item.getCreateTime()));

					result.put(jsonItem);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		return result;
	}

	/**
	 * Sends the search text together with a map centre and lat/lon offsets taken from resources.
	 * On success the allowed results are parsed, sorted by GeoUtils and delivered. On a non-zero
	 * code the listener gets null before the error is shown. If parsing throws, only a network
	 * error is shown and the listener is not called. An encoding failure gives null with no
	 * message.
	 */
	public static void reverseGeoCode(final Context context, final String source, final GeoUtils.GeoInfoListener geoInfoListener)
	{
		try
		{
			double latitudeCenter = ResourceUtils.getFloatResource(context, R.vals.map_latitude);
			double longitudeCenter = ResourceUtils.getFloatResource(context, R.vals.map_longitude);
			double latitudeOffset = ResourceUtils.getFloatResource(context, R.vals.yandex_search_lat_offset);
			double longitudeOffset = ResourceUtils.getFloatResource(context, R.vals.yandex_search_lon_offset);

			ApiCaller.getReverseGeoCode(context, source, latitudeCenter, longitudeCenter, latitudeOffset, longitudeOffset, new ApiCaller.ResultListener()
			{
				@Override
				public void onResult(int resultCode, JSONObject data)
				{
					if (resultCode == 0)
					{
						try
						{
							List<GeoInfo> geoInfoList = getGeoInfoListFromYandex(context, data);
							GeoUtils.sortGeoInfoList(context, geoInfoList);
							geoInfoListener.onResult(geoInfoList);
						}
						catch (JSONException e)
						{
							MessageProvider.showError(context, ApiConst.NETWORK_ERROR, data);
						}
					}
					else
					{
						geoInfoListener.onResult(null);
						MessageProvider.showError(context, resultCode, data);
					}
				}
			});
		}
		catch (UnsupportedEncodingException e)
		{
			geoInfoListener.onResult(null);
		}
	}

	/**
	 * The listener always gets a string, whatever resultCode is. If no address can be built, or
	 * data is null, it falls back to the coordinates, formatted with Locale.ENGLISH so the decimal
	 * separator is a point. For example, lat 55.75 and lon 37.62 give "[55.750000, 37.620000]".
	 */
	public static void forwardGeoCode(final Context context, final GeoUtils.CommonGeoPoint geoPoint, final AddressListener addressListener)
	{
		ApiCaller.getForwardGeoCode(context, geoPoint.getLatitude(), geoPoint.getLongitude(), new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				try
				{
					String targetAddressString = getAddressFromYandex(context, data);
					if (targetAddressString == null)
						targetAddressString = String.format(Locale.ENGLISH, "[%1$f, %2$f]", geoPoint.getLatitude(), geoPoint.getLongitude());
					addressListener.onResult(targetAddressString);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					addressListener.onResult(String.format(Locale.ENGLISH, "[%1$f, %2$f]", geoPoint.getLatitude(), geoPoint.getLongitude()));
				}
			}
		});
	}

	/**
	 * Reads only the first entry of response.GeoObjectCollection.featureMember. Unlike
	 * getGeoInfoListFromYandex, it applies no precision or kind filter and does not look for
	 * DependentLocality. Null data returns null. An empty list passes all-null parts to
	 * makeFullAddress.
	 */
	private static String getAddressFromYandex(Context context, JSONObject data) throws JSONException
	{
		if (data == null)
			return null;
		else
		{
			String street = null;
			String house = null;
			String city = null;

			JSONArray items = data.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");

			if (items.length() > 0)
			{
				JSONObject obj = items.getJSONObject(0).getJSONObject("GeoObject");
				JSONObject geocoderMeta = obj.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
				// Read outside the inner try, so a missing kind throws out of the method, and
				// forwardGeoCode then falls back to coordinates.
				String objKind = geocoderMeta.getString("kind");

				try
				{
					JSONObject administrativeArea = geocoderMeta.getJSONObject("AddressDetails").getJSONObject("Country").getJSONObject("AdministrativeArea");
					JSONObject subadministrativeArea = administrativeArea.getJSONObject("SubAdministrativeArea");
					JSONObject locality = subadministrativeArea.getJSONObject("Locality");
					if (!isDisabledYandexKindForCity(objKind))
					{
						// The locality name is preferred, and the sub-area name is the fallback.
						// Both are skipped for kinds listed as disabled for city.
						if (locality.has("LocalityName"))
							city = locality.getString("LocalityName");
						else if (subadministrativeArea.has("SubAdministrativeAreaName"))
							city = subadministrativeArea.getString("SubAdministrativeAreaName");
					}

					// The city is assigned before the thoroughfare lookup, so if that lookup
					// throws, the catch replaces only the street and the city is kept.
					JSONObject thoroughfare = locality.getJSONObject("Thoroughfare");
					street = thoroughfare.getString("ThoroughfareName");
					if (thoroughfare.has("Premise"))
						house = thoroughfare.getJSONObject("Premise").getString("PremiseNumber");
				}
				catch (JSONException ignored)
				{
					// Нет структурированного адреса - берём название объекта
					street = obj.getString("name");
				}
			}

			return GeoUtils.makeFullAddress(context, street, house, city);
		}
	}

	/**
	 * Returns true only when the precision matches one allowed precision and the kind matches one
	 * allowed kind, both compared case-insensitively. result is never changed, so every other case
	 * returns false.
	 */
	protected static boolean allowYandexGeoResult(String precision, String kind)
	{
		boolean result = false;
		for (String allowedPrecision: ApiConst.ALLOWED_YANDEX_GEO_PRECISIONS)
			if (allowedPrecision.equalsIgnoreCase(precision))
				for (String allowedKind: ApiConst.ALLOWED_YANDEX_GEO_KINDS)
					if (allowedKind.equalsIgnoreCase(kind))
						return true;
		return result;
	}

	/**
	 * The kind is lowercased before an exact lookup, so only lowercase entries in
	 * DISABLED_FOR_CITY_YANDEX_GEO_KINDS can match. A null kind never disables the city.
	 */
	private static boolean isDisabledYandexKindForCity(String kind)
	{
		if (kind == null)
			return false;

		return ArrayUtils.contains(ApiConst.DISABLED_FOR_CITY_YANDEX_GEO_KINDS, kind.toLowerCase());
	}

	/**
	 * Walks every featureMember and keeps only those that pass allowYandexGeoResult. A missing
	 * precision, kind or Point throws out of the whole method, which reverseGeoCode reports as a
	 * network error.
	 */
	protected static List<GeoInfo> getGeoInfoListFromYandex(Context context, JSONObject data) throws JSONException
	{
		JSONArray jsonAddresses = data.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
		List<GeoInfo> result = new ArrayList<GeoInfo>();
		for (int i = 0; i < jsonAddresses.length(); i++)
		{
			JSONObject obj = jsonAddresses.getJSONObject(i).getJSONObject("GeoObject");

			JSONObject geocoderMeta = obj.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
			String objPrecision = geocoderMeta.getString("precision");
			String objKind = geocoderMeta.getString("kind");

			if (allowYandexGeoResult(objPrecision, objKind))
			{
				String city = null, street = null, house = null;
				try
				{
					JSONObject administrativeArea = geocoderMeta.getJSONObject("AddressDetails").getJSONObject("Country").getJSONObject("AdministrativeArea");
					JSONObject subadministrativeArea = administrativeArea.getJSONObject("SubAdministrativeArea");
					JSONObject locality = subadministrativeArea.getJSONObject("Locality");
					if (!isDisabledYandexKindForCity(objKind))
					{
						if (locality.has("LocalityName"))
							city = locality.getString("LocalityName");
						else if (subadministrativeArea.has("SubAdministrativeAreaName"))
							city = subadministrativeArea.getString("SubAdministrativeAreaName");
					}

					// When a DependentLocality exists, its thoroughfare is used; otherwise the
					// locality's own thoroughfare is used.
					JSONObject thoroughfare = (locality.has("DependentLocality") ?
							locality.getJSONObject("DependentLocality").getJSONObject("Thoroughfare") :
							locality.getJSONObject("Thoroughfare"));
					street = thoroughfare.getString("ThoroughfareName");
					if (thoroughfare.has("Premise"))
						house = thoroughfare.getJSONObject("Premise").getString("PremiseNumber");
				}
				catch (JSONException ignored)
				{
					// Нет структурированного адреса - берём название объекта
					street = obj.getString("name");
				}

				// pos is two space-separated numbers with longitude first. For example, "37.62
				// 55.75" gives lon 37.62 and lat 55.75. CommonGeoPoint takes them in the order
				// lat, lon.
				String[] posParts = obj.getJSONObject("Point").getString("pos").split(" ");
				double lon = Double.parseDouble(posParts[0]),
						lat = Double.parseDouble(posParts[1]);

				result.add(new GeoInfo(context, street, house, city, new GeoUtils.CommonGeoPoint(lat, lon)));
			}
		}

		return result;
	}

	/**
	 * Reads the array at DATA_OBJECT.ORDERS_ARRAY and converts each item with
	 * convertOrderFromJson.
	 */
	protected static Order[] convertOrderListFromJson(Context context, JSONObject json)
	{
		try
		{
			JSONArray items = json.getJSONObject(ApiConst.DATA_OBJECT).getJSONArray(ApiConst.ORDERS_ARRAY);
			ArrayList<Order> orderList = new ArrayList<Order>();
			for (int i = 0; i < items.length(); i++)
			{
				Order order = convertOrderFromJson(context, items.getJSONObject(i));
				// Only orders whose state reports isInProcess are returned, and an order that fails
				// to convert is skipped. A JSON failure on the list returns null instead of an empty
				// array.
				if (order != null && order.getState().isInProcess())
					orderList.add(order);
			}
			// The array is presized, so toArray fills it and returns it rather than allocating a
			// new one.
			Order[] result = new Order[orderList.size()];
			result = orderList.toArray(result);

			return result;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A short conversion for list entries. It fills only the pickup address text, the order time
	 * (converted from server time to local time) and the id. A missing field or a bad date returns
	 * null.
	 */
	protected static Order convertOrderFromJson(Context context, JSONObject json)
	{
		try
		{
			Order order = new Order(context);
			order.getFrom().setSource(json.getString(ApiConst.FROM_ADDRESS_FIELD));
			SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
			Date date = dateFormatter.parse(json.getString(ApiConst.ORDER_TIME_FIELD));
			order.getTime().set(TimeUtils.convertServerTimeToLocal(date));
			order.setId(json.getString(ApiConst.ID_FIELD));

			return order;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the first address only, as the pickup address, then the state and the id. Crew data is
	 * read only in the assigned, at-place and client-inside states, and trip statistics only in
	 * the finished state. If the object required for that state is missing, the whole order
	 * becomes null. The sub-converters swallow their own field errors and leave defaults.
	 */
	protected static Order convertOrderDetailsFromJson(Context context, JSONObject json)
	{
		try
		{
			Order order = new Order(context);
			JSONArray odrerAddresses = json.getJSONArray(ApiConst.ADDRESSES_ARRAY);
			JSONObject fromAddress = odrerAddresses.getJSONObject(0);
			convertOrderSourceAddressFromJson(order, fromAddress);

			order.getState().setCode(json.getString(ApiConst.ORDER_STATE_FIELD));
			order.setId(json.getString(ApiConst.ORDER_ID_FIELD));

			if (order.getState().getCode().equals(ApiConst.CREW_ASSIGNED_ORDER_STATE)
					|| order.getState().getCode().equals(ApiConst.CREW_AT_PLACE_ORDER_STATE)
					|| order.getState().getCode().equals(ApiConst.CLIENT_INSIDE_ORDER_STATE))
			{
				JSONObject crewInfo = json.getJSONObject(ApiConst.CREW_INFO_OBJECT);
				convertCrewInfoFromJson(order, crewInfo);
			}
			if (order.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE))
			{
				JSONObject orderStatistics = json.getJSONObject(ApiConst.ORDER_STATISTICS_OBJECT);
				convertOrderStatisticsFromJson(order, orderStatistics);
			}

			// When the preliminary flag is absent, the order counts as preliminary, so
			// ORDER_TIME_FIELD is used. For example, with the flag false and no assigned crew, the
			// creation time is shown instead.
			boolean isPrior = true;
			if (json.has(ApiConst.IS_ORDER_PRELIMINARY_FIELD))
				isPrior = json.getBoolean(ApiConst.IS_ORDER_PRELIMINARY_FIELD);

			final String dateTimeAttribute = (order.getCrewInfo().assigned() || isPrior) ? ApiConst.ORDER_TIME_FIELD : ApiConst.CREATE_TIME_FIELD;

			SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
			Date date = dateFormatter.parse(json.getString(dateTimeAttribute));
			order.getTime().set(TimeUtils.convertServerTimeToLocal(date));

			return order;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Fields are set in order. A failure after setSource leaves the source set and the coordinates
	 * unchanged, and the error is not passed up.
	 */
	private static void convertOrderSourceAddressFromJson(Order order, JSONObject addr)
	{
		Address from = order.getFrom();
		try
		{
			from.setSource(addr.getString(ApiConst.ADDRESS_FIELD));
			from.setLatitude(addr.getDouble(ApiConst.LATITUDE_FIELD));
			from.setLongitude(addr.getDouble(ApiConst.LONGITUDE_FIELD));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same partial-fill behaviour: if the tax field is missing, time and distance are not read
	 * either.
	 */
	private static void convertOrderStatisticsFromJson(Order order, JSONObject stats)
	{
		OrderStatistics statistics = order.getStatistics();
		try
		{
			statistics.setTax(stats.getDouble(ApiConst.TAX_FIELD));
			statistics.setTime(stats.getInt(ApiConst.TRIP_TIME_FIELD));
			statistics.setDistance(stats.getInt(ApiConst.TRIP_DISRANCE_FIELD));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The crew id and the four car fields are required, and a missing one stops the rest. Driver
	 * name, driver phone and coordinates are read only when present. The driver phone is also
	 * copied onto the order.
	 */
	private static void convertCrewInfoFromJson(Order order, JSONObject info)
	{
		CrewInfo crewInfo = order.getCrewInfo();
		try
		{
			crewInfo.setId(info.getInt(ApiConst.CREW_ID_FIELD));
			CrewInfo.Car car = crewInfo.getCar();
			car.setColor(info.getString(ApiConst.CAR_COLOR_FIELD));
			car.setMark(info.getString(ApiConst.CAR_MARK_FIELD));
			car.setModel(info.getString(ApiConst.CAR_MODEL_FIELD));
			car.setNumber(info.getString(ApiConst.CAR_NUMBER_FIELD));

			CrewInfo.Driver driver = crewInfo.getDriver();
			if (info.has(ApiConst.DRIVER_NAME_FIELD))
				driver.setName(info.getString(ApiConst.DRIVER_NAME_FIELD));
			if (info.has(ApiConst.DRIVER_PHONE_FIELD))
				driver.setPhone(info.getString(ApiConst.DRIVER_PHONE_FIELD));

			if (info.has(ApiConst.LATITUDE_FIELD))
				crewInfo.setLatitude(info.getDouble(ApiConst.LATITUDE_FIELD));
			if (info.has(ApiConst.LONGITUDE_FIELD))
				crewInfo.setLongitude(info.getDouble(ApiConst.LONGITUDE_FIELD));

			if (info.has(ApiConst.DRIVER_PHONE_FIELD))
				order.setDriverPhone(info.getString(ApiConst.DRIVER_PHONE_FIELD));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The address text comes from Address.toString.
	 */
	private static JSONObject convertAddressToJson(Address addr) throws JSONException
	{
		JSONObject jsonAddress = new JSONObject();
		jsonAddress.put(ApiConst.ADDRESS_FIELD, addr.toString());
		jsonAddress.put(ApiConst.LATITUDE_FIELD, addr.getLatitude());
		jsonAddress.put(ApiConst.LONGITUDE_FIELD, addr.getLongitude());
		return jsonAddress;
	}

	/**
	 * Placeholder with empty address text and no coordinates, so the first and last positions of
	 * the address array keep their meaning.
	 */
	private static JSONObject getNullAddress() throws JSONException
	{
		JSONObject jsonAddress = new JSONObject();
		jsonAddress.put(ApiConst.ADDRESS_FIELD, "");
		return jsonAddress;
	}

	/**
	 * The address array always starts with the pickup address or a placeholder, followed by the
	 * non-null stops. A placeholder destination is added only when the stop list is non-empty.
	 * size() counts null stops too. For example, pickup set, stops [A, null], no destination gives
	 * [pickup, A, ""]. Crew group and requirements are added only when present. A JSON failure
	 * returns whatever had been filled in so far.
	 */
	private static JSONObject convertOrderToJson(Order order)
	{
		JSONObject jsonOrder = new JSONObject();
		try
		{
			// Local time is converted to server time before it is formatted, which is the reverse
			// of how replies are read.
			jsonOrder.put(ApiConst.ORDER_TIME_FIELD, new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).format(TimeUtils.convertLocalTimeToServer(order.getTime().getValue())));
			jsonOrder.put(ApiConst.ORDER_TIME_IS_NOW_FIELD, order.getTime().isNow());

			JSONArray jsonAddresses = new JSONArray();

			if (!order.getFrom().isNull())
				jsonAddresses.put(convertAddressToJson(order.getFrom()));
			else
				jsonAddresses.put(getNullAddress());

			for(Address addr: order.getStopOver().getStops())
			{
				if (!addr.isNull())
					jsonAddresses.put(convertAddressToJson(addr));
			}

			if (!order.getTo().isNull())
				jsonAddresses.put(convertAddressToJson(order.getTo()));
			else if (order.getStopOver().getStops().size() > 0)
				jsonAddresses.put(getNullAddress()); // Маршрут без адреса назначения, но с промежуточными точками

			Integer crewGroup = order.getOrderedCrewInfo().getCurrentCrewGroupId();
			if (crewGroup != null)
				jsonOrder.put(ApiConst.CREW_GROUP_PARAM, crewGroup);

			JSONArray jsonCrewRequirements = new JSONArray();
			convertRequirementstoJson(order.getOrderedCrewInfo().getActiveRequirementIds(), jsonCrewRequirements);
			if (jsonCrewRequirements.length() > 0)
				jsonOrder.put(ApiConst.REQUIREMENTS_ARRAY, jsonCrewRequirements);

			jsonOrder.put(ApiConst.ADDRESSES_ARRAY, jsonAddresses);
			jsonOrder.put(ApiConst.COMMENT_PARAM, order.getFrom().getComment());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonOrder;
	}

	/**
	 * Appends the ids in list order.
	 */
	private static void convertRequirementstoJson(List<Integer> requirementIds, JSONArray jsonRequirements)
	{
		for (Integer requirementId : requirementIds)
			jsonRequirements.put(requirementId);
	}

	/**
	 * Read from settings on every call, so a token saved by finishAuth is used by all later
	 * requests.
	 */
	private static String getAuthToken(Context context)
	{
        SettingsProvider settingsProvider = new SettingsProvider(context);
        return settingsProvider.getAuthToken();
	}

	/**
	 * An empty token answers false without a network call. Otherwise any code other than 0 gives
	 * false, and unlike checkAuth no error message is shown and no screen is opened.
	 */
	public static void isAuthorized(Context context, final BooleanListener resultListener)
	{
		String authToken = getAuthToken(context);
		if (authToken.length() == 0)
			resultListener.onResult(false);
		else
			ApiCaller.checkAuth(context, authToken, new ApiCaller.ResultListener()
			{
				@Override
				public void onResult(int resultCode, JSONObject data)
				{
					resultListener.onResult(resultCode == 0);
				}
			});
	}

	/**
	 * Parsed with DATE_TIME_FORMAT but, unlike order times, not converted to local time. A parse
	 * failure prints the trace and the listener is not called.
	 */
	public static void getServerTime(final Context context, final ServerTimeListener resultListener)
	{
		ApiCaller.getServerTime(context, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					SimpleDateFormat dateFormatter = new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT);
					try
					{
						resultListener.onResult(dateFormatter.parse(data.getJSONObject(ApiConst.DATA_OBJECT).getString(ApiConst.SERVER_TIME_FIELD)));
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
					MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	/**
	 * On success the raw DATA_OBJECT is passed on; a missing data object prints the trace and the
	 * listener is not called.
	 */
	public static void getOptions(final Context context, final SimpleDataListener optionsListener)
	{
		ApiCaller.getOptions(context, new ApiCaller.ResultListener()
		{
			@Override
			public void onResult(int resultCode, JSONObject data)
			{
				if (resultCode == 0)
				{
					try
					{
						optionsListener.onResult(data.getJSONObject(ApiConst.DATA_OBJECT));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
					MessageProvider.showError(context, resultCode, data);
			}
		});
	}

	/**
	 * Immutable news entry: every field is set only in the constructor.
	 */
	public static class News
	{
		private int mId;

		public int getId()
		{
			return mId;
		}

		private String mHeader;

		public String getHeader()
		{
			return mHeader;
		}

		private String mBody;

		public String getBody()
		{
			return mBody;
		}

		private Date mCreateTime;

		public Date getCreateTime()
		{
			return mCreateTime;
		}

		public News(int id, String header, String body, Date createTime)
		{
			mId = id;
			mHeader = header;
			mBody = body;
			mCreateTime = createTime;
		}
	}

	/**
	 * Keeps the address parts separate and builds the display address again on each getAddress
	 * call. toString returns that address, so code that renders objects with toString shows it.
	 */
	public static class GeoInfo
	{
		private String mStreet;
		private String mHouse;
		private String mCity;
		private GeoUtils.CommonGeoPoint mGeoPoint;
		private Context mContext;

		public GeoInfo(Context context, String street, String house, String city, GeoUtils.CommonGeoPoint geoPoint)
		{
			mStreet = street;
			mHouse = house;
			mCity = city;
			mGeoPoint = geoPoint;
			mContext = context;
		}

		public String getAddress()
		{
			return GeoUtils.makeFullAddress(mContext, mStreet, mHouse, mCity);
		}

		public String getCity()
		{
			return mCity;
		}

		public GeoUtils.CommonGeoPoint getGeoPoint()
		{
			return mGeoPoint;
		}

		@Override
		public String toString()
		{
			return getAddress();
		}
	}

	/**
	 * onSuccess returns true to suppress startAuth's default success message. onTooOftenSmsQuery
	 * comes after the throttle warning has already been shown.
	 */
	public interface StartAuthListener
	{
		boolean onSuccess();
		void onTooOftenSmsQuery();
	}

	/**
	 * finishAuth ignores the returned boolean.
	 */
	public interface FinishAuthListener
	{
		boolean onSuccess();
	}

	public interface SimpleDataListener
	{
		void onResult(JSONObject data);
	}

	public interface OfficeInfoListener
	{
		void onResult(String name, String phone, String site, String email, String description, String rates);
	}

	public interface ServerTimeListener
	{
		void onResult(Date serverTime);
	}

	public interface CreateOrderListener
	{
		void onResult(int orderId);
	}

	public interface CostEstimationListener
	{
		void onResult(double cost);
	}

	/**
	 * onError returns true when it has handled the failure itself, which suppresses the default
	 * error message. onResult may receive null.
	 */
	public interface GetOrderListener
	{
		void onResult(Order order);

		boolean onError(int resultCode, JSONObject data);
	}

	/**
	 * onResult may receive null when the list cannot be parsed. onError follows every non-zero
	 * code, including auth errors.
	 */
	public interface GetOrderListListener
	{
		void onResult(Order[] orderList);

		void onError();
	}

	public interface BooleanListener
	{
		void onResult(boolean result);
	}

	/**
	 * onVersion returns true when the given version is already held, which stops the fetch. onNews
	 * gets -1 and null after a parse failure.
	 */
	public interface NewsListener
	{
		boolean onVersion(int version);

		void onNews(int version, List<News> newsList);
	}

	public interface OrderRejectListener
	{
		void onResult();
	}

	public interface GetCrewDataListener
	{
		void onResult(JSONArray data);
	}

	public interface AddressListener
	{
		void onResult(String address);
	}
}
