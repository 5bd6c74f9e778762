package com.belvivan.belvivan;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.util.ImportUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizImportProgressDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.FilePicker;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the members of one contact group, 100 to a page, and lets them be checked and removed.
 * Contacts are added from the address book (ContactImportScreen) or from a CSV file, both imported
 * through ImportUtil.
 */
public class ContactGroupEditor extends BaseForm {

    /**
     * Set while an import started here runs. ContactImportScreen and ScrubResultScreen clear it when
     * they close without importing; the import's end clears it here.
     */
    public static boolean IMPORTING = false;
    /**
     * Contacts checked one by one. Messaging shows their count for the group while allSelected is
     * false.
     */
    public static List<Contact> selectedContacts = new ArrayList<Contact>();
    /**
     * True while the select-all box is checked. Unchecked rows are then kept in uncheckedNumbers.
     */
    public static boolean allSelected = false;
    /**
     * Region (SIM country, stored by HomeScreen) that ImportUtil formats imported numbers for.
     */
    public static String country_code = "";
    /**
     * "true" when imported numbers are formatted in international form, "false" for national form
     * (the national/international choice in Settings).
     */
    public static String isFormat = "true";

    private static final int PAGE_SIZE = 100;
    private static final String GROUP = "ContactGroupName";

    private String groupName = "New Contacts";
    private long groupId = -1;
    private long groupSize;
    private final ArrayList<Contact> contacts = new ArrayList<Contact>();
    /**
     * The _id each loaded page starts after, by page index. Page 0 starts after 0.
     */
    private final ArrayList<Long> pageStarts = new ArrayList<Long>();
    private int pageIndex = 0;
    /**
     * The page index whose rows are currently in contacts, or -1 before the first load.
     */
    private int loadedIndex = -1;
    private final Set<String> uncheckedNumbers = new HashSet<String>();
    private boolean openImport;
    private boolean openByGroups;
    private boolean openAddDialog;

    private LinearLayout container;
    private CheckBox selectAll;
    private TextView page;
    private Button delete;
    private FilePicker csvPicker;

