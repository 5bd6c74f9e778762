/*
 * Shows a list of TwilioPhone entries, one row per phone with its number and a "state - country
 * code" line, and ticks the row whose number matches the hosting AvailablePhoneScreen's
 * selectedPhone. getView reuses rows through a ViewHolder kept in the view's tag. The list passed
 * in stays the adapter's backing list, and getList returns that same object.
 */
package com.belvivan.belvivan.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.AvailablePhoneScreen;
import com.belvivan.belvivan.twilio.TwilioPhone;

import java.util.List;

public class AvailablePhoneAdapter extends ArrayAdapter<TwilioPhone> {
	private final Activity activity;
	/**
	 * Same list object handed to the ArrayAdapter constructor, so getView and getList read the
	 * adapter's own data.
	 */
	private List<TwilioPhone> phoneList;

	public AvailablePhoneAdapter(Activity context, List<TwilioPhone> values) {
		super(context, R.layout.availablephones_layout, values);
		this.activity = context;
		phoneList = values;
	}

	public List<TwilioPhone> getList() {
		return phoneList;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		final TwilioPhone phone = phoneList.get(position);
		ViewHolder viewHolder = null;

		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.availablephones_layout, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.check = (CheckBox) view.findViewById(R.id.check);
			viewHolder.number = (TextView) view.findViewById(R.id.number);
			viewHolder.info = (TextView) view.findViewById(R.id.info);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Must be set before the tick test below, which compares selectedPhone's number against
		// this text view's content.
		viewHolder.number.setText(phone.getNumber());
		viewHolder.info.setText(phone.getState() + " - "
				+ phone.getCountryCode());

		// Only the phone currently selected on the screen is shown as checked
		if (activity instanceof AvailablePhoneScreen) {
			// A recycled row keeps its old tick, so both branches set it explicitly; when the host
			// is not an AvailablePhoneScreen the box is left as the recycled view had it.
			if (((AvailablePhoneScreen) activity).selectedPhone != null
					&& ((AvailablePhoneScreen) activity).selectedPhone
							.getNumber() != null
					&& ((AvailablePhoneScreen) activity).selectedPhone
							.getNumber().equals(viewHolder.number.getText())) {
				viewHolder.check.setChecked(true);
			} else {
				viewHolder.check.setChecked(false);
			}
		}

		return view;
	}

	public void removeAllCheck() {
	}

	private class ViewHolder {
		private CheckBox check;
		private TextView number;
		private TextView info;
	}
}
