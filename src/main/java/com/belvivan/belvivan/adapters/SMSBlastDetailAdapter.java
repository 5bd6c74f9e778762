/*
 * Binds the messages of one conversation to list rows, each row showing either an incoming or an
 * outgoing bubble, a time label, an optional contact photo, a day divider and, in delete mode, a
 * checkbox. getView reuses inflated rows through a ViewHolder stored as the row's tag. It picks
 * the incoming or outgoing half from the item and compares the item's timestamp with the previous
 * item's date to decide on a divider. Checkbox changes go to the SMSDetailScreen passed in, which
 * owns the delete list and reports delete mode and marked ids.
 */
package com.belvivan.belvivan.adapters;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.SMSDetailScreen;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SMSBlastDetailAdapter extends ArrayAdapter<SMS> {

	/**
	 * Held as the concrete screen type rather than a plain Context because rows call its
	 * delete-list methods.
	 */
	private final SMSDetailScreen context;
	private final ArrayList<SMS> itemsSMSList;
	private ImageView imageTV;
	private int outCount=0;
	private int inCount=0;
	// date of the item above the row being bound, used to decide whether to show the date divider
	private static long lastDate;
	
	public SMSBlastDetailAdapter(SMSDetailScreen context, CoreService mService, ArrayList<SMS> itemsSMSList) {
		super(context, R.layout.sms_inbox_detail_item, itemsSMSList);
		this.context = context;
		this.itemsSMSList = itemsSMSList;
		// Tallies the list once: an item with a nonzero received date counts in inCount, any item
		// whose received date is 0 counts in outCount; nothing else updates these counts.
		for (SMS item:itemsSMSList) {
			Log.i("temp-------"+item.getDateReceived(),"*****");
			if(item.getDateReceived()!=0)
				inCount++;	
			else
				outCount++;
		}
		Log.i("in-------"+inCount,"out------"+outCount);
	}
	
	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		
		Log.i("each-------"+itemsSMSList.size(),"");
		final SMS item = itemsSMSList.get(position);
		final long id = item.getId();		
		ViewHolder holder = null;
		// Only a freshly inflated row looks up its child views; a recycled row reuses the holder
		// from its tag, so every view state set below must be reset for each item or it keeps the
		// previous item's values.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.sms_inbox_detail_item, parent, false);
			rowView.setClickable(false);
			holder = new ViewHolder();
			holder.inMsgTV = (TextView) rowView.findViewById(R.id.tv_msg_in);
			holder.outMsgTV = (TextView) rowView.findViewById(R.id.tv_msg_out);
			holder.inTimeTV = (TextView) rowView.findViewById(R.id.timeView_in);
			holder.outTimeTV = (TextView) rowView.findViewById(R.id.timeView_out);
			holder.inRL = (ViewGroup) rowView.findViewById(R.id.rl_sms_detail_message_in);
			holder.outRL = (ViewGroup) rowView.findViewById(R.id.rl_sms_detail_message_out);
			holder.inIV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv_in);
			holder.outIV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv);
			holder.dateBarTV = (TextView) rowView.findViewById(R.id.bar_date);
			holder.dateBarRL = (RelativeLayout) rowView.findViewById(R.id.date_line);
			holder.inCB = (CheckBox) rowView.findViewById(R.id.delete_in);
			holder.outCB = (CheckBox) rowView.findViewById(R.id.delete_out);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		final boolean  incomingMessage = item.isIncomingMessage();
		final boolean  islock = item.isLocked();
		
		// Listeners are replaced on every bind and capture this item's id and lock flag; they are
		// installed before setChecked further down, so a callback fired by restoring the checked
		// state on a recycled row acts on this item, not the row's previous one.
		holder.inCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				if (isChecked) 
					context.addToDeleteList(id,islock);
				else
					context.removeFromDeleteList(id);				
			}
		});
		holder.outCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				if (isChecked) 
					context.addToDeleteList(id,islock);
				else
					context.removeFromDeleteList(id);				
			}
		});
		
		populateMessage(incomingMessage, item.getMessage(), holder);
		
		// Any position after the first takes getDate() of the item just above it.
		lastDate = position > 0 ? itemsSMSList.get(position - 1).getDate() : 0;
		
		if (incomingMessage) {
			// Cleared first so a recycled row does not keep the previous contact's photo when this
			// item has no contact (id -1) or no photo is found.
			holder.inIV.setImageDrawable(null);
			if (item.getContactId()!=-1) {
				setImage(item.getContactId(), holder.inIV);
			}

			holder.inTimeTV.setText(getLastTextTime(item.getDateReceived()));
			// The divider is compared with the item above this one in the list. The first row
			// compares against 0 (a 1970 date), so it always shows a divider.
			if (sameDay(lastDate, item.getDateReceived()))
				holder.dateBarRL.setVisibility(View.GONE);
			else {	
				setDateDivider(item.getDateReceived());
				holder.dateBarRL.setVisibility(View.VISIBLE);
				holder.dateBarTV.setText(setDateDivider(item.getDateReceived()));
			}
		}
		else {
			holder.outTimeTV.setText(getLastTextTime(item.getDateSent()));
			if (sameDay(lastDate, item.getDateSent()))
				holder.dateBarRL.setVisibility(View.GONE);
			else {	
				setDateDivider(item.getDateSent());
				holder.dateBarRL.setVisibility(View.VISIBLE);
				holder.dateBarTV.setText(setDateDivider(item.getDateSent()));
			}
		}
		
		boolean isIncoming = itemsSMSList.get(position).isIncomingMessage();
		// Checkboxes appear only in delete mode and only on the side matching the message
		// direction; the checked state is read back from the screen so scrolling does not lose
		// selections.
		if (context.deleteMessages()) {
			if (isIncoming) {
				holder.inCB.setVisibility(View.VISIBLE);
				holder.inCB.setChecked(context.markedForDeletion(id));
				holder.outCB.setVisibility(View.GONE);
			}
			else {
				holder.outCB.setVisibility(View.VISIBLE);
				holder.outCB.setChecked(context.markedForDeletion(id));
				holder.inCB.setVisibility(View.GONE);
			}
		} else {
			holder.inCB.setVisibility(View.GONE);
			holder.outCB.setVisibility(View.GONE);
		}
		
		populateMessage(isIncoming, item.getMessage(), holder);
		
		if (isIncoming ) {
			if (item.getContactId() != -1) {
				setImage(item.getContactId(), holder.inIV);
			}

			holder.inTimeTV.setText(getLastTextTime(item.getDateReceived()));
		} else
			holder.outTimeTV.setText(getLastTextTime(item.getDateSent()));

		return rowView;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row.
	 */
	private static class ViewHolder {
		TextView inTimeTV, outTimeTV, inMsgTV, outMsgTV, dateBarTV;
		ViewGroup inRL, outRL;
		RelativeLayout dateBarRL;
		CheckBox inCB,outCB;
		ImageView inIV, outIV;
	}
	
	/**
	 * Before Honeycomb the legacy People API loads the photo, falling back to the bt_icon_msg_back
	 * drawable; later versions query the contact's photo directory and decode the first row's
	 * blob, leaving the view unchanged when the cursor is null, empty or holds no data.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	private void setImage(long conId, ImageView inIV) {		
		if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB) {
			final Uri uri = ContentUris.withAppendedId(
					android.provider.Contacts.People.CONTENT_URI, conId);
			inIV.setImageBitmap(android.provider.Contacts.People.loadContactPhoto(context, uri, R.drawable.bt_icon_msg_back, null));
		} else {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, conId);
			Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			Cursor cursor = this.getContext().getContentResolver().query(photoUri,
					new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
			if (cursor == null) {
				return;
			}

			try {
				if (cursor.moveToFirst()) {
					byte[] data = cursor.getBlob(0);
					if (data != null) {
						inIV.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Shows the bubble for the message's direction and hides the other; the visible bubble is
	 * disabled and its click listener removed, so tapping it does nothing.
	 */
	private void populateMessage(boolean isIncoming, String message, ViewHolder holder) {
		if (isIncoming) {
			holder.inMsgTV.setText(message);
			holder.inRL.setVisibility(View.VISIBLE);
			holder.outRL.setVisibility(View.GONE);
			holder.inRL.setEnabled(false);
			holder.inRL.setOnClickListener(null);
		} else {
			holder.outMsgTV.setText(message);
			holder.outRL.setVisibility(View.VISIBLE);
			holder.inRL.setVisibility(View.GONE);
			holder.outRL.setEnabled(false);
			holder.outRL.setOnClickListener(null);
		}

	}

	/**
	 * Keeps the thread's recipients string when the trimmed contact id is "-1"; otherwise it
	 * appends the id to the Contacts URI and uses the first row's display name, keeping recipients
	 * if the query is null or empty.
	 */
	private String getContactName(Context context, SMSThread thread) {
		String name = thread.getRecipients();

		if (!thread.getContactsIds().trim().equals("-1")) {
			final String[] PROJECTION = new String[] { ContactsContract.Contacts.DISPLAY_NAME };
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
					Uri.encode(thread.getContactsIds().trim()));
			Cursor cursor = context.getContentResolver().query(
					uri, PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}

				cursor.close();
			}
		}
		return name;
	}
	/**
	 * Checkbox listener bound to a fixed id; unlike the inline listeners in getView it always
	 * passes true as the lock flag.
	 */
	private class DeleteListener implements OnCheckedChangeListener {
		private final long id;

		public DeleteListener(long id) {
			this.id = id;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				context.addToDeleteList(id,true);
			} else {
				context.removeFromDeleteList(id);
			}
		}
	}

	/**
	 * Two timestamps count as the same day when their local yyyyMMdd strings match; times an hour
	 * apart on either side of local midnight differ, so a divider appears between them.
	 */
	private static boolean sameDay(long d1, long d2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(d1).equals(sdf.format(d2));
	}
	private CharSequence getLastTextTime(long date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy", Locale.US);
		return processLastTime(dateFormat, date);
	} 

	// shows only the time for today's messages, otherwise date and time
	private static CharSequence processLastTime(SimpleDateFormat dateFormat, long date) {
		// Both now and the message are formatted as "MMM d yyyy", so equality means the same
		// calendar day and the label is just like "3:05 PM"; older messages get month, day and
		// time joined by a hyphen.
		Date topdate = Calendar.getInstance().getTime();
		if (dateFormat.format(topdate).equals(dateFormat.format(date))) {
			dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
		} else
			dateFormat = new SimpleDateFormat("MMM d-h:mm a", Locale.US);

		return dateFormat.format(date);
	}

	static private CharSequence setDateDivider(long date) {
		// Eleven M letters still yield the full month name, since SimpleDateFormat uses the full
		// form for four or more, so the divider reads as month name and day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMMMMMMMM d", Locale.US);
		return dateFormat.format(date);
	} 

}
