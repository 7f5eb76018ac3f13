/*
 * Plain holder of trip figures: a tariff amount, a trip time and a distance. The time is also
 * offered formatted through DateTimeUtils.formatTimeSpan. All values stay 0 until set.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import ru.zenrenix.tmtaxicaller.id1404.utils.DateTimeUtils;

public class OrderStatistics {
	
	/** Поездка по тариф*/
	private double mTax;
	
	/** Поездка по времени*/
	private int mTime;
	
	/** Поездка по расстоянию */
	private int mDistance;
	
	public double getTax() {
		return mTax;
	}
	public void setTax(double value) {
		mTax = value;
	}
	public int getTime() {
		return mTime;
	}
	public String getTimeAsString() {
		return DateTimeUtils.formatTimeSpan(getTime());
	}
	public void setTime(int value) {
		mTime = value;
	}
	public int getDistance() {
		return mDistance;
	}
	public void setDistance(int value) {
		mDistance = value;
	}
}
