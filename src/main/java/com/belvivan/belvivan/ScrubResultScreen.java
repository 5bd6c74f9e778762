/*
 * Shows the contacts that a scrub marked invalid, lets the user pick some to delete and marks the
 * rest valid, and can export the list to CSV. onResume binds the service and polls until it is
 * available, then loadContacts fills contacts on a worker thread and buildUI attaches the list
 * adapter on the UI thread. Selection lives in selectedContacts and is matched by phone number.
 * Delete writes the verified flag for unpicked contacts, removes picked ones through the service,
 * and closes with RESULT_OK.
 */
package com.belvivan.belvivan;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.belvivan.R;
import com.belvivan.belvivan.adapters.ContactImportAdapter;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.ThreadTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ScrubResultScreen extends BaseForm {

	private CoreService mService;

	/**
	 * Contacts the user has ticked; membership is tested by phone number in isSelected, not by
	 * object identity.
	 */
	private ArrayList<Contact> selectedContacts = new ArrayList<>();
	/**
	 * Filled in place by the worker thread in loadContacts and then read by delete and export; it
	 * is cleared at the start of each load.
	 */
	private ArrayList<Contact> contacts = new ArrayList<>();
	private ContactImportAdapter adapter;

	private Button delete;
	private Button cancel;
	private CheckBox selectAll;
	private ListView cListView;
	public static final String GROUP = "ContactGroupID";
	long groupId = -1L;

	public static final int CONTACT_REQUEST_ID = 2719;
	private BizProgressDialog dialog;

	/**
	 * Phone numbers the user has unticked through GetContact; re-ticking removes the number again.
	 */
	public Set<String> uncheckedContacts = new HashSet<>();

	int totalScrubCount;

	@Override
	protected void $define() {

		setContentView(R.layout.scrubresultscreen);

		cListView = (ListView) findViewById(R.id.contactListView);
		// Set here and again in buildUI, because the adapter that the listener reads is only
		// created once contacts have loaded.
		cListView.setOnItemClickListener(new ContactClickListener());

		selectAll = (CheckBox) findViewById(R.id.checkSelectAll);
		selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				selectChanged();
			}
		});
		delete = (Button) findViewById(R.id.btnContactDelete);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteClicked();
			}
		});
		cancel = (Button) findViewById(R.id.btnContactCancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelClicked();
			}
		});

	}

	public void addSelectedContact(Contact c) {
		selectedContacts.add(c);
	}

	public void removeSelectedContact(Contact c) {
		selectedContacts.remove(c);
	}

	/**
	 * Linear scan comparing phone strings, so two distinct Contact objects with the same number
	 * count as the same selection; cost grows with the number selected.
	 */
	public boolean isSelected(Contact contact) {
		boolean ret = false;
		int len = selectedContacts.size();
		for (int i = 0; i < len; i++) {
			if (selectedContacts.get(i).getPhone().equals(contact.getPhone())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	private class ContactClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Contact c = (Contact) adapter.getItem(position);
			CheckBox box = (CheckBox) view.findViewById(R.id.check);
			if (isSelected(c)) {
				removeSelectedContact(c);
				box.setChecked(false);
			} else {
				addSelectedContact(c);
				box.setChecked(true);
			}
		}
	}

	/**
	 * Replaces any previous adapter with one over the given list and dismisses the progress dialog
	 * if one is showing.
	 */
	private void buildUI(ArrayList<Contact> contacts) {
		adapter = new ContactImportAdapter(this, contacts);
		cListView.setAdapter(adapter);
		cListView.setOnItemClickListener(new ContactClickListener());

		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void serviceUnBound() {

	}

	@Override
	public void screenInitialized() {
	}

	@Override
	public void serviceBound() {

	}

	private void deleteClicked() {

		// Records whether any contact was left unpicked, so the notice is shown at most once.
		boolean unchecked = false;

		ContactGroupEditor.IMPORTING = false;

		// Every contact not picked for deletion is set to verified 1 and saved to the main
		// database before any deletion runs.
		for (Contact c : contacts) {
			if (!isSelected(c)) {
				c.setVerified(1); // 1 = valid number
				c.update(mService.getMainDb());
				unchecked = true;
			}
		}

		if (unchecked)
			BizNote.ShowAlertShort(this, "Uncheck contacts are marked as valid.");

		// Each picked contact is removed by phone number through the service.
		for (Contact c : selectedContacts) {
			mService.RemoveCustomer(c.getPhone(), null, -1L, true);
		}

		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void cancelClicked() {

		ContactGroupEditor.IMPORTING = false;
		finish();
	}

	private void selectChanged() {
		adapter.setSelected(selectAll.isChecked());
	}

	@Override
	public void onResume() {
		super.onResume();
		BindToService(CoreService.class);
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Binding is asynchronous, so this retries every 25 ms until boundService is set
				// and only then loads contacts; if binding never completes it keeps polling.
				if (boundService != null) {
					mService = (CoreService) boundService;
					loadContacts();
				}
				else
					handler.postDelayed(this, 25);
			}
		});
	}

	/**
	 * Toggles one row: a selected contact is deselected and its phone recorded in
	 * uncheckedContacts; otherwise it is selected and its phone dropped from that set.
	 */
	public void GetContact(View row, int position) {

		Contact contact = adapter.getItem(position);
		CheckBox box = (CheckBox) row.findViewById(R.id.check);
		if (isSelected(contact)) {
			removeSelectedContact(contact);
			box.setChecked(false);
			uncheckedContacts.add(contact.getPhone());
		} else {
			addSelectedContact(contact);
			box.setChecked(true);
			uncheckedContacts.remove(contact.getPhone());
		}
	}

	private void loadContacts() {
		contacts.clear();
		Intent i = getIntent();
		// Without the group extra, groupId stays at -1 for the query.
		if (i.hasExtra(GROUP))
			groupId = i.getLongExtra(GROUP, -1L);
		else
			groupId = -1L;

		ThreadTimer.runOneTimeThread(new Runnable() {

			@Override
			public void run() {

				// Runs off the UI thread and appends results into contacts; totalScrubCount
				// records how many were found.
				GroupUtil.getInstance().pullInvalidContactDBWithoutLimit(mService, contacts, groupId, 0L, null);
				totalScrubCount = contacts.size();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						buildUI(contacts);
						// Ticking select-all triggers selectChanged, so every loaded row starts
						// out selected.
						selectAll.setChecked(true);
					}
				});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_export:
			exportLandline();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void exportLandline() {

		new BizNote(this).ShowDialog("Would you like to export these landlines phone number to CSV?", "Export Contacts",
				new BizNote.NoteButtonListener() {

					@Override
					public void buttonClicked(String buttonText) {
						if (buttonText.equals("Export")) {
							// Exporting an empty list is refused with a notice before any progress
							// dialog is opened.
							if (contacts == null || contacts.size() == 0) {
								BizNote.ShowAlert(ScrubResultScreen.this, "No landline phone number found!");
								return;
							}
							BizProgressDialog dialog = new BizProgressDialog(ScrubResultScreen.this);
							dialog.setTitle("Exporting Contacts");
							dialog.setMessage("Exporting to csv...");
							dialog.setCancelable(false);
							dialog.setIndeterminate(true);
							dialog.show();
							processExport(dialog);
						}
					}
				}, new String[] { "Export", "Cancel" });

	}

	private void processExport(final BizProgressDialog dialog) {
		ThreadTimer.runOneTimeThread(new Runnable() {
			@Override
			public void run() {
				// A null path means the CSV write failed, which the UI callback reports instead of
				// offering open or share.
				final String path = Util.exportContactsToCSV(contacts);
				post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (path != null) {
							new BizNote(ScrubResultScreen.this).ShowDialog(
									"The export was successful. Would you like to open, or share this file?",
									"Export Successful", new BizNote.NoteButtonListener() {
										@TargetApi(Build.VERSION_CODES.KITKAT)
										public void buttonClicked(String buttonText) {
											if (buttonText.equals("Open")) {
												Uri file;

												Intent intent = new Intent(Intent.ACTION_VIEW);
												if (Build.VERSION.SDK_INT >= 24) {
													file = FileProvider.getUriForFile(ScrubResultScreen.this,
															getApplicationContext().getPackageName() + ".provider", new File(
																	path));
												} else
													file = Uri.parse("file://" + path);

												intent.setDataAndType(file, "text/csv");
												startActivity(Intent.createChooser(intent, "Open CSV"));
											} else if (buttonText.equals("Share")) {
												Intent intent = new Intent(android.content.Intent.ACTION_SEND);
												intent.setType("text/csv");
												Uri file;
												if (Build.VERSION.SDK_INT >= 24) {
													file = FileProvider.getUriForFile(ScrubResultScreen.this,
															getApplicationContext().getPackageName() + ".provider", new File(
																	path));
												} else
													file = Uri.parse("file://" + path);

												intent.putExtra(Intent.EXTRA_STREAM, file);
												startActivity(Intent.createChooser(intent, "Share CSV"));
											}
										}
									}, new String[] { "Open", "Close", "Share" });
						} else
							BizNote.ShowAlert(ScrubResultScreen.this, "Failed to export!");
					}
				});
			}
		});
	}

	@Override
	public int MenuId() {
		return R.menu.scrub_export;
	}

	@Override
	public void onSyncFromWebFinished() {

	}

	@Override
	public void receivedMsgFromBTService(String msg) {

	}

	@Override
	public void onAlarm(int type, String msg) {

	}
}
