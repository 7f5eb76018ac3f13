/*
 * Geographic helpers: a bounding box of offsets around a point, great-circle distance, choice of
 * map and geocoding source from resources, building address strings, and sorting address lists so
 * that cities in a configured priority list come first. The use-city flag and the priority city
 * list are read from resources on first use and kept in static fields. Later calls reuse the
 * cached values and ignore the Context they are given. Geocoding is passed straight to ApiWrapper,
 * and its results come back through GeoInfoListener.
 */
package ru.zenrenix.tmtaxicaller.id1404.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;

public class GeoUtils {

    private static final double EARTH_RADIUS = 6378.137;

    /**
     * Получение списка азимута для 4 основных направлений и расстояния в виде градусов широты и долготы
     * @param baseLatitute - широта центральной точки
     * @param baseLongitute - долгота центральной точки
     * @param radius - радиус в метрах
     */
    public static Map<Direction, Double> getOffsets(double baseLatitute,
                                                    double baseLongitute,
                                                    double radius) {
        // The circle of latitude has circumference cos(lat) * 2πR, with R = mean_radius. At 60°
        // cos is 0.5, which gives about 1.8e-5 degrees per metre, twice the value at the equator.
        // The value grows without bound toward ±90°.
        double deg_per_m_long = 360.0 / (Math.cos(Math.PI * baseLatitute / 180) * (2 * Math.PI * mean_radius));

        // Latitude uses the fixed per-metre constant, so a radius of 1000 m shifts latitude by
        // about 0.009°.
        double deg_diff_lat = radius * deg_per_m_lat;
        double deg_diff_long = radius * deg_per_m_long;

        // North and South hold latitudes, and East and West hold longitudes, so together they
        // describe a box. The values are not clamped to ±90 or wrapped at ±180.
        Map<Direction, Double> coordinates = new HashMap<Direction, Double>();
        coordinates.put(Direction.North, baseLatitute + deg_diff_lat);
        coordinates.put(Direction.South, baseLatitute - deg_diff_lat);
        coordinates.put(Direction.East, baseLongitute + deg_diff_long);
        coordinates.put(Direction.West, baseLongitute - deg_diff_long);
        return coordinates;
    }

    private static double toRadians(double value) {
            return value * Math.PI / 180;
    }

    /**
     * Получение расстояния (в км) между координатами (сферическая теорема косинусов)
     */
    public static double getDistanceInKm(double latitute1InDegrees,
                                         double longitute1InDegrees,
                                         double latitute2InDegrees,
                                         double longitute2InDegrees) {
        double latitute1 = toRadians(latitute1InDegrees);
        double longitute1 = toRadians(longitute1InDegrees);
        double latitute2 = toRadians(latitute2InDegrees);
        double longitute2 = toRadians(longitute2InDegrees);

        // Spherical law of cosines. The value lies in [-1, 1] only up to rounding, so it is held
        // there: Math.acos returns NaN outside that range.
        double gaversinus = Math.sin(latitute1) * Math.sin(latitute2) +
                Math.cos(latitute1) * Math.cos(latitute2) * Math.cos(longitute2 - longitute1);

        // The central angle in radians is multiplied by EARTH_RADIUS in km. Example: two points on
        // the equator 1° apart give acos(cos 1°) = 0.01745 rad, which is about 111.3 km. This uses
        // 6378.137 km, not the mean_radius used by getOffsets.
        return Math.acos(Math.max(-1, Math.min(1, gaversinus))) * EARTH_RADIUS;
    }

    private static final double mean_radius = 6371000;   //Средний радиус Земли (m)
    private static final double polar_radius = 6356800;  //Полярный радиус Земли (m)
    private static final double deg_per_m_lat = 9.013305360099787e-06; //Градусов на метр по меридиану

    /**
     * Вид направления: Север, Юг, Восток, Запад
     */
    public enum Direction {
        /** Север */
        North,

        /** Юг */
        South,

        /** Восток */
        East,

        /** Запад */
        West
    }

    /**
     * Содержит информацию о точке на карте в едином формате
     */
    public static class CommonGeoPoint {
        /**
         * The coordinates are set only here and there are no setters, so a point does not change
         * after it is built.
         */
        public CommonGeoPoint(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        private double mLatitude;
        private double mLongitude;
    }

    public static class MapType {

        /**
         * Источник карты
         */
        public enum Source {
            /**
             * Yandex Map
             */
            Yandex,

            /**
             * Open Source Map
             */
            OSM
        }

        /**
         * Получить источник карты
         *
         * @param context   Контекст
         * @return          Источник карты
         */
        public static Source getSource(Context context) {
            // The resource integer is used as an ordinal: 0 means Yandex and 1 means OSM. The enum
            // order must match the resource, and any other value throws
            // ArrayIndexOutOfBoundsException.
            return Source.values()[context.getResources().getInteger(R.integer.map_source)];
        }
    }

    public static class GeoCoding {

        /**
         * Источник геокодирования
         */
        public enum Source {
            /**
             * Yandex Geo Coding
             */
            Yandex,

            /**
             * Locally
             */
            Local
        }

        /**
         * Получить источник геокодирования
         *
         * @param context   Контекст
         * @return          Источник геокодирования
         */
        public static Source getSource(Context context) {
            // The same ordinal lookup: 0 means Yandex and 1 means Local.
            return Source.values()[context.getResources().getInteger(R.integer.geocoding_source)];
        }
    }

