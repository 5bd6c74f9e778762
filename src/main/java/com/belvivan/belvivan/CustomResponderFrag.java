/*
 * Lists the custom auto replies loaded from the main database through ReplyUtil, 25 rows a page,
 * and sends each row's actions to listener classes that rename, edit, delete or toggle that reply.
 * All listeners share the working list respondersS and hold a list position captured when buildUI
 * built their row. Any change to the list is therefore followed by buildUI, which rebuilds every
 * row and listener. Database access goes through mService, which setService supplies. Adding a
 * reply inserts it and then opens ReplyEditor; onActivityResult reloads the list and may
 * auto-activate the new row.
 */
package com.belvivan.belvivan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.helper.PermissionHelperMethods;

import java.util.ArrayList;

/*
 * Displays the configured custom auto replies, 25 per page, and lets the
 * user add, rename, edit, delete and activate them.
 */
public class CustomResponderFrag extends BaseResponderFrag {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not compare them, so
	 * every result goes through formResult alike.
	 */
	private static final int ADD_RESPONSE_REQ = 32629;
	private static final int EDIT_RESPONSE_REQ = 4368;
	private CoreService mService;
	private Button add;
	private ReplyUtil replyUtil = ReplyUtil.getInstance();
	/**
	 * Set to the freshly loaded list in $define, formResult and refreshAfterImport; doSearch does
	 * not reassign it.
	 */
	public  static ArrayList<AutoReply> allcustomResponders;
	/**
	 * Working list, possibly narrowed by a search; every listener's index is a position in this
	 * list.
	 */
	private ArrayList<AutoReply> respondersS;
	/**
	 * Set when the editor is opened from the add path so onResume skips a rebuild; buildUI clears
	 * it.
	 */
	private boolean editing = false;
	private PermissionHelperMethods permissionHelperMethods;
	/**
	 * Static, so the page survives across fragment instances. It is reset in doSearch and kept
	 * within the page count in buildUI.
	 */
	private static int currentPage = 0;

	public CustomResponderFrag(){
		
		permissionHelperMethods   = PermissionHelperMethods.getInstance();
	}
	
