/*
 * Binds SMS conversation threads to the rows of a list on SMSHomeScreen, and reuses each row
 * through a ViewHolder. For each row, getView fills in the contact name, photo, unread count,
 * latest snippet and a short date, and wires a dial button. In delete mode it also shows a
 * checkbox whose state is stored in the screen's mChecked map, keyed by thread id. DeleteListener
 * forwards checkbox changes to the OnDeleteChecked listener set through setOnDeleteListener.
 */
package com.belvivan.belvivan.adapters;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.SMSHomeScreen;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.util.Util;
import com.belvivan.framework.Convert;
import com.helper.PermissionHelperMethods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SMSPreviewAdapter extends ArrayAdapter<SMSThread>
{
	private final SMSHomeScreen context;
	private final ArrayList<SMSThread> itemsSMSList;
	private CoreService mService;
	private OnDeleteChecked deleteListen;
	private int size;

	private PermissionHelperMethods permissionHelperMethods= PermissionHelperMethods.getInstance();


	public SMSPreviewAdapter(SMSHomeScreen context, CoreService service, ArrayList<SMSThread> itemsSMSList1) {
		super(context, R.layout.sms_inbox_item, itemsSMSList1);
		mService = service;
		this.context = context;
		this.itemsSMSList = itemsSMSList1;
		this.size = itemsSMSList1.size();
		Log.i("in-------" + itemsSMSList1.size(), "");
	}

	public void setOnDeleteListener(OnDeleteChecked deleteListen) {
		this.deleteListen = deleteListen;
	}

	/**
	 * Replaces the contents of the shared list instead of its reference, so the base adapter and
	 * this class keep reading one list, then redraws the rows.
	 */
	public void refreshThread(ArrayList<SMSThread> threads) {
		itemsSMSList.clear();
		itemsSMSList.addAll(threads);
		notifyDataSetChanged();
	}



	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// With an empty or null list no thread is bound, and the recycled view, which may be null,
		// is returned as it is.
		final SMSThread smsThread = (itemsSMSList != null && itemsSMSList.size() >0) ? itemsSMSList.get(position) : null;
		if(smsThread != null) {
			final long id = smsThread.getId();
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.sms_inbox_item, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.nameTV = (TextView) rowView.findViewById(R.id.inbox_item_name_tv);
				viewHolder.messageTV = (TextView) rowView.findViewById(R.id.inbox_item_msg_tv);
				viewHolder.dateTV = (TextView) rowView.findViewById(R.id.inbox_item_date_tv);
				viewHolder.imageTV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv);
				viewHolder.unreadTV = (TextView) rowView.findViewById(R.id.inbox_unread_msg);
				viewHolder.call_sender = (ImageView) rowView.findViewById(R.id.call_sender);
				viewHolder.deleteCB = (CheckBox) rowView.findViewById(R.id.delete);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// ACTION_DIAL opens the dialer with the recipients string as the number but does not
			// place the call. Any failure to start it is ignored.
			viewHolder.call_sender.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Intent intent =
								new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + itemsSMSList.get(position).getRecipients()));
						context.startActivity(intent);

					}catch (Exception e)
					{}
				}
			});


			if (context.deleteThreads()) {
				viewHolder.deleteCB.setVisibility(View.VISIBLE);
				// Detaching the old listener first stops setChecked on a recycled row from firing
				// the DeleteListener bound to that row's previous thread id.
				viewHolder.deleteCB.setOnCheckedChangeListener(null);
				if (context.mChecked.get(id) != null) {
					viewHolder.deleteCB.setChecked(context.mChecked.get(id));
					// adding all thread ids to the list.
					if (context.allSelected()) {
						context.AddAllThreadIdsToList(SMSUtil.getAllThreadIds(((SMSHomeScreen) context).mService));
					}
				} else {
					// The first time a thread id is seen it is recorded as unchecked, so the get
					// below never returns null.
					context.mChecked.put(id, false);
				}
				viewHolder.deleteCB.setChecked(context.mChecked.get(id));
			} else {
				viewHolder.deleteCB.setVisibility(View.GONE);
			}
			viewHolder.deleteCB.setOnCheckedChangeListener(new DeleteListener(id));
			int unreadCount = SMSUtil.getThreadUnreadCount(mService, id, null);
			// Zero unread messages hides the badge with INVISIBLE, which keeps its layout space.
			if (unreadCount != 0) {
				viewHolder.unreadTV.setVisibility(View.VISIBLE);
				viewHolder.unreadTV.setText(Integer.toString(unreadCount));
			} else {
				viewHolder.unreadTV.setVisibility(View.INVISIBLE);
			}
			String photoUri = itemsSMSList.get(position).getContactsIds();
			// The contact id arrives as a string. Empty or "-1" means no linked contact, so the
			// default user icon is shown; otherwise the id is parsed to a long for the photo
			// lookup.
			if (!Util.isEmpty(photoUri) && !photoUri.equals("-1")) {
				long ind = Convert.toLong(photoUri);
				setImage(ind, viewHolder.imageTV);
			} else {
				viewHolder.imageTV.setImageResource(R.drawable.ic_user_b);
			}
			try {
				// A non-blank name from the app's own contact database comes first, with a lookup
				// on the device as the fallback. Any error is printed and the name view is left
				// unchanged.
				Contact contact = null;
				contact = ContactUtil.getInstance().getContact(mService.getMainDb(), smsThread.getRecipients());

				if (contact != null && contact.getName() != null && contact.getName().trim().length() > 0) {
					viewHolder.nameTV.setText(contact.getName());
				} else {
					viewHolder.nameTV.setText(ContactUtil.getContactNameFromDevice(context, smsThread));

				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}

			viewHolder.messageTV.setText(smsThread.getSnippet(mService, ""));
			viewHolder.dateTV.setText(getLastTextTime(smsThread.getDate()));
		}
		return rowView;
	}



	@Override
	public void notifyDataSetChanged() {
		size=itemsSMSList.size();
		super.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return itemsSMSList.get(position).getId();
	}

	@Override
	public int getCount() {
		return itemsSMSList.size();
	}

	@Override
	public SMSThread getItem(int position) {
		return itemsSMSList.get(position);
	}

	/**
	 * Loads a contact's photo into the image view. Before Honeycomb the legacy People provider
	 * returns the photo or the default drawable. From Honeycomb on, the photo blob is read only
	 * when the permission check passes. The default icon is used when the permission is missing,
	 * the cursor is null or empty, or the blob is null.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setImage(long photoId, ImageView image) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			Uri uri= ContentUris.withAppendedId(Contacts.People.CONTENT_URI, photoId);
			image.setImageBitmap(Contacts.People.loadContactPhoto(context, uri, R.drawable.ic_user_b, null));
		} else {
			if(permissionHelperMethods.checkPermission(context,permissionHelperMethods.PERMISSIONS[7])) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
				uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				Cursor c = getContext().getContentResolver().query(uri,
						new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						byte[] photo = c.getBlob(0);
						if (photo != null) {
							image.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
							// Closed here before the early return; the other paths close the
							// cursor below.
							c.close();
							return;
						}
					}
					c.close();
				}
			}

			// Fall back on a generic photo
			image.setImageResource(R.drawable.ic_user_b);
		}
	}
	private CharSequence getLastTextTime(Long date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy", Locale.US);
		return processLastTime(sdf, date);
	}
	/**
	 * Compares today and the message date in month-day-year form. If they match, only the time is
	 * shown, such as 3:05 PM; otherwise the month abbreviation and day are shown, so a message
	 * from another year also has no year.
	 */
	private static CharSequence processLastTime(SimpleDateFormat sdf, Long date)
	{

		if (sdf.format(Calendar.getInstance().getTime()).equals(sdf.format(date)))
		{
			// Same day: show only the time.
			sdf = new SimpleDateFormat("h:mm a", Locale.US);
			return (CharSequence) sdf.format(date);
		}

		sdf = new SimpleDateFormat("MMM d", Locale.US);
		return (CharSequence) sdf.format(date);
	}

	private static class ViewHolder
	{
		TextView nameTV;
		TextView dateTV;
		TextView messageTV;
		TextView unreadTV;
		ImageView imageTV;
		CheckBox deleteCB;
		ImageView call_sender;
	}

	/**
	 * Bound per row to one thread id; reports each check change to the listener and does nothing
	 * when none is set.
	 */
	private class DeleteListener implements CompoundButton.OnCheckedChangeListener
	{
		private final long id;

		public DeleteListener(long id)
		{
			this.id = id;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (deleteListen != null)
			{
				deleteListen.onDeleteChecked(id, isChecked);
			}
		}
	}

	/**
	 * Callback for delete-mode checkbox changes; receives the thread id and the new checked state.
	 */
	public interface OnDeleteChecked
	{
		public void onDeleteChecked(long id, boolean isChecked);
	}
}
