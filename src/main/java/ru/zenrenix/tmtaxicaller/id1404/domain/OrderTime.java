/*
 * Pickup time part of an order: either "now" or a specified date and time held in a calendar. The
 * list row binds a radio group that switches mode and date/time pickers that edit the calendar;
 * selectTime does the same through a dialog, and set or setAsString load a time directly. getValue
 * returns the current moment in "now" mode and the specified time otherwise, and OrderState uses
 * it to detect started orders.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;

import ru.zenrenix.tmtaxicaller.id1404.R;
import ru.zenrenix.tmtaxicaller.id1404.api.ApiConst;
import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SelectTimeDialog;

public class OrderTime implements OrderPart {
	
	public interface UpdateListener {
		void onUpdate();
	}
	
	/**
	 * Pickers default this far ahead: bound at 14:45 they show 15:15, and at 23:50 the date moves
	 * to the next day.
	 */
	private final int TIME_SHIFT_IN_MINUTES = 30;
	private Context mContext;
	private GregorianCalendar mSpecifiedDate;
	/**
	 * Boxed flag, set to true in the constructor and unboxed wherever it is tested.
	 */
	private Boolean mIsNow;
	private final int NOW_RADIO_ITEM_INDEX = 0;
	private Order mOrder;

	public OrderTime(Context context, Order order) {
		mContext = context;
		mIsNow = true;
		mOrder = order;
	}
	
	@Override
	public String getTitle() {
		String result;
		// The specified calendar must be set whenever "now" is off, since it is formatted with the
		// timeSpecifiedFormat pattern.
		if (mIsNow) {
			result = mContext.getString(R.string.timeNow);
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
				mContext.getString(R.string.timeSpecifiedFormat));
			result = dateFormat.format(mSpecifiedDate.getTime());
		}
		return result;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_item_when;
	}
	
	@Override
	public void setupControlsChangeListeners(View view) {
		DateChangeListener dateChangeListener = new DateChangeListener();
		RadioGroup dateTypeRadioGroup = (RadioGroup)view.findViewById(R.id.timeTypeRadioGroup);
		dateTypeRadioGroup.setOnCheckedChangeListener(dateChangeListener);
		
		// Each binding replaces mSpecifiedDate with now plus 30 minutes, discarding a time loaded
		// earlier; the mode flag is not changed.
		GregorianCalendar now = new GregorianCalendar();
		now.add(GregorianCalendar.MINUTE, TIME_SHIFT_IN_MINUTES);
		
		mSpecifiedDate = now;
		
		DatePicker datePicker = (DatePicker)view.findViewById(R.id.dateSpecifiedPicker);
		// DatePicker takes zero-based months like Calendar.MONTH, so the value passes through
		// unchanged.
		datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
				dateChangeListener);
		
		TimePicker timePicker = (TimePicker)view.findViewById(R.id.timeSpecifiedPicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(dateChangeListener);
	}

	public Date getValue() {
		Date result;
		if (mIsNow) {
			result = new GregorianCalendar().getTime();
		} else {
			result = mSpecifiedDate.getTime();
		}
		return result;
	}
	
	public boolean isNow() {
		return mIsNow;
	}
	
	public void setAsString(String value) {
		try {
			// The calendar is replaced before parsing, so on a ParseException it holds the current
			// time and the mode flag keeps its old value.
			mSpecifiedDate = new GregorianCalendar();
			mSpecifiedDate.setTime(new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).parse(value));
			mIsNow = false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean supportsStringInfo() {
		return false;
	}
	
	public class DateChangeListener implements RadioGroup.OnCheckedChangeListener,
	DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
		@Override
		public void onDateChanged(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
			
			// Only the chosen fields change; seconds and milliseconds stay as they were in the
			// calendar.
			mSpecifiedDate.set(GregorianCalendar.YEAR, year);
			mSpecifiedDate.set(GregorianCalendar.MONTH, monthOfYear);
			mSpecifiedDate.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
		}
		
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			mSpecifiedDate.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
			mSpecifiedDate.set(GregorianCalendar.MINUTE, minute);
		}


		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the first radio button of the group means "now". Any other checked button
			// switches to the specified time.
			mIsNow = (group.indexOfChild(group.findViewById(checkedId)) == NOW_RADIO_ITEM_INDEX);
		}
	}

	public void selectTime(FragmentManager fragmentManager, final UpdateListener updateListener) {
		SelectTimeDialog dialog = new SelectTimeDialog(new SelectTimeDialog.ChangeTimeListener() {
			
			@Override
			public void onChange(Date value) {
				mIsNow = false;
				// This changes the existing calendar, so binding or set/setAsString must already
				// have created it; then the order listeners and the caller are notified, in that
				// order.
				mSpecifiedDate.setTime(value);
				mOrder.notifyChange();
				updateListener.onUpdate();	
			}
		});
		dialog.show(fragmentManager);
	}

	public void set(Date value) {
		// A fresh calendar is created here, so this works before any row binding.
		mSpecifiedDate = new GregorianCalendar();
		mSpecifiedDate.setTime(value);
		
		mIsNow = false;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	/**
	 * Nothing to refresh; the pickers and radio group keep their own state.
	 */
	@Override
	public void refreshControls() {
	}	
}
