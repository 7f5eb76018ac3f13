package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;

import org.holoeverywhere.app.Activity;

import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;

public class StopAddress extends Address {

	private StopOver mContainer;
	
	public StopAddress(Context context, StopOver container, Order order) {
		super(context, order);
		mContainer = container;
	}

	@Override
	protected void selectAddressFromMap(Activity activty) {
		// Sends STOP_ADDRESS_REQUEST with this stop's position in the container list. indexOf returns
		// -1 if the stop is not in that list.
		activty.startActivityForResult(ActivityUtils.getSelectStopAddressIntent(activty, this, mContainer.getStops().indexOf(this)), ActivityUtils.STOP_ADDRESS_REQUEST);
	}

}
