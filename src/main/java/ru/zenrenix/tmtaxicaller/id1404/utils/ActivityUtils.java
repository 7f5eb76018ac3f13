/*
 * Builds the Intents that open SelectFromMapActivity for choosing a from, to or stop address, and
 * reads the chosen address back out of a result Intent. getSelectAddressIntent puts the address
 * source and coordinates into the Intent. The from, to and stop builders call it and then add a
 * title and a request code, and the stop builder also adds the stop index. fillFromIntent reads
 * the same extras back into an Address. Both sides must therefore use the same key constants.
 */
package ru.zenrenix.tmtaxicaller.id1404.utils;

import android.content.Intent;

import org.holoeverywhere.app.Activity;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.domain.Address;
import ru.zenrenix.tmtaxicaller.id1404.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.id1404.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.id1404.domain.ToAddress;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SelectFromMapActivity;

public class ActivityUtils {

    public static final int CLOSE_ACTIVTY_RESULT = 1;

    /**
     * Extra keys shared by the builders and fillFromIntent. If a key changes on one side only, the
     * reading side gets a null source and 0 coordinates.
     */
    public static final String SOURCE_PARAM = "source";
    public static final String LATITUDE_PARAM = "latitude";
    public static final String LONGITUDE_PARAM = "longitude";
    public static final String TITLE_PARAM = "title";
    public static final String REQUEST_PARAM = "request";
    public static final String STOP_INDEX_PARAM = "stop_index";
    public static final String CITY_PARAM = "city";

    /**
     * Request codes put under REQUEST_PARAM by the builders, so the receiving code can tell which
     * address field a result belongs to. They must stay distinct from one another.
     */
    public static final int FROM_ADDRESS_REQUEST = 1;
    public static final int TO_ADDRESS_REQUEST = 2;
    public static final int STOP_ADDRESS_REQUEST = 3;
    public static final int AUTH_REQUEST = 4;
    public static final int NEW_ORDER_REQUEST = 5;
    public static final int ORDER_INFO_REQUEST = 6;

    /**
     * Base Intent that carries source, latitude and longitude. The specialised builders add the
     * title and request code on top of it.
     */
    public static Intent getSelectAddressIntent(Activity context, Address address) {
        Intent intent = new Intent(context, SelectFromMapActivity.class);
        intent.putExtra(SOURCE_PARAM, address.getSource());
        intent.putExtra(LATITUDE_PARAM, address.getLatitude());
        intent.putExtra(LONGITUDE_PARAM, address.getLongitude());
        return  intent;
    }

    public static Intent getSelectFromAddressIntent(Activity context, FromAddress address) {
        Intent intent = getSelectAddressIntent(context, address);
        intent.putExtra(TITLE_PARAM, address.getTitle());
        intent.putExtra(REQUEST_PARAM, FROM_ADDRESS_REQUEST);
        return intent;
    }

    /**
     * Reads back the three extras written by getSelectAddressIntent. A missing coordinate becomes
     * 0 and a missing source becomes null.
     */
    public static void fillFromIntent(Address address, Intent intent) {
        address.setSource(intent.getStringExtra(SOURCE_PARAM));
        address.setLatitude(intent.getDoubleExtra(LATITUDE_PARAM, 0));
        address.setLongitude(intent.getDoubleExtra(LONGITUDE_PARAM, 0));
    }

    public static Intent getSelectToAddressIntent(Activity context, ToAddress address) {
        Intent intent = getSelectAddressIntent(context, address);
        intent.putExtra(TITLE_PARAM, address.getTitle());
        intent.putExtra(REQUEST_PARAM, TO_ADDRESS_REQUEST);
        return intent;
    }

    /**
     * The title is formatted with stopIndex + 1, so index 0 is shown as stop 1. The raw zero-based
     * index is stored separately so the result can be matched to its stop.
     */
    public static Intent getSelectStopAddressIntent(Activity context, StopAddress address, int stopIndex) {
        Intent intent = getSelectAddressIntent(context, address);
        intent.putExtra(TITLE_PARAM, context.getString(R.string.stopTitle, stopIndex + 1));
        intent.putExtra(REQUEST_PARAM, STOP_ADDRESS_REQUEST);
        intent.putExtra(STOP_INDEX_PARAM, stopIndex);
        return intent;
    }
}
