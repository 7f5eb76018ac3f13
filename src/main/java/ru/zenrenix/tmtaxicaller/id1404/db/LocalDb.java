/*
 * Serves address lookups from a bundled SQLite file: checkLoad copies the raw resource into the
 * app's files directory and then builds the one shared instance, which counts cities once to
 * choose between single-city queries and queries that join the cities table and read city names.
 * Text search runs SQL LIKE on the longest typed word, then filters the rows in Java so that every
 * word begins a word in the name; streets come first and POIs fill the remaining slots. Nearest
 * search turns a radius into a latitude/longitude box through GeoUtils, collects houses and POIs
 * inside it, sorts them by distance and trims the result to maxCount. AddressItemCreation
 * callbacks map rows to objects and depend on each query's column order.
 */
package ru.zenrenix.tmtaxicaller.id1404.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.AddressItem;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.House;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.POI;
import ru.zenrenix.tmtaxicaller.id1404.db.DbAddresses.Street;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils.GeoCoding;

public class LocalDb {

    private static final String DATABASE_NAME = "addresses.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * The %d is filled with the street id by String.format; getHouses reads columns in this order:
     * 0 name, 1 latitude, 2 longitude.
     */
    private static final String GET_HOUSES_QUERY = "select " +
            "  houses.name, " +
            "  houses.latitude, " +
            "  houses.longitude " +
            "from " +
            "  houses, " +
            "  streets " +
            "where " +
            "  houses.street_id=streets.id " +
            "  and streets.id=%d";
    /**
     * The ? is bound to a "%WORD%" pattern against the upper-cased name; column 0 is the name, as
     * getObjectsByLike requires, and column 1 is the id.
     */
    private static final String GET_STREETS_QUERY_1 = "select " +
            "  streets.name as street_name, " +
            "  streets.id " +
            "from " +
            "  streets " +
            "where " +
            "  streets.upper_name like ? " +
            "order by " +
            "  street_name";
    /**
     * Same as the single-city query, but adds the city name as column 2 by joining cities.
     */
    private static final String GET_STREETS_QUERY_MANY = "select " +
            "  streets.name as street_name, " +
            "  streets.id, " +
            "  cities.name as city_name " +
            "from " +
            "  streets, " +
            "  cities " +
            "where " +
            "  streets.upper_name like ? " +
            "  and streets.city_id=cities.id " +
            "order by " +
            "  street_name";
    /**
     * Columns: 0 name, 1 latitude, 2 longitude; the multi-city variant adds the city as column 3.
     */
    private static final String GET_POI_QUERY_1 = "select " +
            "  poi.name as poi_name, " +
            "  poi.latitude, " +
            "  poi.longitude " +
            "from " +
            "  poi " +
            "where " +
            "  poi.upper_name like ? " +
            "  order by " +
            "  poi_name";
    private static final String GET_POI_QUERY_MANY = "select " +
            "  poi.name as poi_name, " +
            "  poi.latitude, " +
            "  poi.longitude, " +
            "  cities.name as city_name " +
            "from " +
            "  poi, " +
            "  cities " +
            "where " +
            "  poi.upper_name like ? " +
            "  and poi.city_id=cities.id " +
            "order by " +
            "  poi_name";
    /**
     * %1$f and %2$f take the minimum and maximum latitude, and %3$f and %4$f the minimum and
     * maximum longitude, as computed in getNearest.
     */
    private static final String GET_NEAREST_POI_1 = "select " +
            "  poi.name as poi_name, " +
            "  poi.latitude, " +
            "  poi.longitude " +
            "from " +
            "  poi " +
            "where " +
            "  poi.latitude between %1$f and %2$f " +
            "  and poi.longitude between %3$f and %4$f";

