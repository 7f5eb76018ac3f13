/*
 * Lets the user choose a future pickup time. It shows a date picker and a 24-hour time picker
 * preset to 30 minutes from now. On OK the picked fields are assembled into a Date. A past time
 * shows an error and keeps the dialog open; otherwise the Date goes to the ChangeTimeListener from
 * the constructor and the dialog closes.
 */
package ru.zenrenix.tmtaxicaller.id1404.gui.forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.TimePicker;

import ru.zenrenix.tmtaxicaller.id1404.R;

public class SelectTimeDialog extends  DialogFragment 
{
	private long MILLISECONDS_PER_SECOND = 1000;
	private long SECONDS_PER_MINUTE = 60;
	/**
	 * 1000 × 60 = 60000 ms.
	 */
	private long MILLISECONDS_PER_MINUTE = MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE;
	
	/**
	 * Set only by the one-argument constructor. An instance built through the no-argument one
	 * dismisses itself in onCreate.
	 */
	ChangeTimeListener mChangeTimeListener;
	
	private Date mSelectedDate;
	
	public SelectTimeDialog()
	{
		super();
	}
	
	public SelectTimeDialog(ChangeTimeListener changeTimeListener)
	{
		super();		
		mChangeTimeListener = changeTimeListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Made again by the system after a restart: the listener and the form it served are gone.
		if (mChangeTimeListener == null)
		{
			dismiss();
		}
	}
	
	DatePicker mDatePicker;
	TimePicker mTimePicker;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.dialog_select_time);		
		
		Date dateTimeNow = new Date();				
		// For example, at 14:50 the time picker starts at 15:20. Only the hour and minute are
		// preset; the date picker keeps its own default.
		dateTimeNow.setTime(dateTimeNow.getTime() + 30 * MILLISECONDS_PER_MINUTE);
			
		mDatePicker = (DatePicker)contentView.findViewById(R.id.dateSpecifiedPicker);
		mTimePicker = (TimePicker)contentView.findViewById(R.id.timeSpecifiedPicker);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(dateTimeNow.getHours());
		mTimePicker.setCurrentMinute(dateTimeNow.getMinutes());	
		
		//Кнопка Отмена
		View dialogCancel = contentView.findViewById(R.id.buttonCancel);
		dialogCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Cancel closes the dialog without calling the listener.
				getDialog().dismiss();
			}
		});
		
		//Кнопка Ок
		View dialogOk = contentView.findViewById(R.id.buttonOk);
		dialogOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// OK closes the dialog only when setSelectedDate accepted the time.
				if(setSelectedDate()) 
				{
					SelectTimeDialog.this.getDialog().dismiss();
				}
			}
		});
			
		org.holoeverywhere.app.AlertDialog.Builder builder = new org.holoeverywhere.app.AlertDialog.Builder(getActivity());    
		builder.setView(contentView);
		org.holoeverywhere.app.AlertDialog dialog = builder.create();    
		return dialog;
	}
	
	public interface ChangeTimeListener
	{
		public abstract void onChange(Date on);
	}

	/**
	 * Null until OK is pressed, and it holds the assembled date even when that date was rejected
	 * as past.
	 */
	public Date getSelectedDate() {
		return mSelectedDate;
	}
	
	private boolean setSelectedDate() {
		boolean result = false;
		
		// Every field set below except milliseconds is overwritten; those stay from this moment.
		mSelectedDate = new Date();

		// Date.setYear expects the year minus 1900. The day goes last, from day 1 that every month
		// has, so it cannot overflow into another month.
		mSelectedDate.setDate(1);
		mSelectedDate.setYear(mDatePicker.getYear() - 1900);
		mSelectedDate.setMonth(mDatePicker.getMonth());
		mSelectedDate.setDate(mDatePicker.getDayOfMonth());
		mSelectedDate.setHours(mTimePicker.getCurrentHour());
		mSelectedDate.setMinutes(mTimePicker.getCurrentMinute());
		mSelectedDate.setSeconds(0);
		
		Date dateTimeNow = new Date();				
		
		// For example, at 15:20:30 a pick of 15:20 gives 15:20:00 plus a few ms, which is earlier
		// than now, so it is rejected.
		if(dateTimeNow.after(mSelectedDate))
		{
			(new AlertDialog(R.string.errorInvalidDate)).show(getFragmentManager());
		}else{
			result = true;
			// The listener gets the date before the dialog is dismissed.
			mChangeTimeListener.onChange(mSelectedDate);
		}
		
		return result;
	}
}
