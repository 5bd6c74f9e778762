/*
 * A pop-up action menu for one message shown on the SMS detail screen: delete, copy text, forward,
 * lock or unlock, copy into the inbox, share and view details. The caller must call
 * setOnDialogClickListener before the dialog is shown, because onCreate runs setButtonListeners,
 * which already reads the message list and the pressed view. The selected message is always found
 * by using msgView's id as an index into itemsSMSList. Lock state is read from SMSUtil each time
 * rather than from the Msg object.
 */
package com.belvivan.belvivan.view;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.SMSDetailScreen;
import com.belvivan.belvivan.SMSHomeScreen;
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.SMSUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DetailsDialog extends Dialog implements android.view.View.OnClickListener {
	/**
	 * The id of this view is used as the index of the selected message in itemsSMSList.
	 */
	View msgView;
	SMSDetailScreen context;
	TextView tempTV;
	CoreService mService;
	ArrayList<Msg> itemsSMSList;

	SMSUtil obj = SMSUtil.getInstance();
	private DetailsDialog.OnDialogClickListener mDialogClick;

	public interface OnDialogClickListener {
		public void onDialogClick(int id);
	}

	public DetailsDialog(SMSDetailScreen context) {
		super(context);
		this.context = context;
		tempTV = new TextView(context);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_detail);
		setButtonListeners();
	}

	private void setButtonListeners() {

		findViewById(R.id.dialog_delete).setOnClickListener(this);
		findViewById(R.id.dialog_copy_text).setOnClickListener(this);
		findViewById(R.id.dialog_forward).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.dialog_lock);
		// Sets the label from the stored lock state, so pressing it toggles that state.
		if (obj.getSMS(mService, itemsSMSList.get(msgView.getId()).getId()).isLocked()) {
			tv.setText("Unlock");
		} else {
			tv.setText("Lock");
		}
		tv.setOnClickListener(this);
		findViewById(R.id.dialog_copy_sim).setOnClickListener(this);
		findViewById(R.id.dialog_share).setOnClickListener(this);
		findViewById(R.id.dialog_view_details).setOnClickListener(this);

	}

	/**
	 * Supplies the selected view, the list, the service and the screen; all are needed before
	 * onCreate.
	 */
	public void setOnDialogClickListener(DetailsDialog.OnDialogClickListener callback, View msgView,
			ArrayList<Msg> itemsSMSList, CoreService mServices, SMSDetailScreen context) {
		this.mDialogClick = callback;
		this.msgView = msgView;
		this.context = context;
		this.itemsSMSList = itemsSMSList;
		this.mService = mServices;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.dialog_delete:
			// The lock flag is passed to the screen's delete list, and "locked" is passed to
			// deleteSingleMessages for a locked message instead of "".
			boolean isLocked = obj.getSMS(mService, itemsSMSList.get(msgView.getId()).getId()).isLocked();
			context.addToDeleteList(itemsSMSList.get(msgView.getId()).getId(), isLocked);
			if (isLocked) {
				context.deleteSingleMessages("locked");
			} else {
				context.deleteSingleMessages("");
			}
			cancel();
			break;

		case R.id.dialog_copy_text:
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip label "label" is only a description; the message text is the clipboard
			// content.
			ClipData clip = ClipData.newPlainText("label", itemsSMSList.get(msgView.getId()).getMessage());
			clipboard.setPrimaryClip(clip);

			cancel();
			break;
		case R.id.dialog_forward:

			// Opens the home screen with the message body as the "SharedTextContent" extra, and
			// clears any activities above an existing home screen.
			Intent i = new Intent(context, SMSHomeScreen.class);
			i.putExtra("SharedTextContent", itemsSMSList.get(msgView.getId()).getMessage());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
			break;
		case R.id.dialog_lock:
			// 1 locks the message, 0 unlocks it
			int status = !obj.getSMS(mService, itemsSMSList.get(msgView.getId()).getId()).isLocked() ? 1 : 0;
			obj.updateSMSLock(mService, itemsSMSList.get(msgView.getId()).getId(), status);
			cancel();
			context.refreshUI();
			break;
		case R.id.dialog_copy_sim:
			// Writes a copy of the message's address and body into the inbox through the static
			// SMSUtil helper.
			String message = itemsSMSList.get(msgView.getId()).getMessage();
			String address = itemsSMSList.get(msgView.getId()).getAddress();

			SMSUtil.getInstance();
			SMSUtil.addMessageToInbox(mService, address, message);

			cancel();
			break;
		case R.id.dialog_share:
			String msg = itemsSMSList.get(msgView.getId()).getMessage();

			shareIt(msg);
			break;
		case R.id.dialog_view_details:
			StringBuffer sb = new StringBuffer();
			// Type 1 shows inbox fields with the received time, and type 2 shows sent fields with
			// the sent time; any other type leaves the buffer empty, so the note has no text.
			int type = itemsSMSList.get(msgView.getId()).getType();
			String smAddress = itemsSMSList.get(msgView.getId()).getAddress();
			CharSequence lastSendTime = getLastTextTime(itemsSMSList.get(msgView.getId()).getDateSent());
			CharSequence recdTime = getLastTextTime(itemsSMSList.get(msgView.getId()).getDateReceived());

			if (type == 1) {
				sb.append("Type:" + "Inbox" + "\n");
				sb.append("From:" + smAddress + "\n");
				sb.append("Received:" + recdTime + "\n");
			} else if (type == 2) {
				sb.append("Type:" + "Sent" + "\n");
				sb.append("To:" + smAddress + "\n");
				sb.append("Sent:" + lastSendTime + "\n");
			}

			new BizNote(context).ShowDialog(sb.toString(), "Message Details", null, new String[] { "OK" });

			cancel();
			break;
		case R.id.mark_as_reaad: {
			cancel();
			break;
		}
		case R.id.opt_out: {
			cancel();
			break;
		}
		}
	}

	private void shareIt(String messageBody) {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Belvivan");
		shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
		context.startActivity(Intent.createChooser(shareIntent, "Share via"));

	}

	private CharSequence getLastTextTime(long timestamp) {
		// The "MMM d yyyy" format is used only to test whether the timestamp falls on today's
		// date.
		SimpleDateFormat output = new SimpleDateFormat("MMM d yyyy", Locale.US);
		return processLastTime(output, timestamp);
	}

	/**
	 * Formats both now and the timestamp as day strings in the default time zone and compares
	 * them. A match returns only the time, "h:mm a". Anything else, including the same month and
	 * day in another year, returns "MMM d-h:mm a".
	 */
	private static CharSequence processLastTime(SimpleDateFormat output, long timestamp) {
		boolean today = false;
		Calendar cal = Calendar.getInstance();
		String time_date = output.format(cal.getTime());
		String received_time = output.format(timestamp);
		today = time_date.equals(received_time) ? true : false;
		if (today) {
			output = new SimpleDateFormat("h:mm a", Locale.US);
			return output.format(timestamp);
		}

		String date = new SimpleDateFormat("MMM d-h:mm a", Locale.US).format(timestamp);
		return date;

	}
}