    /**
     * Columns: 0 street name, 1 street id, 2 house name, 3 latitude, 4 longitude; the multi-city
     * variant adds the city as column 5.
     */
    private static final String GET_NEAREST_ADDRESSES_1 = "select " +
                "  streets.name as street_name, " +
                "  streets.id as street_id, " +
                "  houses.name as house_name, " +
                "  houses.latitude, " +
                "  houses.longitude " +
                "from " +
                "  houses, " +
                "  streets " +
                "where " +
                "  houses.street_id=streets.id " +
                "  and latitude between %1$f and %2$f " +
                "  and longitude between %3$f and %4$f";
    private static final String GET_NEAREST_POI_MANY = "select " +
            "  poi.name as po_name, " +
            "  poi.latitude, " +
            "  poi.longitude, " +
            "  cities.name as city_name " +
            "from " +
            "  poi, " +
            "  cities " +
            "where " +
            "  poi.city_id=cities.id " +
            "  and poi.latitude between %1$f and %2$f " +
            "  and poi.longitude between %3$f and %4$f";

    private static final String GET_NEAREST_ADDRESSES_MANY = "select " +
            "  streets.name as street_name, " +
            "  streets.id as street_id, " +
            "  houses.name as house_name, " +
            "  houses.latitude, " +
            "  houses.longitude, " +
            "  cities.name as city_name " +
            "from " +
            "  houses, " +
            "  streets, " +
            "  cities " +
            "where " +
            "  houses.street_id=streets.id " +
            "  and streets.city_id=cities.id " +
            "  and houses.latitude between %1$f and %2$f " +
            "  and houses.longitude between %3$f and %4$f";

    /**
     * Only the row count of this query is used, to set mOneCityMode.
     */
    private static final String GET_CITIES_QUERY = "select " +
            "  * " +
            "from " +
            "\tcities";

    /**
     * Created on the first call to instance and reused afterwards.
     */
    private static LocalDb mInstance;

    private SqliteHelper mSqlite;

    /**
     * True when the cities table has zero or one rows; the single-city queries are then used and
     * the city is left null, so no "(city)" appears in item text.
     */
    private boolean mOneCityMode;

    /**
     * Only the context of the first call is used to build the instance; later contexts are
     * ignored.
     */
    public static LocalDb instance(Context context) throws IOException {
        if (mInstance == null) {
            mInstance = new LocalDb(context);
        }

        return mInstance;
    }

