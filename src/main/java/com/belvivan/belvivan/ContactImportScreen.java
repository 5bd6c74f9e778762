/*
 * Lets the user pick phone contacts to import and hands the chosen names and numbers back to the
 * calling activity as result extras. $define wires the views and reads the launch extras,
 * serviceBound resolves the target group id, and screenInitialized checks contact permissions
 * before screenInit picks one of three modes: a grouped view, a flat list, or a paged list read
 * from the app database. Loading runs on a worker thread through ThreadTimer and posts back to the
 * UI thread to install an adapter. Click handlers and the public add/remove methods then record
 * picks in the shared selection fields, which okClicked reads to build the result Intent before
 * finishing.
 */
package com.belvivan.belvivan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrara.intellisys.email.EmailUtil;
import com.belvivan.R;
import com.belvivan.belvivan.adapters.ContactExpandableImportAdaptor;
import com.belvivan.belvivan.adapters.ContactImportAdapter;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.belvivan.view.ViewUtil;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContactImportScreen extends BaseForm
{
	/**
	 * Result extra keys: CONTACT_LIST holds numbers and NAME_LIST holds names, as parallel arrays
	 * matched by index. In the create-groups result, each key gets "_" and the group name
	 * appended.
	 */
	public static final String CONTACT_LIST = "ContactList";
	public static final String NAME_LIST = "ContactNameList";
	/**
	 * Count of numbers returned; both group results set it, but the flat-list result does not.
	 */
	public static final String TOTAL_COUNT = "TotalContactCount";
	public static final String GROUP_LIST = "ContactGroupList";
	/**
	 * Launch extras: GROUP names the app group whose existing members are hidden from the list,
	 * ALL_CONTACTS switches to paged loading from the app database, and OPEN_GROUPS skips the
	 * view-choice dialog. For OPEN_GROUPS, only its presence is checked.
	 */
	public static final String GROUP = "ContactGroupName";
	public static final String ALL_CONTACTS = "LoadAllContacts";
	public static final String OPEN_GROUPS = "OpenByGroupsAutomatically";
	public static final int CONTACT_REQUEST_ID = 2718;
	/**
	 * Contacts already in the group currentId. They are reloaded on every flat-list build and
	 * their numbers are hidden from the list.
	 */
	private ArrayList<Contact> groupContacts =  new ArrayList<Contact>();
	
	private ContactImportAdapter adapter;
	private ListView cListView;
	private ContactExpandableImportAdaptor expAdapter;
	private ExpandableListView cEListView;
	private CheckBox selectAll;
	private Button ok;
	private Button cancel;
	private BizProgressDialog dialog;
	private EditText searchBox;
	private TextView page;
	private DataStore data;
	
	private long groupId;
	/**
	 * Row count used for paging. The page count is derived from it at 100 rows per page, and the
	 * page buttons are shown only above 100.
	 */
	private long groupSize;
	/**
	 * Name of the app group to import into. serviceBound turns it into currentId, which stays at
	 * the all-contacts id until the service binds.
	 */
	private String currentGroup = "New Contacts";
	private long currentId = DBConst.ALL_CONTACTS_GROUP_ID;
	/**
	 * While this is true, the page buttons' runnables re-post themselves instead of loading.
	 */
	private boolean loading;
	private PowerManager.WakeLock screenLock;
	public static boolean checkAll = false;
	
	/**
	 * Picks made in the flat list; isSelected matches entries by phone string.
	 */
	private ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
	/**
	 * Phones the user unticked. In all-contacts mode with select-all on, these are excluded from
	 * isSelected and from the final result.
	 */
	public Set<String> uncheckedContacts = new HashSet<String>();
	/**
	 * Titles of groups chosen as whole groups. When this is non-empty in group view, OK offers to
	 * create those groups.
	 */
	private ArrayList<String> selectedGroups = new ArrayList<String>();
	/**
	 * Per-group picks in the grouped view, keyed by group title.
	 */
	private HashMap<String, HashSet<Contact>> selectedGroupContacts = new HashMap<String, HashSet<Contact>>();
	private SharedPreferences sPrefs;
	/**
	 * Contacts backing the flat list and search. It is replaced by each load, by the grouped
	 * adapter's child list, and by the select-all pass in getNameAndNumberArrays.
	 */
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	
	/**
	 * Set from the ALL_CONTACTS extra. It moves loading, search, selection and result building
	 * onto the app database path.
	 */
	private boolean isPickupAllContacts = false;
	/**
	 * Id of the last contact on the page shown; the value 0 loads the first page.
	 */
	private long lastId = 0;
	/**
	 * The lastId of each page loaded, in page order, so pageIds.get(k) is the position from which
	 * page k + 2 loads.
	 */
	private ArrayList<Long> pageIds = new ArrayList<Long>();
	/**
	 * True while the grouped ExpandableListView is the active view; it decides which selection
	 * collections okClicked and selectChanged use.
	 */
	private boolean groupView = true;
	private boolean searching = false;
	private boolean openGroups = false;
	
	public static final String LIMIT_IMPORT = "LimitImportContacts";
	/**
	 * Static flag set by the loading dialog's Cancel button; the background loaders check it
	 * between queries and stop early.
	 */
	public static boolean CANCEL_LOAD = false;
	
	/**
	 * Static, so the IsFormat choice carries over to later instances of this screen. It is passed
	 * to Util.stripNumber in loadContacts.
	 */
	public static boolean ForMAtNum = true;
	public static final String IsFormat = "IsFormat";
	/**
	 * Must run before any loader: it creates every view, listener and the DataStore used later,
	 * and reads the launch extras that screenInit branches on.
	 */
	@Override
	protected void $define() 
	{
		setContentView(R.layout.contactimportscreen);
		findViewById(R.id.pageButtonLayout).setVisibility(View.GONE);
		cListView = (ListView)findViewById(R.id.contactListView);
		sPrefs = getSharedPreferences("AB_Prefs", MODE_PRIVATE);
		data = new DataStore(this);
		cEListView = (ExpandableListView)findViewById(R.id.contactExpandListView);
		cEListView.setOnChildClickListener(new ContactExpandedClickListener());
		selectAll = (CheckBox)findViewById(R.id.checkSelectAll);
		// Any change of the select-all box, whether by the user or by setChecked, runs
		// selectChanged.
		selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				selectChanged();
			}
		});
		page = (TextView)findViewById(R.id.page);
		ok  = (Button)findViewById(R.id.btnContactOk);
		ok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				okClicked();
			}
		});
		cancel = (Button)findViewById(R.id.btnContactCancel);
		cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				cancelClicked();
			}
		});
		
		searchBox = (EditText)findViewById(R.id.importSearchBox);
		searchBox.addTextChangedListener(new TextWatcher()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) 
			{
				// Copied to a final local so the worker runnable sees the text as it was at this
				// change.
				final String text = arg0.toString();
				ThreadTimer.runOneTimeThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						searching = text.length() > 0;
						// Without ALL_CONTACTS, the filter runs over the in-memory contacts. With
						// it, the count and the first page are requeried from the database on the
						// UI thread.
						if(!isPickupAllContacts)
						{	
							final ArrayList<Contact> list = getSearchList(text.trim().toLowerCase());
							post(new Runnable() 
							{
								@Override
								public void run() 
								{
									buildUI(list);
									if(dialog != null) dialog.dismiss();
								}
							});			
						}else{
							post(new Runnable() {
								
								@Override
								public void run() {
									// A new query restarts paging: the page history is cleared and
									// lastId reset to 0, so the next build loads page 1 of the
									// filtered rows.
									pageIds.clear();
									lastId = 0;
									groupSize = GroupUtil.getInstance().getTotalContacts(mService, DBConst.ALL_CONTACTS_GROUP_ID, text.trim().toLowerCase());
									// Page count is (groupSize - 1) / 100 + 1 in integer math. Example:
									// 250 contacts give 3 pages.
									int pCount = (int)(((groupSize - 1) / 100) + 1);
									page.setText("1/" + pCount);
									buildUIForAllContacts();
								}
							});
						}
					}
				});
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		final Button pageUp = (Button)findViewById(R.id.pageUp);
		pageUp.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				// Acts only when there is more than one page.
				if(groupSize > 100)
				{
					pageUp.setPressed(true);
					post(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							// While a load is in progress, the runnable re-posts itself every 16
							// ms (1000 / 60 in integer math) until it can run.
							if (!loading) 
							{
								// The label shows indexOf(lastId) + 2 as the new page number.
								// Example: on page 1, pageIds is [id1] and lastId is id1, so index
								// 0 passes the check for 3 pages, the label reads 2/3, and the
								// build loads the rows after id1.
								int pageIndex1 = pageIds.indexOf(lastId);
								int pCount1 = (int)(((groupSize - 1) / 100) + 1);
								if(pageIndex1 < pCount1 - 1)
								{
									// -1 means lastId is not recorded in pageIds, so the first
									// page is labelled.
									if(pageIndex1 == -1)
										pageIndex1 = 1;
									else
										pageIndex1 += 2;
									page.setText(pageIndex1 + "/" + pCount1);
									buildUIForAllContacts();
								}
								
							} else {
								getHandler().postDelayed(this, 1000 / 60);
							}
							
						}
					});
				}
			}
		});
		
		final Button pageDown = (Button)findViewById(R.id.pageDown);
		pageDown.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				// lastId 0 means no page has advanced the position yet, so there is nothing before
				// it.
				if(lastId != 0)
				{
					pageDown.setPressed(true);
					post(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							if (!loading) 
							{
								// Going back needs the lastId from two pages earlier, because
								// lastId marks the end of the page shown. Example: on page 3 with
								// pageIds [id1, id2, id3], index 2 gives lastId id1 and page 2
								// reloads. On page 2, index 1 gives -1, so lastId resets to 0 and
								// page 1 reloads.
								int pageIndex = pageIds.indexOf(lastId);
								// Index 0 is page 1, which has no earlier page.
								if(pageIndex != 0)
								{
									int valueIndex = pageIndex - 2;
									if(valueIndex < 0)
									{
										lastId = 0;
									}else{
										int newIndex = pageIndex - 2;
										lastId = pageIds.get(newIndex);
									}
									// Same labelling as page up; 0 is normally absent from
									// pageIds, so it gives -1 and the label shows page 1.
									int pageIndex1 = pageIds.indexOf(lastId);
									if(pageIndex1 == -1)
										pageIndex1 = 1;
									else
										pageIndex1 += 2;
									int pCount = (int)(((groupSize - 1) / 100) + 1);
									page.setText(pageIndex1 + "/" + pCount);
									buildUIForAllContacts();
								}
									
							} else {
								getHandler().postDelayed(this, 1000 / 60);
							}
							
						}
					});
				}
			}
		});
		
		Intent i = getIntent();
		if(i.hasExtra(GROUP))
			currentGroup = i.getStringExtra(GROUP);
		if(i.hasExtra(ALL_CONTACTS))
			isPickupAllContacts = i.getBooleanExtra(ALL_CONTACTS, false);
		if(i.hasExtra(OPEN_GROUPS))
			openGroups = true;
		
		//for populating original number or formated numner
		if(i.hasExtra(IsFormat)){
	    
	               // Any value other than "true", in any letter case, turns number formatting off.
	               if((i.getStringExtra(IsFormat).toString()).equalsIgnoreCase("true"))
	                    ForMAtNum=true;
	               else
	                         ForMAtNum=false;
	       }
	}
	
	/**
	 * Reuses one dialog for the activity's life and shows it only if it is not already up.
	 */
	private void showLoadingDialog()
	{
		if(dialog == null)
			dialog = new BizProgressDialog(this);
		dialog.setTitle("Loading Contacts...");
		dialog.setMessage("Please wait while your contacts load...");
		dialog.setCancelable(false);
		dialog.setInverseBackgroundForced(true);
		// The button labelled Cancel sets CANCEL_LOAD so the background loaders stop, then closes
		// the screen.
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				CANCEL_LOAD = true;
				dialog.dismiss();
				finish();
			}
		});
		if(!dialog.isShowing())
			dialog.show();
	}
	
	/**
	 * The name match is case-insensitive because callers pass q already lowercased; the phone
	 * match is a plain substring test. An empty q matches every contact.
	 */
	private ArrayList<Contact> getSearchList(String q)
	{
		int size = contacts.size();
		ArrayList<Contact> result = new ArrayList<Contact>();
		for(int i = 0; i < size; i++)
		{
			Contact c = contacts.get(i);
			if(c.getName().toLowerCase(SBTConstants.CURRENT_LOCALE).contains(q) || c.getPhone().contains(q))
				result.add(c);
		}
		return result;
	}
	
	public void addSelectedContact(Contact c)
	{
		selectedContacts.add(c);
	}
	
	/**
	 * A set is created on first use for each group, so after any add the group key maps to a set.
	 */
	public void addSelectedGroupContact(String group, Contact c)
	{
		HashSet<Contact> contacts = selectedGroupContacts.get(group);
		if(contacts == null)
			contacts = new HashSet<Contact>();
		contacts.add(c);
		selectedGroupContacts.put(group, contacts);
	}
	
	public void addSelectedContacts(List<Contact> c)
	{
		selectedContacts.addAll(c);
	}
	
	/**
	 * Same as addSelectedGroupContact for a batch, and it also recreates the map if it is null.
	 */
	public void addSelectedGroupContacts(String group, List<Contact> c)
	{
		if(selectedGroupContacts == null)
			selectedGroupContacts = new HashMap<String, HashSet<Contact>>();
		
		HashSet<Contact> contacts = selectedGroupContacts.get(group);
		if(contacts == null)
			contacts = new HashSet<Contact>();
		contacts.addAll(c);
		selectedGroupContacts.put(group, contacts);
	}
	
	public void removeSelectedContact(Contact c)
	{
		selectedContacts.remove(c);
	}
	
	/**
	 * A group with no set is left without one; no empty set is created.
	 */
	public void removeSelectedGroupContact(String group, Contact c)
	{
		HashSet<Contact> contacts = selectedGroupContacts.get(group);
		if(contacts != null)
		{
			contacts.remove(c);
			selectedGroupContacts.put(group, contacts);
		}
	}
	
	public void removeSelectedGroupContacts(String group, List<Contact> c)
	{
		HashSet<Contact> contacts = selectedGroupContacts.get(group);
		if(contacts != null)
		{
			contacts.removeAll(c);
			selectedGroupContacts.put(group, contacts);
		}
	}
	
	public void removeSelectedContacts(List<Contact> c)
	{
		selectedContacts.removeAll(c);
	}
	
	public boolean isGroupSelected(String group)
	{
		return selectedGroups.contains(group);
	}
	
	public void addSelectedGroup(String group)
	{
		selectedGroups.add(group);
	}
	
	public void removeSelectedGroup(String group)
	{
		selectedGroups.remove(group);
	}
	
	/**
	 * Matches by phone string within that group's set only, so a contact picked under one group
	 * reads as unselected under another.
	 */
	public boolean isSelected(String group, Contact c)
	{
		HashSet<Contact> chosen = selectedGroupContacts.get(group);
		if(chosen != null)
			for(Contact selected : chosen)
				if(selected.getPhone().equals(c.getPhone()))
					return true;
		return false;
	}
	
	/**
	 * In all-contacts mode, an unticked phone wins over select-all, and select-all wins over the
	 * selectedContacts check. Example: with select-all on, a contact whose phone is in
	 * uncheckedContacts returns false and any other returns true.
	 */
	public boolean isSelected(Contact item)
	{
		if(!isPickupAllContacts)	
		{
			int size = selectedContacts.size();
			for(int i = 0; i < size; i++)
				if(selectedContacts.get(i).getPhone().equals(item.getPhone()))
					return true;
		}else{
			if(isInUncheckedContacts(item.getPhone()))
				return false;
			
			if(selectAll.isChecked())
				return true;
			
			int size = selectedContacts.size();
			for(int i = 0; i < size; i++)
				if(selectedContacts.get(i).getPhone().equals(item.getPhone()))
					return true;
		}
		return false;
	}
	
	/**
	 * Loads one page of the all-contacts database group from position lastId, filtered by the
	 * search box text. It then advances lastId to the last row's id and records it in pageIds. An
	 * empty page leaves lastId unchanged.
	 */
	private void buildUIForAllContacts()
	{
		contacts.clear();
		GroupUtil.getInstance().pullFromDB(mService, contacts, DBConst.ALL_CONTACTS_GROUP_ID, lastId, searchBox.getText().toString());
		if(contacts.size() > 0)
			lastId = Long.valueOf(contacts.get(contacts.size() - 1).getId());
		if(!pageIds.contains(lastId))
			pageIds.add(lastId);
		
		// With select-all on, the selection mirrors only the page loaded; getNameAndNumberArrays
		// requeries every matching row when OK is pressed.
		if(isPickupAllContacts && selectAll.isChecked())
		{
			selectedContacts.clear();
			selectedContacts.addAll(contacts);
		}
		buildUI(contacts);
	}
	
	/**
	 * If select-all is on, the selection is reapplied before the adapter is replaced. Contacts
	 * whose phone already appears in group currentId are dropped from the list shown.
	 */
	private void buildUI(ArrayList<Contact> list)
	{
		if(adapter != null)
		{
			if(selectAll.isChecked())
				selectChanged();
		}	
		// Reloaded on each build, so contacts added to the group in the meantime are hidden too.
		groupContacts = loadGroupContacts(mService, currentId);
		// removeDuplicateContacts edits list in place, so the caller's list, often the contacts
		// field, loses those entries as well.
		ArrayList<Contact> list2 = removeDuplicateContacts(list, groupContacts);
		adapter = new ContactImportAdapter(ContactImportScreen.this, list2);
		cListView.setAdapter(adapter);
		ViewUtil.dismiss(dialog);
	}
	
	/**
	 * Called from the loader thread, so the adapter swap is posted to the UI thread.
	 */
	private void buildUI(final ArrayList<String> groups, final HashMap<String, List<Contact>> children)
	{
		post(new Runnable() 
		{
			@Override
			public void run() 
			{
				expAdapter = new ContactExpandableImportAdaptor(ContactImportScreen.this, groups, children);
				// contacts now holds the grouped children, so later searches in getSearchList
				// filter them.
				contacts = expAdapter.getChildList();
				cEListView.setAdapter(expAdapter);
				cEListView.setOnChildClickListener(new ContactExpandedClickListener());
				ViewUtil.dismiss(dialog);
			}
		});
	}
	
	/**
	 * Scans the set comparing with equals; it returns false when the set is empty.
	 */
	private boolean isInUncheckedContacts(String phone)
	{
		for(String number : uncheckedContacts)
		{
			if(number.equals(phone))
				return true;
		}
		return false;
	}
	
	/**
	 * Three outcomes. If whole groups are chosen in group view, it asks whether to create groups.
	 * Otherwise group view needs at least one per-group pick, and the flat view at least one
	 * selected contact, before results are returned.
	 */
	private void okClicked()
	{
		if(groupView && selectedGroups.size() > 0)
		{
			new BizNote(this).ShowDialog("Would you like to create groups for the selected group(s), or just import the selected contacts?", 
					"Create groups?", new BizNote.NoteButtonListener() 
			{
				@Override
				public void buttonClicked(String title) 
				{
					// Any title other than Create Groups imports the contacts only.
					if(title.equals("Create Groups"))
					{
						setGroupAndContactDataAndClose();
					}else{
						setContactFromGroupDataAndClose();
					}
				}
			}, new String[]{"Create Groups", "Just Contacts"});
		}else if(groupView){
			if(selectedGroupContacts.size() > 0)
			{
				setContactFromGroupDataAndClose();
			}else{
				BizNote.ShowMessageDialog(this, "Please select atleast one contact!!", "Import Contact");
			}
		}else{
			if(selectedContacts.size() > 0)
				setContactDataAndClose();
			else
				BizNote.ShowMessageDialog(this, "Please select atleast one contact!", "Import Contact");
		}
	}
	
	/**
	 * Merges every group's non-empty set into one Set, then returns parallel name and number
	 * arrays, with TOTAL_COUNT set to the number count.
	 */
	private void setContactFromGroupDataAndClose()
	{
		Set<Contact> contacts = new HashSet<Contact>();
		for(String key : selectedGroupContacts.keySet())
		{
			Set<Contact> set = selectedGroupContacts.get(key);
			if(set != null && !set.isEmpty())
			{
				contacts.addAll(set);
			}
		}
		ArrayList<Contact> contactList = new ArrayList<Contact>(contacts);
		
		ArrayList<String[]> nameAndNumberArrays = getNameAndNumberArrays(contactList);
		String[] names = nameAndNumberArrays.get(0);
		String[] numbers = nameAndNumberArrays.get(1);
		
		Intent i = new Intent();
		i.putExtra(CONTACT_LIST, numbers);
		i.putExtra(NAME_LIST, names);
		i.putExtra(TOTAL_COUNT, numbers.length);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Every key in selectedGroupContacts, not only those in selectedGroups, gets its own pair of
	 * extras. Example: group Family yields ContactList_Family and ContactNameList_Family, and
	 * TOTAL_COUNT sums the name counts over all groups.
	 */
	private void setGroupAndContactDataAndClose()
	{
		Intent i = new Intent();
		i.putExtra(GROUP_LIST, selectedGroups.toArray(new String[0]));
		int total = 0;
		for(String group : selectedGroupContacts.keySet())
		{
			ArrayList<String[]> nameAndNumberArrays = getNameAndNumberArrays(selectedGroupContacts.get(group));
			i.putExtra(CONTACT_LIST + "_" + group, nameAndNumberArrays.get(1));
			i.putExtra(NAME_LIST + "_" + group, nameAndNumberArrays.get(0));
			total += nameAndNumberArrays.get(0).length;
		}
		i.putExtra(TOTAL_COUNT, total);
		setResult(RESULT_OK, i);
		finish();
	}
	
	private void setContactDataAndClose()
	{	   
		ArrayList<String[]> nameAndNumberArrays = getNameAndNumberArrays(selectedContacts);
		String[] names = nameAndNumberArrays.get(0);
		String[] numbers = nameAndNumberArrays.get(1);
		
		Intent i = new Intent();
		i.putExtra(CONTACT_LIST, numbers);
		i.putExtra(NAME_LIST, names);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Returns a two-element list: index 0 holds names and index 1 holds numbers, aligned by
	 * position.
	 */
	private ArrayList<String[]> getNameAndNumberArrays(List<Contact> list){
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		if(!isPickupAllContacts)
		{
			int size = list.size();
			for(int i =0; i< size; i++){
				
				names.add(list.get(i).getName());
				numbers.add(list.get(i).getPhone());
			}
		}else{
			// In all-contacts mode with select-all on, the list passed in is ignored. Every row
			// matching the search box is pulled without a page limit, and only unticked phones are
			// dropped.
			if(!selectAll.isChecked())
			{
				int size = list.size();
				for(int i =0; i< size; i++){
					
					names.add(list.get(i).getName());
					numbers.add(list.get(i).getPhone());
				}
			}else{
				// Overwrites the contacts field, so the flat list's backing data is replaced here
				// as well.
				contacts.clear();
				GroupUtil.getInstance().pullFromDBWithoutLimit(mService, contacts, DBConst.ALL_CONTACTS_GROUP_ID, 0, searchBox.getText().toString());
				for(Contact c : contacts)
				{
					if(!isInUncheckedContacts(c.getPhone()))
					{
						names.add(c.getName());
						numbers.add(c.getPhone());
					}
				}
			}
		}
		ArrayList<String[]> result = new ArrayList<String[]>();
		result.add(names.toArray(new String[0]));
		result.add(numbers.toArray(new String[0]));
		return result;
	}
	
	/**
	 * Same rules as the List overload. In the select-all case it also pulls the
	 * ALL_CONTACTS_GROUP_ID set.
	 */
	private ArrayList<String[]> getNameAndNumberArrays(HashSet<Contact> list){
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		if(!isPickupAllContacts)
		{
			// The set's iteration order decides the order of the output arrays.
			for(Contact c: list){		
				names.add(c.getName());
				numbers.add(c.getPhone());
			}
		}else{
			if(!selectAll.isChecked())
			{
				for(Contact c: list){		
					names.add(c.getName());
					numbers.add(c.getPhone());
				}
			}else{
				contacts.clear();
				GroupUtil.getInstance().pullFromDBWithoutLimit(mService, contacts, DBConst.ALL_CONTACTS_GROUP_ID, 0, searchBox.getText().toString());
				for(Contact c : contacts)
				{
					if(!isInUncheckedContacts(c.getPhone()))
					{
						names.add(c.getName());
						numbers.add(c.getPhone());
					}
				}
			}
		}
		ArrayList<String[]> result = new ArrayList<String[]>();
		result.add(names.toArray(new String[0]));
		result.add(numbers.toArray(new String[0]));
		return result;
	}
	
	/**
	 * Clears ContactGroupEditor.IMPORTING before closing, the same as the Cancel choice in the
	 * view dialog.
	 */
	private void cancelClicked()
	{
		ContactGroupEditor.IMPORTING = false;
		finish();
	}
	
	/**
	 * adapter exists only after the flat list is built and expAdapter only after the grouped list.
	 * A null adapter is skipped when setting the selection; otherwise a null one raises
	 * NullPointerException, which is reported through the dialog below.
	 */
	private void selectChanged()
	{
		try
		{
			if(selectAll.isChecked())
			{
				if(adapter != null)
					adapter.setSelected(true);
				selectedContacts.clear();
				if(!groupView)					
					selectedContacts.addAll(adapter.getList());
				else {
					// Select-all in group view takes the adapter's whole contact map as the
					// per-group selection and adds every group title, so OK then offers to create
					// groups.
					selectedGroupContacts = expAdapter.getContactMap();
					selectedGroups.addAll(expAdapter.getGroupNames());
				}
			}else{
				if(adapter != null)
					adapter.setSelected(false);
				// Unticking select-all drops every record of picks, including the unticked phones.
				uncheckedContacts.clear();
				selectedContacts.clear();
				selectedGroupContacts.clear();
				selectedGroups.clear();
			}
			if(groupView)
				expAdapter.notifyDataSetChanged();
			else 
				adapter.notifyDataSetChanged();
		}catch(NullPointerException ex)
		{
			new BizNote(this).ShowDialog("There was an error when trying to select/deselect all contacts. Please try again after " +
					"restarting the app. If you still are having problems, please feel free to contact support.", 
					"Error!", new BizNote.NoteButtonListener() 
			{
				@Override
				public void buttonClicked(String title) 
				{
					if(title.equals("Restart"))
						Util.restartApp(ContactImportScreen.this);
					else if(title.equals("Support"))
						EmailUtil.sendSupportRequestEmail(ContactImportScreen.this, "I'm having an issue when trying to select/deselect all contacts in the Contacts Import Screen.");
				}
			}, new String[]{"Restart", "Support", "Later"});
		}
			
	}
	
	/**
	 * Sets the the selection of the items
	 * @param checked
	 */
	public void SetSelected(boolean checked)
	{
		// Only rows currently laid out are children of the ListView, so rows off screen are not
		// touched here.
		int size = cListView.getChildCount();
		for(int i = 0; i < size; i++)
		{
			CheckBox check = (CheckBox)cListView.getChildAt(i).findViewById(R.id.check);
			check.setChecked(checked);
		}
	}
	
	/**
	 * Updates the groups
	 */
	public void updateGroupAdaptor()
	{
		expAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAlarm(int alarmId, String alarmName) 
	{
		
	}

	@Override
	public void serviceBound() 
	{
		// Needs the bound service's database; until this runs, currentId stays at the all-contacts
		// id.
		currentId = DBUtil.getGroupId(mService.getMainDb(), currentGroup);
	}

	@Override
	public void serviceUnBound() 
	{
		
	}

	@Override
	public void receivedMsgFromBTService(String msg) 
	{
		
	}

	@Override
	public void screenInitialized() 
	{
										// Andorid M Permission check
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {//Check android system and version
											// Read and write are requested together, and the
											// answer arrives in onRequestPermissionsResult.
											int hasRContactPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
											int hasWContactPermission = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
											if(((hasRContactPermission != PackageManager.PERMISSION_GRANTED) || (hasWContactPermission != PackageManager.PERMISSION_GRANTED))){

												requestPermissions(
														new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
														PERMISSIONS_REQUEST_READ_CONTACTS

												);
											}
											else{
												screenInit();
											}
										}
										else{
											screenInit();
										}
	}

	/**
	 * Chooses the view and starts a load. Each loading path shows the loading dialog first and
	 * takes a wake lock that the loader releases.
	 */
	public void screenInit(){
		
		if(openGroups)
		{
			showLoadingDialog();
			groupView = true;
			acquireWakeLock();
			loadExpandedContacts();
		}else{
			if(!isPickupAllContacts)
			{
				// The buttons are By Group, Cancel and One List; any title other than the first
				// and last ends the screen.
				new BizNote(this).ShowDialog("How would you like to view your contacts?", 
						"Choose View", new BizNote.NoteButtonListener() 
				{
					
					@Override
					public void buttonClicked(String title) 
					{
						showLoadingDialog();
						if(title.equals("By Group"))
						{
							groupView = true;
							acquireWakeLock();
							loadExpandedContacts();
							
						}else if(title.equals("One List")){
							groupView = false;
							ViewUtil.hide(cEListView);
							ViewUtil.show(cListView);
							acquireWakeLock();
							loadContacts();
						}else{
							ContactGroupEditor.IMPORTING = false;
							finish();
						}
						
					}
				}, new String[]{"By Group", "Cancel", "One List"});
			}else{
				
				showLoadingDialog();
				groupView = false;
				ViewUtil.hide(cEListView);
				ViewUtil.show(cListView);
				acquireWakeLock();
				loadContacts();
			}
		}
	}
	
	/**
	 * FULL_WAKE_LOCK keeps the screen on while contacts load. Each call creates and acquires a new
	 * lock and stores it in screenLock.
	 */
	@SuppressLint("InvalidWakeLockTag")
	private void acquireWakeLock()
	{
		PowerManager pManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		screenLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ContactLoad");
		screenLock.acquire();
	}

	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		//Check for the call back
		switch (requestCode) {
			case PERMISSIONS_REQUEST_READ_CONTACTS:
			{
				// Only the first result, READ_CONTACTS, is checked; a denial leaves the screen
				// without a load.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					screenInit();
				} else {
					Toast.makeText(this, "Until you grant the permission, we can't import contacts", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	@Override
	public void onSyncFromWebFinished() 
	{
		
	}
	
	@Override
	public int MenuId() 
	{
		return R.menu.contact_import_actions;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		BindToService(CoreService.class);
	}
	
	/**
	 * Flat-list load. Without ALL_CONTACTS, it reads device contacts on a worker thread; with it,
	 * the count and the first page come from the app database on the UI thread.
	 */
	private void loadContacts()
	{
		ThreadTimer.runOneTimeThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				//Code for loading contacts
				if(!isPickupAllContacts)
				{
					// The first pass maps each phone row's _ID to its display name, skipping empty
					// names. Numbers are fetched per row in the second pass.
					String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
					Cursor nmCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, 
							null, null, null);
					
					if(nmCursor != null)
					{
						// Keyed by name in case-insensitive order, so names that differ only in
						// letter case share one entry. The set keeps each distinct stripped number
						// once.
						TreeMap<String, Set<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
						Map<String, String> idNames = new HashMap<String, String>();
					
						if(nmCursor.moveToFirst())
						{
							do{
								String name = nmCursor.getString(1);
								String id = nmCursor.getString(0);
								if(name != null && name.length() > 0)
									idNames.put(id, name);
							}while(nmCursor.moveToNext());
						}
						nmCursor.close();
					
						if(CANCEL_LOAD)
						{
							releaseWakeLock();
							return;
						}
							
						for(String id : idNames.keySet())
						{
							// Checked for each row so Cancel stops the scan promptly; the UI is
							// then not built.
							if(CANCEL_LOAD)
							{
								releaseWakeLock();
								return;
							}
							
							String[] pr = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
							Cursor ph = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pr, 
									ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{id}, null);
							
							if(ph != null)
							{
								if(ph.moveToFirst())
								{
									do{
										String name = idNames.get(id);
										String phNt = ph.getString(0);
										if(phNt != null && !phNt.equals(""))
										{
											phNt = phNt.trim();	
											if(map.get(name) == null)
											{
												HashSet<String> ntset = new HashSet<String>();
												// Numbers are normalized with the saved country code
												// (an empty string if unset) and ForMAtNum before
												// they are stored.
												String _num= Util.stripNumber(phNt,
														sPrefs.getString(getString(R.string.country_code),"").toString(),ForMAtNum);
												ntset.add(_num);
												map.put(name, ntset);
											}else{
												map.get(name).add(Util.stripNumber(phNt,
														sPrefs.getString(getString(R.string.country_code),"").toString(),ForMAtNum));
											}												
										}
									}while(ph.moveToNext());	
									ph.close();
								}
							}							
						}
							
						// Produces one Contact per name and number, in the TreeMap's
						// case-insensitive name order.
						contacts = convertToList(map);
						runOnUiThread(new Runnable() 
						{
							
							@Override
							public void run() 
							{
								buildUI(contacts);
								releaseWakeLock();
							}
						});
					}
				}else{					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// With a search term the count is filtered; otherwise it is the full
							// group size.
							if(searchBox.getText() != null && !searchBox.getText().toString().isEmpty())
								groupSize = GroupUtil.getInstance().getTotalContacts(mService, DBConst.ALL_CONTACTS_GROUP_ID, searchBox.getText().toString());
							else
								groupSize = GroupUtil.getInstance().getContactGroupSize(mService.getMainDb(), DBConst.ALL_CONTACTS_GROUP_ID);
							// The page buttons appear only when there is more than one page of
							// 100.
							if(groupSize > 100)
							{
								findViewById(R.id.pageButtonLayout).setVisibility(View.VISIBLE);
								int pCount = (int)(((groupSize - 1) / 100) + 1);
								page.setText("1/" + pCount);
							}
							// Loads the page at the current lastId, which is 0 on the first load.
							buildUIForAllContacts();
							releaseWakeLock();
						}
					});					
				}				
			}
		});
	}
	
	/**
	 * Does nothing when there is no lock or it is no longer held, so both the loaders and
	 * onDestroy can call it.
	 */
	private void releaseWakeLock()
	{
		if(screenLock != null && screenLock.isHeld())
			screenLock.release();
	}
	
	/**
	 * Grouped load. Without ALL_CONTACTS, it builds device groups on the worker thread; with it,
	 * it runs the same paged database load as loadContacts.
	 */
	private void loadExpandedContacts()
	{		
		ThreadTimer.runOneTimeThread(new Runnable() 
		{
			@Override
			public void run() {				
				if(!isPickupAllContacts)
				{
					HashMap<Long, String> groupNames = getGroupNamesAndIds();		
					HashMap<String, List<Contact>> groups = getGroupsAndContacts(groupNames);
					// No groups, or a cancel (which returns null), ends the load with no adapter
					// installed.
					if(groups == null || groups.keySet() == null || groups.keySet().size() == 0)
					{
						releaseWakeLock();
						return;
					}
					ArrayList<String> names = new ArrayList<String>(groups.keySet());
					// Group titles sort in plain String order, which is case-sensitive.
					Collections.sort(names);
					buildUI(names, groups);
					releaseWakeLock();
				}else{
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(searchBox.getText() != null && !searchBox.getText().toString().isEmpty())
								groupSize = GroupUtil.getInstance().getTotalContacts(mService, DBConst.ALL_CONTACTS_GROUP_ID, searchBox.getText().toString());
							else
								groupSize = GroupUtil.getInstance().getContactGroupSize(mService.getMainDb(), DBConst.ALL_CONTACTS_GROUP_ID);
							if(groupSize > 100)
							{
								findViewById(R.id.pageButtonLayout).setVisibility(View.VISIBLE);
								int pCount = (int)(((groupSize - 1) / 100) + 1);
								page.setText("1/" + pCount);
							}
							buildUIForAllContacts();
							releaseWakeLock();
						}
					});
				}			
			}
		});
	}
	
	/**
	 * Maps each device group id to its title. Titles can repeat, and getGroupsAndContacts merges
	 * groups that share one.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, String> getGroupNamesAndIds()
	{
		HashMap<Long, String> groups = new HashMap<Long, String>();
		String[] proj = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
		Cursor c = this.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, 
				proj, null, null, ContactsContract.Groups.TITLE);
		
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do{
					groups.put(c.getLong(0), c.getString(1));
				}while(c.moveToNext());
			}
			c.close();
		}
		return groups;
	}
	
	/**
	 * For each group id, it reads member contact ids and names from GroupMembership data rows,
	 * then queries each member's phone numbers. It returns each title mapped to contacts sorted by
	 * name, or null once CANCEL_LOAD is set.
	 */
	private HashMap<String, List<Contact>> getGroupsAndContacts(HashMap<Long, String> groupNames)
	{
		HashMap<String, Set<Contact>> groups = new HashMap<String, Set<Contact>>();
		for(Long key : groupNames.keySet())
		{
			if(CANCEL_LOAD)
				return null;
			
			TreeMap<Long, String> contactNames = new TreeMap<Long, String>();		
			// Reusing the set for a title already seen merges groups that share a title.
			Set<Contact> contacts = groups.get(groupNames.get(key));
			if(contacts == null)
				contacts = new HashSet<Contact>();
			String[] projection = new String[]{ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME, 
					ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID};
			// DATA1 of a GroupMembership row holds the group row id, so this selects that group's
			// members, sorted by display name.
			Cursor groupContactCursor = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, 
					ContactsContract.Data.DATA1+"=? AND "+
					ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE+ "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE 
					+ "'", new String[]{String.valueOf(key)}, ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME + " ASC");
			
			if(groupContactCursor != null)
			{
				if(groupContactCursor.moveToFirst())
				{
					do{
						contactNames.put(groupContactCursor.getLong(1) ,groupContactCursor.getString(0));
					}while(groupContactCursor.moveToNext());	
				}
				groupContactCursor.close();				
				
				for(Long contactId : contactNames.keySet())
				{
					String[] ph = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
					Cursor phNumbers = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ph, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
					
					if(phNumbers != null)
					{
						if(phNumbers.moveToFirst())
						{
							do{
								Contact c = new Contact(contactNames.get(contactId), 
										Util.stripNumber(phNumbers.getString(0)));
								// inSet removes duplicates by phone within this group, so a number
								// shared by two members appears once, under the first name read.
								if(!inSet(contacts, c))
									contacts.add(c);
							}while(phNumbers.moveToNext());
						}
						phNumbers.close();
					}
				}
				// A group whose membership query returns null gets no entry.
				groups.put(groupNames.get(key), contacts);
			}
		}
		
		HashMap<String, List<Contact>> result = new HashMap<String, List<Contact>>();
		for(String key : groups.keySet())
		{
			ArrayList<Contact> group = new ArrayList<Contact>(groups.get(key));
			Collections.sort(group, new Comparator<Contact>() 
			{
				@Override
				public int compare(Contact lhs, Contact rhs) 
				{
					// Uses case-sensitive compareTo, unlike the flat list's case-insensitive
					// TreeMap order.
					return lhs.getName().compareTo(rhs.getName());
				}
			});
			result.put(key, group);
		}
		
		return result;
	}
	
	/**
	 * Linear search by phone string, so its cost grows with the set size for every number added.
	 */
	private static boolean inSet(Set<Contact> contacts, Contact c)
	{
		for(Contact contact : contacts)
		{
			if(contact.getPhone().equals(c.getPhone()))
				return true;
		}
		return false;
	}
	
	/**
	 * Flattens each name's numbers into one Contact per number; a name with two numbers yields two
	 * rows.
	 */
	private ArrayList<Contact> convertToList(TreeMap<String, Set<String>> map)
	{
		ArrayList<Contact> list = new ArrayList<Contact>();
		for(String key : map.keySet())
		{
			for(String value : map.get(key))
				list.add(new Contact(key, value));
		}
		return list;
	}
	
	/**
	 * Toggles a flat-list row, given the row view and its adapter position. Unticking records the
	 * phone in uncheckedContacts so select-all mode skips it, and ticking removes it again.
	 */
	public void GetContact(View view, int position) 
	{
		Contact item = adapter.getItem(position);
		CheckBox box = (CheckBox)view.findViewById(R.id.check);
		if(isSelected(item))
		{
			removeSelectedContact(item);
			box.setChecked(false);
			uncheckedContacts.add(item.getPhone());
		}
		else
		{
			addSelectedContact(item);
			box.setChecked(true);
			uncheckedContacts.remove(item.getPhone());
		}
	}
	
	/**
	 * Same toggle for grouped rows, keyed by the group title; returning true marks the click as
	 * handled.
	 */
	private class ContactExpandedClickListener implements ExpandableListView.OnChildClickListener
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) 
		{		
			Contact item = expAdapter.getChild(groupPosition, childPosition);
			CheckBox box = (CheckBox)v.findViewById(R.id.check);
			String group = expAdapter.getGroup(groupPosition);
			if(isSelected(group, item))
			{
				removeSelectedGroupContact(group, item);
				box.setChecked(false);
				uncheckedContacts.add(item.getPhone());
			}else{
				addSelectedGroupContact(group, item);
				box.setChecked(true);
				uncheckedContacts.remove(item.getPhone());
			}
			return true;
		}		
	}
	
	/**
	 * Sets up the action-bar SearchView, whose every text change and submit calls doSearch.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
	    getMenuInflater().inflate(MenuId(), menu);
	    
	     
	    MenuItem searchItem = menu.findItem(R.id.action_search);
	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

	    SearchView searchView = null;
	    // Both branches read the same action view; below Honeycomb, it goes through the support
	    // MenuItemCompat.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
	    {
	        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    }
	    else
	    {
	        searchView = (SearchView) searchItem.getActionView();
	    }
	    EditText srcText = (EditText)searchView.findViewById(
	    		R.id.search_src_text);
	    if(srcText!=null){
	    srcText.setTextColor(this.getResources().getColor(R.color.Black));
	   srcText.setHintTextColor(this.getResources().getColor(R.color.belvivan_light_grey));
	    }                                                   
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	   
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

	        @Override
	        public boolean onQueryTextSubmit(String s) {
	            doSearch(s);
	            return true;
	        }

	        @Override
	        public boolean onQueryTextChange(String s) {
	            // Perform search as the query changes here.
	            doSearch(s);
	            // Returning false leaves the change to the SearchView's default handling, while a
	            // submit returns true to consume it.
	            return false;
	        }

	    });   

	    return true;
	}
	
	@SuppressLint("Wakelock")
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		releaseWakeLock();
	}
	
	/**
	 * Search results always go to the flat list: a non-empty query shows cListView, and clearing
	 * the query in group view brings the grouped list back.
	 */
	private void doSearch(String s)
	{
		final String text = s.toString();
		searching = text.length() > 0;
		if(searching)
		{
			cListView.setVisibility(View.VISIBLE);
			cEListView.setVisibility(View.GONE);
		}
		else if(groupView)
		{
			cListView.setVisibility(View.GONE);
			cEListView.setVisibility(View.VISIBLE);
		}
		ThreadTimer.runOneTimeThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(!isPickupAllContacts)
				{
					// Lowercased with SBTConstants.CURRENT_LOCALE to match how getSearchList
					// lowercases names.
					final ArrayList<Contact> list = getSearchList(text.trim().toLowerCase(SBTConstants.CURRENT_LOCALE));
					post(new Runnable() 
					{
						@Override
						public void run() 
						{
							buildUI(list);
							if(dialog != null && dialog.isShowing())
								dialog.dismiss();
						}
					});			
				}else{
					post(new Runnable() {
						
						@Override
						public void run() {
							// A new query restarts paging from page 1 with a fresh count.
							pageIds.clear();
							lastId = 0;
							groupSize = GroupUtil.getInstance().getTotalContacts(mService, DBConst.ALL_CONTACTS_GROUP_ID, text.trim().toLowerCase(SBTConstants.CURRENT_LOCALE));
							int pCount = (int)(((groupSize - 1) / 100) + 1);
							page.setText("1/" + pCount);
							buildUIForAllContacts();
						}
					});					
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/*Remove duplicate contacts from new selected contact*/
	public static ArrayList<Contact> removeDuplicateContacts(ArrayList<Contact> cList, ArrayList<Contact> resultSet)
	{
		
		// Removes, in place, every contact in cList whose phone equals one in resultSet, and
		// returns the same list. j is stepped back after a removal so the shifted next element is
		// still checked. Example: phones [A, B, B] checked against [B] leave [A].
		for(int i=0; i< resultSet.size(); i++)
		{
			for (int j=0; j < cList.size(); j++)
			{
				if(cList.get(j).getPhone().equals(resultSet.get(i).getPhone()))
				{
					cList.remove(j);
					j--;
				}
			}
		}
		
		return cList;
	}
	
	/**
	 * Reads app database rows from the Contacts table whose C_Groups column matches the quoted
	 * group id with LIKE, holding the database lock while the cursor is read. Returns an empty
	 * list when the service or its database is null.
	 */
	public ArrayList<Contact> loadGroupContacts(CoreService service,long groupId)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Query q = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));
		if(service != null && service.getMainDb() != null)
		{
			synchronized(service.getMainDb().getLock())
			{
				Cursor c = q.executeQuery(service.getMainDb());
				if(c != null)
				{
					if(c.moveToFirst())
					{
						do
						{
							contacts.add(new Contact(c));
						}while(c.moveToNext());
					}
					c.close();
				}
			}
		}
		return contacts;
	}
	
}
