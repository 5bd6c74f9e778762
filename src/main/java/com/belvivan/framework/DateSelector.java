package com.belvivan.framework;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.belvivan.R;

import java.util.Calendar;

/**
 * A button that opens a date picker dialog.
 * 
 *
 */
public class DateSelector extends Button {

	public interface DateSetListener {
		/**
		 * Called when a date has been selected on the DateSelector.
		 */
		public void dateSet(int year, int month, int day);
	}
	
	private DatePickerDialog dialog;
	/**
	 * mMonth is zero-based as Calendar and DatePickerDialog expect; the public methods count
	 * months from 1.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private final Context context;
	
	private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Storing the picked date makes the next click open the dialog on it.
				mYear=year;
				mMonth=monthOfYear;
				mDay=dayOfMonth;
			dateSet();
		}
	};
	
	private DateSetListener dateListener;
	
	
	public DateSelector(Context context) {
		this(context,null);
	}
	
	
	public DateSelector(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	@SuppressLint("NewApi")
	public DateSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Before any DefaultDate call, the dialog opens on today in the device's time zone.
		final Calendar c=Calendar.getInstance();
		mYear=c.get(Calendar.YEAR);
		mMonth=c.get(Calendar.MONTH);
		mDay=c.get(Calendar.DAY_OF_MONTH);
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click();
			}
		});
	}

	/**
	 * Register a date set listener to be called after a date has been set.
	 * @param listener The listener that should be called
	 */
	public void setDateListener(DateSetListener listener) {
		dateListener = listener;
	}

	public void DefaultDate(int year,int month, int day) {
		mYear=year;
		// Converts to zero-based, e.g. month 3 is stored as 2.
		mMonth=month-1;
		mDay=day;
	}

	//the current date setting, with the month counted from 1
	public int[] DefaultDate() {
		return new int[]{mYear,mMonth+1,mDay};
	}

	/**
	 *Will pass the selected date to the listener, with the month counted from 1. 
	 */
	private void dateSet() {
		if (dateListener!=null){
			dateListener.dateSet(mYear, mMonth+1, mDay);
		}
	}
	
	/**
	 * On the click to bring up the date selector.
	 */
	public void click() {
		// A new dialog on every click so it opens on the currently stored date.
		dialog = new DatePickerDialog(context,R.style.DialogTheme,listener,mYear,mMonth,mDay);
		dialog.show();
		// Dialog buttons exist only after show(), so the colors are set after it.
		Button bt1=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button bt2=dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button bt3=dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        bt1.setTextColor(getResources().getColor(R.color.belvivan_blue));
        bt2.setTextColor(getResources().getColor(R.color.belvivan_blue));
	}
}