    /**
     * Overwrites the database file on every call with the contents of the raw resource.
     */
    private static void copyDatabase(Context context) throws IOException{

        //Open your local db as the input stream
        InputStream myInput = context.getResources().openRawResource(R.raw.addresses);

        // Path to the target db file
        String outFileName = getFullDbName(context);

        //Open the target db file as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, so the loop stops there; it also stops on a 0-byte
        // read.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * The file should already have been copied: onCreate creates no tables, so the schema and data
     * come only from the copied file.
     */
    private LocalDb(Context context) throws IOException {
        mSqlite = new SqliteHelper(context, getFullDbName(context), null, DATABASE_VERSION);
        // Runs the first query, which opens the database and fixes the query mode for the life of
        // the instance.
        checkCityCount();
    }

    private void checkCityCount() {
        Cursor cityCursor = mSqlite.getReadableDatabase().rawQuery(GET_CITIES_QUERY, null);
        mOneCityMode = cityCursor.getCount() <= 1;
        cityCursor.close();
    }

    /**
     * Gives an absolute path such as "<filesDir>/addresses.db", which SQLiteOpenHelper opens
     * directly instead of using its default database folder.
     */
    private static String getFullDbName(Context context) {
        return String.format("%1$s/%2$s", context.getFilesDir(), DATABASE_NAME);
    }

    /**
     * Does nothing unless geocoding is set to the local source; the copy must come before instance
     * so the helper opens the fresh file. An IOException is only printed.
     */
    public static void checkLoad(Context context) {
        if (GeoCoding.getSource(context) == GeoCoding.Source.Local) {
            try {
                copyDatabase(context);
                instance(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the query without bound arguments and maps every row through the callback; no rows give
     * an empty list.
     */
    private List<AddressItem> getObjects(String query, AddressItemCreation addressItemCreation) {
        List<AddressItem> result = new ArrayList<>();

        Cursor cursor = mSqlite.getReadableDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AddressItem addressItem = addressItemCreation.create(cursor);
            result.add(addressItem);
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Returns at most maxCount items, except that a maxCount of zero or below still returns the
     * first match, because the size check runs only after an item is added.
     */
    private List<AddressItem> getObjectsByLike(String chars, int maxCount, String query1, String queryMany, AddressItemCreation addressItemCreation) {
        List<AddressItem> result = new ArrayList<>();

        // Splits on any character that is not a letter, digit or underscore, e.g. "Lenina 5" gives
        // ["Lenina", "5"]; empty input gives one empty word, which turns into the pattern "%%" and
        // matches every row.
        String[] words = chars.split("[^\\p{L}\\p{N}_]");
        if (words.length > 0) {
            if (words.length > 1) {
                // Puts the longest word first so that the single LIKE filter is as selective as
                // possible.
                sortByLength(words);
            }

            // E.g. "len" becomes "%LEN%"; the %% in the format produces a literal %.
            String[] args = new String[]{String.format("%%%s%%", words[0].toUpperCase())};

            Cursor cursor = mSqlite.getReadableDatabase().rawQuery(mOneCityMode ? query1 : queryMany, args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Every query passed here must return the name as column 0.
                String name = cursor.getString(0);
                if (wordStarts(name, words)) {

                    AddressItem addressItem = addressItemCreation.create(cursor);
                    result.add(addressItem);

                    // Closes the cursor before the early return, since the close at the end of the
                    // loop is skipped.
                    if (result.size() >= maxCount) {
                        cursor.close();
                        return result;
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Streets and POIs are each sorted by GeoUtils within their own group, so every street comes
     * before any POI in the result.
     */
    public List<AddressItem> getStreetsAndPOIs(Context context, String chars, int maxCount) {
        List<AddressItem> streets = getObjectsByLike(chars, maxCount, GET_STREETS_QUERY_1, GET_STREETS_QUERY_MANY, new AddressItemCreation() {
            @Override
            public AddressItem create(Cursor cursor) {
                return new Street(
                        cursor.getInt(1),
                        cursor.getString(0),
                        mOneCityMode ? null : cursor.getString(2));
            }
        });
        GeoUtils.sortAdressItemList(context, streets);

        // POIs fill only the slots left, e.g. maxCount 10 with 7 streets asks for up to 3 POIs.
        if (streets.size() < maxCount) {
            List<AddressItem> pois = getObjectsByLike(chars, maxCount - streets.size(), GET_POI_QUERY_1, GET_POI_QUERY_MANY, new AddressItemCreation() {
                @Override
                public AddressItem create(Cursor cursor) {
                    return new POI(
                            cursor.getString(0),
                            mOneCityMode ? null : cursor.getString(3),
                            cursor.getDouble(1),
                            cursor.getDouble(2));
                }
            });
            GeoUtils.sortAdressItemList(context, pois);
            streets.addAll(pois);
        }

        return streets;
    }

    // Every word must occur in the name, either at its start or right after a separator character;
    // an occurrence inside another word is skipped for a later one
    private boolean wordStarts(String name, String[] words) {
        boolean result = false;

        for (String word : words) {
            int charPos = name.toUpperCase().indexOf(word.toUpperCase());
            // A match at index 0 counts as a word start; a match preceded by a non-separator is
            // skipped by searching again from charPos + 1. E.g. in "Baker Street", "STR" at index
            // 6 follows a space and is accepted, while "REE" at index 8 follows 't', has no later
            // match and is rejected.
            while (charPos > 0 && !isSpecialChar(name.charAt(charPos - 1))) {
                charPos = name.toUpperCase().indexOf(word.toUpperCase(), charPos + 1);
            }
            // A single word that has no valid match rejects the whole name.
            if (charPos < 0) {
                return result;
            }
        }

        result = true;
        return result;
    }

    private boolean isSpecialChar(char aChar) {
        // Characters that count as word boundaries for wordStarts.
        return " ,.!?-+/\\()№".indexOf(aChar) >= 0;
    }

    private void sortByLength(String[] words) {
        Arrays.sort(words, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Sorts longest first; subtracting lengths cannot overflow because both are
                // non-negative.
                return rhs.length() - lhs.length();
            }
        });
    }

    /**
     * Houses take the city from the given street, and the street's id is written into the SQL text
     * with %d.
     */
    public List<AddressItem> getHouses(final Street street) {
        return getObjects(String.format(GET_HOUSES_QUERY, street.getId()), new AddressItemCreation() {
            @Override
            public AddressItem create(Cursor cursor) {
                House house = new House(
                        cursor.getString(0),
                        street,
                        street.getCity(),
                        cursor.getDouble(1),
                        cursor.getDouble(2));
                return house;
            }
        });
    }

    public List<AddressItem> getNearest(double latitude, double longitude, double distanceInMeters, int maxCount) {

        // Coordinates of the box edges around the point; the min and max calls below order them
        // whatever their signs.
        Map<GeoUtils.Direction, Double> offsets = GeoUtils.getOffsets(latitude, longitude, distanceInMeters);

        double north = offsets.get(GeoUtils.Direction.North);
        double south = offsets.get(GeoUtils.Direction.South);
        double west  = offsets.get(GeoUtils.Direction.West);
        double east  = offsets.get(GeoUtils.Direction.East);


        // Locale.ENGLISH makes %f print a dot as the decimal separator, so SQLite reads the bounds
        // as numbers; %f rounds each bound to six decimal places.
        List<AddressItem> result = getObjects(String.format(Locale.ENGLISH, mOneCityMode ? GET_NEAREST_ADDRESSES_1 : GET_NEAREST_ADDRESSES_MANY,
                        Math.min(north, south),
                        Math.max(north, south),
                        Math.min(east, west),
                        Math.max(east, west)),
                new AddressItemCreation() {
                    @Override
                    public AddressItem create(Cursor cursor) {
                        // Each row builds its own Street object, so houses on the same street do
                        // not share one instance.
                        String city = mOneCityMode ? null : cursor.getString(5);
                        Street street = new Street(
                                cursor.getInt(1),
                                cursor.getString(0),
                                city);
                        House house = new House(
                                cursor.getString(2),
                                street,
                                city,
                                cursor.getDouble(3),
                                cursor.getDouble(4));
                        return house;
                    }
                });

        List<AddressItem> poi = getObjects(String.format(Locale.ENGLISH, mOneCityMode ? GET_NEAREST_POI_1 : GET_NEAREST_POI_MANY,
                        Math.min(north, south),
                        Math.max(north, south),
                        Math.min(east, west),
                        Math.max(east, west)),
                new AddressItemCreation() {
                    @Override
                    public AddressItem create(Cursor cursor) {
                        return new POI(
                                cursor.getString(0),
                                mOneCityMode ? null : cursor.getString(3),
                                cursor.getDouble(1),
                                cursor.getDouble(2));
                    }
                });

        // Houses and POIs are merged before sorting, so the final list interleaves them by
        // distance.
        result.addAll(poi);

        Collections.sort(result, new Comparator<AddressItem>() {
            @Override
            public int compare(AddressItem lhs, AddressItem rhs) {
                // Distances are computed again on every comparison, from the query point to each
                // item's stored coordinates.
                Double lDistance = GeoUtils.getDistanceInKm(latitude, longitude, lhs.getLatitude(), lhs.getLongitude());
                Double rDistance = GeoUtils.getDistanceInKm(latitude, longitude, rhs.getLatitude(), rhs.getLongitude());
                // Returns only the sign of the difference; returning it cast to int would round
                // differences below 1 km to 0.
                return  lDistance - rDistance < 0 ? -1 :
                        lDistance - rDistance > 0 ? 1 :
                        0;
            }
        });

        // Drops the farthest items after sorting; a maxCount of zero or below empties the list.
        while (result.size() > maxCount) {
            result.remove(result.size() - 1);
        }

        return result;
    }

    /**
     * Opens the database at the path given; both lifecycle hooks are empty, so no schema is
     * created or migrated here.
     */
    private class SqliteHelper extends SQLiteOpenHelper {

        public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // пока ничего не делаем
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // пока ничего не делаем
        }
    }

    /**
     * Maps the cursor's current row to one item; the loops that call it advance the cursor, so an
     * implementation that moved the cursor would make them skip rows.
     */
    private interface AddressItemCreation {
        AddressItem create(Cursor cursor);
    }

}
