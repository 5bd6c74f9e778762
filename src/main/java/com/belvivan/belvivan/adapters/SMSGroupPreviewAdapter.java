/*
 * Binds each GroupThread to a header row that shows the group name with its thread count, a
 * snippet, the snippet's date and an activity indicator. getView reuses rows through a ViewHolder
 * kept as the row's tag. The snippet, date and count are fetched on each bind through the thread
 * and SMSUtil using the CoreService given at construction. The thread type decides which direction
 * marker is visible.
 */
package com.belvivan.belvivan.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Contacts;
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
import com.belvivan.belvivan.sms.GroupThread;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SMSGroupPreviewAdapter extends ArrayAdapter<GroupThread> {
    private final Context context;
	private final ArrayList<GroupThread> itemsSMSList;
    /**
     * Passed to the snippet, date and count lookups on every bind.
     */
    private CoreService mService;
	private ImageView imageTV;
	public SMSGroupPreviewAdapter(Context context, CoreService service, ArrayList<GroupThread> list) {
		super(context, R.layout.sms_detail_header, list);
        mService = service;
        this.context = context;
		this.itemsSMSList = list;
		Log.i("in-------" + list.size(), "");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
		// reuse views
        final GroupThread thread = itemsSMSList.get(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.sms_detail_header,
                    parent, false);
            viewHolder = new ViewHolder();

            viewHolder.inTV = (TextView) rowView.findViewById(R.id.top_item_in_tv);
			viewHolder.outTV = (TextView) rowView.findViewById(R.id.top_item_out_tv);
			viewHolder.dateTV = (TextView) rowView.findViewById(R.id.header_time);
            viewHolder.imageTV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv);
			viewHolder.isActiveTV = (ImageView) rowView.findViewById(R.id.inbox_is_active);
			// Captured once at inflation so an active thread can restore it on a recycled row that
			// an inactive thread had turned red.
			viewHolder.isActiveBackground = viewHolder.isActiveTV.getBackground();
            viewHolder.responderTV = (TextView) rowView.findViewById(R.id.header_msg);
            viewHolder.responderTopMsgTV = (TextView) rowView.findViewById(R.id.sms_group_detail_message);
            viewHolder.backgroundRL = (RelativeLayout) rowView.findViewById(R.id.rl_sms_detail_message);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        inOrOut(thread.getType(), viewHolder);

        viewHolder.responderTV.setText(thread.getSnippet(mService));
        // The count is looked up by group name on each bind; a group named "Team" with a count of
        // 3 shows "Team (3)".
        viewHolder.responderTopMsgTV.setText(thread.getName() + " (" + SMSUtil.getInstance().getGroupThreadCount(mService, thread.getName()) + ")");
        viewHolder.dateTV.setText(thread.getSnippetDate(mService));
		// Inactive threads set the red indicator; active threads get the layout's original background back.
		if (!thread.isActive()) {
			viewHolder.isActiveTV.setBackgroundResource(R.drawable.shape_circle_red);
		} else {
			viewHolder.isActiveTV.setBackgroundDrawable(viewHolder.isActiveBackground);
		}
		return rowView;
	}
	
	/**
	 * Types 0 through 3 show the incoming marker; any other value, including negatives, shows the
	 * outgoing one, so type 4 counts as outgoing.
	 */
	private void inOrOut(int type, ViewHolder holder) {
        if (type >= 0 && type <= 3) {
            holder.inTV.setVisibility(View.VISIBLE);
			holder.outTV.setVisibility(View.GONE);
		} else {
			holder.outTV.setVisibility(View.VISIBLE);
			holder.inTV.setVisibility(View.GONE);
		}
	}

    private void populateMessage(boolean incom, String msg, ViewHolder viewHolder) {
		if ( incom ) {
			viewHolder.inTV.setVisibility(View.VISIBLE);
			viewHolder.outTV.setVisibility(View.GONE);
		} else {
			viewHolder.outTV.setVisibility(View.VISIBLE);
			viewHolder.inTV.setVisibility(View.GONE);
		}
	}

	/**
	 * The ids string is trimmed, and "-1" keeps the recipients text. Otherwise the whole trimmed
	 * string is encoded as a single path segment of the contact URI. The display name replaces the
	 * recipients only when a row is found, and the cursor is closed whenever it is not null.
	 */
	private String getContactName(Context context, SMSThread thread) {
		String name = thread.getRecipients();

		if(!thread.getContactsIds().trim().equals("-1")) {

			String[] projection = new String[] {
					Contacts.People.DISPLAY_NAME
			};

			Uri personUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(thread.getContactsIds().trim()));

			Cursor cur = context.getContentResolver().query(personUri, projection, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					name = cur.getString(
							cur.getColumnIndex(Contacts.People.DISPLAY_NAME)
					);
				}
				cur.close();
			}
		}
		return name;
	}

	private void setImage(String imageURI) {
		Uri uri = Uri.parse(imageURI);
		imageTV.setImageURI(uri);
	}

	private CharSequence getLastTextTime(long date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy", Locale.US);
		return processLastTime(dateFormat, date);
	}

	/**
	 * Comparing with the "MMM d yyyy" form means only today's date shows the time, for example
	 * "3:05 PM". Any other day, including the same date in another year, shows just the
	 * abbreviated month and day.
	 */
	private static CharSequence processLastTime(SimpleDateFormat dateFormat, long date) {
		final Calendar calendar = Calendar.getInstance();

		final String currentDate = dateFormat.format(calendar.getTime());
		final String lastDate = dateFormat.format(date);

		if (currentDate.equals(lastDate)) {
			dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
			return dateFormat.format(date);
		} else {
			dateFormat = new SimpleDateFormat("MMM d", Locale.US);
			return dateFormat.format(date);
		}

	}

	private static class ViewHolder {
		TextView inTV;
		TextView outTV;
        TextView responderTV;
		TextView responderTopMsgTV;
        TextView dateTV;
        RelativeLayout backgroundRL;
		ImageView imageTV;
		ImageView isActiveTV;
		Drawable isActiveBackground;
	}
}