    /**
     * Null means the flag has not been read yet. checkUseCityForYandexGeoCoding fills it on the
     * first makeFullAddress call.
     */
    private static Boolean mUseCityForYandexGeoCoding = null;

    /**
     * Создаёт адрес local address, city, house
     */
    public static String makeFullAddress(Context context, String localAddress, String houseNumber, String city) {
        // Examples with the flag true: ("Main St", "12", "Town") gives "Main St (Town), 12", and
        // ("Main St", null, "Town") gives "Main St (Town)". With the flag false, or no city, and
        // house "12", the result is "Main St, 12". With neither a usable city nor a house number,
        // localAddress is returned unchanged.
        checkUseCityForYandexGeoCoding(context);
        if ((city != null && mUseCityForYandexGeoCoding) || houseNumber != null) {
            if (city != null && mUseCityForYandexGeoCoding) {
                if (houseNumber == null)
                    localAddress = String.format("%1$s (%2$s)", localAddress, city);
                else
                    localAddress = String.format("%1$s (%2$s), %3$s", localAddress, city, houseNumber);
            }
            else
                localAddress = String.format("%1$s, %2$s", localAddress, houseNumber);
        }
        return localAddress;
    }

    private static void checkUseCityForYandexGeoCoding(Context context) {
        // Read only once, from the resources of the first Context passed in.
        if (mUseCityForYandexGeoCoding == null)
            mUseCityForYandexGeoCoding = context.getResources().getBoolean(R.bool.use_city_for_yandex_geocoding);
    }

    /**
     * Priority cities in resource order, upper-cased so they can be compared without regard to
     * case. A lower index sorts earlier. The list stays null until the first sort.
     */
    private static List<String> mPriorityCityList = null;

    /**
     * Sorts the list in place. Items whose city is in the priority list come first, in list order.
     * Items with a null or unlisted city come after them and tie with each other. Ties are broken
     * by upper-cased address. Example: with priorities [A, B], items with cities B, null and A
     * sort as A, B, null.
     */
    public static void sortGeoInfoList(Context context, List<ApiWrapper.GeoInfo> geoInfoList) {
        checkClityList(context);
        Collections.sort(geoInfoList, new Comparator<ApiWrapper.GeoInfo>() {
            @Override
            public int compare(ApiWrapper.GeoInfo o1, ApiWrapper.GeoInfo o2) {
                if (mPriorityCityList.size() > 0) {
                    int index1 = o1.getCity() == null ? -1 : mPriorityCityList.indexOf(o1.getCity().toUpperCase());
                    int index2 = o2.getCity() == null ? -1 : mPriorityCityList.indexOf(o2.getCity().toUpperCase());

                    // Integer.MAX_VALUE pushes unlisted cities after listed ones. Two unlisted
                    // cities are equal here and fall through to the address comparison.
                    if (index1 == -1)
                        index1 = Integer.MAX_VALUE;
                    if (index2 == -1)
                        index2 = Integer.MAX_VALUE;
                    if (index1 < index2)
                        return -1;
                    if (index1 > index2)
                        return 1;
                }
                // Also the only comparison used when the priority list is empty.
                return o1.getAddress().toUpperCase().compareTo(o2.getAddress().toUpperCase());
            }
        });
    }


    /**
     * The same ordering as sortGeoInfoList, but the final tie-break compares the upper-cased
     * toString() of each AddressItem.
     */
    public static void sortAdressItemList(Context context, List<DbAddresses.AddressItem> addressItemList) {
        checkClityList(context);
        Collections.sort(addressItemList, new Comparator<DbAddresses.AddressItem>() {
            @Override
            public int compare(DbAddresses.AddressItem o1, DbAddresses.AddressItem o2) {
                if (mPriorityCityList.size() > 0) {
                    int index1 = o1.getCity() == null ? -1 : mPriorityCityList.indexOf(o1.getCity().toUpperCase());
                    int index2 = o2.getCity() == null ? -1 : mPriorityCityList.indexOf(o2.getCity().toUpperCase());

                    if (index1 == -1)
                        index1 = Integer.MAX_VALUE;
                    if (index2 == -1)
                        index2 = Integer.MAX_VALUE;
                    if (index1 < index2)
                        return -1;
                    if (index1 > index2)
                        return 1;
                }
                return o1.toString().toUpperCase().compareTo(o2.toString().toUpperCase());
            }
        });
    }

    /**
     * Fills the cache only once. Later resource changes are not seen.
     */
    private static void checkClityList(Context context) {
        if (mPriorityCityList == null) {
            mPriorityCityList = new ArrayList<String>();
            String[] cities = context.getResources().getStringArray(R.array.priority_city_list);
            for (String city : cities)
                mPriorityCityList.add(city.toUpperCase());
        }
    }

    /**
     * Passes the address text and listener straight to ApiWrapper.reverseGeoCode. Results arrive
     * through GeoInfoListener.onResult.
     */
    public static void geoCodeWithYandex(Context context, String address, final GeoInfoListener listener) {
        ApiWrapper.reverseGeoCode(context, address, listener);
    }

    public interface GeoInfoListener {
        void onResult(List<ApiWrapper.GeoInfo> geoInfoList);
    }
}
