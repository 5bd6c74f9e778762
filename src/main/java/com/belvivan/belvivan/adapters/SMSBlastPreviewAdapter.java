/*
 * Binds one-time message threads to header rows, each showing the sent message text, the thread
 * name followed by its group thread count in parentheses, and a time label. getView reuses
 * inflated rows through a ViewHolder kept as the row's tag. The count is looked up through SMSUtil
 * with the CoreService passed to the constructor, on every bind. The remaining helpers toggle the
 * in/out labels, resolve a contact name, set an image from a URI string and format times.
 */
package com.belvivan.belvivan.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.sms.OneTimeThread;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SMSBlastPreviewAdapter extends ArrayAdapter<OneTimeThread> {

	private final Context context;
	private final ArrayList<OneTimeThread> itemsSMSList;
	private ImageView imageTV;
	/**
	 * Used in getView for the group-count lookup.
	 */
	private CoreService mService;
	public SMSBlastPreviewAdapter(Context context, CoreService mService, ArrayList<OneTimeThread> itemsSMSList) {
		super(context, R.layout.sms_detail_header, itemsSMSList);
		this.mService= mService;
		this.context = context;
		this.itemsSMSList = itemsSMSList;
		Log.i("in-------"+itemsSMSList.size(),"");
	}
	
	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		
		final OneTimeThread item = itemsSMSList.get(position);
		
		ViewHolder holder = null;
		// Child views are looked up once per inflated row; a recycled row reuses the holder, so
		// the three texts set below overwrite the previous item's values.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.sms_detail_header, parent, false);
			holder = new ViewHolder();
			holder.inTV = (TextView) rowView.findViewById(R.id.top_item_in_tv);
			holder.outTV = (TextView)rowView.findViewById(R.id.top_item_out_tv);
			holder.dateTV = (TextView) rowView.findViewById(R.id.header_time);
			holder.imageTV =(ImageView)rowView.findViewById(R.id.inbox_item_image_iv);
			holder.responderTV = (TextView) rowView.findViewById(R.id.header_msg);
			holder.responderTopMsgTV = (TextView) rowView.findViewById(R.id.sms_group_detail_message);	
			holder.backgroundRL = (RelativeLayout)rowView.findViewById(R.id.rl_sms_detail_message);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.responderTV.setText(item.getMessageSent());			
		// If the thread is named "Team" and getGroupThreadCount returns 4, the line reads "Team
		// (4)"; the count is queried again on each bind.
		holder.responderTopMsgTV.setText(item.getName()+" ("+SMSUtil.getInstance().getGroupThreadCount(mService, item.getName())+")");			
		holder.dateTV.setText(getLastTextTime(item.getDate()));

		return rowView;
	}

	private void inOrOut(int position, ViewHolder holder) {
		// Positions 0 to 3 inclusive show the incoming label; every other position, including
		// negative ones, shows the outgoing label.
		if(position>=0 && position<=3) {
			holder.inTV.setVisibility(View.VISIBLE);
			holder.outTV.setVisibility(View.GONE);
			
		}
		else {
			holder.outTV.setVisibility(View.VISIBLE);
			holder.inTV.setVisibility(View.GONE);
		}
	}

	private static class ViewHolder {
		TextView inTV, outTV, dateTV;
		ImageView imageTV;
		TextView responderTV,responderTopMsgTV;
		RelativeLayout backgroundRL;
	}

	private void populateMessage(boolean isIncoming, String message, ViewHolder holder) {
		if (isIncoming) {
			holder.inTV.setVisibility(View.VISIBLE);
			holder.outTV.setVisibility(View.GONE);
			
		} else {
			holder.outTV.setVisibility(View.VISIBLE);
			holder.inTV.setVisibility(View.GONE);
			
		}

	}

/**
 * Keeps the recipients string unless the trimmed contact id is "-1"; otherwise it takes the
 * display name from the first row for that contact, falling back to recipients when the query
 * gives null or no rows.
 */
private String getContactName(Context context,SMSThread thread) {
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

	private void setImage(String icon) {
		imageTV.setImageURI(Uri.parse(icon));
	}
	
	private CharSequence getLastTextTime(long l) {
		  SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy" , Locale.US);
		  return processLastTime(dateFormat,l);
		} 

		// shows only the time for today's messages, otherwise the date
		private static CharSequence processLastTime(SimpleDateFormat dateFormat,long date) {
		   Date topdate = Calendar.getInstance().getTime();
		   // Both now and the date are formatted as "MMM d yyyy", so equality means the same
		   // calendar day; older threads show only month and day, without the time.
		   if (dateFormat.format(topdate).equals(dateFormat.format(date))){
		   dateFormat = new SimpleDateFormat("h:mm a",Locale.US);
		   } else
		   		dateFormat = new SimpleDateFormat("MMM d" , Locale.US);
		   return dateFormat.format(date);
		}
}
