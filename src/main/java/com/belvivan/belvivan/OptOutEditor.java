/*
 * Shows contacts kept in the service's removed-contacts (opt-out) database, 100 at a time. The
 * user can page through them, filter by number, open a detail dialog, re-add chosen contacts
 * within a stored allowance, and export the list to CSV. Binding in onResume leads through
 * serviceBound and afterBind to buildUI. buildUI calls loadContactsList, whose worker thread fills
 * the static contacts list through pullFromDB, getContacts and runCursor, records the page's last
 * _id in pageIds and inflates the rows. It then posts back to the UI thread to attach them and
 * clear loading. The page buttons, rebuildDisplay and buildUI share lastId, pageIds and the
 * loading flag, and they wait in 16 ms steps until no load is running.
 */
package com.belvivan.belvivan;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.ThreadTimer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Pages by key, not by offset. Each query asks for rows whose _id is greater than lastId, and
 * pageIds keeps the last _id of every page loaded so far, so moving back a page can recover its
 * start key.
 */
public class OptOutEditor extends BaseForm
{

    /**
     * Static, so it is shared by every instance of the screen. runCursor fills it on the worker
     * thread, and buildUI, rebuildDisplay and onDestroy clear it. The initial capacity matches the
     * 100-row page size.
     */
    private static ArrayList<Contact> contacts = new ArrayList<>(100);
    /**
     * Holds the rows ticked through CheckListener, or the single contact chosen with the dialog's
     * re-add button. Its size decides which menu MenuId returns, and reAddSelectedContacts walks
     * it.
     */
    private Set<Contact> selectedContacts = new HashSet<>();

    /**
     * Set from the count pullFromDB returns. That count comes from DBUtil.GetRemovedSize and does
     * not depend on the search string. It drives the title and the page count.
     */
    private long groupSize;
    /**
     * The _id of the last row on the page just loaded, used as the exclusive start key of the next
     * query. 0 starts from the first row, because the query uses _id>?.
     */
    private long lastId = 0L;

    /**
     * Last ids in the order their pages were loaded, without duplicates, so index k belongs to
     * page k+1. For example, after three pages the list holds three ids, and index 2 is the last
     * _id of page 3.
     */
    private ArrayList<Long> pageIds = new ArrayList<>();

    private Button pageUp;
    private Button pageDown;
    private TextView page;

    /**
     * Null means no filter. Otherwise it is the stripped number text matched as a substring in
     * getSelectString.
     */
    private String searchString;

    private LinearLayout container;
    private RelativeLayout emptyLayout;

    /**
     * While true, a load is in flight. Callers re-post themselves every 16 ms instead of starting
     * a second worker that would interleave rows in the shared list.
     */
    private boolean loading;
    /**
     * Device phone numbers, passed through Util.stripNumber. They are filled once by loadContacts
     * and handed to editView for every row.
     */
    private ArrayList<String> phoneContacts = new ArrayList<>();
    private boolean contactsLoaded = false;
    /**
     * Created on the first load and reused for every later load.
     */
    BizProgressDialog progressDialog;

    @Override
    protected void $define()
    {
        setContentView(R.layout.contact_group_editor);

        // hide the add contacts and select all controls.
        findViewById(R.id.addContacts).setVisibility(View.INVISIBLE);
        findViewById(R.id.selectAll).setVisibility(View.INVISIBLE);

        // Wires the page buttons and the initial page label. container and emptyLayout are looked
        // up afterwards, but they are only used once a load runs after the service is bound.
        setupViews();

        container = (LinearLayout) findViewById(R.id.container);
        emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
    }

