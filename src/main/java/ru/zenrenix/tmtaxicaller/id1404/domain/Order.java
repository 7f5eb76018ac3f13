/*
 * Gathers one taxi order: pickup and destination addresses, stop-over, time, ordered crew info,
 * state, crew, statistics, id and driver phone. The editable parts get a back-reference to the
 * order so they can call notifyChange, which runs every registered ChangeListener. The part
 * accessors build the display array lazily on first use and hand parts out by index for the list.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Order {
	
	public interface ChangeListener {
		void onChange();
	}

	/**
	 * Fixed display order set by makeParts: from, stop-over, to, time, ordered crew info, so to is
	 * at index 2, stops at 1 and time at 3.
	 */
	private OrderPart[] mParts = null;
	private FromAddress mFrom;
	private ToAddress mTo;
	private StopOver mStopOver;
	private OrderTime mTime;
	private final CrewInfo mCrewInfo; 
	private String mId;
	private OrderState mState;
	private String mDriverPhone = null;
	private List<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();
	private final OrderStatistics mStatistics;
	private OrderedCrewInfo mOrderedCrewInfo;
	
	public Order(Context context) {
		mFrom = new FromAddress(context, this);
		mTo = new ToAddress(context, this);
		mStopOver = new StopOver(context, this);
		mTime = new OrderTime(context, this);
		mOrderedCrewInfo = new OrderedCrewInfo(context, this);
		
		// The state shares this same OrderTime so it can tell when a new order's time has come.
		mState = new OrderState(context, mTime);
		mCrewInfo = new CrewInfo(context);
		mStatistics = new OrderStatistics();
	}
	
	public FromAddress getFrom() {
		return mFrom;
	}
	
	public ToAddress getTo() {
		return mTo;
	}
	
	public StopOver getStopOver() {
		return mStopOver;
	}
	
	public OrderTime getTime() {
		return mTime;
	}
	
	public CrewInfo getCrewInfo() {
		return mCrewInfo;
	}
	
	public OrderedCrewInfo getOrderedCrewInfo() {
		return mOrderedCrewInfo;
	}
	
	public OrderStatistics getStatistics() {
		return mStatistics;
	}
	
	@Override
	public String toString() {
		// The order's text form is just the pickup address.
		String result = getFrom().toString();
		return result;
	}

	private void makeParts() {
		if (mParts == null) {
			OrderPart[] newParts = {mFrom, mStopOver, mTo, mTime, mOrderedCrewInfo};
			mParts = newParts;
		}
	}
	
	public int getPartCount() {
		makeParts();
		
		return mParts.length; 
	}
	
	public OrderPart getPart(int index) {
		makeParts();
		
		return mParts[index];
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId(String value) {
		mId = value;
	}
	
	public OrderState getState() {
		return mState;
	}
	
	/**
	 * Linear search by identity; -1 is returned when the part is not in the array.
	 */
	public int getToPartIndex() {
		makeParts();
		int result;

		for (result = 0; result < mParts.length; result++) {
			if (mParts[result] == mTo) {
				break;
			}
		}
		if (result == mParts.length) {
			result = -1;
		}

		return result;
	}
	
	public int getStopsPartIndex() {
		makeParts();
		int result;

		for (result = 0; result < mParts.length; result++) {
			if (mParts[result] == mStopOver) {
				break;
			}
		}
		if (result == mParts.length) {
			result = -1;
		}

		return result;
	}
	
	public int getTimePartIndex() {
		makeParts();
		int result;

		for (result = 0; result < mParts.length; result++) {
			if (mParts[result] == mTime) {
				break;
			}
		}
		if (result == mParts.length) {
			result = -1;
		}

		return result;
	}
	
	public void setDriverPhone(String value) {
		// An empty string is stored as null, so callers of getDriverPhone only need a null check.
		mDriverPhone = (value == null || value.length() == 0) ? null : value;
	}
	
	public String getDriverPhone() {
		return mDriverPhone;
	}

	public void notifyChange() {
		// Listeners run in the order they were added; there is no removal, and a listener added
		// twice runs twice.
		for (ChangeListener changeListener : mChangeListeners) {
			changeListener.onChange();
		}
	}

	public void addChangeListener(ChangeListener changeListener) {
		mChangeListeners.add(changeListener);
	}
}
