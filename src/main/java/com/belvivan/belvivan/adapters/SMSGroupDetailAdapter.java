/*
 * Binds each SMS in the list to a chat-style row that shows either an incoming or an outgoing
 * bubble and hides the other side. getView reuses rows through a ViewHolder kept as the row's tag,
 * then rebinds the click and checkbox listeners on every call, because a recycled row may now show
 * a different message. Delete selection lives in the owning SMSDetailScreen: checkboxes report
 * through addToDeleteList and removeFromDeleteList, and their checked state is restored from
 * markedForDeletion while deleteMessages() is true. Contact names and photos are read from the
 * contacts provider during binding, and a date divider appears only where the day changes from the
 * previous row.
 */
package com.belvivan.belvivan.adapters;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.SMSDetailScreen;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.DetailsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SMSGroupDetailAdapter extends ArrayAdapter<SMS> implements View.OnLongClickListener {
    /**
     * Typed as SMSDetailScreen rather than a plain Context because the row listeners call its
     * delete-list and delete-mode methods.
     */
    private final SMSDetailScreen context;
	private final ArrayList<SMS> itemsSMSList;
	private ImageView imageTV;
	/**
	 * May be null; the fail button checks it before each call, so clicks then do nothing.
	 */
	private FailListener failListener;

	public SMSGroupDetailAdapter(SMSDetailScreen context, CoreService service, ArrayList<SMS> smsList, FailListener failListener) {
		super(context, R.layout.sms_inbox_details_item_d, smsList);
		this.context = context;
		this.itemsSMSList = smsList;
		this.failListener = failListener;
		Log.i("here-------" + smsList.size(), "");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Read before the reuse branch so the message id is available to listeners built for a
		// freshly inflated row.
		final SMS info = itemsSMSList.get(position);
		final long id = info.getId();
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService
					("layout_inflater");
			rowView = inflater.inflate(R.layout.sms_inbox_details_item_d,
					parent, false);
			rowView.setClickable(false);
			viewHolder = new ViewHolder();

			viewHolder.inMsgTV = (TextView) rowView.findViewById(R.id.tv_msg_in);
			viewHolder.outMsgTV = (TextView) rowView.findViewById(R.id.tv_msg_out);
			viewHolder.inTimeTV = (TextView) rowView.findViewById(R.id.timeView_in);
			viewHolder.outTimeTV = (TextView) rowView.findViewById(R.id.timeView_out);
			viewHolder.inRL = (RelativeLayout)
					rowView.findViewById(R.id.rl_sms_detail_message_in);
			viewHolder.outRL = (RelativeLayout)
					rowView.findViewById(R.id.rl_sms_detail_message_out);
			viewHolder.inIV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv_in);
			viewHolder.outIV = (ImageView) rowView.findViewById(R.id.inbox_item_image_iv);
			viewHolder.dateBarTV = (TextView) rowView.findViewById(R.id.bar_date);
			viewHolder.dateBarRL = (RelativeLayout) rowView.findViewById(R.id.date_line);
			viewHolder.nameInTV = (TextView) rowView.findViewById(R.id.name_in);
			viewHolder.nameOutTV = (TextView) rowView.findViewById(R.id.name_out);
			viewHolder.autoTriggeredTV = (TextView) rowView.findViewById(R.id.auto_in);
			viewHolder.inCB = (CheckBox) rowView.findViewById(R.id.delete_in);
			viewHolder.inCB.setOnCheckedChangeListener(new DeleteListener(id));
			viewHolder.outCB = (CheckBox) rowView.findViewById(R.id.delete_out);
			viewHolder.outCB.setOnCheckedChangeListener(new DeleteListener(id));
			viewHolder.spinner = (ProgressBar) rowView.findViewById(R.id.prog_out);
			viewHolder.fail = (ImageButton) rowView.findViewById(R.id.fail_out);
			viewHolder.unhandled = (ImageButton) rowView.findViewById(R.id.unhandled_in);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, not only at inflation, so a recycled row reports the id of the
		// message it now shows.
		viewHolder.fail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(failListener != null) {
					failListener.failClicked(id);
				}
			}
		});

		final boolean incoming = info.isIncomingMessage();
		final boolean islock = info.isLocked();
		// Only incoming messages with BT type 0 get the dialog; otherwise the listener is cleared
		// so a recycled row does not keep the previous message's handler.
		if (incoming && info.getBTType() == 0) {
			viewHolder.unhandled.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					BizNote biz = new BizNote(context);
					biz.ShowDialog("This has yet to be implemented. " +
							"You will be able to choose which auto reply " +
							"this message should be assigned to in the future.",
							"Choose Auto Reply", null, new String[] {"OK"});
				}
			});
		} else {
			viewHolder.unhandled.setOnClickListener(null);
		}

		// Bound before the checked state is restored below, so the setChecked call that follows
		// reports through this message's id and lock flag rather than the previous occupant's.
		viewHolder.inCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean toggle) {
				if(toggle) {
					context.addToDeleteList(id, islock);
				} else {
					context.removeFromDeleteList(id);
				}
			}
		});
		viewHolder.outCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean toggle) {
				if(toggle) {
					context.addToDeleteList(id, islock);
				} else {
					context.removeFromDeleteList(id);
				}
			}
		});

        populateMessage(incoming, info.getMessage(), viewHolder, position);

		// Cleared first so a recycled row never keeps the previous contact's photo when this
		// message has contact id -1 or no photo is found.
		viewHolder.inIV.setImageDrawable(null);
		if(incoming && info.getContactId() != -1) {
            setImage(info.getContactId(), viewHolder.inIV);
        }

		if(incoming) {
			// The date bar is hidden when this message falls on the same day as the message at the
			// previous position. Position 0 always shows the bar.
			if (position != 0 && sameDay(itemsSMSList.get(position - 1).getDate(), info.getDateReceived())) {
				viewHolder.dateBarRL.setVisibility(View.GONE);
			} else {
				setDateDivider(info.getDateReceived());
				viewHolder.dateBarRL.setVisibility(View.VISIBLE);
				viewHolder.dateBarTV.setText(setDateDivider(info.getDateReceived()));
			}
			// Falls back to the raw address when the contact id is -1 or the contact lookup
			// returns no row.
			viewHolder.nameInTV.setText(""
                    + getContactName(context, info.getContactId(), info.getAddress()));
			// String concatenation turns whatever getBTData returns into text before it reaches
			// setText.
			viewHolder.autoTriggeredTV.setText("" + info.getBTData());
		} else {
			// For outgoing messages the previous row's getDate is compared with this message's
			// sent date.
			if (position != 0 && sameDay(itemsSMSList.get(position - 1).getDate(), info.getDateSent())) {
				viewHolder.dateBarRL.setVisibility(View.GONE);
			} else {
				setDateDivider(info.getDateSent());
				viewHolder.dateBarRL.setVisibility(View.VISIBLE);
				viewHolder.dateBarTV.setText(setDateDivider(info.getDateSent()));
			}
			viewHolder.nameOutTV.setText("" + info.getAddress());
		}

        final boolean incomingMessage = itemsSMSList.get(position).isIncomingMessage();

        // In delete mode only the checkbox on the message's own side is shown; outside delete mode
        // both are hidden.
        if (context.deleteMessages()) {
            if (incomingMessage) {
                viewHolder.inCB.setVisibility(View.VISIBLE);
                viewHolder.inCB.setChecked(context.markedForDeletion(id));
                viewHolder.outCB.setVisibility(View.GONE);
            } else {
                viewHolder.outCB.setVisibility(View.VISIBLE);
                viewHolder.outCB.setChecked(context.markedForDeletion(id));
                viewHolder.inCB.setVisibility(View.GONE);
            }
        } else {
            viewHolder.inCB.setVisibility(View.GONE);
            viewHolder.outCB.setVisibility(View.GONE);
        }

        populateMessage(incomingMessage, info.getMessage(), viewHolder, position);

        if (incomingMessage && info.getContactId() != -1){
            setImage(info.getContactId(), viewHolder.inIV);
        }

        if (incomingMessage) {
            viewHolder.inTimeTV.setText(getLastTextTime(info.getDateReceived()));


        } else {
            // A status that matches none of the cases leaves the time, spinner and fail icon as
            // the recycled row last set them.
            int status = info.getStatus();
            // -1 = none, 0 = sent, 32 = sending, 64 = failed
            switch (status) {
                case -1:
                case 0:
                    ViewUtil.showView(viewHolder.outTimeTV);
                    viewHolder.outTimeTV.setText(getLastTextTime(info.getDateSent()));
                    ViewUtil.hideView(viewHolder.spinner);
                    ViewUtil.hideView(viewHolder.fail);
                    break;
                case 32:
                    ViewUtil.hideView(viewHolder.outTimeTV);
                    ViewUtil.hideView(viewHolder.fail);
                    ViewUtil.showView(viewHolder.spinner);
                    break;
                case 64:
                    ViewUtil.hideView(viewHolder.outTimeTV);
                    ViewUtil.hideView(viewHolder.spinner);
                    ViewUtil.showView(viewHolder.fail);
                    break;
            }
        }

		return rowView;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setImage(long recipientId,  ImageView imageView) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Uri contactURI = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
                    recipientId);

            Bitmap contactPhoto = Contacts.People.loadContactPhoto(context,
                    contactURI,
                    R.drawable.bt_icon_msg_back,
                    null);
            imageView.setImageBitmap(contactPhoto);
        } else {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, recipientId);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = this.getContext().getContentResolver().query(photoUri,
                    new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor == null) {
                return;
            }
            // The cursor is closed in finally so it is released even if decoding throws.
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

	/**
	 * Shows one bubble and hides the other, then overwrites the text view's id with the row
	 * position. The holder keeps direct references, so these views are not looked up by their
	 * layout ids again after inflation.
	 */
	private void populateMessage(boolean incom, String msg, ViewHolder viewHolder, int position) {
		if ( incom ) {
			viewHolder.inMsgTV.setText(msg);
			viewHolder.inMsgTV.setOnLongClickListener(this);
			viewHolder.inMsgTV.setId(position);
			viewHolder.inRL.setVisibility(View.VISIBLE);
			viewHolder.outRL.setVisibility(View.GONE);
			viewHolder.inRL.setEnabled(false);
			viewHolder.inRL.setOnClickListener(null);
		} else {
			viewHolder.outMsgTV.setText(msg);
			viewHolder.outMsgTV.setOnLongClickListener(this);
			viewHolder.outMsgTV.setId(position);
			viewHolder.outRL.setVisibility(View.VISIBLE);
			viewHolder.inRL.setVisibility(View.GONE);
			viewHolder.outRL.setEnabled(false);
			viewHolder.outRL.setOnClickListener(null);
		}
	}

	/**
	 * Queries the contact URI with the id appended, for example id 42 gives the contacts path
	 * ending in /42, and reads the display-name column. The address passed in is returned when the
	 * id is -1, the cursor is null or it has no row.
	 */
	private String getContactName(Context context, long contactId, String address) {
		if (contactId != -1) {
			String[] projection = new String[] {
                    Contacts.People.DISPLAY_NAME
            };

			Uri personUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId)));

			Cursor cur = context.getContentResolver().query(personUri, projection, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					address = cur.getString(
							cur.getColumnIndex(Contacts.People.DISPLAY_NAME)
					);
				}
				cur.close();
			}
		}
		return address;
	}

	/**
	 * Always reports true as the lock flag, unlike the listeners built in getView, which pass the
	 * message's own isLocked value.
	 */
	private class DeleteListener implements CompoundButton.OnCheckedChangeListener {
		private final long id;

		public DeleteListener(long id) {
			this.id = id;
		}

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean toggle) {
			if(toggle) {
				context.addToDeleteList(id, true);
			} else {
				context.removeFromDeleteList(id);
			}
		}
	}

	/**
	 * Holds the row's views, looked up once at inflation and stored as the row's tag.
	 */
	private static class ViewHolder {
		TextView inMsgTV;
		TextView outMsgTV;
		TextView dateBarTV;
		TextView inTimeTV;
		TextView outTimeTV;
		TextView nameInTV;
		TextView nameOutTV;
        TextView autoTriggeredTV;
		RelativeLayout dateBarRL;
		RelativeLayout inRL;
		RelativeLayout outRL;
		ImageView inIV;
		ImageView outIV;
		ImageButton fail;
		ImageButton unhandled;
		ProgressBar spinner;
		CheckBox inCB;
		CheckBox outCB;
	}

	/**
	 * Compares yyyyMMdd strings in the default time zone, so 23:59 and 00:01 on the next day
	 * differ, and the same date in different years also differs.
	 */
	private static boolean sameDay(long first, long second) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", SBTConstants.CURRENT_LOCALE);
		String firstDate = dateFormat.format(first);
		String secondDate = dateFormat.format(second);
		return firstDate.equals(secondDate);
	}


	private CharSequence getLastTextTime(long date) {
		// The comparison format includes the year, so a message from the same calendar day in
		// another year gets the longer form.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy", SBTConstants.CURRENT_LOCALE);
		return processLastTime(dateFormat, date);
	}

	/**
	 * Today's messages show only the time, for example "3:05 PM"; any other day shows the
	 * abbreviated month and day joined to the time by a dash.
	 */
	private static CharSequence processLastTime(SimpleDateFormat dateFormat, long date) {
		final Calendar calendar = Calendar.getInstance();

		final String currentDate = dateFormat.format(calendar.getTime());
		final String lastDate = dateFormat.format(date);

		if (currentDate.equals(lastDate)) {
			dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
			return dateFormat.format(date);
		} else {
			dateFormat = new SimpleDateFormat("MMM d-h:mm a", Locale.US);
			return dateFormat.format(date);
		}

	}

	/**
	 * Four or more M letters produce the full month name, followed by the day of the month.
	 */
	private static CharSequence setDateDivider(long date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMMMMMMMM d", Locale.US);
		return dateFormat.format(date);
	}

	@Override
	public boolean onLongClick(View view) {
		final DetailsDialog details = new DetailsDialog(context);
		return false;
	}
}
