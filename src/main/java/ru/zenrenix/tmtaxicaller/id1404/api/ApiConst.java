/*
 * Holds the integer and string constants shared by the API layer: result codes, JSON field names,
 * order state values, query parameter names, geocoder filter lists and option flags. ApiCaller
 * uses NETWORK_ERROR, CODE_FIELD and the *_PARAM names directly when building URLs and reading
 * results.
 */
package ru.zenrenix.tmtaxicaller.id1404.api;

public class ApiConst {
	/**
	 * Set on the client, never read from a response. getApiCode returns it when a request fails or
	 * the response lacks an integer code field, and its negative value keeps it apart from the
	 * positive server codes below.
	 */
	public static final int NETWORK_ERROR = -1;
	
	/**
	 * Values the code field can carry, compared against the integer that getApiCode extracts.
	 */
	public static final int AUTH_ERROR = 100;
	public static final int INVALID_PHONE_NUMBER = 101;
	public static final int INVALID_AUTH_CODE = 102;
	public static final int TOO_OLD_AUTH_CODE = 103;

	/**
	 * getApiCode reads this key with getInt. CODE_PARAM below has the same text but names the
	 * finish_auth query parameter, so the two can be changed separately.
	 */
	public static final String CODE_FIELD = "code";
	public static final String BODY_FIELD = "body";
	public static final String CREW_GROUPS_ARRAY = "crew_groups";
	public static final String REQUIREMENTS_ARRAY = "requirements";

	public static final String NEW_ORDER_STATE = "new";
	public static final String CREW_ASSIGNED_ORDER_STATE = "crew_assigned";
	public static final String CREW_AT_PLACE_ORDER_STATE = "crew_at_place";		
	public static final String CLIENT_INSIDE_ORDER_STATE = "client_inside";
	public static final String ABORTED_ORDER_STATE = "aborted";
	public static final String FINISHED_ORDER_STATE = "finished";
	
	public static final String CREATE_TIME_FIELD = "create_time";
	public static final String DRIVER_NAME_FIELD = "driver_name";
	public static final String DRIVER_PHONE_FIELD = "driver_phone";
	public static final String CAR_MARK_FIELD = "car_mark";
	public static final String CAR_MODEL_FIELD = "car_model";
	public static final String CAR_COLOR_FIELD = "car_color";
	public static final String CAR_NUMBER_FIELD = "car_number";
	public static final String CAR_PHOTO_ALLOWED_FIELD = "car_photo_allowed";
	public static final String ORDER_STATE_FIELD = "state";
	public static final String AUTH_TOKEN_FIELD = "auth_token";
	public static final String CREW_ID_FIELD = "crew_id";
	public static final String SERVER_TIME_FIELD = "server_time";
	
	/**
	 * Fourteen digits running from year to seconds with no separators, in SimpleDateFormat
	 * letters, where case matters: MM is month and mm is minutes.
	 */
	public static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
	
	/**
	 * Same text as ORDER_ID_PARAM, but one names a response field and the other the
	 * get_order_state query parameter, so changing one leaves the other as it is.
	 */
	public static final String ORDER_ID_FIELD = "order_id";
	
	/**
	 * USER_NAME_PARAM and PHONE_PARAM fill the start_auth query, and PHONE_PARAM also fills
	 * finish_auth.
	 */
	public static final String USER_NAME_PARAM = "name";
	public static final String PHONE_PARAM = "phone";
	public static final String COMMENT_PARAM = "comment";
	public static final String CREW_GROUP_PARAM = "crew_group";
	
	public static final String ORDER_TIME_FIELD = "source_time";
	public static final String ORDER_TIME_IS_NOW_FIELD = "source_time_is_now";
	public static final String IS_ORDER_PRELIMINARY_FIELD = "is_prior";
	public static final String ORDER_STATISTICS_OBJECT = "bill";
	public static final String TRIP_DISRANCE_FIELD = "trip_distance";
	public static final String TRIP_TIME_FIELD = "trip_time";
	public static final String TAX_FIELD = "sum";
	public static final String COST_FIELD = "cost";
	
	public static final String CREW_PROPS_ARRAY = "crew_props";
	public static final String ADDRESSES_ARRAY = "addresses";
	public static final String DATA_OBJECT = "data";
	public static final String NAME_FIELD = "name";
	public static final String ID_FIELD = "id";

	public static final String FROM_ADDRESS_FIELD = "source";
	public static final String ADDRESS_FIELD = "address";
	public static final String LATITUDE_FIELD = "lat";
	public static final String LONGITUDE_FIELD = "lon";
	public static final String USE_APARTMENT_FIELD = "use_flat";

	public static final String ORDERS_ARRAY = "orders";
	
	public static final String VERSION_FIELD = "version";
	public static final String NEWS_ARRAY = "news";
	public static final String PHONE_FIELD = "phone";
	public static final String EMAIL_FIELD = "email";
	public static final String SITE_FIELD = "url";
	public static final String HEADER_FIELD = "header";
	public static final String DESCRIPTION_FIELD = "descr";

	public static final String CREW_INFO_OBJECT = "crew_info";
	public static final String RATING_PARAM = "rating";

	public static final String CODE_PARAM = "code";

	public static final String ORDER_ID_PARAM = "order_id";

	/**
	 * String groups for filtering geocoder results by precision and kind. No value appears in both
	 * kind lists, so a kind is never both allowed and disabled.
	 */
	public static final String[] ALLOWED_YANDEX_GEO_PRECISIONS = new String[] {"street", "exact", "other"};
	public static final String[] ALLOWED_YANDEX_GEO_KINDS = new String[] {"house", "street", "metro", "railway", "vegetation", "airport"};
	public static final String[] DISABLED_FOR_CITY_YANDEX_GEO_KINDS = new String[] {"locality", "area", "province", "country"};

	public static final String USE_COST_ESTIMATION_FIELD = "use_calc_order_cost";
	public static final String USE_STOPS_FIELD = "use_stops";
	public static final String USE_DESTINATION_FIELD = "use_destination";
	public static final String DESTINATION_REQUIRED_FIELD = "destination_required";
	public static final String RATES_FIELD = "tariffs";
}
