/*
 * Shows one SMS conversation and lets the user send into it or delete messages from it. $define
 * reads the launch intent to pick a mode (single number, group thread or one-time) and wires the
 * send button. Once the service binds, getUI loads messages on a background thread through
 * ThreadTimer and posts back to the UI thread to fill the header, counts and list adapter. A
 * broadcast receiver, registered between onStart and onStop, reloads the list when a refresh names
 * this conversation's number. Delete mode lives in deleteMessages and deleteIds, and sending trims
 * the text box, checks a permission and hands the text to the service.
 */
package com.belvivan.belvivan;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.adapters.FailListener;
import com.belvivan.belvivan.adapters.SMSBlastDetailAdapter;
import com.belvivan.belvivan.adapters.SMSDetailAdapter;
import com.belvivan.belvivan.adapters.SMSGroupDetailAdapter;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sms.GroupThread;
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.OneTimeThread;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.ThreadTimer;
import com.helper.PermissionHelperMethods;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class SMSDetailScreen extends BaseForm {

	/**
	 * Registered in onStart and unregistered in onStop, so refreshes only arrive while the screen
	 * is visible.
	 */
	private RefreshReceiver refreshReceiver = new RefreshReceiver();

	private ProgressBar progress;
	/**
	 * Holds BY_NUMBER, BY_GROUP or BY_ONETIME and decides which loader getUI runs; a missing
	 * "id_Type" extra gives 0, which is BY_NUMBER.
	 */
	private int curType = 0;
	private String phoneNumber;
	private String contactId;
	private GroupThread groupThread;
	private OneTimeThread oneTimeThread;
	/**
	 * Read from "id_Active" and passed to the GroupThread constructor.
	 */
	private boolean isActive = false;

	/**
	 * Thread id for number mode, read from "id_Name"; SMSUtil uses it to load, mark read and
	 * delete. It stays 0 in the other modes.
	 */
	private long id;
	private SMSDetailAdapter adapter;
	private Un_MessageCenter.UnType unType;
	private SMSGroupDetailAdapter adapterG;
	private SMSBlastDetailAdapter adapterO;

	/**
	 * When true, only starred messages are listed and the compose box and send button are hidden.
	 */
	private boolean ifStarred = false;
	private PermissionHelperMethods permissionHelperMethods;
	private EditText edit;
	/**
	 * True while the list is selecting messages for deletion; MenuId reads it to choose the menu.
	 */
	private boolean deleteMessages;
	/**
	 * Maps each message id chosen for deletion to the lock flag given to addToDeleteList; a
	 * present key means selected, whatever its value.
	 */
	private HashMap<Long, Boolean> deleteIds = new HashMap<Long, Boolean>();
	/**
	 * Recomputed on every load: a message counts as received when its received date is non-zero,
	 * otherwise as sent.
	 */
	private int inCount;
	private int outCount;

	/**
	 * Values carried by the "id_Type" extra.
	 */
	public static final int BY_NUMBER = 0;
	public static final int BY_GROUP = 1;
	public static final int BY_ONETIME = 2;

	public SMSDetailScreen() {
		permissionHelperMethods = PermissionHelperMethods.getInstance();
	}

	/**
	 * Everything getUI depends on (curType, id, phoneNumber, groupThread, ifStarred) is read here
	 * from the intent, so this must run before the first load.
	 */
	@Override
	protected void $define() {
		setContentView(R.layout.sms_inbox_detail);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();

		if(intent.getBooleanExtra("ifStarredAdapter", false)){
			ifStarred = true;
		}

		curType = intent.getIntExtra("id_Type", 0);
		isActive = intent.getBooleanExtra("id_Active", false);

		int type = intent.getIntExtra("id_unType", -1);
		// The extra is an ordinal of Un_MessageCenter.UnType; the default -1 leaves unType null,
		// so loadNumberList returns the whole thread. An ordinal outside the enum throws.
		unType = (type == -1) ? null : Un_MessageCenter.UnType.values()[type];

		switch (curType) {
			case BY_NUMBER:
				this.id = intent.getLongExtra("id_Name", 0);
				this.contactId = intent.getStringExtra("id_ContactId");
				this.phoneNumber = intent.getStringExtra("id_Number");
				break;
			case BY_GROUP:
				groupThread = new GroupThread(
						intent.getIntExtra("id_Group_Type", 0),
						intent.getStringExtra("id_Group_Name"), isActive);
				break;
			// One-time mode reads no extras here.
			case BY_ONETIME:
				break;
		}

		this.edit = (EditText) findViewById(R.id.messageEditText);
		ImageButton btn = (ImageButton) findViewById(R.id.send);
		btn.setOnClickListener(new OnSendClicked());
		// The starred view is read-only, so composing is hidden.
		if(ifStarred) {
			ViewUtil.hideView(edit);
			ViewUtil.hideView(btn);
		} else {
			ViewUtil.showView(edit);
			ViewUtil.showView(btn);
		}
	}

	/**
	 * Resolves the header and title name. It falls back to the raw number when contactId is empty
	 * or "-1", or when the query returns no row. Example: contactId "-1" with number "555" returns
	 * "555" without querying. The trimmed id is appended as a path segment to the contacts URI,
	 * and a non-null cursor is closed before returning.
	 */
	private static String getContactName(Context context, String phoneNumber, String contactId) {

		if(TextUtils.isEmpty(contactId) || contactId.trim().equals("-1")){
			return phoneNumber;
		}

		String contactName = phoneNumber;
		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };

		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(contactId.trim()));
		Cursor cursor =  context.getContentResolver().query(uri, projection, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			cursor.close();
		}

		return contactName;
	}

	public boolean deleteMessages(){ return deleteMessages; }
	/**
	 * containsKey means an id marked with either flag counts as selected.
	 */
	public boolean markedForDeletion(long ID){ return deleteIds.containsKey(ID); }

	/**
	 * Putting the same id again replaces its flag; removing an absent id does nothing.
	 */
	public void addToDeleteList(long ID, boolean ifLock) {
		deleteIds.put(ID, ifLock);
	}

	public void removeFromDeleteList(long ID){
		deleteIds.remove(ID);
	}

	/**
	 * Picks the delete menu while in delete mode; otherwise the advanced or normal send menu,
	 * depending on SBTConstants.ADVANCED_MODE.
	 */
	@Override
	public int MenuId() {
		if (deleteMessages) {
			return R.menu.inbox_messages_delete;
		} else {
			if(SBTConstants.ADVANCED_MODE) {
				return R.menu.send_messages_actions_advanced;
			} else {
				return R.menu.send_messages_actions;
			}
		}
	}

	/**
	 * action_clear_msgs enters delete mode, action_cancel leaves it, and action_delete leaves it
	 * and opens the confirmation. invalidateViews makes rows rebind for the new mode, and
	 * supportInvalidateOptionsMenu makes MenuId be asked again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				// The mode is cleared before the dialog opens, so the send menu returns even if
				// the user cancels; deleteIds keeps its entries.
				deleteMessages = false;
				deleteCheckedMessages();
				supportInvalidateOptionsMenu();
				return true;
			case R.id.action_clear_msgs:
				deleteMessages = true;
				ListView listView = (ListView) findViewById(R.id.sms_inbox_details_listview);
				listView.invalidateViews();
				supportInvalidateOptionsMenu();
				return true;

			case R.id.action_cancel:
				deleteMessages = false;
				supportInvalidateOptionsMenu();
				ListView listView1 = (ListView) findViewById(R.id.sms_inbox_details_listview);
				listView1.invalidateViews();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Confirms with a BizNote dialog that shows the given count as text. On "Delete" it removes
	 * every id in deleteIds from thread id and reloads the list whatever the result.
	 */
	public void deleteSingleMessages(String amountToBeDeleted) {
		String msg = "Are you sure you want to delete the selected " + amountToBeDeleted + " messages?";
		BizNote bizNote = new BizNote(this);
		bizNote.ShowDialog(msg, "Are you sure?",
			new BizNote.NoteButtonListener() {
				@Override
				public void buttonClicked(String key) {
					if (key.equals("Delete")) {
						// keySet is a live view of the map, not a copy.
						Set<Long> newIds = deleteIds.keySet();

						if(SMSUtil.deleteMessages(mService, id, newIds)){
							getUI();
						} else {
							getUI();
						}
					}
				}
			}, new String[]{"Delete", "Cancel"});
	}

	/**
	 * Asks for confirmation. The checkbox is shown only when at least one selected id has a true
	 * flag. Checked: every selected id is deleted and the screen closes on success. Unchecked or
	 * hidden: removeLockMessage runs instead.
	 */
	public void deleteCheckedMessages() {
		// Example: deleteIds {5=false, 9=true} gives true, so the checkbox appears.
		boolean createGroup = deleteIds.values().contains(true);
		System.out.println(createGroup);

		final BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Are you sure?");
		View view = inflateLayout(R.layout.delete_sms_thread_dialog);
		final CheckBox isLock = (CheckBox) view.findViewById(R.id.createReplyGroup);
		builder.setContentView(view);
		if(!createGroup) {
			isLock.setVisibility(View.GONE);
		}
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Delete",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int which) {
					dialog.dismiss();
					if(isLock.isChecked()) {
						Set<Long> newIds = deleteIds.keySet();

						if(SMSUtil.deleteMessages(mService, id, newIds)) {
							finish();
						} else {
							getUI();
						}
					} else {
							removeLockMessage();
					}

				}
			});
		builder.show();

	}

	/**
	 * Deletes only the selected ids whose flag is false and keeps the flagged ones selected.
	 * Example: {5=false, 9=true} moves 9 into ids and leaves {5=false}, so message 5 is deleted.
	 * deleteIds is then restored to {9=true} and the list reloads.
	 */
	public void removeLockMessage(){
		HashMap<Long, Boolean> ids = new HashMap<>();

		try {
			Iterator<java.util.Map.Entry<Long, Boolean>>  iterator = deleteIds.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Long, Boolean> mapElement = iterator.next();
				Boolean deleteChecked = mapElement.getValue();
				long id = mapElement.getKey();
				if(deleteChecked){
					// Removing through the iterator is what lets entries leave the map during the
					// loop.
					iterator.remove();
					ids.put(id, deleteChecked);
				}
			}
		} catch (ConcurrentModificationException e){

		}

		Set<Long> newIds = deleteIds.keySet();

		if(SMSUtil.deleteMessages(mService, id, newIds)){
			finish();
		} else {
			getUI();
		}
		// After the deletion, deleteIds holds only the flagged ids that were skipped.
		deleteIds.clear();
		deleteIds.putAll(ids);
		getUI();
	}

	/**
	 * With unType null it loads the full thread, with UNSENT only unsent messages, and with any
	 * other value unhandled messages, all keyed by id.
	 */
	private ArrayList<Msg> loadNumberList() {

		if (unType == null) {
			return SMSUtil.getInstance().getThreadMessages(mService, id);
		} else {
			switch (unType) {
			case UNSENT:
				return SMSUtil.getInstance().getUnSentMessages(mService, id);
			default:
				return SMSUtil.getInstance().getUnHandledMessages(mService, id);
			}
		}
	}

	@Override
	public void receivedMsgFromBTService(String message) {
	}

	public void refreshUI() {
		getUI();
	}

	/**
	 * Shows an indeterminate spinner, loads the current mode's messages on a background thread,
	 * and posts view work back to the UI thread, since views may only be touched there. Each mode
	 * hides the spinner after setting its adapter.
	 */
	private void getUI() {

		progress = (ProgressBar)findViewById(R.id.progress);
		progress.setIndeterminate(true);
		progress.setVisibility(View.VISIBLE);

		// Looked up before the thread starts so the posted runnables can capture it.
		final ListView lv = (ListView) findViewById(checkViewID());

		ThreadTimer.runOneTimeThread(new Runnable() {

			@Override
			public void run() {

				switch (curType) {
				case BY_NUMBER:{
					ArrayList<Msg> list = loadNumberList();
					final ArrayList<Msg> aList = new ArrayList<Msg>();

					if (ifStarred) {
						for (Msg msg : list){
							if (msg.isStarred()) {
								aList.add(msg);
							}
						}
					} else{
						aList.addAll(list);
					}
					// An empty result, e.g. nothing starred, opens SMSHomeScreen and finishes this
					// screen.
					if(aList.size()>0){
						// Reopens the SMS database if it is closed before the thread is marked
						// read.
						if(!mService.getSMSDB().isOpen()){
							mService.setupSMSDb();
						}
						SMSUtil.markThreadRead(mService, id);
								
						post(new Runnable() {

							@Override
							public void run() {

								inCount = 0;
								outCount = 0;
								// only the first received message with a contact sets the header image
								boolean loadedImage = false;

								// Example: received dates 0, non-zero, 0 give outCount 2 and
								// inCount 1.
								for(Msg msg : aList){
									if (msg.getDateReceived() != 0) {
										if (msg.getContactId() != -1 && !loadedImage) {
											setImage(msg.getContactId(), (ImageView) findViewById(R.id.inbox_item_image_iv_top));
											loadedImage = true;
										}
										inCount++;
									} else {
										outCount++;
									}
								}

								if(findViewById(R.id.rl_sms_detail_message_top)!= null) {
									findViewById(R.id.rl_sms_detail_message_top).setVisibility(View.VISIBLE);
								}
								// Shows not_active when the number is in the removed database and
								// active otherwise. Both lookups are null-checked because
								// findViewById returns null when the layout lacks the view.
								if (DBUtil.inRDb(mService.getRemovedDB(), phoneNumber)) {
									View active = findViewById(R.id.not_active);
									if(active!=null) {
										active.setVisibility(View.VISIBLE);
									}

								} else {
									View active = findViewById(R.id.active);
									if(active!=null) {
										active.setVisibility(View.VISIBLE);
									}

								}
								Contact contact;
								try{
									// A stored contact with a non-blank trimmed name wins;
									// otherwise getContactName is used. Any throwable is printed
									// and the header keeps its previous text.
									contact = ContactUtil.getInstance().getContact(mService.getMainDb(), phoneNumber);
									if (contact != null && contact.getName() != null
											&& contact.getName().trim().length() > 0) {
										((TextView)findViewById(R.id.sms_detail_message_top)).setText(contact
												.getName());
									} else {
										String contactName = getContactName(SMSDetailScreen.this, phoneNumber, contactId);
										((TextView)findViewById(R.id.sms_detail_message_top)).setText(contactName);
									}

								}catch(Throwable e){
									e.printStackTrace();
								}

								TextView headerTextView = (TextView)findViewById(R.id.header_msg_top);
								if (headerTextView != null) {
									headerTextView.setText(outCount + " Messages Sent, " + inCount
											+ " Responses Recieved");
								}

								// Tapping a failed message shows a dialog; the message id is not
								// used.
								adapter = new SMSDetailAdapter(SMSDetailScreen.this,
										mService, aList, id,
									new FailListener() {

										@Override
										public void failClicked(long messageId) {
											BizNote.ShowMessageDialog(SMSDetailScreen.this,
													"This message failed to be sent.", "Send Fail");
										}
									});

								lv.setAdapter(adapter);
								lv.setOnItemClickListener(new OnItemClickListenerListViewItem());
								progress.setVisibility(View.GONE);

								// The same name lookup, this time setting the window title.
								Contact contact2;
								try{
									contact2 = ContactUtil.getInstance().getContact(mService.getMainDb(),
											phoneNumber);
									if (contact2 != null && contact2.getName() != null
											&& contact2.getName().trim().length() > 0) {
										setTitle(contact2.getName());
									} else {
										String contactName = getContactName(SMSDetailScreen.this, phoneNumber, contactId);
										setTitle(contactName);
									}
								}catch(Throwable e){
									e.printStackTrace();
								}
							}
						});
					}else{
						Intent intent = new Intent(SMSDetailScreen.this, SMSHomeScreen.class);
						startActivity(intent);
						finish();
					}

					break;
					}
				// Group mode counts sent and received like number mode. The header shows the group
				// size from ReplyUtil, and the title shows the name plus the count from SMSUtil.
				case BY_GROUP:
					if (groupThread != null) {
						final ArrayList<SMS> gList = groupThread.fillMessages(mService);
						post(new Runnable() {

							@Override
							public void run() {

								inCount = 0;
								outCount = 0;

								for(SMS sms : gList){
									if (sms.getDateReceived() != 0) {
										inCount++;
									} else {
										outCount++;
									}
								}

								((TextView)findViewById(R.id.sms_detail_message_top)).setText("Active: ("
										+ ReplyUtil.getInstance().getAutoReplyGroupSize(mService.getMainDb(), 
												groupThread.getName()) + ")");

								ArrayList<AutoReply> autoReplies = ReplyUtil.getInstance().
										getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);

								// With no auto reply of type 2 the thread counts as inactive.
								boolean isActive = !autoReplies.isEmpty() && autoReplies.get(0).isActive();
								TextView headerTextView = (TextView)findViewById(R.id.header_msg_top);
								headerTextView.setText(outCount + " Messages Sent, " + inCount
										+ " Responses Recieved");
								adapterG = new SMSGroupDetailAdapter(SMSDetailScreen.this,
										mService, gList, new FailListener() {

											@Override
											public void failClicked(long messageId) {
												BizNote.ShowMessageDialog(SMSDetailScreen.this,
														"This message failed to be sent.", "Send Fail");
											}
										});

								lv.setAdapter(adapterG);
								lv.setOnItemClickListener(new OnItemClickListenerListViewItem());
								progress.setVisibility(View.GONE);

								String name = groupThread.getName();
								setTitle(name + " ("
										+ SMSUtil.getInstance().getGroupThreadCount(mService,name) + ")");
							}
						});
					}
					break;
				// One-time mode lists messages with SMSBlastDetailAdapter and computes no counts;
				// it runs only when oneTimeThread is non-null.
				case BY_ONETIME:
					if (oneTimeThread != null) {
						final ArrayList oList = oneTimeThread.fillMessages(mService);
						post(new Runnable() {

							@Override
							public void run() {

								adapterO = new SMSBlastDetailAdapter(SMSDetailScreen.this,
										mService, oList);

								lv.setAdapter(adapterO);
								lv.setOnItemClickListener(new OnItemClickListenerListViewItem());
								progress.setVisibility(View.GONE);

								String name = oneTimeThread.getName();
								setTitle(name + " ("
										+ SMSUtil.getInstance().getGroupThreadCount(mService,name) + ")");
							}
						});
					}
					break;
				}
			}
		});
	}



	/**
	 * Builds the display-photo URI for the contact id, and Picasso loads it into the view
	 * asynchronously.
	 */
	private void setImage(long contactId, ImageView imageView) {
		Uri uri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		Picasso.get().load(Uri.parse(String.valueOf(uri))).into(imageView);
	}


	/**
	 * All three modes share one list view; an unknown curType returns 0.
	 */
	private int checkViewID() {
		switch (curType) {
		case BY_NUMBER:
			return R.id.sms_inbox_details_listview;
		case BY_GROUP:
			return R.id.sms_inbox_details_listview;
		case BY_ONETIME:
			return R.id.sms_inbox_details_listview;
		}
		return 0;
	}

	/**
	 * The first load happens here, not in $define, because the loaders need mService.
	 */
	@Override
	public void serviceBound() {

		//getDebugStatus
		mService.getDebugStatus();
		getUI();
	}

	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Reloads only in number mode, when the broadcast's number, after Util.stripOne, is a
			// substring of this screen's number. Empty numbers are ignored.
			String number = intent.getStringExtra("SMS_Refresh_Number");
			if (!Util.isEmpty(number) && curType == BY_NUMBER
					&& phoneNumber.contains(Util.stripOne(number)) ) {
				getUI();
			}
		}
	}

	public void onDialogClickMain(int btn) {

		switch(btn) {

		}
	}

	@Override
	public void onSyncFromWebFinished() {
	}

	@Override
	public void screenInitialized() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binds on every resume, so serviceBound, and with it a reload, follows each return to the
		// screen.
		BindToService(CoreService.class);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 700 matches the request made by the send button, so a grant completes the send that
		// was waiting.
		switch (requestCode) {
			case 700:
				boolean granted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if(granted){
					sendClicked();
				}
				break;
		}
	}


	/**
	 * Sends at once when PERMISSIONS[1] is already granted. Otherwise it requests that permission
	 * with code 700, and onRequestPermissionsResult finishes the send.
	 */
	public class OnSendClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(permissionHelperMethods.checkPermission(SMSDetailScreen.this,permissionHelperMethods.PERMISSIONS[1])){
				sendClicked();
			}else{
				permissionHelperMethods.requestPermission(SMSDetailScreen.this,permissionHelperMethods.PERMISSIONS[1],700);
			}
		}
	}

	/**
	 * Sends as TYPE_ONE_TIME through the service and does nothing when phoneNumber is null, which
	 * it is outside number mode. The callbacks report later outcomes, while the switch handles the
	 * immediate SendResult.
	 */
	private void startBlast(String message) {
		if (phoneNumber != null) {

			SendResult result = mService.sendText(phoneNumber, message, "", SMSUtil.TYPE_ONE_TIME, 0, new ExtMessageSendResult() {
				@Override
				public void onMessageSent(String number, String message, int partCount) {
					mService.increaseOneTimeCount();
					BizNote.ShowAlert(SMSDetailScreen.this, "Message sent to " + phoneNumber + ".");
				}

				@Override
				public void onMessageFailed(String number, String message) {
					BizNote.ShowAlert(SMSDetailScreen.this, "Message failed to send to " + phoneNumber + "!");
					// Marks the failure with the number the service reports.
					SMSUtil.getInstance().markSMSFailed(mService, number, message);
				}
			});

			// DEBUG and SENT both raise the one-time count. OVER_LIMIT and ERROR mark the message
			// failed. EXTENSION marks it sent without an alert.
			switch(result) {
				case DEBUG:
					mService.increaseOneTimeCount();
					BizNote.ShowAlert(this, "Message NOT sent to " + phoneNumber + "." + " (Debug)");
					break;
				case SENT:
					mService.increaseOneTimeCount();
					SMSUtil.getInstance().markSMSSent(mService, phoneNumber, message);
					BizNote.ShowAlert(this, "Message sent to " + phoneNumber + ".");
					break;
				case OVER_LIMIT:
					mService.sendLimitReached();
					SMSUtil.getInstance().markSMSFailed(mService, phoneNumber, message);
					break;
				case EXTENSION:
					SMSUtil.getInstance().markSMSSent(mService, phoneNumber, message);
					break;
				case ERROR:
					BizNote.ShowAlert(this, "Error sending message!");
					SMSUtil.getInstance().markSMSFailed(mService, phoneNumber, message);
					break;
			}
		}
	}

	@Override
	public void onAlarm(int type, String number) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listens for the refresh action; the matching unregister is in onStop.
		IntentFilter refreshIntent = new IntentFilter("com.melvevo.telrara.sms_refresh");
		registerReceiver(refreshReceiver, refreshIntent);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(refreshReceiver);
	}


	private void sendClicked() {
		// Trimming makes whitespace-only text count as blank, which only shows an alert.
		String msg = edit.getText().toString().trim();
		if (msg.length() < 1) {
			BizNote.ShowAlert(SMSDetailScreen.this, "Blank message not sent...");
		} else{
			startBlast(msg);
			// The box is cleared as soon as startBlast returns, whatever the send result.
			edit.setText("");
		}

	}

	@Override
	public void serviceUnBound() {
	}


	/**
	 * Item clicks have no effect in any mode.
	 */
	public class OnItemClickListenerListViewItem implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (curType) {
			case BY_NUMBER:
				break;
			case BY_GROUP:
				break;
			case BY_ONETIME:
				break;
			default:
				break;
			}
		}
	}
}
