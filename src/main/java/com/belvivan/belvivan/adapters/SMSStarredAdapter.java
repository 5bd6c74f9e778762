/*
 * Lists starred items, each a Msg that is either a starred message or a starred contact, and
 * reuses rows through a ViewHolder. getView names the row and shows the message text and a short
 * date. Tapping the image unstars the item and drops it from the list. In starred delete mode, a
 * checkbox mirrors the screen's mStarredChecked map keyed by item id, and DeleteListener forwards
 * changes to the OnDeleteChecked listener.
 */
package com.belvivan.belvivan.adapters;

import android.content.Context;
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
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SMSStarredAdapter extends ArrayAdapter<Msg>
{
	private final SMSHomeScreen context;
	/**
	 * This is the same list given to the base adapter, so the in-place remove in the unstar
	 * handler is seen by getCount and getItem.
	 */
	private ArrayList<Msg> itemsSMSList;
	private CoreService mService;
	private OnDeleteChecked deleteListen;
	private int size;

	public SMSStarredAdapter(SMSHomeScreen context, CoreService service, ArrayList<Msg> itemsSMSList1) {
		super(context, R.layout.sms_starred_details_item, itemsSMSList1);
		mService = service;
		this.context = context;
		this.itemsSMSList = itemsSMSList1;
		this.size = itemsSMSList1.size();
		Log.i("in-------" + itemsSMSList1.size(), "");
	}

	public void setOnDeleteListener(OnDeleteChecked deleteListen) {
		this.deleteListen = deleteListen;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// With an empty or null list nothing is bound, and the recycled view, which may be null,
		// is returned.
		final Msg thread = (itemsSMSList != null && itemsSMSList.size() >0) ? itemsSMSList.get(position) : null;
		if(thread != null) {
			final long id = thread.getId();
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.sms_starred_details_item, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.nameTV = (TextView) rowView.findViewById(R.id.inbox_item_name_tv);
				viewHolder.messageTV = (TextView) rowView.findViewById(R.id.inbox_item_msg_tv);
				viewHolder.dateTV = (TextView) rowView.findViewById(R.id.inbox_item_date_tv);
				viewHolder.imageTV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv);
				viewHolder.deleteCb = (CheckBox) rowView.findViewById(R.id.delete);

				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			SMSThread smsThread = null;
			// For a starred message, the name comes from the app's contact database by address. If
			// that fails, a device lookup runs using the message's thread. A starred contact row
			// just shows its address.
			if (!itemsSMSList.get(position).isStarredContact()) {
				SMSUtil.getInstance();
			    smsThread = SMSUtil.getThread(itemsSMSList.get(position).getThreadId(), mService);
				try {
					Contact contact = null;
					contact = ContactUtil.getInstance().getContact(this.mService.getMainDb(), (thread).getAddress());

					if (contact != null && contact.getName() != null && contact.getName().trim().length() > 0) {
						viewHolder.nameTV.setText(contact.getName());
					} else {
						viewHolder.nameTV.setText(ContactUtil.getContactNameFromDevice(context, smsThread));

					}
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			} else {
				viewHolder.nameTV.setText(thread.getAddress());
			}
			// Tapping the image unstars the item. A contact has its starred flag cleared and saved
			// to the main database, and a message is unstarred by its id through SMSUtil. The item
			// at the position captured when the row was bound is then removed, and the list is
			// redrawn, which rebinds the visible rows with current positions.
			viewHolder.imageTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (thread.isStarredContact()) {
						Contact contact = ContactUtil.getInstance().getContact(mService.getMainDb(), (thread).getAddress());
						if (contact != null) {
							contact.setStarred(false);
							contact.update(mService.getMainDb());
						}
					} else {
						SMSUtil.getInstance();
						SMSUtil.setStar(mService, thread.getId(), false);
					}
					itemsSMSList.remove(position);
					notifyDataSetChanged();
				}
			});

			viewHolder.messageTV.setText(thread.getMessage());
			viewHolder.dateTV.setText(getLastTextTime(thread.getDateReceived()));
			// The old listener is detached before the stored state is restored, so a recycled row
			// does not report for its previous id. Ids not seen before default to unchecked.
			if (context.starredDeleteThreads()) {
				viewHolder.deleteCb.setVisibility(View.VISIBLE);
				viewHolder.deleteCb.setOnCheckedChangeListener(null);
				if (context.mStarredChecked.get(id) != null) {
					viewHolder.deleteCb.setChecked(context.mStarredChecked.get(id));
					// adding all thread ids to the list.
					if (context.allStarredSelected()) {
						context.AddAllStarredThreadIdToList(SMSUtil.getAllThreadIdsStarredMessages(((SMSHomeScreen) context).mService));
					}
				} else {
					context.mStarredChecked.put(id, false);
				}
				viewHolder.deleteCb.setChecked(context.mStarredChecked.get(id));
			} else {
				viewHolder.deleteCb.setVisibility(View.GONE);
			}
			// A new listener carrying this row's id is attached whether or not the checkbox is
			// visible.
			viewHolder.deleteCb.setOnCheckedChangeListener(new DeleteListener(id));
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
	public Msg getItem(int position) {
		return itemsSMSList.get(position);
	}

	private CharSequence getLastTextTime(Long date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy", Locale.US);
		return processLastTime(sdf, date);
	}
	/**
	 * A date from today shows as time only, such as 3:05 PM; any other date shows as month
	 * abbreviation and day, with no year.
	 */
	private static CharSequence processLastTime(SimpleDateFormat sdf, Long date)
	{

		if (sdf.format(Calendar.getInstance().getTime()).equals(sdf.format(date)))
		{
			// Same day: show only the time.
			sdf = new SimpleDateFormat("h:mm a", Locale.US);
			return sdf.format(date);
		}

		sdf = new SimpleDateFormat("MMM d", Locale.US);
		return sdf.format(date);
	}

	private static class ViewHolder
	{
		TextView nameTV;
		TextView dateTV;
		TextView messageTV;
		ImageView imageTV;
		public CheckBox deleteCb;
	}

	/**
	 * Bound per row to one item id; forwards check changes to the listener when one is set.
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
	 * Callback for starred delete checkboxes; receives the item id and the new checked state.
	 */
	public interface OnDeleteChecked
	{
		public void onDeleteChecked(long id, boolean isChecked);
	}
}
