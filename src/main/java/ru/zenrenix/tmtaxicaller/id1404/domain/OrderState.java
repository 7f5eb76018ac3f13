/*
 * Holds the server state code of an order and maps it to a display string resource. A new order
 * whose time has come is reported under the local "new_started" code instead.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;

public class OrderState {
	
	public final static String NEW_STARTED_ORDER_STATE = "new_started";
	private final Map<String, Integer> mDescriptions = new HashMap<String, Integer>();
	private final Context mContext;
	
	private String mCode;
	private final OrderTime mOrderTime;
	
	public OrderState(Context context, OrderTime time) {
		mDescriptions.put(ApiConst.NEW_ORDER_STATE, R.string.orderStateNew);
		mDescriptions.put(NEW_STARTED_ORDER_STATE, R.string.orderStateNewStarted);
		mDescriptions.put(ApiConst.CREW_ASSIGNED_ORDER_STATE, R.string.orderStateCrewAssigned);
		mDescriptions.put(ApiConst.CREW_AT_PLACE_ORDER_STATE, R.string.orderStateCrewAtPlace);
		mDescriptions.put(ApiConst.CLIENT_INSIDE_ORDER_STATE, R.string.orderStateClientInside);
		mDescriptions.put(ApiConst.FINISHED_ORDER_STATE, R.string.orderStateFinished);
		mDescriptions.put(ApiConst.ABORTED_ORDER_STATE, R.string.orderStateAborted);
		
		mOrderTime = time;
		mContext = context;
	}
		
	/**
	 * setCode must have run first. Example: code NEW with time "now", or a specified time already
	 * past, gives new_started; NEW with a later time stays NEW.
	 */
	public String getCode() {
		// Нужно преобразовать код состояния "Новый" на код "Новый стартовавший"
		if (mCode.equals(ApiConst.NEW_ORDER_STATE) && 
				(mOrderTime.isNow() || mOrderTime.getValue().before(new GregorianCalendar().getTime()))) {
			return NEW_STARTED_ORDER_STATE;
		}
		return mCode; 
	}
	
	public void setCode(String value) {
		mCode = value;
	}
	
	public String getDesription() {
		// The effective code must be one of the seven keys put in the constructor, or the map
		// lookup yields null.
		return mContext.getString(mDescriptions.get(getCode()));
	}

	public boolean isInProcess() {
		// A null code counts as in process; otherwise the order is in process unless its code is
		// finished or aborted, because && binds tighter than ||.
		return mCode == null || !(getCode().equals(ApiConst.FINISHED_ORDER_STATE)) && !(getCode().equals(ApiConst.ABORTED_ORDER_STATE));
	}
}