    @Override
    protected void $define() {
        setContentView(R.layout.group_editor);

        container = (LinearLayout) findViewById(R.id.container);
        page = (TextView) findViewById(R.id.page);
        selectAll = (CheckBox) findViewById(R.id.selectAll);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSelected = selectAll.isChecked();
                uncheckedNumbers.clear();
                selectedContacts.clear();
                showContacts();
            }
        });
        delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        findViewById(R.id.addContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddContactsDialog();
            }
        });
        findViewById(R.id.pageUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a full page can have a next one.
                if (loadedIndex == pageIndex && contacts.size() == PAGE_SIZE && (pageIndex + 1) * PAGE_SIZE < groupSize) {
                    if (pageStarts.size() == pageIndex + 1) {
                        pageStarts.add(contacts.get(contacts.size() - 1).getId());
                    }
                    pageIndex++;
                    loadPage();
                }
            }
        });
        findViewById(R.id.pageDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageIndex > 0) {
                    pageIndex--;
                    loadPage();
                }
            }
        });

        csvPicker = new FilePicker(this);
        csvPicker.setImporting(true);
        csvPicker.Layout(R.layout.browse);
        csvPicker.rowLayout(R.layout.file_row);
        csvPicker.setFilePickedListener(new FilePicker.FilePickedListener() {
            @Override
            public void filePicked() {
                importCsv(csvPicker.SelectedFilePath());
            }
        });

        SharedPreferences sPrefs = getSharedPreferences("AB_Prefs", MODE_PRIVATE);
        country_code = sPrefs.getString(getString(R.string.country_code), "");
        isFormat = String.valueOf(!sPrefs.getBoolean(getString(R.string.key_is_national), false));

        Intent i = getIntent();
        if (i.hasExtra(GROUP)) {
            groupName = i.getStringExtra(GROUP);
        }
        openByGroups = i.hasExtra(ContactImportScreen.OPEN_GROUPS);
        openImport = openByGroups || i.getBooleanExtra("OpenImportFromAddressBook", false);
        openAddDialog = i.getBooleanExtra("OpenAddContactsDialog", false);

        allSelected = false;
        selectedContacts.clear();
        pageStarts.add(0L);
        setNewTitle();
    }

    private void setNewTitle() {
        // The stored "New Contacts" group is shown as "All Contacts", as in ContactsManager.
        String name = groupName.equals("New Contacts") ? "All Contacts" : groupName;
        setTitle(name + " (" + groupSize + ")");
    }

    @Override
    public void serviceBound() {
        mService.getDebugStatus();
        groupId = GroupUtil.getInstance().getContactGroupId(mService.getMainDb(), groupName);
        if (openImport) {
            openImport = false;
            openAddressBook(openByGroups);
        } else if (openAddDialog) {
            openAddDialog = false;
            showAddContactsDialog();
        }
        // While an import runs, its end reloads the list.
        if (!IMPORTING) {
            loadPage();
        }
    }

    /**
     * Reads the current page on a worker thread. Row views are built on the UI thread.
     */
    private void loadPage() {
        final long after = pageStarts.get(pageIndex);
        final int index = pageIndex;
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Contact> list = new ArrayList<Contact>();
                final long size = GroupUtil.getInstance().pullFromDB(mService, list, groupId, after, null);
                post(new Runnable() {
                    @Override
                    public void run() {
                        groupSize = size;
                        loadedIndex = index;
                        contacts.clear();
                        contacts.addAll(list);
                        showContacts();
                    }
                });
            }
        });
    }

    /**
     * Restarts from the first page, after the group's members have changed.
     */
    private void reload() {
        pageStarts.clear();
        pageStarts.add(0L);
        pageIndex = 0;
        loadPage();
    }

    private void showContacts() {
        container.removeAllViews();
        for (final Contact contact : contacts) {
            View row = inflateLayout(R.layout.group_editor_row);
            ((TextView) row.findViewById(R.id.name)).setText(contact.getName());
            ((TextView) row.findViewById(R.id.number)).setText(contact.getPhone());
            CheckBox check = (CheckBox) row.findViewById(R.id.check);
            check.setChecked(allSelected ? !uncheckedNumbers.contains(contact.getPhone()) : isSelected(contact));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkChanged(contact, isChecked);
                }
            });
            container.addView(row);
        }
        if (contacts.isEmpty()) {
            ViewUtil.showView(findViewById(android.R.id.empty));
        } else {
            ViewUtil.hideView(findViewById(android.R.id.empty));
        }
        page.setText("Page: " + (pageIndex + 1) + " of " + Math.max(1, (groupSize + PAGE_SIZE - 1) / PAGE_SIZE));
        setNewTitle();
        updateDeleteButton();
    }

    private boolean isSelected(Contact contact) {
        for (Contact c : selectedContacts) {
            if (c.getPhone().equals(contact.getPhone())) {
                return true;
            }
        }
        return false;
    }

    private void checkChanged(Contact contact, boolean isChecked) {
        if (allSelected) {
            if (isChecked) {
                uncheckedNumbers.remove(contact.getPhone());
            } else {
                uncheckedNumbers.add(contact.getPhone());
            }
        } else if (isChecked) {
            selectedContacts.add(contact);
        } else {
            for (int i = selectedContacts.size() - 1; i >= 0; i--) {
                if (selectedContacts.get(i).getPhone().equals(contact.getPhone())) {
                    selectedContacts.remove(i);
                }
            }
        }
        updateDeleteButton();
    }

    private void updateDeleteButton() {
        if (allSelected || selectedContacts.size() > 0) {
            ViewUtil.showView(delete);
        } else {
            ViewUtil.hideView(delete);
        }
    }

    /**
     * "From Group" only takes the contacts out of this group; "From All" deletes them from the
     * contact database.
     */
    private void confirmDelete() {
        new BizNote(this).ShowDialog("Remove the selected contacts from this group only, or from all "
                + "of your contacts?", "Remove Contacts", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String button) {
                if (button.equals("From Group")) {
                    deleteSelected(false);
                } else if (button.equals("From All")) {
                    deleteSelected(true);
                }
            }
        }, "From Group", "From All", "Cancel");
    }

    /**
     * With select-all, every member except the unchecked numbers goes; otherwise each checked
     * contact is removed on its own.
     */
    private void deleteSelected(final boolean removeFromMain) {
        final boolean all = allSelected;
        final Set<String> ignore = new HashSet<String>(uncheckedNumbers);
        final ArrayList<Contact> selected = new ArrayList<Contact>(selectedContacts);
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                if (all) {
                    GroupUtil.getInstance().deleteGroupContacts(mService, groupName, groupId, ignore, null,
                            removeFromMain);
                } else {
                    for (Contact contact : selected) {
                        mService.ManualRemoveCustomer(groupName, contact.getPhone(), removeFromMain, false);
                    }
                }
                mService.ForceFullUpdateNoThread();
                post(new Runnable() {
                    @Override
                    public void run() {
                        allSelected = false;
                        selectAll.setChecked(false);
                        uncheckedNumbers.clear();
                        selectedContacts.clear();
                        ContactsManager.REFRESH_COUNTS = true;
                        reload();
                    }
                });
            }
        });
    }

    private void showAddContactsDialog() {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle("Add Contacts");
        builder.setMessage("Where would you like to import the contacts from?");
        builder.setPositiveButton("Address Book", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAddressBook(false);
            }
        });
        builder.setNeutralButton("CSV File", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                csvPicker.Open();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void openAddressBook(boolean byGroups) {
        IMPORTING = true;
        Intent intent = new Intent(this, ContactImportScreen.class);
        intent.putExtra(ContactImportScreen.GROUP, groupName);
        intent.putExtra(ContactImportScreen.IsFormat, isFormat);
        if (byGroups) {
            intent.putExtra(ContactImportScreen.OPEN_GROUPS, true);
        }
        startActivityForResult(intent, ContactImportScreen.CONTACT_REQUEST_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ContactImportScreen.CONTACT_REQUEST_ID) {
            if (resultCode == RESULT_OK && data != null) {
                importFromAddressBook(data);
            } else {
                IMPORTING = false;
                reload();
            }
        }
    }

    /**
     * A result with GROUP_LIST asks for one group per address book group; otherwise the picked
     * numbers and names go into this group.
     */
    private void importFromAddressBook(Intent data) {
        BizImportProgressDialog dialog = showImportDialog("Please wait while the contacts are imported...");
        if (data.hasExtra(ContactImportScreen.GROUP_LIST)) {
            ImportUtil.getInstance().importFromIntent(mService, this, data, dialog, false, importFinished());
        } else {
            ImportUtil.getInstance().importFromStringArrayToGroups(mService, this, new long[]{groupId},
                    data.getStringArrayExtra(ContactImportScreen.CONTACT_LIST),
                    data.getStringArrayExtra(ContactImportScreen.NAME_LIST), dialog, false, importFinished());
        }
    }

    private void importCsv(String path) {
        if (!path.toLowerCase().endsWith(".csv")) {
            BizNote.ShowAlert(this, "File is not a csv file. Can't import!");
            return;
        }
        IMPORTING = true;
        BizImportProgressDialog dialog = showImportDialog("Please wait while the contacts are loaded from the file...");
        ImportUtil.getInstance().importFromCsvWithAction(mService, this, path, null, new long[]{groupId}, dialog,
                false, importFinished(), null);
    }

    private BizImportProgressDialog showImportDialog(String message) {
        BizImportProgressDialog dialog = new BizImportProgressDialog(this);
        dialog.setTitle("Importing Contacts");
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private Runnable importFinished() {
        return new Runnable() {
            @Override
            public void run() {
                IMPORTING = false;
                ContactsManager.REFRESH_COUNTS = true;
                reload();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        BindToService(CoreService.class);
    }

    @Override
    public void serviceUnBound() {
    }

    @Override
    public int MenuId() {
        if (SBTConstants.ADVANCED_MODE) {
            return R.menu.main_actions_advanced;
        }
        return R.menu.main_actions;
    }

    @Override
    public void screenInitialized() {
    }

    @Override
    public void receivedMsgFromBTService(String message) {
    }

    @Override
    public void onSyncFromWebFinished() {
        reload();
    }

    @Override
    public void onAlarm(int alarmId, String extraData) {
    }
}
