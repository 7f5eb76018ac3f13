/*
 * Builds on CustomMapActivity. setupMap reads the caller's extras, titles the action bar and the
 * address hint, and centres the map on the given coordinates. When none are given, onResume starts
 * following the device location. The overridden createNewOrder packages the current address and
 * coordinates as the result and finishes.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Intent;
import android.os.Handler;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;

/**
 * Lets the user pick a point on the map. It returns the source, latitude, longitude and, for
 * stops, the stop index to the caller with RESULT_OK.
 */
public class SelectFromMapActivity extends CustomMapActivity{

	private String mTitle;
	private int mRequest;
	/**
	 * -1 means the point is not a stop; it is changed only for STOP_ADDRESS_REQUEST.
	 */
	private int mStopIndex = -1;

	protected void readData() {
		Intent intent = getIntent();
		mOrderAddress = intent.getStringExtra(ActivityUtils.SOURCE_PARAM);
		// Defaults to 0, and a pair of 0,0 means no starting point.
		mOrderLatitude = intent.getDoubleExtra(ActivityUtils.LATITUDE_PARAM, 0);
		mOrderLongitude = intent.getDoubleExtra(ActivityUtils.LONGITUDE_PARAM, 0);
		mTitle = intent.getStringExtra(ActivityUtils.TITLE_PARAM);
		mRequest = intent.getIntExtra(ActivityUtils.REQUEST_PARAM, 0);
		
		// selecting an intermediate stop
		if(mRequest == ActivityUtils.STOP_ADDRESS_REQUEST){
			mStopIndex = intent.getIntExtra(ActivityUtils.STOP_INDEX_PARAM, -1);
		}
	}

	private void setPosition(final GeoUtils.CommonGeoPoint geoPoint) {
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A width of zero means the map has not been laid out yet, so the runnable reposts
				// itself until it has. A null point from setupMap is passed on unchanged.
				if (mMapFragment.getMapWidth() > 0) {
					mMapFragment.setMyLocationPosition(geoPoint, true);
				} else {
					handler.post(this);
				}
			}
		});
		
		if (mOrderAddress != null) {
			ViewUtils.setViewText(this, mOrderAddressEdit, mOrderAddress);
		}
	}

	@Override
	protected void setupMap() {
		super.setupMap();
		mMapFragment.removeMyLocation();
		
		// readData has to run before the title and position lines below, which read what it sets.
		readData();
		
		getSupportActionBar().setTitle(mTitle);
		
		mOrderAddressEdit.setHint(mTitle);		
		mMapFragment.setLocationListener(this);
		
		if (mOrderLatitude != 0 || mOrderLongitude != 0) {
			setPosition(new GeoUtils.CommonGeoPoint(mOrderLatitude, mOrderLongitude));
		} else {
			setPosition(null);
		}
	}

	@Override
	protected void createNewOrder() {
		Intent intent = new Intent();
		intent.putExtra(ActivityUtils.SOURCE_PARAM, mOrderAddress);
		intent.putExtra(ActivityUtils.LATITUDE_PARAM, mOrderLatitude);
		intent.putExtra(ActivityUtils.LONGITUDE_PARAM, mOrderLongitude);
		
		// The stop index is only read for STOP_ADDRESS_REQUEST, so it is only returned for
		// intermediate stops.
		if(mStopIndex >= 0){
			intent.putExtra(ActivityUtils.STOP_INDEX_PARAM, mStopIndex);
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Follows the device only when no starting point was given, for example when both extras
		// were absent.
		if (mOrderLatitude == 0 && mOrderLongitude == 0) {
			mMapFragment.startListenMyLocation();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		MenuItem item = menu.findItem(R.id.makeOrder);		
		// Relabels the base menu's makeOrder item as continue.
		item.setTitle(R.string.continueButton);
		
		return result; 
	}
}
