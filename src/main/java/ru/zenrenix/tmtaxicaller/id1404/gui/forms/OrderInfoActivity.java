/*
 * Shows the live status of the single order named by the "order_id" extra, on a Yandex or OSM map
 * chosen from the configured source. If the order is still active (not finished or aborted, or not
 * yet in OrderList), it starts OrderInfoService, which reports back through a pending result.
 * Otherwise it draws the cached order once. Each fresh result reloads the order from OrderList and
 * starts a one-second refresh loop on the UI thread that runs while the activity is resumed.
 * updateOrderInfo is the hub: from the order's state code it drives the map markers, prompt, car
 * text, wait timer, pickup address, action buttons and trip statistics.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;

import java.util.GregorianCalendar;

import org.holoeverywhere.widget.TextView;

import ru.zenrenix.tmtaxicaller.id1404.OrderInfoService;
import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;
import ru.zenrenix.tmtaxicaller.id1404.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.id1404.domain.Order;
import ru.zenrenix.tmtaxicaller.id1404.domain.OrderList;
import ru.zenrenix.tmtaxicaller.id1404.domain.OrderState;
import ru.zenrenix.tmtaxicaller.id1404.map.MapFragment;
import ru.zenrenix.tmtaxicaller.id1404.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.id1404.map.yandex.YandexMapFragment;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.DateTimeUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.id1404.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.MessageProvider;

public class OrderInfoActivity extends TaxiCallerActivity {
	/**
	 * Key into OrderList. Parsed as an int, it also serves as the request code of the pending
	 * result.
	 */
	private String			mOrderId;
	/**
	 * Every update method dereferences this without a check, so it has to be loaded before
	 * updateOrderInfo runs.
	 */
	private Order			mOrder;

	private TextView		mTimerText;
	private MapFragment		mMapFragment;

	private ViewGroup		mMapContainer;

	/**
	 * True in the client-inside, crew-assigned and crew-at-place states. It gates the car marker
	 * and is passed inverted to setMyLocationPosition.
	 */
	private boolean			mIsMapReadyToCarShowing	= false;
	/**
	 * Stops each new service result from starting a second timer chain. The chain clears it itself
	 * when it stops.
	 */
	private boolean			mIsTimersSetted			= false;
	/**
	 * True between onResume and onPause; the timer loop reads it to decide whether to keep
	 * ticking.
	 */
	private boolean			mIsRunning				= false;

	private final Handler	mUiHandler				= new Handler();

	/**
	 * Last pickup coordinates sent to the map. Starting at 0,0 means the first real pickup point
	 * counts as a change.
	 */
	private double			mPreviousLatitude		= 0.0;
	private double			mPreviousLongitude		= 0.0;

	private static final double POSITION_EPSILON = 1e-5;
	
	private View mOrderRatingsPanel;
	/**
	 * Set once feedback is sent, so the rating panel stays hidden for the rest of this activity's
	 * life.
	 */
	private boolean mOrderRated = false;
	
	/**
	 * Lets the first onResume after onCreate skip the map reset, since the map was only just
	 * added.
	 */
	private boolean mFirstCall;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_info);

		// The launching intent must carry extras; getExtras returns null when it has none.
		mOrderId = getIntent().getExtras().getString("order_id");
		mTimerText = (TextView) findViewById(R.id.waitTimer);

		switch (GeoUtils.MapType.getSource(this)) {
			case Yandex:
				mMapFragment = new YandexMapFragment();
			break;

			case OSM:
				mMapFragment = new OsmMapFragment();
			break;
		}

		getSupportFragmentManager().beginTransaction().add(R.id.content, mMapFragment).commit();
		setupMap();
		// Loads mOrder as a side effect, so the else branch draws from the order it just fetched,
		// which is non-null there.
		if (isOrderActive()) {
			setupService();
		} else {
			updateOrderInfo();
		}
		mFirstCall = true;
	}//onCreate

	private ViewGroup getMapContainer() {
		if (mMapContainer == null) {
			mMapContainer = (ViewGroup) findViewById(R.id.mapContainer);
		}
		return mMapContainer;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Returns true for an unknown order too, so the service is started and waits for data.
	 */
	private boolean isOrderActive() {
		mOrder = OrderList.get(mOrderId);
		return (mOrder == null) || (!mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE) && !mOrder.getState().getCode().equals(ApiConst.ABORTED_ORDER_STATE));
	}

	@Override
	public void onBackPressed() {
		// Back goes to finishApp instead of the default back behaviour.
		finishApp();
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsRunning = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsRunning = true;
		
		// If the service flagged a close for error, this screen leaves. Otherwise
		// ExistingOrdersActivity is told not to jump to the order list.
		if (OrderInfoService.isCloseForError()) {
			finish();
		}else{
			ExistingOrdersActivity.setNeedGoToOrderList(false);		
		}
		
		if(mFirstCall){
			mFirstCall = false;
		}else{
			// On every later resume the map is reset into its container.
			mMapFragment.resetMap(getMapContainer());
		}
	}

	protected void setupTimers() {
		// Each tick reposts itself a second later while mIsRunning holds. The first tick after
		// onPause ends the chain and clears mIsTimersSetted, so the next fresh data starts it again.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIsRunning) {
					updateOrderInfo();
					mUiHandler.postDelayed(this, DateTimeUtils.MSECS_PER_SECOND);
				} else {
					mIsTimersSetted = false;
				}
			}
		});
	}

	private void setupService() {
		Intent intent = new Intent(OrderInfoActivity.this, OrderInfoService.class);

		// Request code for createPendingResult; it stays 0 when the order id is not numeric.
		int id = 0;
		try {
			id = Integer.parseInt(mOrderId);
		} catch (Exception e) {
		}
		intent.putExtra("id", mOrderId);
		// The service answers through this pending result: result code 0 means fresh order data,
		// CLOSE_ACTIVTY_RESULT closes the screen.
		intent.putExtra("PendingIntent", createPendingResult(id, new Intent(), 0));
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (resultCode) {
			case 0:
				// Null if the service reports before the order reaches OrderList; the screen is
				// then left as it was.
				mOrder = OrderList.get(mOrderId);
				if (mOrder != null) {
					updateOrderInfo();
					// Starts the one-second chain only if it is not already running, which re-arms
					// it after a pause has ended it.
					if (!mIsTimersSetted) {
						setupTimers();
						mIsTimersSetted = true;
					}
				}
			break;

			case ActivityUtils.CLOSE_ACTIVTY_RESULT:
				finish();
			break;
		}
	}

	private void setupMap() {
		// The map does not follow the device here; the pickup point comes from the order instead.
		mMapFragment.stopListenMyLocation();
	}

	private void updateOrderInfo() {
		String stateCode = mOrder.getState().getCode();

		mIsMapReadyToCarShowing = (stateCode.equals(ApiConst.CLIENT_INSIDE_ORDER_STATE) || stateCode.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || stateCode
				.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE));

		// A pickup marker is wanted in every state except client inside and finished.
		boolean needMyLocationPoint = !stateCode.equals(ApiConst.CLIENT_INSIDE_ORDER_STATE) && !stateCode.equals(ApiConst.FINISHED_ORDER_STATE) ;

		if (needMyLocationPoint) {
			double latitude  = mOrder.getFrom().getLatitude();
			double longitude = mOrder.getFrom().getLongitude();
			
			// A pair of 0,0 is taken as "no coordinates", so nothing is moved.
			if(latitude != 0 || longitude != 0){
				// Either coordinate must move by more than 1e-5. For example, a latitude change of
				// 0.001 with the same longitude counts as a change.
				boolean positionChanged = (Math.abs(latitude - mPreviousLatitude) > POSITION_EPSILON || Math.abs(longitude - mPreviousLongitude) > POSITION_EPSILON);
				
				if(positionChanged){
					mMapFragment.setMyLocationPosition(new GeoUtils.CommonGeoPoint(latitude, longitude), !mIsMapReadyToCarShowing);
					mPreviousLatitude = latitude;
					mPreviousLongitude = longitude;
					mMapFragment.resetNeedCarPointShowng();
				}
			}			
		} else {
			mMapFragment.stopListenMyLocation();
		}

		// updateCarInfo also moves the car marker through updateCarLocation.
		updatePromptString();
		updateCarInfo();
		updateTimerString();
		updateFromAddress();
		updateButtons();
		updateFinshedOrderInfo();
	}
	private void updateFromAddress() {
		String stateCode = mOrder.getState().getCode();
		// The pickup address is shown only while the client is waiting for or meeting the crew.
		boolean needShowFromAddress = stateCode.equals(ApiConst.NEW_ORDER_STATE) || stateCode.equals(OrderState.NEW_STARTED_ORDER_STATE) || stateCode.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || stateCode.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE);
		
		final TextView fromAddress = (TextView) findViewById(R.id.fromAddress);
		ViewUtils.setViewVisible(fromAddress, needShowFromAddress);
		fromAddress.setText(new StringBuilder(getString(R.string.orderFromAddress)).append(" ").append(mOrder.getFrom().toString()).toString());
	}

	private void updateButtons() {		
		String stateCode = mOrder.getState().getCode();
		
		View actionView = findViewById(R.id.orderActions);
		boolean needShowActions = stateCode.equals(ApiConst.NEW_ORDER_STATE) || stateCode.equals(OrderState.NEW_STARTED_ORDER_STATE) || stateCode.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || stateCode.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE);
		ViewUtils.setViewVisible(actionView, needShowActions);

		View callButton = findViewById(R.id.callButton);	
		// The listener reads the phone from mOrder at click time, so it dials whatever number the
		// latest refresh loaded.
		boolean needShowCallButton = (mOrder.getDriverPhone() != null);
		ViewUtils.setViewVisible(callButton, needShowCallButton);
		
		if(needShowCallButton){
			callButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String uri = "tel:" + mOrder.getDriverPhone();
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						MessageProvider.showMessage(OrderInfoActivity.this, R.string.errorNoPhoneClientFound);
					}
				}
			});
		}	
		
		View rejectButton = findViewById(R.id.rejectButton);
		rejectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only opens a confirmation dialog; nothing is rejected at this point.
				new ConfirmOrderRejectDialog().show(getSupportFragmentManager());
			}
		});
	}
	
	/**
	 * After the server confirms, it calls finishApp and then opens NewOrderMapActivity.
	 * startActivity goes through runOnUiThread so it reaches the UI thread whichever thread calls
	 * onResult.
	 */
	public void rejectOrder(){
		ApiWrapper.rejectOrder(this, mOrder.getId(), new ApiWrapper.OrderRejectListener() {			
			@Override
			public void onResult() {
				finishApp();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(OrderInfoActivity.this, NewOrderMapActivity.class));
					}
				});
			}
		});
	}
	
	private void updateFinshedOrderInfo(){
		boolean orderFinished = mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE);

		final View finishedOrderInfo = findViewById(R.id.finishedOrderInfo);
		
		ViewUtils.setViewVisible(finishedOrderInfo, orderFinished);
		
		mOrderRatingsPanel = finishedOrderInfo.findViewById(R.id.orderRatingsPanel);
		// The panel shows only for a finished order that has not yet been rated in this activity.
		ViewUtils.setViewVisible(mOrderRatingsPanel, !mOrderRated & orderFinished);

		
		if(orderFinished){
			TextView tv = (TextView) finishedOrderInfo.findViewById(R.id.taxInfo);
			// The tax is first formatted with currency_format, then placed into tripTaxFormat.
			tv.setText(getString(R.string.tripTaxFormat, getString(R.string.currency_format, mOrder.getStatistics().getTax())));
			
			tv = (TextView) finishedOrderInfo.findViewById(R.id.timeInfo);
			tv.setText(getString(R.string.trimTimeFormat, mOrder.getStatistics().getTimeAsString()));
			
			tv = (TextView) finishedOrderInfo.findViewById(R.id.distanceInfo);
			tv.setText(getString(R.string.tripDistanceFormat, mOrder.getStatistics().getDistance()));
		}		
	}
	
	private void updatePromptString() {
		TextView promptText = (TextView) findViewById(R.id.waitPrompt);
		promptText.setText(mOrder.getState().getDesription());
	}

	private void updateCarInfo() {
		TextView carInfoText = (TextView) findViewById(R.id.carInfo);

		boolean showCarInfo = false;
		String stateCode = mOrder.getState().getCode();
		if (stateCode.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || stateCode.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE)) {
			showCarInfo = true;
		}

		if (showCarInfo) {
			carInfoText.setText(mOrder.getCrewInfo().getCar().toString());
		}
		ViewUtils.setViewVisible(carInfoText, showCarInfo);

		updateCarLocation();
	}

	private void updateCarLocation() {
		String stateCode = mOrder.getState().getCode();
		// Once the client is in the car or the order has ended, the own-location marker is
		// removed.
		if (stateCode.equals(ApiConst.CLIENT_INSIDE_ORDER_STATE) || stateCode.equals(ApiConst.FINISHED_ORDER_STATE) || stateCode.equals(ApiConst.ABORTED_ORDER_STATE)) {
			mMapFragment.removeMyLocation();
		}

		if (mIsMapReadyToCarShowing) {
			final CrewInfo crew = mOrder.getCrewInfo();
			// Both coordinates must be nonzero, unlike the pickup check, which needs only one. For
			// example, a crew at latitude 55.7 and longitude 0 is skipped.
			if(crew.getLatitude() != 0 && crew.getLongitude() != 0){
				final GeoUtils.CommonGeoPoint carPoint = new GeoUtils.CommonGeoPoint(crew.getLatitude(), crew.getLongitude());
				
				boolean positionChanged = true;
				// With no previous car point, the position always counts as changed.
				GeoUtils.CommonGeoPoint previousCarPoint = mMapFragment.getCarPoint();
	
				if(previousCarPoint != null){
					positionChanged = Math.abs(previousCarPoint.getLatitude() - carPoint.getLatitude()) > POSITION_EPSILON 
									|| Math.abs(previousCarPoint.getLongitude() - carPoint.getLongitude()) > POSITION_EPSILON;
				}			
	
				if(positionChanged){
					// A Handler built on the UI thread posts setCarPoint to run after the current
					// update has finished.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							mMapFragment.setCarPoint(carPoint);
						}
					});
				}
			}
		}
	}

	private void updateTimerString() {
		boolean showWaitTime = false;
		String stateCode = mOrder.getState().getCode();
		
		// The timer shows only before the crew reaches the pickup.
		if (stateCode.equals(ApiConst.NEW_ORDER_STATE) || stateCode.equals(OrderState.NEW_STARTED_ORDER_STATE) || stateCode.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE)) {
			showWaitTime = true;
		}
		
		ViewUtils.setViewVisible(mTimerText, showWaitTime);
		if (showWaitTime) {
			// Seconds from the order time to now, negative for a future order. For example, an
			// order due in 90 s gives -90, which switches to the remaining format with 90.
			long waitTime = ((new GregorianCalendar()).getTime().getTime() - mOrder.getTime().getValue().getTime()) / DateTimeUtils.MSECS_PER_SECOND;
			int waitTimeFormatString = R.string.searchCrewTimerElapsedFormat;
			if (waitTime < 0) {
				waitTimeFormatString = R.string.searchCrewTimerRemainingFormat;
				waitTime = -waitTime;
			}
			mTimerText.setText(getString(waitTimeFormatString, DateTimeUtils.formatTimeSpan(waitTime)));
		}
	}

	public void handleSendFeedback(View view) {
		// The smile buttons map to 5, 3 and 1. Any other view leaves 0, and nothing is sent.
		int thumbValue = 0;
		switch(view.getId()){
			case R.id.smilePlus:
				thumbValue = 5;
			break;
			case R.id.smileNeutral:
				thumbValue = 3;
			break;
			case R.id.smileMinus:
				thumbValue = 1;
			break;
		}
		
		if(thumbValue != 0){
			ApiWrapper.sendFeedback(this, mOrder.getId(), thumbValue);
			mOrderRated = true;
			// Redrawing with mOrderRated set hides the rating panel.
			updateFinshedOrderInfo();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
			// The action-bar home button also goes to finishApp, like back.
			case android.R.id.home:
				finishApp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}		

}
