package com.belvivan.framework;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.belvivan.R;

import java.util.Calendar;

/**
 * A button that opens a time picker dialog.
 */
public class TimeSelector extends Button {

	public interface TimeSetListener {
		/**
		 * Called when a time has been selected on the TimeSelector.
		 */
		public void timeSet(int hourOfDay, int minute);
	}

	private int mHour;
	private int mMinute;
	private final Context context;
	private TimeSetListener timeListener;

	private TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Storing the picked time makes the next click open the dialog on it.
			mHour = hourOfDay;
			mMinute = minute;
			if (timeListener != null) {
				timeListener.timeSet(mHour, mMinute);
			}
		}
	};

	public TimeSelector(Context context) {
		this(context, null);
	}

	public TimeSelector(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public TimeSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// The dialog first opens on the current time.
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				click();
			}
		});
	}

	/**
	 * Register a time set listener to be called after a time has been set.
	 */
	public void setTimeListener(TimeSetListener listener) {
		timeListener = listener;
	}

	/**
	 * On the click to bring up the time selector, in the device's 12 or 24 hour format.
	 */
	public void click() {
		TimePickerDialog dialog = new TimePickerDialog(context, R.style.DialogTheme, listener, mHour, mMinute,
				DateFormat.is24HourFormat(context));
		dialog.show();
		// Dialog buttons exist only after show(), so the colors are set after it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.belvivan_blue));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.belvivan_blue));
	}
}