	@Override
	public void $define() {
		setContentView(R.layout.customresponders);
		
		add = (Button) findViewById(R.id.addCustomResp);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addClicked();
			}
		});
		
		if(mService !=null)
			respondersS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
		allcustomResponders = respondersS;
		final Activity activity = getActivity();
		if(activity != null){
			final Button pageUp = (Button) activity.findViewById(R.id.pageUp);
			pageUp.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {		
					// Page count, e.g. 60 replies gives ceil(2.4) = 3 pages, so paging up is
					// allowed while currentPage is below 2.
					int switcher = (int)Math.ceil(respondersS.size()/25d);
					if(currentPage < (switcher - 1)){
						currentPage += 1;
						pageUp.setPressed(true);
						buildUI(null);
					}
				}				
			});
			final Button pageDown = (Button) activity.findViewById(R.id.pageDown);
			pageDown.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {			
					if(currentPage > 0){
						currentPage -= 1;
						pageDown.setPressed(true);
						buildUI(null);
					}
				}				
			});
		}
	}

	@Override
	public void doSearch(String search) {
		// Both branches reset to the first page and reload from the database; only a non-empty
		// search is narrowed by refineResponders.
		if (search != null && search.length() > 0){
			currentPage = 0;
			respondersS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
			refineResponders(respondersS, search);
		}
		else {
			currentPage = 0;
			respondersS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
		}
		buildUI(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		formResult(data);
	}

	/**
	 * Reload the replies after the editor returns.
	 * @param data Result data.  When an item was added it holds the item's id,
	 * used to find its position in the list.
	 */
	private void formResult(Intent data) {
		// Reloads from the database so the edited or added row is shown with its stored values.
		respondersS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
		allcustomResponders = respondersS;
		Long index = null;
		if (data != null){
			// Only a result carrying ResponseEditType 1 and a ResponseIndex id other than -1 can
			// select a row to auto-activate.
			if (data.hasExtra("ResponseEditType")
					&& data.getIntExtra("ResponseEditType", 0) == 1) {
				long selected = data.getLongExtra("ResponseIndex",-1);
				// The id is matched against the loaded replies to find the list position of the row
				// to auto-activate.
				for (int i = 0; selected != -1 && i < respondersS.size(); i++)
					if (respondersS.get(i).getId() == selected)
						index = (long) i;
			}
		}
		buildUI(index);
	}

	/**
	 * Whether the parent activity has SMS available.
	 */
	private boolean hasSMS() {
		// The parent activity must be a Responders, or this cast fails.
		return ((Responders)getActivity()).hasSMS();
	}

	/**
	 * Build the display from the current data set.
	 * @param selected List position of the item just added, or null.
	 *
	 */
	private void buildUI(Long selected) {

		LinearLayout containerv = (LinearLayout) findViewById(R.id.customRespContainer);
		// Old rows and their position-bound listeners are dropped before the rows are rebuilt from
		// respondersS.
		containerv.removeAllViews();

		int size = respondersS.size();
		// Keeps currentPage in range after the list shrinks, e.g. 50 replies give 2 pages, so page
		// index 2 becomes 1; an empty list gives switcher 0 and page 0, and no rows are added.
		int switcher = (int)Math.ceil(respondersS.size()/25d);
		if (currentPage > switcher - 1)
			currentPage = Math.max(switcher - 1, 0);
		int startPos = 0;
		int endPos = 0;
		final Activity activity = getActivity();
		// The pager frame is shown only when more than one page exists; the activity's progress
		// indicator stays on while rows inflate and is turned off after the loop.
		if(size>25){
			if(activity != null){
				final View fl = activity.findViewById(R.id.pageFrameLayout);
				fl.setVisibility(View.VISIBLE);
				activity.setProgressBarIndeterminateVisibility(true);

				if(currentPage<switcher && currentPage >= 0){
					final TextView pageNumber = (TextView) activity.findViewById(R.id.page);
					pageNumber.setText("Page: "+(currentPage + 1)+" of "+ switcher);
				}
			}
		}
		else{
			if(activity !=null){
				final View fl = activity.findViewById(R.id.pageFrameLayout);
				fl.setVisibility(View.GONE);
			}
		}

		// Rows shown are [currentPage * 25, min((currentPage + 1) * 25, size)). For example, page
		// index 2 of 60 replies shows positions 50 to 59. currentPage is first kept within the
		// page count.
		endPos = (currentPage + 1) * 25;

		if(endPos > size){
			endPos = size;
		}
		startPos = currentPage * 25;
		for (int i = startPos; i < endPos; ++i) {
			View v;
			v = inflateLayout(R.layout.custom_responder_layout);
			Button save,cancel;
			final EditText editText;
			FrameLayout f_layout;

			f_layout = (FrameLayout) v.findViewById(R.id.change_container) ;
			save = (Button) v.findViewById(R.id.save_btn);
			cancel = (Button) v.findViewById(R.id.cancel_BTN);
			editText = (EditText) v.findViewById(R.id.editText1);
			final TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(respondersS.get(i).getName());
			editText.setVisibility(View.GONE);
			save.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			
			// Each row's listeners capture i, its position in respondersS, which is valid only
			// until the list changes and buildUI runs again.
			final int index = i;
			f_layout.setOnLongClickListener(new TitleLongClickListener(i,save,cancel,editText,title,f_layout));
			save.setOnClickListener(new SaveTitleListener(index,save,cancel,editText,title,f_layout));
			cancel.setOnClickListener(new CancelTitleListener(index,save,cancel,editText,title,f_layout));
			
			v.findViewById(R.id.edit).setOnClickListener(new EditListener(i));
			
			// The activate checkbox gets its state, including auto-activation, before its
			// ActivateListener is attached, so those programmatic setChecked calls never reach the
			// listener.
			v.findViewById(R.id.delete).setOnClickListener(new DeleteListener(i));

			((CheckBox)v.findViewById(R.id.activate)).setChecked(respondersS.get(i).isActive());

			// A newly added reply that already has a message and keywords is activated.
			if (selected != null && selected == (long) i) {
				// Auto-activation needs more than two characters each in the message and in the
				// joined keyword text.
				String replies = check_replies(i);
				String keywords = check_keywords(i);
				if (replies.length() > 2 && keywords.length() > 2) {
					((CheckBox)v.findViewById(R.id.activate)).setChecked(true);
					respondersS.get(i).setActive(true);
					respondersS.get(i).update(mService.getMainDb());
				}
			}
			
			((CheckBox)v.findViewById(R.id.activate)).setOnCheckedChangeListener(new ActivateListener(i));

			containerv.addView(v);
		}
		if(size>25){
			if(activity !=null)
				activity.setProgressBarIndeterminateVisibility(false);
		}

		// Every rebuild ends editing mode and tells the parent whether any custom reply exists.
		editing = false;
		((Responders)getParentBTForm()).setHasCustomReplies(
				(respondersS.size() > 0) ? true: false, false);
	}

	private void addClicked() {
		// A null message leaves the dialog layout's default text in place.
		showAddReply("Add Auto Reply", null);
	}

	private void showAddReply(String title, String message) {
		BizDialog.Builder dialog = new BizDialog.Builder(getActivity());
		dialog.setTitle(title);
		View contentView = inflateLayout(R.layout.add_auto_reply_dialog);
		if (!Util.isEmpty(message)) {
			((TextView)contentView.findViewById(R.id.text)).setText(message);
		}
		final EditText groupName = (EditText)contentView.findViewById(R.id.groupName);
		final CheckBox createGroup = (CheckBox)contentView.findViewById(R.id.createGroup);
		dialog.setContentView(contentView);
		dialog.setNegativeButton("Cancel", null);
		dialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog is dismissed first because textReturned may open a new one with an
				// error message, letting the user retry.
				textReturned(groupName.getText().toString(), createGroup.isChecked());
			}
		});
		dialog.show();
	}
	

	private void textReturned(String input, boolean createGroup) {
		//Default: Invalid title!/Please enter a name at least 2 characters in length and no special character
		input = input.trim();
		// Checks run in order: quotation mark, then stripped length under 2, then a name clash
		// with an existing contact group.
		if(input.contains("'")){
			showAddReply("Invalid title!", "Please enter a name at least 2 characters in length. It cannot contain a quotation mark or special character.");
		} else if (input == null || Util.stripName(input).length() < 2) {
			showAddReply("Invalid title!", "Please enter a name at least 2 characters in length and no special character");
		} else {
			// The stored name is the stripped form, not the raw input.
			String name = Util.stripName(input);
			if (DBUtil.getInstance().groupExists(mService.getMainDb(), name)) {
				showAddReply("Duplicate name!", "That name already exists, please choose another name.");
			} else {
				// One-based position of the new reply, used as its start priority and passed to
				// launchResponderForm, which subtracts 1. For example, with 3 replies index is 4,
				// and the reply appended below sits at position 3.
				int index = respondersS.size() + 1;
				AutoReply reply = new AutoReply();
				reply.setType(AutoReply.CUSTOM);
				reply.setStartPriority(index);
				reply.setMatchLength(64);
				reply.setName(name);
				reply.insert(mService.getMainDb());
				// Reuses a contact group that already has the reply's name, or inserts an empty
				// user-created one, then links it to the already inserted reply and saves the
				// reply again.
				if (createGroup) {
					ContactGroup group = GroupUtil.getInstance().getContactGroup(
							mService.getMainDb(), reply.getName());
					if (group == null) {
						group = new ContactGroup();
						group.setName(reply.getName());
						group.setUserCreated(true);
						group.setContactCount(0L);
						group.insert(mService.getMainDb());
					}
					reply.setLinkedGroupId(group.getId());
					reply.setContactCount((int) group.getContactCount());
					reply.update(mService.getMainDb());
				}
				respondersS.add(reply);
				launchResponderForm(index, index, ReplyEditor.RespType.CUSTOM_RESP.ordinal(), ADD_RESPONSE_REQ);
			}
		}
	}

	private void launchResponderForm(int index, int size, int type, int reqType) {
		// Marks editing so onResume does not rebuild while ReplyEditor is open; the buildUI from
		// formResult clears the flag.
		editing = true;
		Intent intent = new Intent(getActivity(), ReplyEditor.class);
		intent.putExtra("ResponseType", type);
		intent.putExtra("ResponseEditType", 1);
		// ResponseIndex carries the reply's database id, not its list position; index is
		// one-based.
		intent.putExtra("ResponseIndex", respondersS.get(index-1).getId());
		intent.putExtra("ResponseMaxIndex", size);
		startActivityForResult(intent, reqType);
	}

	/**
	 * Update the app's service to provide access to data and to perform
	 * operations.
	 * @param service Service of the app.
	 */
	public void setService(CoreService service) {
		mService = service;
	}

	/**
	 * Returns false for a position outside the list; otherwise true only if the reply's linked
	 * group has members.
	 */
	private boolean hasCustomers(int index) {
		if (index >= 0 && index < respondersS.size()) {
			if (replyUtil.getAutoReplyGroupSize(mService.getMainDb(), respondersS.get(index).getId()) > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void refreshAfterImport() {
		// Reloads the full list without resetting the page; buildUI clamps currentPage if the list
		// got shorter.
		respondersS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
		allcustomResponders = respondersS;
		buildUI(null);
	}

	@Override
	public void screenInitialized() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Skips the rebuild while the add editor is pending, since formResult rebuilds once the
		// editor returns.
		if (!editing)
			buildUI(null);
	}

	private String check_replies(int i){
		// Returns the stored message unchanged; callers measure its length.
		return respondersS.get(i).getMessage();
	}
	private String check_keywords(int i){
		// Joins the keywords with ", ", e.g. ["buy", "sale"] gives "buy, sale" (length 9); a
		// single one-letter keyword gives length 1.
		String keywords = "";
		ArrayList<String> k = respondersS.get(i).getKeywords();
		for(int x = 0; x < k.size(); x++){
			keywords = keywords + k.get(x);
			if(!(x == k.size()-1))
				keywords = keywords + ", ";
		}
		return keywords;
	}

	/***************************************************    Listeners *************************************/
	private class ActivateListener implements CompoundButton.OnCheckedChangeListener{

		/**
		 * Set just before some programmatic setChecked(false) calls; when it is still set,
		 * checkForCheckmarkChange skips the save and clears it.
		 */
		private boolean fromCode;
		private final int index;

		public ActivateListener(int index){
			this.index = index;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// Only the second entry of the helper's permission list is checked; without it the box
			// is forced off and that permission is requested with request code 0.
			String[] ARRAY_OF_PERMISSIONS  = permissionHelperMethods.PERMISSIONS;

			if(permissionHelperMethods.checkPermission(getActivity(), ARRAY_OF_PERMISSIONS[1])){	
				if (isChecked) {
					// Turning a reply on without SMS shows the no-SMS dialog and flips the box
					// back off.
					if (!hasSMS()) {
						ViewUtil.showNoSMSDialog(mService,getActivity());
						fromCode = true;
						buttonView.setChecked(false);
						return;
					}

					String replies = check_replies(index);
					String keywords = check_keywords(index);
					// 1: message missing, 2: keywords missing, 3: both missing
					byte missingType = 0;
					if (replies.length() < 2) {
						missingType += 1;
					}
					if (keywords.length() < 2) {
						missingType += 2;
					}
					if (missingType != 0) {
						notifyUser(missingType,buttonView,isChecked);
					}else
						settingCheckmark(buttonView,isChecked);

				} else {
					// An uncheck, whether by the user or from code, clears fromCode and stores the
					// reply as inactive.
					fromCode = false;
					checkForCheckmarkChange(isChecked);
				}
				// Runs after either branch and sends the reply's name and its stored active flag
				// through sendWebSyncActive.
				sendWebSyncActive(respondersS.get(index).getName(), respondersS.get(index).isActive());
			}
			else{
				buttonView.setChecked(false);
				permissionHelperMethods.requestPermission(getActivity(), ARRAY_OF_PERMISSIONS[1], 0);
			}
		}

		/**
		 * If Util.checkForReplaceKeywords finds a position in the message, the box is forced off
		 * and the needs-configuration dialog gets that position; otherwise the requested state is
		 * stored.
		 */
		private void settingCheckmark(CompoundButton buttonView, boolean isChecked) {
			AutoReply reply = respondersS.get(index);
			String recMsg = reply.getMessage();
			int keywordIndex = Util.checkForReplaceKeywords(recMsg);
			if (keywordIndex != -1) {
				// check for replacement keywords
				fromCode = true;
				buttonView.setChecked(false);
				showNeedsConfigurationDialog(recMsg, keywordIndex);
				checkForCheckmarkChange(false);
			} else if (isChecked) {
				checkForCheckmarkChange(isChecked);
			}else{
				fromCode = false;
				buttonView.setChecked(false);
				checkForCheckmarkChange(isChecked);
			}
		}

		/**
		 * Saves the new active state unless the checkbox was changed from
		 * code, in which case only the flag is cleared.
		 * @param isChecked
		 *      checked status
		 *      
		 */
		private void checkForCheckmarkChange(boolean isChecked) {
			// Only a change not flagged by fromCode is written to the database.
			if(!fromCode){
				respondersS.get(index).setActive(isChecked);
				respondersS.get(index).update(mService.getMainDb());
			}else
				fromCode = false;
		}

		/**
		 * Explains what is missing and offers to open ReplyEditor for this reply; "No" runs
		 * settingCheckmark with false, which leaves the reply stored inactive.
		 */
		private void notifyUser(byte missingType, final CompoundButton buttonView, final boolean isChecked) {
			String details = "";
			String alertTitle = "";

			switch (missingType) {
			case 1:
				alertTitle = "Missing Message!";
				details = "Please enter at least a one word message to trigger this automatic reply.  Would you like to fix it now?  Would you like to fix it now?";
				break;
			case 2:
				alertTitle = "Missing Keywords!";
				details = "Please enter at least one keyword to trigger this automatic reply.  Would you like to fix it now?";
				break;
			case 3:
				alertTitle = "Missing Message and Keywords!";
				details = "This message is missing the reply message and it's keywords.  Would you like to fix it now?";
				break;
			}

			// Final copy of missingType for the anonymous listener.
			final byte deliveryMode = missingType;
			new BizNote(getActivity()).ShowDialog(details, alertTitle,
					new BizNote.NoteButtonListener() {

				public void buttonClicked(String buttontext) {
					if (buttontext.equals("Yes")) {
						// The shared SBTConstants.OPEN_KEYWORDS_ON_OPEN flag is set true only when
						// keywords alone are missing (case 2), and false for cases 1 and 3.
						switch (deliveryMode) {
						case 1:
							SBTConstants.OPEN_KEYWORDS_ON_OPEN = false;
							break;
						case 2:
							SBTConstants.OPEN_KEYWORDS_ON_OPEN = true;
							break;
						case 3:
							SBTConstants.OPEN_KEYWORDS_ON_OPEN = false;
							break;
						}
						Intent intentTemp = new Intent(getActivity(), ReplyEditor.class);
						intentTemp.putExtra("ResponseType", ReplyEditor.RespType.CUSTOM_RESP.ordinal());
						intentTemp.putExtra("ResponseIndex", respondersS.get(index).getId());
						intentTemp.putExtra("ResponseMaxIndex", respondersS.size());
						// ResponseActive passes the state the user asked for to the editor.
						intentTemp.putExtra("ResponseActive", isChecked);
						startActivityForResult(intentTemp, EDIT_RESPONSE_REQ);
					}
					if (buttontext.equals("No")) {
						settingCheckmark(buttonView,false);
						// set this button's toggle to false
					}
				}
			}, new String[] { "Yes", "No" });

		}

	}
	
	/**
	 * Confirms a delete. The delete-group option is hidden when the reply has no linked group (id
	 * -1).
	 */
	private class DeleteListener implements View.OnClickListener{
		private final int index;

		public DeleteListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			BizDialog.Builder dialog = new BizDialog.Builder(getActivity());
			dialog.setTitle("Confirm Delete");
			View contentView = inflateLayout(R.layout.delete_reply_dialog);
			((TextView)contentView.findViewById(R.id.text)).setText(
					"Are you sure you want to delete the Auto Reply '" +
					respondersS.get(index).getName() + "'?");
			final CheckBox deleteGroup = (CheckBox)contentView.findViewById(R.id.deleteGroup);
			if (respondersS.get(index).getLinkedGroupId() == -1) {
				deleteGroup.setVisibility(View.GONE);
			}
			dialog.setContentView(contentView);
			dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A reply with group members first asks whether to remove those contacts from
					// the main database.
					if (hasCustomers(index)) {
						new BizNote(
								getActivity()).ShowDialog(
										"Do you also want these contacts removed from the main database?",
										"Remove contacts?", new BizNote.NoteButtonListener() {
											public void buttonClicked(String buttontext) {
												if (buttontext.equals("Remove All")) {
													final String gName = respondersS.get(index).getName();
													BizProgressDialog progressDialog = new BizProgressDialog(getActivity());
													// The service removes the group and its contacts
													// with a progress dialog, then runs the callback,
													// which deletes the priority entry and the reply.
													mService.removeGroupAndContactsS(gName, progressDialog, new Runnable() {
														public void run() {
															replyUtil.deletePriorityItem(mService.getMainDb(), respondersS.get(index).getPriority());
															replyUtil.deleteAutoReply(mService.getMainDb(), respondersS.get(index).getId(), true, deleteGroup.isChecked());
															respondersS.remove(index);
															// The rebuild is posted rather than called directly,
															// so it runs through the view's message queue after
															// the removal callback.
															post(new Runnable() {
																public void run() {
																	buildUI(null);
																}
															});
														}
													},true);
												}
												else {
													// Keeping the contacts deletes the priority entry
													// and the reply with false as the third argument,
													// then rebuilds at once.
													replyUtil.deletePriorityItem(mService.getMainDb(), respondersS.get(index).getPriority());
													replyUtil.deleteAutoReply(mService.getMainDb(), respondersS.get(index).getId(), false, deleteGroup.isChecked());
													respondersS.remove(index);
													buildUI(null);
												}
											}
										},
										new String[] {"Remove All", "Keep Them"}
										);

					} else {
						// Without group members, the reply and its priority entry are deleted and
						// the service also removes the group by the reply's name.
						replyUtil.deletePriorityItem(mService.getMainDb(), respondersS.get(index).getPriority());
						replyUtil.deleteAutoReply(
								mService.getMainDb(), respondersS.get(index).getId(), false, deleteGroup.isChecked());
						mService.removeGroupS(respondersS.get(index).getName());
						// Later positions shift down by one after removal, so buildUI must rebuild
						// every listener.
						respondersS.remove(index);
						buildUI(null);
					}
				}
			});
			dialog.setNegativeButton("No", null);
			dialog.setCancelable(true);
			dialog.show(); 	
		}
	}
	
	/**
	 * Opens ReplyEditor for one reply by database id, with the list size as ResponseMaxIndex; the
	 * result goes through formResult.
	 */
	private class EditListener implements View.OnClickListener{
		private final int index;

		public EditListener(int index) {
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ReplyEditor.class);
			intent.putExtra("ResponseType", ReplyEditor.RespType.CUSTOM_RESP.ordinal());
			intent.putExtra("ResponseIndex", respondersS.get(index).getId());
			intent.putExtra("ResponseMaxIndex", respondersS.size());
			startActivityForResult(intent, EDIT_RESPONSE_REQ);	
		}
		
	}

	/**
	 * Switches a row's title into an inline EditText with save and cancel buttons.
	 */
	private class TitleLongClickListener implements View.OnLongClickListener{

		int index;
		Button save,cancel;
		EditText editText;
		TextView title;
		FrameLayout f_layout;
		
		public TitleLongClickListener(int i,Button save,Button cancel,EditText editText,TextView title,FrameLayout f_layout) {
			index = i;
			this.save = save;
			this.cancel = cancel;
			this.editText = editText;
			this.title = title;
			this.f_layout = f_layout;
		}
		
		@Override
		public boolean onLongClick(View v) {
			String text = title.getText().toString();
			title.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			save.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);

			editText.setText(text);
			// Removing and re-adding the title makes it the last child of the frame.
			f_layout.removeView(title);
			f_layout.addView(title);
			// Returning false leaves the long click unconsumed.
			return false;
		}
	}
	/**
	 * Validates an inline rename like the add dialog but shows errors on the field. The name-clash
	 * check is skipped when the stripped name equals the reply's current name.
	 */
	private class SaveTitleListener implements View.OnClickListener{
		
		int index;
		Button save,cancel;
		EditText editText;
		TextView title;
		FrameLayout f_layout;
		
		public SaveTitleListener(int i,Button save,Button cancel,EditText editText,TextView title,FrameLayout f_layout) {
			index = i;
			this.save = save;
			this.cancel = cancel;
			this.editText = editText;
			this.title = title;
			this.f_layout = f_layout;
		}
		
		@Override
		public void onClick(View v) {
			String text = editText.getText().toString().trim();
			String name = Util.stripName(text);
			if (text.contains("'") || name.length() < 2) {
				editText.setError("Please enter a name at least 2 characters in length. It cannot contain a quotation mark or special character.");
				return;
			}
			if (!name.equals(respondersS.get(index).getName())
					&& DBUtil.getInstance().groupExists(mService.getMainDb(), name)) {
				editText.setError("That name already exists, please choose another name.");
				return;
			}
			// Stores and shows the stripped name; buildUI then rebuilds the rows from the list.
			text = name;
			title.setText(text);
			title.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
			save.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			
			AutoReply temp = respondersS.get(index);
			temp.setName(text);
			temp.update(mService.getMainDb());
			buildUI(null);
		}
	}
	/**
	 * Restores the title view without saving; the next long click refills the EditText from the
	 * title.
	 */
	private class CancelTitleListener implements View.OnClickListener{
		
		int index;
		Button save,cancel;
		EditText editText;
		TextView title;
		FrameLayout f_layout;
		
		public CancelTitleListener(int i,Button save,Button cancel,EditText editText,TextView title,FrameLayout f_layout) {
			index = i;
			this.save = save;
			this.cancel = cancel;
			this.editText = editText;
			this.title = title;
			this.f_layout = f_layout;
		}
		
		@Override
		public void onClick(View v) {
			title.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
			save.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
		}
	}
}
