package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Intent;
import android.os.Handler;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;

/**
 * Lets the user pick a point on the map. It returns "source", "latitude", "longitude" and, for
 * stops, "stop_index" to the caller with RESULT_OK.
 */
public class SelectFromMapActivity extends CustomMapActivity{

	private String mTitle;
	private int mRequest;
	private int mStopIndex = -1;

	protected void readData() {
		Intent intent = getIntent();
		mOrderAddress = intent.getStringExtra("source");
		mOrderLatitude = intent.getDoubleExtra("latitude", 0);
		mOrderLongitude = intent.getDoubleExtra("longitude", 0);
		mTitle = intent.getStringExtra("title");
		mRequest = intent.getIntExtra("request", 0);
		
		// request code 3: selecting an intermediate stop
		if(mRequest == 3){
			mStopIndex = intent.getIntExtra("stop_index", -1);
		}
	}

	private void setPosition(final GeoUtils.CommonGeoPoint geoPoint) {
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reposts itself until the map reports a width above zero, so positioning waits
				// for layout. It keeps posting for as long as the width stays 0.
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
		
		// Must run before the title and hint below, which read mTitle.
		readData();
		
		getSupportActionBar().setTitle(mTitle);
		
		mOrderAddressEdit.setHint(mTitle);		
		mMapFragment.setLocationListener(this);
		
		// (0, 0) means no point was passed. In that case onResume starts listening for the device
		// location.
		if (mOrderLatitude != 0 || mOrderLongitude != 0) {
			setPosition(new GeoUtils.CommonGeoPoint(mOrderLatitude, mOrderLongitude));
		} else {
			setPosition(null);
		}
	}

	@Override
	protected void createNewOrder() {
		Intent intent = new Intent();
		intent.putExtra("source", mOrderAddress);
		intent.putExtra("latitude", mOrderLatitude);
		intent.putExtra("longitude", mOrderLongitude);
		
		// stop_index is only read for request 3, so it is only returned for intermediate stops.
		if(mStopIndex >= 0){
			intent.putExtra("stop_index", mStopIndex);
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mOrderLatitude == 0 && mOrderLongitude == 0) {
			mMapFragment.startListenMyLocation();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		MenuItem item = menu.findItem(R.id.makeOrder);		
		item.setTitle(R.string.continueButton);
		
		return result; 
	}
}