    private void setupViews()
    {
        pageUp = (Button) findViewById(R.id.pageUp);
        pageUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Despite its name this button moves forward a page. Page count is (groupSize - 1)
                // / 100 + 1 in integer division, so 250 rows give 3 pages and 200 give 2. Nothing
                // happens once pageIds holds an entry for every page, when the page on screen is
                // not full, or when everything fits on one page.
                int pages = (int) (((groupSize - 1) / 100) + 1);
                if (pageIds.size() == pages || groupSize <= 100 || contacts.size() < 100)
                {
                    return;
                }
                // Shows the button pressed while the click waits behind any load in flight.
                pageUp.setPressed(true);
                // Posted and then re-posted every 16 ms until loading is false, so a click during
                // a load is queued rather than dropped.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!loading)
                        {
                            // Starts the next page from the current lastId. buildUI only starts
                            // the worker, so lastId below still holds the key of the page that was
                            // on screen.
                            buildUI(false);
                            // Labels the page being loaded: the index of the old key plus 2. If
                            // page 1 was shown (index 0), the label reads page 2. A key missing
                            // from pageIds shows page 1.
                            int p = pageIds.indexOf(lastId);
                            if (p == -1)
                            {
                                p = 1;
                            }
                            else
                            {
                                p += 2;
                            }
                            int pageForData = (int) (((groupSize - 1) / 100) + 1);
                            page.setText("Page: " + p + " of " + pageForData);
                            return;
                        }

                        getHandler().postDelayed(this, 16);
                    }
                });
            }
        });

        pageDown = (Button) findViewById(R.id.pageDown);
        pageDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A lastId of 0 means no rows have been loaded yet, or the first page is being
                // reloaded, so there is nothing before it.
                if (lastId == 0)
                {
                    return;
                }
                pageDown.setPressed(true);
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!loading)
                        {
                            // Index k means page k+1 is on screen.
                            int p = pageIds.indexOf(lastId);
                            // Index 0 is page 1, so there is no earlier page.
                            if (p == 0)
                            {
                                return;
                            }
                            else if (p - 2 < 0)
                            {
                                // From page 2 (index 1), start key 0 reloads page 1 from the first
                                // row.
                                lastId = 0L;
                            }
                            else
                            {
                                // From page 3 (index 2) this picks pageIds[0], the last _id of
                                // page 1, so the query returns page 2.
                                p -= 2;
                                lastId = pageIds.get(p);
                            }

                            buildUI(false);

                            // lastId is now the start key of the page being fetched. Its index
                            // plus 2 is that page's number, and key 0 (not found) gives page 1.
                            p = pageIds.indexOf(lastId);
                            if (p == -1)
                            {
                                p = 1;
                            }
                            else
                            {
                                p += 2;
                            }
                            int pageForData = (int) (((groupSize - 1) / 100) + 1);
                            page.setText("Page: " + p + " of " + pageForData);
                            return;
                        }

                        getHandler().postDelayed(this, 16);
                    }
                });
            }
        });

        page = (TextView) findViewById(R.id.page);
        // Runs before any load, while groupSize is still 0, so the label first reads "Page: 1 of
        // 1". Loads later overwrite it with the (groupSize - 1) / 100 + 1 formula.
        int pageForData = (int) ((groupSize / 100) + 1);
        page.setText("Page: " + 1 + " of " + pageForData);
    }

    @Override
    public void screenInitialized()
    {
    }

    @Override
    public void serviceBound()
    {
        // Each bind, including the one made on every resume, ends up here.
        afterBind();
    }

    @Override
    public void serviceUnBound()
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Binds again on every resume. The service callbacks then drive the first load.
        this.BindToService(CoreService.class);
    }

    private void afterBind()
    {
        // The list is static, so a page already held in it is not fetched again on rebind.
        if (contacts.size() < 1)
        {
            buildUI(false);
        }

        mService.getDebugStatus();
    }

    /**
     * Returns to page 1 and reloads, waiting in 16 ms steps while a load is running.
     */
    private void rebuildDisplay(final boolean setting)
    {
        if (loading)
        {
            getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    rebuildDisplay(setting);
                }
            }, 16);
            return;
        }
        // The old keys belong to the previous result set, so after a search change or a re-add the
        // start key and the page history are reset before loading.
        lastId = 0L;
        contacts.clear();
        pageIds.clear();
        buildUI(setting);
    }

    /**
     * Reloads one page, starting after the current lastId, once no load is running.
     */
    private void buildUI(final boolean setting)
    {
        if (loading)
        {
            getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    buildUI(setting);
                }
            }, 16);
            return;
        }
        setProgressBarIndeterminateVisibility(true);
        container.removeAllViews();
        contacts.clear();

        // The query runs only when isShowing() returns true or the caller passes setting as true.
        // Otherwise the list is left cleared.
        if (this.isShowing() || setting)
        {
            loadContactsList(container, searchString);
        }
    }

    private void loadContactsList(final LinearLayout container, final String search)
    {
        if (progressDialog == null)
        {
            progressDialog = new BizProgressDialog(this);
        }

        progressDialog.setMessage("Please wait while we are loading opt-outs contacts...");
        // show() can throw when the window is no longer valid. Both exceptions are swallowed so
        // the load goes ahead without the dialog.
        try
        {
            progressDialog.show();
        }
        catch (WindowManager.BadTokenException | NullPointerException e) {}
        // Set before the worker starts and cleared on the UI thread only after the views are
        // attached. The page buttons and reloads poll it.
        loading = true;
        ThreadTimer.runOneTimeThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Appends up to 100 rows after lastId to the shared list and returns the
                // database's total count.
                long size = pullFromDB(mService, lastId, search);
                if (contacts.size() > 0)
                {
                    // The last row's _id becomes the start key for the following page.
                    lastId = Long.valueOf(contacts.get(contacts.size() - 1).getId());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            emptyLayout.setVisibility(View.GONE);
                        }
                    });
                }
                else
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // When the page comes back empty, lastId keeps its previous value. The contains
                // check stops a reloaded page from adding its key twice.
                if (!pageIds.contains(lastId))
                {
                    pageIds.add(lastId);
                }
                groupSize = size;
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setNewTitle();
                    }
                });

                // Reads the device phone list once per screen instance, on this worker thread. It
                // runs before rows are built because editView is given that list.
                if (!contactsLoaded)
                {
                    loadContacts();
                }

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Index 0 shows page 1 and index k shows page k+1. For example, with
                        // groupSize 250 and the key at index 2, the label reads "Page: 3 of 3".
                        int p = pageIds.indexOf(lastId);
                        if (p == 0)
                        {
                            p = 1;
                        }
                        else
                        {
                            p += 1;
                        }
                        int pageForData = (int) (((groupSize - 1) / 100) + 1);

                        page.setText("Page: " + p + " of " + pageForData);
                    }
                });

                // Rows are inflated off the UI thread and attached later in one batch through
                // drawUI.
                final ArrayList<View> views = new ArrayList<>();
                int s = contacts.size();
                for (int i = 0; i < s; i++)
                {
                    View contactLayout = inflateLayout(R.layout.optout_layout);
                    // Stops building when the shared list has become shorter than the loop index.
                    if (i > contacts.size() - 1)
                    {
                        return;
                    }
                    // editView returns the row's checkbox, or null for a null contact, and in that
                    // case no listener is attached.
                    CheckBox box = editView(contactLayout, contacts.get(i), phoneContacts);
                    if (box != null)
                    {
                        box.setOnCheckedChangeListener(new CheckListener(contacts.get(i)));
                    }
                    views.add(contactLayout);
                }

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // loading is cleared only after the rows are attached, so callers waiting
                        // on it see the finished page.
                        progressDialog.dismiss();
                        drawUI(views);
                        loading = false;
                    }
                });
            }
        });
    }

    /**
     * Walks every phone row in the device contacts provider and queries each row again by its _id.
     * Each non-empty number is trimmed, stripped and added to phoneContacts, and contactsLoaded is
     * then set so later loads skip the scan. Reading the provider needs the contacts permission.
     */
    private void loadContacts()
    {

        Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        if (phones.moveToFirst())
        {
            do
            {
                String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                Cursor pCur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{id}, null);

                if (pCur != null && pCur.moveToFirst())
                {
                    do
                    {
                        // Both cursors come from the same URI with a null projection, so the
                        // NUMBER column index read from the outer cursor is used on the inner one.
                        String phone = pCur.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (phone != null && !phone.equals(""))
                        {
                            phone = phone.trim();
                            phone = Util.stripNumber(phone);
                            this.phoneContacts.add(phone);
                        }
                    }
                    while (pCur.moveToNext());

                    pCur.close();
                }

            }
            while (phones.moveToNext());
        }

        phones.close();
        // Set only after both cursors are closed, so a later load does not scan again.
        contactsLoaded = true;
    }

    /**
     * Must run on the UI thread. It adds the prepared rows in query order and turns off the title
     * progress indicator that buildUI turned on.
     */
    private void drawUI(final ArrayList<View> views)
    {
        int size = views.size();
        for (int i = 0; i < size; i++)
        {
            container.addView(views.get(i));
        }
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Fills one row with the formatted number, makes a tap open the detail dialog for that
     * contact, and returns the row's checkbox so the caller can attach a CheckListener.
     */
    private CheckBox editView(final View layout, final Contact contact, final ArrayList<String> phoneContacts)
    {

        if (contact != null)
        {
            TextView name = (TextView) layout.findViewById(R.id.number);
            name.setText(PhoneNumberUtils.formatNumber(contact.getPhone()));

            // open contact details dialog
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    BizDialog.Builder dialog = new BizDialog.Builder(view.getContext());
                    dialog.setTitle("Edit Contact");
                    dialog.setCancelable(true);

                    LayoutInflater li = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View editLayout = li.inflate(R.layout.edit_contact, null);

                    editLayout.setMinimumWidth(500);

                    TextView nameView = (TextView) editLayout.findViewById(R.id.name);
                    nameView.setText(contact.getName());

                    String phone = contact.getPhone();

                    TextView numberView = (TextView) editLayout.findViewById(R.id.number);
                    numberView.setText(phone);

                    //Opt out date
                    if (contact.getCreateDate() > 0)
                    {
                        // The pattern gives the abbreviated month, the day, two spaces, then the
                        // 12-hour time with AM/PM, and no year. The value is read as milliseconds
                        // since the epoch.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM d  h:mm aa");
                        TextView dateView = (TextView) editLayout.findViewById(R.id.textViewDateOptedOut);
                        dateView.setText(sdf.format(new Date(contact.getCreateDate())));
                        ViewUtil.showView(editLayout.findViewById(R.id.layoutDateOptedOut));
                    }
                    else
                    {
                        ViewUtil.hideView(editLayout.findViewById(R.id.layoutDateOptedOut));
                    }

                    // Hide created date
                    ViewUtil.hideView(editLayout.findViewById(R.id.linearLayoutCreatedDate));

                    //Opt in date
                    if (contact.getFirstText() > 0)
                    {
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM d  h:mm aa");
                        TextView dateView = (TextView) editLayout.findViewById(R.id.textViewDateOptedIn);
                        dateView.setText(sdf2.format(new Date(contact.getFirstText())));
                        ViewUtil.showView(editLayout.findViewById(R.id.layoutDateOptedIn));
                    }
                    else
                    {
                        ViewUtil.hideView(editLayout.findViewById(R.id.layoutDateOptedIn));
                    }

                    // hide belongs to
                    ViewUtil.hideView(editLayout.findViewById(R.id.layoutBelongto));

                    // Swaps the button bars: the normal contact-edit controls are hidden and the
                    // opt-out set (view thread, re-add, close) is shown.
                    ViewUtil.hideView(editLayout.findViewById(R.id.linearEditContact));

                    ViewUtil.showView(editLayout.findViewById(R.id.linearEditContactInOptOut));

                    dialog.setContentView(editLayout);
                    // show() returns the dialog itself, so every button handler below can dismiss
                    // it.
                    final BizDialog alert = dialog.show();

                    Button view_thread = (Button) editLayout.findViewById(R.id.viewThreadOptout);
                    view_thread.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Only the first SMS row whose address matches the number is read. Its
                            // thread id leads to the conversation screen.
                            Query query = new Query().select().from("SMS").where("address").like(contact.getPhone());
                            Cursor smsInfo = query.executeQuery(mService.getSMSDB());

                            SMS sms = null;
                            if (smsInfo != null)
                            {
                                if (smsInfo.moveToFirst())
                                {
                                    sms = new SMS(smsInfo);
                                }
                                smsInfo.close();
                            }

                            if (sms != null)
                            {
                                SMSThread thread = SMSUtil.getThread(sms.getThreadId(), mService);
                                if (thread == null)
                                {
                                    BizNote.ShowAlert(editLayout.getContext(), "No thread found for this contact");
                                }
                                else
                                {
                                    // The dialog is dismissed only when the conversation opens. In
                                    // the not-found cases it stays up behind the alert.
                                    Intent intent = new Intent(mService, SMSDetailScreen.class);
                                    intent.putExtra("id_Type", 0);
                                    intent.putExtra("id_Name", sms.getThreadId());
                                    intent.putExtra("id_ContactId", thread.getContactsIds());
                                    intent.putExtra("id_Number", thread.getRecipients());
                                    startActivity(intent);
                                    alert.dismiss();
                                }
                            }
                            else
                            {
                                BizNote.ShowAlert(editLayout.getContext(), "No thread found for this contact");
                            }
                        }
                    });

                    Button add = (Button) editLayout.findViewById(R.id.readdOptout);
                    add.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Re-adds just this contact. The selection is replaced, so rows ticked
                            // elsewhere are dropped from it.
                            selectedContacts.clear();
                            selectedContacts.add(contact);
                            confirmDeletion();
                            alert.dismiss();
                        }
                    });

                    Button close = (Button) editLayout.findViewById(R.id.close);
                    close.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            alert.dismiss();
                        }
                    });
                }
            });
            CheckBox checkBox = (CheckBox) layout.findViewById(R.id.check);
            return checkBox;
        }

        return null;
    }

    /**
     * Returns the delete menu while anything is selected and the search menu otherwise.
     * CheckListener and reAddSelectedContacts invalidate the menu so this is asked again.
     */
    @Override
    public int MenuId()
    {
        if (selectedContacts.size() > 0)
        {
            return R.menu.optout_actions_delete;
        }
        else
        {
            return R.menu.optout_actions_search;
        }
    }

    private void setNewTitle()
    {
        setTitle("Opt-Outs (" + groupSize + ")");
    }


    public void addContactsClicked(View view)
    {

    }

    /**
     * Despite its name, this asks whether to re-add the selected contacts, within an allowance
     * stored under OptoutRL (100 when unset). With 3 left and 5 selected, result is -2, and the
     * user is told to de-select 2. With 5 left and 5 selected, result is 0 and the confirmation is
     * shown.
     */
    private void confirmDeletion()
    {
        final int left = mService.getStorage().getInt("OptoutRL", 100);
        int size = selectedContacts.size();
        int result = left - size;
        if (result < 0)
        {
            result = Math.abs(result);
            String message = "You have selected " + size + " contacts to be re-added to your database. You can only re-add " + left + " more contacts.\n\nPlease de-select " + result + " contacts to re-add.";
            new BizNote(this).ShowDialog(message, "Over Limit!", null, new String[]{"OK"});
        }
        else
        {
            String message = "Are you sure you would like to re-add the selected contacts?\n\nRe-adding people who have opt-ed out can lead to legal issues. You can re-add " + left + " more contacts.";
            new BizNote(this).ShowDialog(message, "Are you sure?", new BizNote.NoteButtonListener()
            {
                @Override
                public void buttonClicked(String button)
                {
                    // Only the "Re-Add" label acts. It passes the allowance read above, not a
                    // fresh read.
                    if (button.equals("Re-Add"))
                    {
                        reAddSelectedContacts(left);
                    }
                }
            }, new String[]{"Re-Add", "Cancel"});
        }
    }

    /**
     * For each selected contact, builds a new contact with the phone number, the split name, the
     * current time and three groups, then adds it through the service. It deletes the matching row
     * from the removed database and lowers the allowance by one. For example, limit 10 with 3
     * contacts stores 7. bigOperation is raised around the loop, and the list restarts at page 1
     * afterwards.
     */
    private void reAddSelectedContacts(int limit)
    {
        CoreService.bigOperation = true;

        int index = limit;
        for (Contact contact : selectedContacts)
        {
            Contact newContact = new Contact();
            newContact.setPhone(contact.getPhone());

            String names = contact.getName();
            if (!Util.isEmpty(names))
            {
                String firstName = null;
                String lastName = null;
                // With a space, the first word becomes the first name and the second word the last
                // name, so "A B C" gives "A" and "B". The -1 limit keeps trailing empty strings,
                // so for "A " index 1 exists and holds an empty last name, which is then skipped.
                if (names.contains(" "))
                {
                    firstName = names.split(" ")[0];
                    lastName = names.split(" ", -1)[1];
                }
                else
                {
                    firstName = names;
                }

                if (!Util.isEmpty(firstName))
                {
                    newContact.setFirstName(firstName);
                }
                if (!Util.isEmpty(lastName))
                {
                    newContact.setLastName(lastName);
                }
            }

            newContact.setCreateDate(System.currentTimeMillis());
            newContact.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
            newContact.addGroup(DBConst.RESP_ONCE_REPLY_ID);
            newContact.addGroup(DBConst.RESP_TWICE_REPLY_ID);
            this.mService.addContactToDatabase(newContact, false);

            // Deleting the row from the removed database is what takes the contact off this list.
            // The key is the phone number passed through Util.stripOne.
            this.mService.getRemovedDB().delete("Contacts", "Phone_Number=?", new String[]{Util.stripOne(newContact.getPhone())});
            index--;
        }

        // Stores what is left of the allowance after one decrement per contact processed.
        this.mService.getStorage().StoreInt("OptoutRL", index);
        selectedContacts.clear();
        // The selection is empty again, so the menu falls back to search.
        supportInvalidateOptionsMenu();
        CoreService.bigOperation = false;

        // Backs up the removed database after its rows have changed, then reloads from page 1.
        this.mService.backupRemovedDB();
        rebuildDisplay(false);
    }

    /**
     * A blank query only clears searchString without reloading. onQueryTextChange handles the
     * reload when the box is cleared. Any other text becomes the filter and resets paging.
     */
    private void searchContacts(String search)
    {
        if (search == null || search.trim().length() <= 0)
        {
            searchString = null;
        }
        else
        {
            searchString = search;
            rebuildDisplay(false);
        }
    }

    /**
     * Asks first, and only on "Export" shows a non-cancelable progress dialog and hands it to
     * processExport to dismiss.
     */
    private void exportGroup()
    {
        BTForm form = this;
        new BizNote(this).ShowDialog("Would you like to export this group to CSV?", "Export Group", new BizNote.NoteButtonListener()
        {
            @Override
            public void buttonClicked(String button)
            {
                if (button.equals("Export"))
                {
                    final BizProgressDialog dialog = new BizProgressDialog(form);
                    dialog.setTitle("Exporting Group");
                    dialog.setMessage("Exporting opt-outs to csv...");
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.show();

                    processExport(dialog);
                }
            }
        }, new String[]{"Export", "Cancel"});
    }

    /**
     * Runs the export on a worker thread. The returned path, or null on failure, is handled back
     * on the UI thread.
     */
    private void processExport(final BizProgressDialog dialog)
    {
        ThreadTimer.runOneTimeThread(new Runnable()
        {
            @Override
            public void run()
            {
                final String path = mService.exportOptOuts();
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                        if (path != null)
                        {
                            BizNote.NoteButtonListener listener = new BizNote.NoteButtonListener()
                            {
                                @TargetApi(Build.VERSION_CODES.KITKAT)
                                @Override
                                public void buttonClicked(String button)
                                {

                                    if (button.equals("Open"))
                                    {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(OptOutEditor.this, getApplicationContext().getPackageName() + ".provider", new File(path)) : Uri.parse("file://" + path), "text/csv");
                                        startActivity(Intent.createChooser(intent, "Open CSV"));
                                    }
                                    else if (button.equals("Share"))
                                    {
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/csv");
                                        intent.putExtra(android.content.Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(OptOutEditor.this, getApplicationContext().getPackageName() + ".provider", new File(path)) : Uri.parse("file://" + path));
                                        startActivity(Intent.createChooser(intent, "Share CSV"));
                                    }
                                }
                            };

                            new BizNote(OptOutEditor.this).ShowDialog("The export was successful. Would you like to open, or share this file?", "Export Successful", listener, new String[]{"Open", "Close", "Share"});
                        }
                        else
                        {
                            BizNote.ShowAlert(OptOutEditor.this, "Opt-outs failed to export!");
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the page query and its arguments, runs it into the shared list, and returns the total
     * row count. The search text is wrapped for a substring match, so "555" becomes "%555%".
     */
    private static long pullFromDB(CoreService service, long lastPullId, String search)
    {
        String select = getSelectString(search);

        String[] args = new String[search == null ? 1 : 2];
        args[0] = String.valueOf(lastPullId);

        if (search != null)
        {
            search = "%" + search + "%";
            args[1] = search;
        }

        getContacts(service, select, args);
        return DBUtil.GetRemovedSize(service.getRemovedDB());
    }

    /**
     * Orders by _id and limits to 100 after the start key, so each page begins just past the
     * previous page's last _id. With a search, the stored number is compared with its spaces
     * removed.
     */
    private static String getSelectString(String search)
    {
        StringBuilder select = new StringBuilder();
        select.append("SELECT * ");
        select.append(" FROM ");
        select.append("Contacts");
        if (search == null)
        {
            select.append(" WHERE _id>? ORDER BY _id LIMIT 100");
        }
        else
        {
            select.append(" WHERE _id>? AND ");
            select.append("REPLACE(Phone_Number, ' ', '')");
            select.append(" LIKE ? ORDER BY _id LIMIT 100");
        }

        return select.toString();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void getContacts(CoreService service, String select, String[] args)
    {
        Cursor cur = null;
        try
        {
            cur = service.queryRemovedDB(select, args);
        }
        catch (IllegalStateException e)
        {
            // When the removed database was closed underneath the query, it is reset and the query
            // is run against it again.
            if (e.getMessage().contains("closed object"))
            {
                service.resetRemovedDB();
                cur = service.queryRemovedDB(select, args);
            }
            else
            {
                BizNote.ShowAlert(BTForm.getActiveForm(), "Failed to ");
                Log.e("Contact Group Editor", e.getMessage());
            }
        }

        // A null cursor, left when the query failed, adds nothing.
        runCursor(cur);
    }

    /**
     * Appends every row as a Contact to the shared static list without clearing it. buildUI clears
     * the list before each load.
     */
    private static void runCursor(Cursor cursor)
    {
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Contact contact = new Contact(cursor);
                    contacts.add(contact);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Ties one row's checkbox to its contact and keeps selectedContacts in step with the ticks.
     */
    public class CheckListener implements CompoundButton.OnCheckedChangeListener
    {
        private final Contact contact;

        public CheckListener(Contact contact)
        {
            this.contact = contact;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {

            if (isChecked)
            {
                selectedContacts.add(this.contact);
            }
            else
            {
                selectedContacts.remove(this.contact);
            }

            // Rebuilds the menu so MenuId can switch between the delete and search menus.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Empties the static list so the next instance's afterBind loads again.
        contacts.clear();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A configured SearchView is set up only for the search menu. While something is selected,
        // the call is left to the base class.
        if (MenuId() != R.menu.optout_actions_search)
        {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(MenuId(), menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        // Below API 11 the action view is read through the compat helper.
        if (Build.VERSION.SDK_INT < 11)
        {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        else
        {
            searchView = (SearchView) searchItem.getActionView();
        }

        // The inner text field is recoloured only if the lookup finds it.
        EditText queryText = (EditText) searchView.findViewById(R.id.search_src_text);
        if (queryText != null)
        {
            queryText.setTextColor(getResources().getColor(R.color.Black));
            queryText.setHintTextColor(getResources().getColor(R.color.belvivan_light_grey));
        }

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // Submitted text passes through Util.stripNumber before it becomes the filter.
                s = Util.stripNumber(s);
                searchContacts(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Clearing the box while a search is active drops the filter and reloads from page
                // 1. Any other change filters as the user types. Returning false leaves the
                // default handling in place.
                if (s == null || (s.trim().length() < 1 && searchString != null))
                {
                    searchString = null;
                    rebuildDisplay(false);
                }
                else
                {
                    searchContacts(Util.stripNumber(s));
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_export:
                exportGroup();
                return true;
            // The delete action opens the re-add confirmation for the current selection.
            case R.id.action_delete:
                confirmDeletion();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSyncFromWebFinished()
    {
    }

    @Override
    public void onAlarm(int alarmId, String alarmType)
    {
    }

    @Override
    public void receivedMsgFromBTService(String msg)
    {
    }
}
