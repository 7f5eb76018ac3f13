/*
 * Mutable holder for the crew of an order: id, position, car and driver, all filled through
 * setters. Car and Driver are created with the CrewInfo and never replaced, so callers set their
 * fields on the objects that getCar and getDriver return.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;

/**
 * The crew of an order as the service reports it. The crew counts as assigned once its id is set.
 */
public class CrewInfo {

	/**
	 * Boxed so that null can mean no crew yet. setId with any int, 0 included, makes assigned()
	 * true.
	 */
	private Integer mId = null;
	private double mLatitude;
	private double mLongitude;
	private final Car mCar = new Car();
	private final Driver mDriver = new Driver();

	public CrewInfo(Context context) {
	}

	public void setId(int value) {
		mId = value;
	}

	public boolean assigned() {
		return mId != null;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double value) {
		mLatitude = value;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double value) {
		mLongitude = value;
	}

	public Car getCar() {
		return mCar;
	}

	public Driver getDriver() {
		return mDriver;
	}

	public static class Car {
		private String mColor;
		private String mMark;
		private String mModel;
		private String mNumber;

		public void setColor(String value) {
			mColor = value;
		}

		public void setMark(String value) {
			mMark = value;
		}

		public void setModel(String value) {
			mModel = value;
		}

		public void setNumber(String value) {
			mNumber = value;
		}

		/**
		 * The car line of the order screen, for example "белый Лада Гранта, А123ВС".
		 */
		@Override
		public String toString() {
			// A field that was never set prints as the word null here, because string
			// concatenation turns a null String into that word.
			return mColor + " " + mMark + " " + mModel + ", " + mNumber;
		}
	}

	public static class Driver {
		private String mName;
		private String mPhone;

		public void setName(String value) {
			mName = value;
		}

		public void setPhone(String value) {
			mPhone = value;
		}
	}
}
