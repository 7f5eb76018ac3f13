/*
 * Destination part of the order form. It reuses Address for input and adds the title, the layout
 * and a visibility check tied to the isUseDestination option. Picking the address on a map starts
 * an activity with TO_ADDRESS_REQUEST.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;

import org.holoeverywhere.app.Activity;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OptionsCache;

public class ToAddress extends Address implements OrderPart {

	public ToAddress(Context context, Order order) {
		super(context, order);
	}

	@Override
	public String getTitle() {
		return mContext.getString(R.string.toAddressTitle);
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_item_to_address;
	}

	/**
	 * Read from OptionsCache on each call, so a changed option takes effect at the next check.
	 */
	@Override
	public boolean isVisible() {
		return OptionsCache.instance(mContext).getOptions().isUseDestination();
	}

	@Override
	protected void selectAddressFromMap(Activity activty) {
		// TO_ADDRESS_REQUEST tells this result apart from a stop pick, which uses STOP_ADDRESS_REQUEST.
		activty.startActivityForResult(ActivityUtils.getSelectToAddressIntent(activty, this), ActivityUtils.TO_ADDRESS_REQUEST);
	}
}
