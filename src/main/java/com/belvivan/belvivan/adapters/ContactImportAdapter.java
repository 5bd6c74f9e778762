/*
 * Lists contacts with one checkbox each, using each Contact's toKill flag as the tick state.
 * Clicks on the checkbox or on the row pass the checkbox and the row position to the hosting
 * activity's GetContact, which is ContactImportScreen or, for any other host, a cast to
 * ScrubResultScreen. setSelected sets the flag on every contact and redraws.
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
import com.belvivan.belvivan.ContactImportScreen;
import com.belvivan.belvivan.ScrubResultScreen;
import com.belvivan.belvivan.data.Contact;

import java.util.ArrayList;

public class ContactImportAdapter extends ArrayAdapter<Contact> {

	
	private final Activity activity;
	/**
	 * Same list object passed to ArrayAdapter, so toKill changes are seen by getView and by
	 * callers of getList.
	 */
	private ArrayList<Contact> contactList;
	int global_position;
	ContactImportScreen contactImportScreen;
	public ContactImportAdapter(Activity context, ArrayList<Contact> values) {
		super(context, R.layout.contact_layout, values);
		this.activity = context;
		contactList = values;
	}
	
	public ArrayList<Contact> getList() {
		return contactList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		contactImportScreen = new ContactImportScreen();
		Contact contact = contactList.get(position);
		ViewHolder viewHolder = null;
		if(convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.contact_layout, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.check = (CheckBox) convertView.findViewById(R.id.check);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.number = (TextView) convertView.findViewById(R.id.number);

			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder)convertView.getTag();
		
		
		final ViewHolder cachedHolder = viewHolder;
		// A new listener per bind captures this row's position, which changes as views are
		// recycled.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (cachedHolder.check.isChecked()) {
					
					cachedHolder.check.setChecked(true);
					Contact c = contactList.get(position);
					c.setToKill(true);
					if(activity instanceof ContactImportScreen)
					((ContactImportScreen)activity).GetContact(cachedHolder.check,position);
					
					else
					((ScrubResultScreen)activity).GetContact(cachedHolder.check,position);
				}
				else {
					
					cachedHolder.check.setChecked(false);
					if(activity instanceof ContactImportScreen)
					((ContactImportScreen)activity).GetContact(cachedHolder.check,position);
					else
					((ScrubResultScreen)activity).GetContact(cachedHolder.check,position);
					
					
				}
			}
		});

		
		// A CheckBox has already flipped its state when onClick runs, so isChecked here is the new
		// value, copied into toKill before the host is told.
		viewHolder.check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (cachedHolder.check.isChecked()) {
					
					cachedHolder.check.setChecked(true);
					Contact c = contactList.get(position);
					c.setToKill(true);
					// Any host other than ContactImportScreen is cast to ScrubResultScreen;
					// another activity type would throw ClassCastException here.
					if(activity instanceof ContactImportScreen)
					((ContactImportScreen)activity).GetContact(cachedHolder.check,position);
					
					else
					((ScrubResultScreen)activity).GetContact(cachedHolder.check,position);
				}
				else {
					
					cachedHolder.check.setChecked(false);
					contactList.get(position).setToKill(false);
					if(activity instanceof ContactImportScreen)
					((ContactImportScreen)activity).GetContact(cachedHolder.check,position);
					else
					((ScrubResultScreen)activity).GetContact(cachedHolder.check,position);
					
					
				}
			}
		});
		
		
		viewHolder.check.setTag(position);
		// Recycled rows keep the previous contact's tick, so it is reset from the model on every
		// bind; the click listeners above do not fire on setChecked.
		viewHolder.check.setChecked(contactList.get(position).isToKill());

		viewHolder.name.setText(contact.getName());
		viewHolder.number.setText(contact.getPhone());
		
		return convertView;		
	}

	/**
	 * With three contacts, setSelected(true) sets toKill on all three, then notifyDataSetChanged
	 * redraws the rows, which read the flag back when bound.
	 */
	public  void setSelected(boolean selected) {
		for(int i = 0 ;i < contactList.size(); i++ ) {
			contactList.get(i).setToKill(selected);
		}
		this.notifyDataSetChanged();
	}
	
	private class ViewHolder {
		private CheckBox check;
		private TextView name;
		private TextView number;


	}
}
