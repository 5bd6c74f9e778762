/*
 * Shows and edits three auto replies: a catch-all reply found by name among the standard replies,
 * plus the replies stored as "Second Response" and "Third Response". setService must run before
 * $define. $define wires the help, edit and activate controls, then calls UpdateAllValues to load
 * the replies, fill their profile placeholders and set each box from its stored active flag. Each
 * activate box's listener checks SMS availability and the message, writes the flag to the main
 * database and reports it through sendWebSyncActive. The shared manualCheck flag lets a listener
 * uncheck its own box without the nested listener call saving anything, and onActivityResult
 * copies an editor's returned active state back onto the matching box.
 */
package com.belvivan.belvivan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizNote;

import java.util.ArrayList;

public class AdvancedRepliesFrag extends BaseResponderFrag {

    private Button catchAllHelp,catchAllEdit, onceHelp,onceEdit, twiceHelp,twiceEdit;
    private CheckBox catchAllActivate, onceActivate,twiceActivate;
    private AutoReply catchAllContacts,respondedOnce,respondedTwice;
    /**
     * Profile values read by UpdateAllValues; set only by setService.
     */
    private DataStore storage;
    /**
     * Set only by setService; every load and save in this class goes through its main database.
     */
    private CoreService mService;
    /**
     * Set just before the catch-all, Second or Third Response listener unchecks its own box. The nested
     * onCheckedChanged call that this triggers sees the flag, only clears it, and so saves nothing.
     */
    private boolean manualCheck = false;

    private String timerLab = "";
    SharedPreferences preferences;
    /**
     * Used both by the catch-all editor and by ResponderTimeEditClicked, so an OK result from
     * either one sets the catch-all box in onActivityResult.
     */
    private static final int NEW_REQ = 44;
    private static final int ONCE_REQ = 58;
    private static final int TWICE_REQ = 92;
    private String hourLab,mintLab;


