/*
 * Shows the user's contact groups as rows with contact counts and lets the user add, import,
 * select, delete, restore, reset and export them, and edit the opt-in keywords of the new-contacts
 * reply. Groups are loaded on a worker thread by loadGroupList into a fresh list. That list is
 * posted to the UI thread, swapped into groupList and drawn by buildUI. Checked rows are tracked
 * in selectedGroups by their index in groupList, with parallel name and id lists used for CSV
 * export; every rebuild clears them. Deleting runs askToRemoveAutoReply, then askToRemoveContacts,
 * then deleteSelectedGroups. Most actions need the bound mService, so loading waits for
 * serviceBound or onResume.
 */
package com.belvivan.belvivan;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.FilePicker;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class ContactsManager extends BaseForm {

	/**
	 * Click opens the add-group chooser; a long click instead calls the service's
	 * onlinePushToWebSync with -1.
	 */
	private Button addGroup;
	/**
	 * Persisted under "showAllGroups". It decides which list loadGroupList builds and which title
	 * the show-all menu item carries.
	 */
	private boolean showAllGroups = false;
	private LinearLayout container;
	private Button optInKeywords;
	/**
	 * Row positions and CheckListener indices refer to this list. A reload replaces it whole on
	 * the UI thread rather than editing it in place.
	 */
	private ArrayList<ContactGroup> groupList = new ArrayList<ContactGroup>();
	/**
	 * Keys are groupList indices of checked rows. A false value deletes only the group; a true
	 * value deletes the auto reply linked to that group instead. Its size also picks the menu in
	 * MenuId.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Boolean> selectedGroups = new HashMap<Integer, Boolean>();
	private FilePicker restoreCustomers;
	/**
	 * Restore options. restoreClicked sets them all back to true, the restore dialog's checkboxes
	 * toggle them, and restoreCustomersPicked passes them to restoreDataBase.
	 */
	private boolean restoreCusts = true;
	private boolean restoreData = true;
	private boolean restoreAcct = true;
	private boolean restoreTimed = true;
	/**
	 * Static, so it can be set without this instance. checkForLoad reloads when it is set and
	 * clears it first.
	 */
	public static boolean REFRESH_COUNTS;
	public static final String OPEN_KEY_DIALOG = "OpenKeywordsDialog";
	/**
	 * Stops a second keyword dialog from opening while one is showing; both dialog buttons reset
	 * it.
	 */
	public boolean showingKeywdDialog = false;
	/**
	 * False means the group list should be (re)loaded. checkForLoad's post sets it true, but
	 * buildUI ends by setting it false again, so each onResume calls checkForLoad.
	 */
	private boolean checked = true;
	private DataStore prefs;
	/**
	 * True while a database restore runs; checkForLoad's worker skips loading until the restore
	 * callback clears it.
	 */
	private boolean restoring = false;
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

	/**
	 * Kept in step with selectedGroups by CheckListener and passed to ExportDBToCSV. The export
	 * callback clears both lists.
	 */
	public ArrayList<String> selectedGroupName = new ArrayList<String>();
	public ArrayList<String> selectedGroupID = new ArrayList<String>();
	/**
	 * Intent extra; when true, $define opens the restore dialog straight away.
	 */
	public static String START_WITH_RESTORE = "StartWithRestore";

	@Override
	protected void $define() {
		setContentView(R.layout.contacts_manager);

		prefs = new DataStore(this);

		showAllGroups = prefs.getBoolean("showAllGroups", false);

		addGroup = (Button) findViewById(R.id.addGroup);
		addGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewGroup();
			}
		});
		addGroup.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mService.onlinePushToWebSync(-1);
				return true;
			}
		});

		optInKeywords = (Button) findViewById(R.id.optInKeywords);
		optInKeywords.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A local Prefs, separate from the DataStore field of the same name; the keyword
				// flag is read and written through Prefs.
				Prefs prefs = new Prefs(ContactsManager.this);
				showKeywordDialog(prefs);
			}
		});
		// The picker runs in restoring mode, and picking a file hands control to
		// restoreCustomersPicked.
		restoreCustomers = new FilePicker(ContactsManager.this);
		restoreCustomers.setRestoring(true);
		restoreCustomers.Layout(R.layout.browse);
		restoreCustomers.rowLayout(R.layout.file_row);
		restoreCustomers
				.setFilePickedListener(new FilePicker.FilePickedListener() {
					@Override
					public void filePicked() {
						restoreCustomersPicked();
					}
				});
		this.setTitle("Manage Contacts");

		container = (LinearLayout) findViewById(R.id.contactManagerContainer);

		Intent i = getIntent();
		// Only an explicit true extra starts with restore; a missing extra defaults to false.
		if (i.hasExtra(START_WITH_RESTORE)
				&& i.getBooleanExtra(START_WITH_RESTORE, false)) {
			restoreClicked();
		}

	}

	@Override
	public void serviceBound() {
		checked = false;
		checkForLoad();
	}

	@Override
	public void preUILoad() {
		super.preUILoad();
		// Android accepts window features only before content is set, and the spinner toggled
		// through setProgressBarIndeterminateVisibility depends on this feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	/**
	 * Shows a toast and the spinner, then on a worker thread runs a synchronous full update and
	 * loads groups into a local list. Only the posted UI step swaps groupList and rebuilds, so the
	 * UI thread never sees a half-filled list. It may also show the keyword dialog.
	 */
	public void refreshCountsAndScreen() {
		BizNote.ShowAlertShort(
				ContactsManager.this,
				"Rescanning for updated contact counts...");
		setProgressBarIndeterminateVisibility(true);
		ThreadTimer.runOneTimeThread(new Runnable() {

			@Override
			public void run() {
				mService.ForceFullUpdateNoThread();
				final ArrayList<ContactGroup> loaded = new ArrayList<ContactGroup>();
				loadGroupList(mService, loaded, showAllGroups);
				post(new Runnable() {

					@Override
					public void run() {
						groupList = loaded;
						buildUI();
						checkToDisplayKeywordDialog();
						mService.getDebugStatus();
					}
				});
			}
		});
	}

	/**
	 * Accepts the picked file only by a case-sensitive ".db" or ".btb" suffix. It shows a
	 * non-cancelable progress dialog and sets restoring so concurrent loads stand down. The
	 * completion callback then clears restoring and refreshes counts.
	 */
	private void restoreCustomersPicked() {
		String path = restoreCustomers.SelectedFilePath();
		if (path.endsWith(".db") || path.endsWith(".btb")) {
			BizProgressDialog pDialog = new BizProgressDialog($context());
			pDialog.setCancelable(false);
			pDialog.setTitle("Restoring Database");
			pDialog.setMessage("Please wait while restoring the customer database.");
			pDialog.show();
			restoring = true;
			mService.restoreDataBase(restoreCustomers.SelectedFilePath(),
					restoreCusts, restoreData, restoreAcct, restoreTimed,
					pDialog, new Runnable() {

						@Override
						public void run() {
							// run on UI thread...
							post(new Runnable() {

								@Override
								public void run() {
									restoring = false;
									refreshCountsAndScreen();
								}
							});
						}
					});
		} else {
			new BizNote(ContactsManager.this).ShowAlert("File is not a btb, or db file. Can't restore!");
		}
	}

	private void addNewGroup() {
		showAddGroupDialog(null);
	}

	/**
	 * The message is an error carried from textEntered, or null on first open. Choosing New passes
	 * it on to the create dialog, so the user picks New or Import again before seeing the error.
	 */
	private void showAddGroupDialog(String message) {
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Add Group");
		builder.setMessage("Would you like to create a new group, or import?");
		builder.setPositiveButton("New", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showCreateGroupDialog(message);
			}
		});
		builder.setNeutralButton("Import",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openContactGroupImportScreen();
					}
				});
		builder.setNegativeButton("Cancel", null);
		builder.show();

	}

	private void openContactGroupImportScreen() {
		Intent intent = new Intent(ContactsManager.this,
				ContactGroupEditor.class);
		intent.putExtra("OpenByGroupsAutomatically", true);
		// If a ContactGroupEditor is already in the task, the activities above it are cleared and
		// that instance receives the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void showCreateGroupDialog(String string) {
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Add New Group");
		View layout = inflateLayout(R.layout.add_contact_group_dialog);

		// check if to display the top message
		if (!Util.isEmpty(string)) {
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(string);
		}

		final EditText name = (EditText) layout.findViewById(R.id.groupName);
		final CheckBox createReply = (CheckBox) layout
				.findViewById(R.id.createReplyGroup);
		builder.setContentView(layout);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				textEntered(name.getText().toString(), createReply.isChecked());
			}
		});
		builder.show();
	}

	/**
	 * Trims the name and requires at least 2 characters after Util.stripName. For example, " x "
	 * trims to "x", which has length 1, so the chooser is shown again with the error. The group is
	 * inserted first so it has an id. An optional CUSTOM reply then takes the next priority and
	 * links to that id, and the group is updated with the reply id, linking both ways. The list
	 * then reloads in the background and the editor opens.
	 */
	private void textEntered(String string, boolean checked) {
		if (string != null) {
			string = string.trim();
		}
		if (string == null
				|| Util.stripName(string).length() < 2) {
			showAddGroupDialog("Please enter a name at least 2 characters in length and no special character.");
			return;
		} else {
			string = Util.stripName(string);
			boolean exists = false;
			// The existence check is retried once on IllegalStateException; a second failure
			// propagates.
			try {
				exists = checkIfGroupTableExists(string);
			} catch (IllegalStateException e) {
				exists = checkIfGroupTableExists(string);
			}
			if (!exists) {
				Log.e("textEntered", "if");
				ContactGroup contactGroup = new ContactGroup();
				contactGroup.setName(string);
				contactGroup.setUserCreated(true);
				contactGroup.insert(mService.getMainDb());
				if (checked) {
					AutoReply reply = new AutoReply();
					reply.setType(AutoReply.CUSTOM);
					reply.setName(string);
					reply.setPriority(DBUtil.getInstance().getNextPriority(
							mService.getMainDb()));
					reply.setLinkedGroupId(contactGroup.getId());
					reply.insert(mService.getMainDb());
					contactGroup.setReplyGroupId(reply.getId());
					contactGroup.update(mService.getMainDb());
				}
				refreshShowAll();
				startGroupEditor(string);
			} else {
				Log.e("textEntered", "else");
				showAddGroupDialog("That name already exists! Please enter another name.");
			}
		}
	}

	/**
	 * "All Contacts" counts as taken in any case, because buildUI shows the "New Contacts" group
	 * under that name.
	 */
	private boolean checkIfGroupTableExists(String string) {
		return string.equalsIgnoreCase("All Contacts") ? true : GroupUtil
				.getInstance().contactGroupExists(mService.getMainDb(), string);
	}

	/**
	 * The key defaults to true, so the keyword dialog opens after each load until the user ticks
	 * the don't-show box.
	 */
	private void checkToDisplayKeywordDialog() {
		Prefs p = new Prefs(ContactsManager.this);
		if (p.GetBoolean(OPEN_KEY_DIALOG, true)) {
			showKeywordDialog(p);
		}
	}

	/**
	 * Edits the keywords of the reply with id NEW_CONTACTS_REPLY_ID. Empty keywords mean any text
	 * opts in, shown as the checkbox ticked with the keyword field disabled. Save writes the
	 * keywords and the don't-show choice; Close writes only the choice.
	 */
	private void showKeywordDialog(final Prefs prefs) {

		if (!showingKeywdDialog) {
			BizDialog.Builder builder = new BizDialog.Builder(this);
			builder.setTitle("Opt-In Keywords");
			View layout = inflateLayout(R.layout.keyword_dialog);
			final boolean show = prefs.GetBoolean(OPEN_KEY_DIALOG, true);
			final CheckBox dontshow = (CheckBox) layout
					.findViewById(R.id.dontshow);
			// Once the dialog has been turned off, the box is hidden and neither button writes the
			// preference again, because show is false.
			if (!show) {
				dontshow.setVisibility(View.GONE);
			}
			final EditText keywords = (EditText) layout
					.findViewById(R.id.keywords);
			final CheckBox allTextOptInCheck = (CheckBox) layout
					.findViewById(R.id.allTextOptInCheck);
			// The listener is attached before setChecked below, so a reply with empty keywords
			// opens with the field already greyed out.
			allTextOptInCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								keywords.setEnabled(false);
								keywords.setBackgroundColor(Color.LTGRAY);
							} else {
								keywords.setEnabled(true);
								keywords.setBackgroundColor(Color.WHITE);
							}
						}
					});
			final AutoReply reply = ReplyUtil.getInstance().getAutoReply(
					mService.getMainDb(), DBConst.NEW_CONTACTS_REPLY_ID);
			String text = Util.toString(reply.getKeywords());
			keywords.setText(text);
			// move cursor to end of text
			keywords.setSelection(text.length());
			if (text.trim().equals("")) {
				allTextOptInCheck.setChecked(true);
			} else {
				allTextOptInCheck.setChecked(false);
			}
			builder.setContentView(layout);
			builder.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showingKeywdDialog = false;
							// The value is stored inverted: ticking the don't-show box stores
							// false.
							if (show) {
								prefs.StoreBoolean(OPEN_KEY_DIALOG,
										!dontshow.isChecked());
							}
							// With the all-text box ticked, any typed keywords are discarded and
							// an empty string is saved.
							if (allTextOptInCheck.isChecked()) {
								reply.setKeywords("");
							} else {
								reply.setKeywords(keywords.getText().toString());
							}
							reply.update(mService.getMainDb());
							BizNote.ShowAlert(ContactsManager.this,
									"Opt-in keywords saved.");
						}
					});
			builder.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showingKeywdDialog = false;
							if (show) {
								prefs.StoreBoolean(OPEN_KEY_DIALOG,
										!dontshow.isChecked());
							}
						}
					});
			showingKeywdDialog = true;
			builder.show();
		}

	}

	/**
	 * Rebuilds every row from groupList. Old selections are cleared because the rebuilt checkboxes
	 * start unchecked, and the menu is refreshed so MenuId returns a non-delete menu. "New
	 * Contacts" shows as "All Contacts", and "Responded Once" and "Responded Twice" show as
	 * "Second Response" and "Third Response". The RemovedCustomers entry becomes a locked Opt-Outs
	 * row. A count of -1 shows "?", while 0 shows "0".
	 */
	private void buildUI() {
		container.removeAllViews();
		selectedGroups.clear();
		selectedGroupName.clear();
		selectedGroupID.clear();
		supportInvalidateOptionsMenu();

		int length = groupList.size();
		for (int w = 0; w < length; w++) {
			String groupName = groupList.get(w).getName();
			if (!groupName.equals("RemovedCustomers")) {
				View v = inflateLayout(R.layout.contact_group_layout);
				TextView name = (TextView) v.findViewById(R.id.title);
				if (groupName.equals("New Contacts")) {
					groupName = "All Contacts";
				}
				name.setText(groupName);
				ImageView lock = (ImageView) v.findViewById(R.id.lock);
				CheckBox cb = (CheckBox) v.findViewById(R.id.check);
				// Built-in and core groups get a lock instead of a checkbox, so they can never
				// enter selectedGroups and be deleted. The built-in check sees the display name,
				// so "New Contacts" is tested as "All Contacts".
				if (Util.isBuiltInResponse(getResources(), groupName)
						|| isCoreGroup(groupList.get(w))) {
					cb.setVisibility(View.GONE);
					lock.setVisibility(View.VISIBLE);
				} else {
					cb.setVisibility(View.VISIBLE);
					cb.setOnCheckedChangeListener(new CheckListener(w));
					lock.setVisibility(View.GONE);
				}
				TextView contactCount = (TextView) v
						.findViewById(R.id.contactCount);
				long count = groupList.get(w).getContactCount();
				if (count > -1) {
					contactCount.setText(String.valueOf(count));
				} else {
					contactCount.setText("?");
				}
				if (groupName.equals("Responded Once")) {
					name.setText("Second Response");
				}
				if (groupName.equals("Responded Twice")) {
					name.setText("Third Response");
				}
				// The listener gets the display name but not the response renames, so "Responded
				// Once" still opens by its stored name.
				v.setOnClickListener(new GroupListener(groupName));
				container.addView(v);
			} else {
				View v = inflateLayout(R.layout.contact_group_layout);
				TextView name = (TextView) v.findViewById(R.id.title);
				name.setText("Opt-Outs");
				ImageView lock = (ImageView) v.findViewById(R.id.lock);
				CheckBox cb = (CheckBox) v.findViewById(R.id.check);
				lock.setVisibility(View.VISIBLE);
				cb.setVisibility(View.GONE);
				TextView contactCount = (TextView) v
						.findViewById(R.id.contactCount);
				long count = groupList.get(w).getContactCount();
				if (count > -1) {
					contactCount.setText(String.valueOf(count));
				} else {
					contactCount.setText("?");
				}
				v.setOnClickListener(new OptOutListener());
				container.addView(v);
			}
		}
		setProgressBarIndeterminateVisibility(false);
		checked = false;
	}

	/**
	 * Only names Util.isCoreResponder accepts can be core. "All Contacts" never is. "New Contacts"
	 * is core only with id -1 or ALL_CONTACTS_GROUP_ID, so for example a "New Contacts" group with
	 * any other id stays selectable. Every other core-responder name is core.
	 */
	private boolean isCoreGroup(ContactGroup g) {
		String name = g.getName();
		if (Util.isCoreResponder(name)) {
			return !(name.equalsIgnoreCase("All Contacts")) && (!name.equalsIgnoreCase("New Contacts") || g.getId() == -1 || g.getId() == DBConst.ALL_CONTACTS_GROUP_ID);
		}
		return false;
	}

	private class OptOutListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ContactsManager.this,
					OptOutEditor.class);
			startActivity(intent);
		}

	}

	/**
	 * Opens the editor by name. "All Contacts" is mapped back to the stored name "New Contacts"
	 * that buildUI renamed.
	 */
	private class GroupListener implements View.OnClickListener {

		private final String group;

		public GroupListener(String group) {
			this.group = group;
		}

		@Override
		public void onClick(View v) {
			if ("All Contacts".equals(group)) {
				startGroupEditor("New Contacts");
			} else {
				startGroupEditor(group);
			}
		}

	}

	/**
	 * The index is fixed when the row is built and stays valid until the next buildUI. Checking
	 * adds the group with a false flag. Unchecking removes it, and ArrayList.remove drops the
	 * first equal name and id string. The menu is invalidated so the delete actions appear or
	 * vanish.
	 */
	private class CheckListener implements
			CompoundButton.OnCheckedChangeListener {

		private final int index;

		public CheckListener(int index) {
			this.index = index;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				ContactGroup group = groupList.get(index);
				selectedGroupName.add(group.getName());
				selectedGroupID.add(String.valueOf(group.getId()));
				selectedGroups.put(index, false);

			} else {
				ContactGroup group = groupList.get(index);
				selectedGroups.remove(index);
				selectedGroupName.remove(group.getName());
				selectedGroupID.remove(String.valueOf(group.getId()));
			}
			supportInvalidateOptionsMenu();
		}

	}

	private void startGroupEditor(String groupName) {
		Intent intent = new Intent(ContactsManager.this,
				ContactGroupEditor.class);
		intent.putExtra("ContactGroupName", groupName);
		startActivity(intent);

	}

	/**
	 * Fills the caller's list and touches no activity state, so it can run on a worker thread. It
	 * always starts with the all-contacts group and ends with a RemovedCustomers entry. My-groups
	 * mode puts only the user groups between them. Show-all mode puts there the groups linked to
	 * CORE replies at positions 1 and 2, then the user groups, then the groups of every STANDARD
	 * reply except the catch-all. Show-all mode needs at least three CORE replies.
	 */
	private static void loadGroupList(CoreService service,
			ArrayList<ContactGroup> groupList, boolean showAllGroups) {
		groupList.clear();
		ReplyUtil replyUtil = ReplyUtil.getInstance();
		GroupUtil groupUtil = GroupUtil.getInstance();
		// add 'all' group
		groupList
				.add(groupUtil.getAllContactsContactGroup(service.getMainDb()));
		String prefString = service.getString(R.string.catchAllTitle);
		ArrayList<AutoReply> allRepliesZeroHitOnTop = replyUtil.getAutoReplies(
				service.getMainDb(), AutoReply.CORE);
		if (!showAllGroups) {
			groupList.addAll(GroupUtil.getInstance().getUserContactGroups(
					service.getMainDb()));
			// add removed customers group
			ContactGroup removed = new ContactGroup();
			removed.setName("RemovedCustomers");
			removed.setContactCount(service.getRemovedCount());
			groupList.add(removed);
		} else {
			ArrayList<AutoReply> allReplies = replyUtil.getAutoReplies(
					service.getMainDb(), AutoReply.STANDARD);
			// add the groups linked to the second and third auto replies
			groupList.add(allRepliesZeroHitOnTop.get(1).getLinkedGroup(
					service.getMainDb()));
			groupList.add(allRepliesZeroHitOnTop.get(2).getLinkedGroup(
					service.getMainDb()));
			// add user created groups
			groupList.addAll(GroupUtil.getInstance().getUserContactGroups(
					service.getMainDb()));
			// add the groups linked to the other auto replies, except the catch-all
			int size = allReplies.size();
			for (int w = 0; w < size; w++) {
				// The catch-all reply is identified by its name matching R.string.catchAllTitle,
				// ignoring case.
				if (!allReplies.get(w).getName().equalsIgnoreCase(prefString)) {
					groupList.add(allReplies.get(w).getLinkedGroup(
							service.getMainDb()));
				}
			}
			// add removed customers group
			ContactGroup removed = new ContactGroup();
			removed.setName("RemovedCustomers");
			removed.setContactCount(service.getRemovedCount());
			groupList.add(removed);
		}

	}

	@Override
	public void receivedMsgFromBTService(String msg) {

	}

	@Override
	public void onResume() {
		super.onResume();
		BindToService(CoreService.class);
		if (!checked) {
			checkForLoad();
		}
	}

	/**
	 * Runs when nothing is loaded yet or REFRESH_COUNTS is set, clearing the flag first. If
	 * mService is still null, only the spinner shows; serviceBound later resets checked and calls
	 * this again. The worker opens the main database if it is closed. It does nothing while a
	 * restore runs, because the restore callback refreshes on its own.
	 */
	private void checkForLoad() {
		if (!checked || REFRESH_COUNTS) {
			REFRESH_COUNTS = false;
			setProgressBarIndeterminateVisibility(true);
			if (mService != null) {

				mService.getDebugStatus();
				ThreadTimer.runOneTimeThread(new Runnable() {

					@Override
					public void run() {
						if (!restoring) {
							if (!mService.getMainDb().isOpen()) {
								mService.getMainDb().initialize();
							}
							final ArrayList<ContactGroup> loaded = new ArrayList<ContactGroup>();
							loadGroupList(mService, loaded, showAllGroups);
							post(new Runnable() {

								@Override
								public void run() {
									checked = true;
									groupList = loaded;
									buildUI();
									checkToDisplayKeywordDialog();
								}
							});

						}
					}
				});
			}
		}
	}

	/**
	 * Only Yes goes on to reset; No and dismissal leave the data untouched.
	 */
	private void resetAllClicked() {
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Are you sure?");
		builder.setMessage("This will delete all contacts from all groups. Are you sure you want to do this?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmResetWasClicked();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * A non-cancelable progress dialog covers the service reset. The completion is posted to the
	 * UI thread, which dismisses the dialog if it is still showing and then rescans counts.
	 */
	private void confirmResetWasClicked() {
		final BizProgressDialog countProgress = new BizProgressDialog(this);
		countProgress.setCancelable(false);
		countProgress.setMessage("Resetting...");
		countProgress.show();
		mService.resetCustomerLists(countProgress, new Runnable() {

			@Override
			public void run() {
				post(new Runnable() {

					@Override
					public void run() {
						if (countProgress != null && countProgress.isShowing()) {
							countProgress.dismiss();
						}
						refreshCountsAndScreen();
					}
				});
			}
		});
	}

	/**
	 * The toggle's title names the mode it switches to, so while all groups show it reads "Show My
	 * Groups".
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (showAllGroups) {
			menu.findItem(R.id.action_showAll).setTitle("Show My Groups");
		} else {
			menu.findItem(R.id.action_showAll).setTitle("Show All Groups");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refreshCountsAndScreen();
			return true;
		case R.id.action_delete:
			confirmDelete();
			return true;
		case R.id.action_resetAll:
			resetAllClicked();
			return true;
		case R.id.action_addTestGroup:
			addTestGroup();
			return true;
		case R.id.action_restore:
			restoreClicked();
			return true;
		case R.id.action_exportCsv:
			exportCSVClicked();
			return true;
		// Flips and persists the mode, shows the spinner, and reloads through refreshShowAll;
		// buildUI hides the spinner when done.
		case R.id.action_showAll:
			showAllGroups = !showAllGroups;
			setProgressBarIndeterminateVisibility(true);
			if (showAllGroups) {
				item.setTitle("Show My Groups");
			} else {
				item.setTitle("Show All Groups");
			}
			prefs.StoreBoolean("showAllGroups", showAllGroups);
			refreshShowAll();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Picks one of four menus: with or without delete actions, depending on whether any group is
	 * checked, and advanced or plain, depending on SBTConstants.ADVANCED_MODE.
	 */
	@Override
	public int MenuId() {
		if (selectedGroups.size() > 0) {
			if (SBTConstants.ADVANCED_MODE) {
				return R.menu.cm2_actions_delete_advanced;
			} else {
				return R.menu.cm2_actions_delete;
			}
		} else {
			if (SBTConstants.ADVANCED_MODE) {
				return R.menu.cm2_actions_advanced;
			} else {
				return R.menu.cm2_actions;
			}
		}
	}

	@Override
	public void onSyncFromWebFinished() {
		// sync from the web happened, so rescan and display counts.
		refreshCountsAndScreen();
	}

	/**
	 * A quieter reload than refreshCountsAndScreen, with no toast and no keyword dialog. It calls
	 * ForceFullUpdate rather than the NoThread form before loading.
	 */
	private void refreshShowAll() {
		ThreadTimer.runOneTimeThread(new Runnable() {

			@Override
			public void run() {
				mService.ForceFullUpdate();
				final ArrayList<ContactGroup> loaded = new ArrayList<ContactGroup>();
				loadGroupList(mService, loaded, showAllGroups);
				post(new Runnable() {

					@Override
					public void run() {
						groupList = loaded;
						buildUI();
					}
				});
			}
		});

	}

	@Override
	public void screenInitialized() {

	}

	@Override
	public void serviceUnBound() {

	}

	/**
	 * Does nothing if a group named "Test Group" exists. Otherwise it adds the group, and the
	 * reload runs inside the callback given to ForceFullUpdate, with the UI swap posted.
	 */
	private void addTestGroup() {
		if (!checkIfGroupTableExists("Test Group")) {
			GroupUtil.addTestGroup(mService.getMainDb(), getResources());
			mService.ForceFullUpdate(new Runnable() {

				@Override
				public void run() {
					final ArrayList<ContactGroup> loaded = new ArrayList<ContactGroup>();
					loadGroupList(mService, loaded, showAllGroups);
					post(new Runnable() {

						@Override
						public void run() {
							groupList = loaded;
							buildUI();
						}
					});
				}
			}, false);
		}
	}

	/**
	 * Resets every flag to true to match the all-ticked defaults. The "Timed Db" choice appears
	 * only when the key_advanced_mode preference is set; otherwise restoreTimed stays true. The
	 * which value maps by position: 0 contacts, 1 data, 2 account, 3 timed. OK opens the file
	 * picker, and the restore continues in restoreCustomersPicked.
	 */
	private void restoreClicked() {
		BizDialog.Builder builder = new BizDialog.Builder(this);
		builder.setTitle("Select what to restore");
		restoreCusts = restoreData = restoreAcct = restoreTimed = true;
		String[] items;
		boolean[] states;
		if (prefs.getBoolean(getString(R.string.key_advanced_mode))) {
			items = new String[] { "Contacts", "Data", "Account Info",
					"Timed Db" };
			states = new boolean[] { true, true, true, true };
		} else {
			items = new String[] { "Contacts", "Data", "Account Info" };
			states = new boolean[] { true, true, true };
		}
		builder.setMultipleChoiceItems(items, states,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							switch (which) {
							case 0:
								restoreCusts = true;
								break;
							case 1:
								restoreData = true;
								break;
							case 2:
								restoreAcct = true;
								break;
							case 3:
								restoreTimed = true;
								break;

							default:
								break;
							}
						} else {
							switch (which) {
							case 0:
								restoreCusts = false;
								break;
							case 1:
								restoreData = false;
								break;
							case 2:
								restoreAcct = false;
								break;
							case 3:
								restoreTimed = false;
								break;

							default:
								break;
							}
						}
					}
				}).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						restoreCustomers.Open();
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Exports using the checked names and ids. The callback clears both lists and dismisses the
	 * non-cancelable dialog before reporting success or failure.
	 */
	private void exportCSVClicked() {
		final BizProgressDialog dialog = new BizProgressDialog(this);
		dialog.setTitle("Exporting Contact Database");
		dialog.setMessage("Please wait while the contact database is exported to CSV...");
		dialog.setCancelable(false);
		dialog.show();
		mService.ExportDBToCSV(selectedGroupName, selectedGroupID,
				new CoreService.ExportFinishedListener() {
					@Override
					public void finished(boolean success) {
						selectedGroupName.clear();
						selectedGroupID.clear();
						dialog.dismiss();
						if (success) {
							BizNote.ShowAlert(ContactsManager.this,
									"All contacts successfully exported.");
						} else {
							BizNote.ShowAlert(ContactsManager.this,
									"CSV export failed. Please try again later.");
						}
					}
				});

	}

	/**
	 * With nothing selected, it only refreshes the menu so the delete actions disappear.
	 */
	private void confirmDelete() {
		if (selectedGroups.size() > 0) {
			new BizNote(this).ShowDialog(
					"Are you sure you want to delete?", "Confirm Deletion",
					new BizNote.NoteButtonListener() {

						@Override
						public void buttonClicked(String button) {
							if (button.equals("Yes")) {
								askToRemoveAutoReply();
							}
						}
					}, new String[] { "Yes", "No" });
		} else {
			// nothing selected, so re-adjust the options menu
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks up the auto reply linked to each selected group. The LinkedHashMap keeps insertion
	 * order, so the multi-choice positions line up with attachedReplies. With several linked
	 * replies, ticked ones mark their indices true. With one, Yes marks it and No keeps it. With
	 * none, the groups are deleted at once and their contacts kept. Cancel ends the flow with the
	 * selection unchanged.
	 */
	private void askToRemoveAutoReply() {
		final LinkedHashMap<Integer, AutoReply> replyMap = new LinkedHashMap<Integer, AutoReply>();
		HashSet<ContactGroup> selectedContactGroups = new HashSet<ContactGroup>();
		ReplyUtil util = ReplyUtil.getInstance();
		for (Integer groupIndex : selectedGroups.keySet()) {
			AutoReply reply = util.getAutoReplyFromGroupId(mService.getMainDb(),
					groupList.get(groupIndex).getId());
			if (reply != null) {
				replyMap.put(groupIndex, reply);
			}
			selectedContactGroups.add(groupList.get(groupIndex));
		}
		if (replyMap.size() > 1) {
			final ArrayList<AReply> deleteReplies = new ArrayList<AReply>();
			final ArrayList<AReply> attachedReplies = getList(replyMap);
			BizDialog.Builder dialog = new BizDialog.Builder(this);
			dialog.setTitle("Delete Auto Replies?");
			dialog.setMessage("If you would like to also delete the auto reply that is linked to the selected groups, please check them below.");
			dialog.setMultipleChoiceItems(getGroupNames(attachedReplies), null,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							if (isChecked) {
								deleteReplies.add(attachedReplies.get(which));
							} else {
								deleteReplies.remove(attachedReplies.get(which));
							}
						}
					});
			dialog.setNegativeButton("Cancel", null);
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							int size = deleteReplies.size();
							for (int w = 0; w < size; w++) {
								selectedGroups.put(
										deleteReplies.get(w).index, true);
							}
							askToRemoveContacts();
						}
					});
			dialog.show();
		} else if (replyMap.size() == 1) {
			new BizNote(this).ShowDialog(
					"Would you like to also delete the auto reply linked to this group?",
					"Delete Auto Reply?",
					new BizNote.NoteButtonListener() {

						@Override
						public void buttonClicked(String button) {
							// "Yes" also marks the reply for deletion and "No" keeps it. Any other
							// answer deletes nothing.
							if (button.equals("Yes")) {
								for (Integer groupIndex : replyMap.keySet()) {
									selectedGroups.put(groupIndex, true);
								}
								askToRemoveContacts();
							} else if (button.equals("No")) {
								askToRemoveContacts();
							}
						}
					}, new String[] { "Yes", "No" });
		} else {
			deleteSelectedGroups(false);
		}
	}

	/**
	 * Pairs each reply with its groupList index so a ticked dialog item can be mapped back to its
	 * selectedGroups key.
	 */
	private ArrayList<AReply> getList(LinkedHashMap<Integer, AutoReply> replyMap) {
		ArrayList<AReply> replies = new ArrayList<AReply>();
		for (Integer i : replyMap.keySet()) {
			replies.add(new AReply(i.intValue(), replyMap.get(i)));
		}
		return replies;
	}

	/**
	 * Builds dialog labels by looking up each reply's linked group name in the database, in the
	 * same order as attachedReplies.
	 */
	private String[] getGroupNames(ArrayList<AReply> attachedReplies) {
		int size = attachedReplies.size();
		GroupUtil groupUtil = GroupUtil.getInstance();
		String[] names = new String[attachedReplies.size()];
		for (int w = 0; w < size; w++) {
			names[w] = groupUtil.getContactGroupName(mService.getMainDb(),
					attachedReplies.get(w).getLinkedGroupId());
		}
		return names;
	}

	/**
	 * Asks only when the summed contact count is positive. "Remove All" also removes the contacts
	 * from the main database, "Keep Them" keeps them, and Cancel does nothing.
	 */
	private void askToRemoveContacts() {
		if (getSelectedCount(selectedGroups, groupList) > 0) {
			new BizNote(this).ShowDialog(
					"Do you also want to remove these contacts from "
							+ "the main database?", "Remove Contacts",
					new BizNote.NoteButtonListener() {

						@Override
						public void buttonClicked(String button) {
							if (button.equals("Remove All")) {
								deleteSelectedGroups(true);
							} else if (button.equals("Keep Them")) {
								deleteSelectedGroups(false);
							}
						}
					}, new String[] { "Remove All", "Keep Them", "Cancel" });
		} else {
			deleteSelectedGroups(false); // no need to ask to delete
											// contacts when there are none
											// to delete
		}
	}

	/**
	 * Sums contact counts, where an unknown count is -1. For example, counts 3 and -1 give 2, so
	 * the question is asked; counts -1 and 0 give -1, so it is skipped.
	 */
	private static long getSelectedCount(HashMap<Integer, Boolean> groups,
			ArrayList<ContactGroup> groupList) {
		long count = 0;
		for (int group : groups.keySet()) {
			count += groupList.get(group).getContactCount();
		}
		return count;
	}

	/**
	 * An AutoReply copy built with the copy constructor, plus the groupList index of the group it
	 * belongs to.
	 */
	private class AReply extends AutoReply {

		private int index;

		public AReply(int i, AutoReply reply) {
			super(reply);
			index = i;
		}

	}

	/**
	 * On a worker thread, for each selected index, a true flag deletes the linked auto reply and a
	 * false flag deletes only the group. After that it clears the selection, runs a full update,
	 * reloads and posts the rebuild and dialog dismissal.
	 */
	private void deleteSelectedGroups(final boolean removeFromMain) {
		final BizProgressDialog diag = new BizProgressDialog(this);
		diag.setCancelable(false);
		diag.setMessage("Removing contacts...");
		diag.show();
		ThreadTimer.runOneTimeThread(new Runnable() {

			@Override
			public void run() {
				ReplyUtil replyUtil = ReplyUtil.getInstance();
				for (Integer groupIndex : selectedGroups.keySet()) {
					long groupId = groupList.get(groupIndex).getId();
					// retry up to 5 times, waiting a second between attempts
					for (int w = 0; w < 5; w++) {
						try {
							// The key comes from keySet, so the unboxed Boolean is present and is
							// the flag set by CheckListener or the reply dialogs.
							if (selectedGroups.get(groupIndex)) {
								replyUtil
										.deleteAutoReply(
												mService.getMainDb(),
												replyUtil
														.getAutoReplyIdFromGroupId(
																mService.getMainDb(),
																groupList
																		.get(groupIndex)
																		.getId()),
												removeFromMain, true);
							} else {
								GroupUtil groupUtil = GroupUtil.getInstance();
								groupUtil.deleteContactGroup(
										mService.getMainDb(), groupId,
										removeFromMain);
							}
							w += 5;
						} catch (Exception e) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
							}
						}
					}
				}
				// Cleared before the rebuild; buildUI clears it again on the UI thread.
				selectedGroups.clear();
				mService.ForceFullUpdateNoThread();
				final ArrayList<ContactGroup> loaded = new ArrayList<ContactGroup>();
				loadGroupList(mService, loaded, showAllGroups);
				post(new Runnable() {

					@Override
					public void run() {
						groupList = loaded;
						buildUI();
						supportInvalidateOptionsMenu();
						diag.dismiss();
					}
				});
			}
		});
	}

	@Override
	public void onAlarm(int text, String wparam) {

	}

}