    @Override
    public void $define() {

        setContentView(R.layout.advanced_replies);

        Activity activity = getActivity();

        // Hides the host's page frame while this page is shown; skipped when getActivity returns
        // null.
        if (activity!=null)
            activity.findViewById(R.id.pageFrameLayout).setVisibility(View.GONE);


        catchAllHelp = (Button) findViewById(R.id.catchAllHelp);
        catchAllHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BizNote note = new BizNote(getActivity());
                // The help text is a string resource parsed as HTML and flattened back to plain
                // text for the dialog.
                note.ShowDialog(Html.fromHtml(getString(R.string.catchAllHelpText)).toString(), "Catch All Help", null, new String[]{"OK"});
            }
        });

        onceHelp = (Button) findViewById(R.id.respOnceHelp);
        onceHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onceHelpClicked();
            }
        });

        twiceHelp = (Button) findViewById(R.id.respTwiceHelp);
        twiceHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                twiceHelpClicked();
            }
        });

        catchAllEdit = (Button) findViewById(R.id.catchAllEdit);
        catchAllEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent UpdateAppIntent = new Intent(getActivity(),ReplyEditor.class);
                // The editor gets the reply type as an enum ordinal and the reply's database id;
                // NEW_REQ routes its result to the catch-all box.
                UpdateAppIntent.putExtra("ResponseType",ReplyEditor.RespType.CATCH_ALL.ordinal());
                UpdateAppIntent.putExtra("ResponseIndex", catchAllContacts.getId());
                startActivityForResult(UpdateAppIntent, NEW_REQ);
            }
        });

        onceEdit = (Button) findViewById(R.id.respOnceEdit);
        onceEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onceEditClicked();
            }
        });

        twiceEdit = (Button) findViewById(R.id.respTwiceEdit);
        twiceEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                twiceEditClicked();
            }
        });

        catchAllActivate = (CheckBox) findViewById(R.id.catchAllActivate);
        catchAllActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private boolean manual = false;
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!hasSMS()) {
                        ViewUtil.showNoSMSDialog(mService, getActivity());
                        manualCheck = true;
                        // Unchecking fires this listener again with isChecked false. That nested
                        // call finds manualCheck set, clears it and saves nothing, and the return
                        // keeps the stored flag unchanged.
                        catchAllActivate.setChecked(false);
                        return;
                    }
                    // A message still holding placeholders can't be activated
                    if (Util.checkForReplaceKeywords(catchAllContacts.getMessage()) != -1) {
                        // Unlike the no-SMS case there is no return and no dialog. The nested call
                        // started next clears manualCheck, so execution falls through and stores
                        // and syncs the reply as inactive.
                        manualCheck = true;
                        buttonView.setChecked(false);
                        isChecked = false;
                    }
                }

                // manualCheck is still set here only inside a nested call started by this
                // listener's own setChecked(false).
                if (!manualCheck) {
                    catchAllContacts.setActive(isChecked);
                    saveCatchAll();
                    sendWebSyncActive("All Contacts", isChecked);
                } else
                    manualCheck = false;
            }
        });

        preferences = getActivity().getSharedPreferences("AB_Prefs", 0);
        preferences.getBoolean(getString(R.string.key_is_res_active),false);
        // Defaults to 1 hour and 0 minutes when nothing is stored.
        int hour = preferences.getInt(getString(R.string.key_res_hours),1);
        int mint = preferences.getInt(getString(R.string.key_res_minuts),0);

        // Values below 10 get a leading zero and a singular unit. For example, hour 1 and minute 0
        // give "01 Hour : 00 Minute", while 12 and 30 give "12 Hours : 30 Minutes".
        if (hour < 10)
            hourLab = "0"+hour+" Hour";
        else
            hourLab= hour+" Hours";

        if (mint < 10)
            mintLab = "0"+mint+" Minute";
        else
            mintLab = mint+" Minutes";

        timerLab = hourLab + " : " + mintLab;

        onceActivate = (CheckBox) findViewById(R.id.respOnceCheck);
        onceActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isChecked argument is ignored; secondRespChecked reads the box state itself.
                secondRespChecked();
            }
        });


        twiceActivate = (CheckBox) findViewById(R.id.respTwiceCheck);
        twiceActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thirdRespChecked();
            }
        });

        // Must run after all three checkboxes and their listeners exist, because it sets the boxes
        // and each change fires a listener.
        UpdateAllValues();
    }

    private boolean hasSMS() {
        // Casts the host activity, so a host that is not a Responders throws ClassCastException.
        return ((Responders) getActivity()).hasSMS();
    }

    @Override
    public void refreshAfterImport() {
        UpdateAllValues();
    }

    private static AutoReply loadCatchAll(CoreService cs) {
        // Only STANDARD replies are searched, and null is returned when none is named catch all.
        ArrayList<AutoReply> contacts = ReplyUtil.getInstance().getAutoReplies(cs.getMainDb(), AutoReply.STANDARD);
        int index = getCatchAllIndex(contacts);
        AutoReply autoReply = (index != -1)?contacts.get(index):null;
        return autoReply;
    }
    private void saveCatchAll()
    {
        catchAllContacts.update(mService.getMainDb());
    }
    /**
     * Returns the index of the first reply named "catch all" ignoring case, or -1. For example,
     * "Catch All" matches but "catch-all" does not.
     */
    private static int getCatchAllIndex(ArrayList<AutoReply> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equalsIgnoreCase("catch all"))
                return i;
        }
        return -1;
    }

    private void UpdateAllValues()
    {

        String firstName = storage.getString("FirstName");
        String lasttName = storage.getString("LastName");
        String operHours = storage.getString(getActivity().getString(R.string.key_ind_hours));
        String cellPhone = storage.getString(getActivity().getString(R.string.key_cell_phone));
        String busPhone = storage.getString(getActivity().getString(R.string.key_bus_phone));
        // A business phone blanks the cell phone to a single space. processReplacing skips only
        // empty values and trims the rest, so {PHONE} is replaced with nothing instead of being
        // left in the text.
        if (!busPhone.equals(""))
            cellPhone = " ";
        String busName = storage.getString(getActivity().getString(R.string.key_bus_name));
        String busAddress1 = storage.getString(getActivity().getString(R.string.key_bus_add1));
        String busAddress2 = storage.getString(getActivity().getString(R.string.key_bus_add2));

        // A second address line is appended to the first with line breaks, and together they fill
        // {ADDRESS}.
        if (!busAddress2.equals(""))
            busAddress1 += "\n"+busAddress2+"\n\n";

        // Order must match the placeholder array in replaceWords, because processReplacing pairs
        // the two arrays by index.
        String[] repl = {firstName,lasttName,operHours,cellPhone,busPhone,busName,busAddress1};

        catchAllContacts = loadCatchAll(mService);

        // Placeholders with a known value are filled and written back to the database on every
        // refresh, so the stored message keeps the filled text. Placeholders whose value is empty
        // stay in the message.
        respondedOnce = ReplyUtil.getInstance().getAutoReply(mService.getMainDb(),"Second Response");
        respondedOnce.setMessage(replaceWords(repl,respondedOnce.getMessage()));
        respondedOnce.update(mService.getMainDb());

        respondedTwice = ReplyUtil.getInstance().getAutoReply(mService.getMainDb(),"Third Response");
        respondedTwice.setMessage(replaceWords(repl,respondedTwice.getMessage()));
        respondedTwice.update(mService.getMainDb());


        // Setting a box fires its listener only when the state changes. The listener then reruns
        // its SMS and message checks, saves the flag and may send a web sync.
        catchAllActivate.setChecked(catchAllContacts.isActive());
        onceActivate.setChecked(respondedOnce.isActive());
        twiceActivate.setChecked(respondedTwice.isActive());
    }

    private static String replaceWords(String[] replacements, String message) {
        // Same order as the repl array built in UpdateAllValues.
        String[] placeholders = new String[] {"{FIRST_NAME}", "{LAST_NAME}", "{HOURS}", "{PHONE}", "{BUSINESS_PHONE}", "{BUSINESS_NAME}","{ADDRESS}"};
        return processReplacing(placeholders,replacements,message);
    }

    //Responded Twice
    private void thirdRespChecked()
    {
        // Without SMS it shows the dialog and unchecks the box, and the stored flag keeps its old
        // value. The SMS check applies only when checking the box.
        if (manualCheck) {
            // Clears the flag that was set before this method's own setChecked(false), so that
            // nested call saves nothing.
            manualCheck = false;
            return;
        }
        // Reads the box itself, so this works the same for user taps and for setChecked from
        // UpdateAllValues or onActivityResult.
        boolean isMarked = twiceActivate.isChecked();
        if (isMarked) {
            if (!hasSMS()) {
                ViewUtil.showNoSMSDialog(mService, getActivity());
                manualCheck = true;
                twiceActivate.setChecked(false);
                // Returning here leaves the stored flag untouched.
                return;
            }

            // An empty message unchecks the box, stores the reply as inactive and syncs that.
            if (Util.isEmpty(respondedTwice.getMessage())) {
                isMarked = false;
                manualCheck = true;
                twiceActivate.setChecked(false);
                BizNote.ShowAlert(getActivity(), "Auto reply has no message set, reply NOT active!");
            }
        }
        respondedTwice.setActive(isMarked);
        respondedTwice.update(mService.getMainDb());
        sendWebSyncActive("Third Response", isMarked);
    }

    // Responded Once
    private void secondRespChecked()
    {
        // The SMS check applies only when checking the box, so without SMS unchecking is still stored.
        if (manualCheck) {
            manualCheck = false;
            return;
        }
        // Reads the box state rather than a listener argument, just as thirdRespChecked does.
        boolean isMarked = onceActivate.isChecked();

        if (isMarked && !hasSMS()) {
            ViewUtil.showNoSMSDialog(mService, getActivity());
            manualCheck = true;
            onceActivate.setChecked(false);
            // This path returns, so nothing is stored or synced, unlike the empty-message case
            // below.
            return;
        }

        // The nested call from setChecked(false) clears manualCheck, and execution then continues
        // here to store and sync the reply as inactive.
        if (isMarked && Util.isEmpty(respondedOnce.getMessage())) {
            isMarked = false;
            manualCheck = true;
            onceActivate.setChecked(false);
            BizNote.ShowAlert(getActivity(), "Auto reply has no message set, reply NOT active!");
        }

        respondedOnce.setActive(isMarked);
        respondedOnce.update(mService.getMainDb());
        sendWebSyncActive("Second Response", isMarked);
    }

    private void responderTimeChecked()
    {

    }

    private void twiceEditClicked()
    {
        Intent UpdateAppIntent = new Intent(getActivity(),ReplyEditor.class);
        UpdateAppIntent.putExtra("ResponseType",ReplyEditor.RespType.MAIN_RESP.ordinal());
        UpdateAppIntent.putExtra("MainResponderType",ReplyEditor.MainType.RESP_TWICE.ordinal());
        // The reply is identified by respondedTwice's database id, and TWICE_REQ routes the result
        // to twiceActivate.
        UpdateAppIntent.putExtra("ResponseIndex", respondedTwice.getId());
        startActivityForResult(UpdateAppIntent, TWICE_REQ);
    }

    private void ResponderTimeEditClicked()
    {
        // Opens ResponderTime with no extras, using the same request code as the catch-all editor.
        Intent UpdateAppIntent = new Intent(getActivity(),ResponderTime.class);
        startActivityForResult(UpdateAppIntent, NEW_REQ);
    }

    private void onceEditClicked()
    {
        Intent UpdateAppIntent = new Intent(getActivity(),ReplyEditor.class);
        UpdateAppIntent.putExtra("ResponseType",ReplyEditor.RespType.MAIN_RESP.ordinal());
        UpdateAppIntent.putExtra("MainResponderType",ReplyEditor.MainType.RESP_ONCE.ordinal());
        // ONCE_REQ routes the editor's result to onceActivate.
        UpdateAppIntent.putExtra("ResponseIndex", respondedOnce.getId());
        startActivityForResult(UpdateAppIntent, ONCE_REQ);
    }

    private void twiceHelpClicked()
    {
        BizNote note = new BizNote(getActivity());
        note.ShowDialog(getString(R.string.RespondedTwiceHelpText), "Responded Twice Help", null, new String[]{"OK"});
    }

    private void responseTimeHelp()
    {
        BizNote note = new BizNote(getActivity());
        note.ShowDialog(getString(R.string.ResponderTimerText), "Responder Timer Help", null, new String[]{"OK"});
    }

    private void onceHelpClicked()
    {
        BizNote note = new BizNote(getActivity());
        note.ShowDialog(getString(R.string.RespondedOnceHelpText), "Responded Once Help", null, new String[]{"OK"});
    }

    @Override
    public void screenInitialized() {

    }

    /**
     * Must be called before $define runs, because UpdateAllValues reads both fields there.
     */
    public void setService(CoreService service, DataStore dataStore) {
        storage = dataStore;
        mService = service;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results touch a box. The ResponseActive extra defaults to the box's current
        // state, and a changed state fires that box's listener with all its checks.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_REQ)
                catchAllActivate.setChecked(data.getBooleanExtra("ResponseActive", catchAllActivate.isChecked()));
            else if (requestCode == ONCE_REQ)
                onceActivate.setChecked(data.getBooleanExtra("ResponseActive", onceActivate.isChecked()));
            else if (requestCode == TWICE_REQ)
                twiceActivate.setChecked(data.getBooleanExtra("ResponseActive", twiceActivate.isChecked()));
        }

        // The timer labels are rebuilt after every result, OK or not, with the same defaults and
        // zero padding as in $define.
        preferences = getActivity().getSharedPreferences("AB_Prefs", 0);
        preferences.getBoolean(getString(R.string.key_is_res_active),false);
        int hour = preferences.getInt(getString(R.string.key_res_hours),1);
        int mint = preferences.getInt(getString(R.string.key_res_minuts),0);

        if (hour < 10)
            hourLab = "0"+hour+" Hour";
        else
            hourLab= hour+" Hours";

        if (mint < 10)
            mintLab = "0"+mint+" Minute";
        else
            mintLab = mint+" Minutes";

        timerLab = hourLab + " : " + mintLab;

    }

}
