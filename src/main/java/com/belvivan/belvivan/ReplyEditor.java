/*
 * Activity screen that edits one auto-reply setting: an AutoReply record (main, custom, standard,
 * phone or catch-all) or the shared opt-out settings, chosen by intent extras that $define reads.
 * Once the service binds, afterBind loads the record into the static replyGroup or into
 * optOutSettings, keeps a clone in oldReplyGroup, and getUI wires every view so that edits go
 * straight into that model and raise dataChanged. Saving runs saveClicked, a duplicate-keyword
 * check, the permission gate in checkSMSPermissionBeforeSave, and then saveResp, which writes to
 * the main database, syncs with the web and returns extras through exit. Back and Close both go
 * through checkToExit, which weighs dataChanged, dataSaved and stored preferences to pick a
 * dialog.
 */
package com.belvivan.belvivan;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.OptOutSettings;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.GeneralResponse;
import com.belvivan.belvivan.util.IntegrationType;
import com.belvivan.belvivan.util.PhoneRespStore;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTRandom;
import com.belvivan.framework.DropDown;
import com.helper.PermissionHelperMethods;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Edits stay in memory until saveResp writes them. onResume binds to the service again each time,
 * and every bind re-runs afterBind and getUI, so loading and view setup must cope with running
 * more than once per editor.
 */
public class ReplyEditor extends BaseForm {

    /**
     * Values of the RESP_EDIT_TYPE extra. ADD_RESP changes the dialog wording, makes
     * saveCustomResp copy the activate checkbox into the record, and makes the keyword prompts
     * cancel the editor instead of jumping to the keyword tab.
     */
    public static final int EDIT_RESP = 0;
    public static final int ADD_RESP = 1;

    //===== Setup extras for activity result =====
    public static final String GROUP_INDEX = "GroupIndex";
    /**
     * Result extras written by exit(): the activate checkbox state, a sync flag that exit() always
     * sets to false, and RESP_NEW_INDEX, which is included only when newIndex is not -1.
     */
    public static final String RESP_ACTIVE = "ResponseActive";
    public static final String RESP_FORCE_SYNC = "ResponseForceSync";
    public static final String RESP_NEW_INDEX = "ResponseNewIndex";

//===== View variables =====
    private static final int RESP_TAB = 0;
    /**
     * Values of curTab. Each tab method returns at once when its tab is already current, so curTab
     * must match what is actually visible.
     */
    private static final int KEY_TAB = 1;
    private static final int ADV_TAB = 2;

    /**
     * Computed by BTRandom.RndString once, when the class loads, and returned under RESP_FILE by
     * every exit() in this process.
     */
    private static final String SAVE_FILE = BTRandom.RndString(7, null);


    /**
     * Chosen from the RESP_TYPE extra by ordinal, so the order of these constants must match what
     * callers send. OPT_OUT edits optOutSettings and every other value edits replyGroup;
     * PHONE_RESP also edits a phone responder slot.
     */
    public enum RespType {MAIN_RESP, CUSTOM_RESP, STANDARD_RESP, PHONE_RESP, CATCH_ALL, OPT_OUT}

    /**
     * Sub-kind of a main responder, also sent by ordinal. FIRST_CALL to THIRD_CALL map to phone
     * responder slots 0 to 2 by subtracting FIRST_CALL's ordinal, and NEW_RESP combined with
     * MAIN_RESP marks the opt-in responder.
     */
    public enum MainType {
        NEW_RESP, RESP_ONCE, RESP_TWICE, FIRST_CALL, SECOND_CALL, THIRD_CALL;

        /**
         * Gives a display label for the three call slots; the three non-call kinds get an empty
         * string.
         */
        public String getName() {
            switch (this) {
                case NEW_RESP:
                case RESP_ONCE:
                case RESP_TWICE:
                    return "";
                case FIRST_CALL:
                    return "First Call";
                case SECOND_CALL:
                    return "Second Call";
                case THIRD_CALL:
                    return "Third Call";
            }
            return "";
        }
    }

    /**
     * Preference keys that record a ticked "Don't show this again" box, for the keyword notice in
     * showMainKeywords and for the no-keyword notice in showMainNoKeywords.
     */
    private static final String MAIN_KEYS = "MainKeywordsNoticeDontShow";
    private static final String MAIN_NO_KEYS = "MainNoKeywordsNoticeDontShow";

    /**
     * ====== BEGIN DATA =======
     */
    public static final String RESP_MAIN_TYPE = "MainResponderType";
    /**
     * Intent extra keys read by getResponse. RESP_INDEX, RESP_TYPE and RESP_EDIT_TYPE are also
     * written back by exit(), together with RESP_FILE.
     */
    public static final String RESP_TYPE = "ResponseType";
    public static final String RESP_FILE = "ResponseFile";
    public static final String RESP_EDIT_TYPE = "ResponseEditType";
    public static final String RESP_INDEX = "ResponseIndex";
    public static final String RESP_MAX_INDEX = "ResponseMaxIndex";

    /**
     * Database id of the AutoReply to load, from RESP_INDEX (default 1). maxIndex, from
     * RESP_MAX_INDEX (default 1), is the largest priority the move buttons allow.
     */
    private long indexId;
    private int maxIndex;
    private RespType respType;
    private int editType = EDIT_RESP;
    /**
     * -1 means no new position, and exit() adds RESP_NEW_INDEX only when this differs from -1.
     */
    private int newIndex = -1;
    /**
     * Position in CustomResponderFrag.allcustomResponders, or -1. Before their duplicate check,
     * saveClicked and askToSaveBeforeExit remove the element at this position from that list.
     */
    private int groupIndex;
    private GeneralResponse response;
    /**
     * Starts on the keyword tab unless $define picks the standard layout, which sets it to the
     * response tab.
     */
    private int curTab = KEY_TAB;
    /**
     * Loaded only for OPT_OUT and null otherwise, so each use sits behind an isOptOut() check.
     */
    private OptOutSettings optOutSettings;

    /**
     * ====== END DATA =======
     */

    private LinearLayout respCont, keyCont, advCont;
    private CheckBox activateReply, activateForward, allCalls, missedCalls;
    /**
     * One-shot request set by setViewToKeywordOnOpen. afterBind consumes it by switching to the
     * keyword tab and focusing the keyword box.
     */
    private boolean showKeywords = false;
    private LinearLayout indexContainer;
    private Button respTab, keyTab, advTab, keywordsHelp, close, save, accuracyHelp,
            responseHelp, responseHelp2, responseHelp3, forwardHelp, blockKywdsHelp, blockPatternHelp,
            indexHelp, moveUp, moveDown, editTitleHelp;
    private TextView responseCount, responseBox, forwardAddress, blockKywdsBox, editTitleLabel,
            responseCount2, responseBox2, responseCount3, responseBox3, blockPatternBox;
    private SeekBar accuracySlider;
    private TextView keywordsBox;
    private DropDown linkedGroup;
    private Button categoryHelp;
    private TextView indexLabel;
    private CheckBox treat_all_texts_as_opt_ins;
    /**
     * dataChanged is raised by the edit handlers. dataSaved is set at the end of a completed
     * saveResp and cleared again by text edits. checkToExit picks its branch from this pair.
     */
    private boolean dataChanged, dataSaved;
    private Boolean will_treat_all_texts_as_opt_ins_Status = null;


    /**
     * Activation state the caller sent in RESP_ACTIVE, or null when that extra is absent. getUI
     * applies it once to custom responders and then clears it, so later rebinds keep the user's
     * choice.
     */
    private Boolean willSetStatus = null;
    private static ReplyUtil replyUtil = ReplyUtil.getInstance();
    public final static String treat_all_texts_as_opt_ins_ACTIVE = "treat_all_texts_as_opt_insActive";
    private static final String UNSET_GROUP = "No Linked Group";
    /**
     * Static, so it outlives a single activity instance. $define nulls it so the load methods
     * fetch the record again instead of reusing one left by an earlier editor.
     */
    private static AutoReply replyGroup;
    private PermissionHelperMethods permissionHelperMethods=PermissionHelperMethods.getInstance();
    /**
     * Created in $define. Holds the don't-show-again flags and the integration URL setting read by
     * the integration dropdown.
     */
    private Prefs prefs;

    @Override
    protected void $define() {
        // Clears the static record so that loadCustomResp and loadStandardResp, which fetch only
        // when it is null, read fresh data for this editor.
        if (replyGroup != null) {
            replyGroup = null;
        }
        prefs = new Prefs(this);
        getResponse(); // get info passed from calling activity

        // getResponse must run first, because these checks read respType and mainType. Standard,
        // opt-out and opt-in editors use the standard layout and open on the response tab; all
        // others use the full layout and keep curTab on the keyword tab.
        if (isStandard() || isOptOut() || isOptIn()) {
            curTab = RESP_TAB;
            setContentView(R.layout.responder_edit_standard);
        } else {
            setContentView(R.layout.responder_edit);
        }

        setViewToKeywordOnOpen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button goes through the same exit checks as the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * SBTConstants.OPEN_KEYWORDS_ON_OPEN is a static one-shot flag, reset here so that only this
     * editor reacts to it. The tab switch itself waits for afterBind, because the views are not
     * looked up yet.
     */
    private void setViewToKeywordOnOpen() {
        if (SBTConstants.OPEN_KEYWORDS_ON_OPEN) {
            SBTConstants.OPEN_KEYWORDS_ON_OPEN = false;

            showKeywords = true;
        }
    }
    private void getResponse() {
        Intent intent = getIntent();

        // Defaults when an extra is absent: index 1, max index 1, custom type, edit mode, group
        // index -1 and NEW_RESP.
        indexId = intent.getLongExtra(RESP_INDEX, 1);
        maxIndex = intent.getIntExtra(RESP_MAX_INDEX, 1);
        // Enum values are rebuilt from ordinals, so an int outside an enum's range throws
        // ArrayIndexOutOfBoundsException.
        respType = RespType.values()[intent.getIntExtra(RESP_TYPE, RespType.CUSTOM_RESP.ordinal())];
        editType = intent.getIntExtra(RESP_EDIT_TYPE, EDIT_RESP);
        groupIndex = intent.getIntExtra(GROUP_INDEX, -1); //used for Custom Responder screen
        mainType = MainType.values()[intent.getIntExtra(RESP_MAIN_TYPE, MainType.NEW_RESP.ordinal())];
        // hasExtra keeps willSetStatus null when the caller sent no state, so getUI then shows the
        // record's own active flag.
        if (intent.hasExtra(RESP_ACTIVE)) {
            willSetStatus = intent.getBooleanExtra(RESP_ACTIVE, false);
        }

        if (intent.hasExtra(treat_all_texts_as_opt_ins_ACTIVE)) {
            will_treat_all_texts_as_opt_ins_Status = intent.getBooleanExtra(treat_all_texts_as_opt_ins_ACTIVE, false);
        }
    }

    //===== Save phone reply =====

    private void savePhoneResp() {

        // Maps the call slot to a list index: FIRST_CALL (ordinal 3) gives 0, THIRD_CALL gives 2
        // and NEW_RESP gives -3.
        int index = mainType.ordinal() - MainType.FIRST_CALL.ordinal();

        ArrayList<PhoneRespStore> responders = mService.getPhoneResponders();

        // Replaces the slot in place with the edited reply and writes the whole list back. An
        // index outside the list, such as -3, leaves the stored responders untouched.
        if (index > -1 && index < responders.size()) {
            responders.remove(index);
            responders.add(index, response.getPhoneReply());

            mService.setPhoneResponders(responders);
        }
    }

    /**
     * Writes the record to the main database and then passes it to the web sync. The catch-all and
     * custom savers use the same two steps.
     */
    private void saveStandardResp() {
        replyGroup.update(mService.getMainDb());

        //===== Sync reply with Web =====
        mService.sendWebReplySyncNew(replyGroup);
    }

    /**
     * Same write-then-sync as saveStandardResp. By this point saveResp has rebuilt the catch-all
     * message from the three boxes.
     */
    private void saveCatchAllResp() {
        replyGroup.update(mService.getMainDb());

        //===== Sync reply with Web =====
        mService.sendWebReplySyncNew(replyGroup);
    }

    /**
     * For ADD_RESP the checkbox state is copied into the record before the write. For EDIT_RESP
     * the record's active flag is whatever the checkbox listener last stored.
     */
    private void saveCustomResp() {
        if (editType == ADD_RESP) {
            replyGroup.setActive(activateReply.isChecked());
        }

        replyGroup.update(mService.getMainDb());

        //===== Sync custom reply with Web =====
        mService.sendWebReplySyncNew(replyGroup);
    }

    private void saveMainResp() {
        // if we have selected the "New Contacts", and the "Treat all text as opt-ins" Check box is also checked
        // we reset the keywords field so that the checkbox takes precedence
        if (replyGroup.getId() == DBConst.NEW_CONTACTS_REPLY_ID) {
            CheckBox box = (CheckBox) findViewById(R.id.allTextOptInCheck);
            if (box.isChecked()) {
                replyGroup.setKeywords("");
            }
        }
        // Written after the optional keyword reset, so the cleared keywords reach both the
        // database and the web sync.
        replyGroup.update(mService.getMainDb());
        //===== Sync reply with Web =====
        mService.sendWebReplySyncNew(replyGroup);
    }

    /**
     * Fetches the opt-out settings from the service and keeps them in optOutSettings for getUI and
     * the save path.
     */
    private OptOutSettings loadOptOutSettings() {
        optOutSettings = mService.getOptOutSettings();

        return optOutSettings;
    }

    /**
     * Unlike the other loaders this always re-fetches, which replaces any in-memory edits. After a
     * text edit, afterBind avoids this call through textEntry.
     */
    private AutoReply loadMainResp() {
        replyGroup = replyUtil.getAutoReply(mService.getMainDb(), indexId);

        return replyGroup;
    }

    /**
     * Fetches only when replyGroup is null, so edits already held in the static record survive a
     * rebind.
     */
    protected AutoReply loadStandardResp() {
        if (replyGroup == null) {
            replyGroup = replyUtil.getAutoReply(mService.getMainDb(), indexId);
        }
        return replyGroup;
    }

    protected AutoReply loadCustomResp() {
        if (replyGroup == null) {
            replyGroup = replyUtil.getAutoReply(mService.getMainDb(), indexId);
        }
        return replyGroup;
    }

    /**
     * Wraps the phone responder for the current call slot. When the slot is outside the list
     * (NEW_RESP gives -3), it wraps a new, empty PhoneRespStore instead.
     */
    protected GeneralResponse loadPhoneResp() {
        ArrayList<PhoneRespStore> responder = mService.getPhoneResponders();

        int index = mainType.ordinal() - MainType.FIRST_CALL.ordinal();

        if (index > -1 && index < responder.size()) {
            return new GeneralResponse(responder.get(index));
        } else {
            return new GeneralResponse(new PhoneRespStore());
        }
    }

    /**
     * UNSET_GROUP is the extra dropdown entry that means no linked group, and it is stored as id
     * -1. Any other name is resolved to a group id through GroupUtil.
     */
    private void linkedGroupSelected(String itemSelected) {
        dataChanged = true;
        if (itemSelected.equals(UNSET_GROUP)) {
            replyGroup.setLinkedGroupId(-1);
        } else {
            replyGroup.setLinkedGroupId(GroupUtil.getInstance().getContactGroupId(mService.getMainDb(), itemSelected));
        }
    }
    /**
     * Runs when the activate box is ticked. A reply under 2 trimmed characters, or keywords under
     * 3 for custom responders, opens a dialog that unticks the box again. The null guard covers
     * getUI's first pass, where willSetStatus ticks the box before the text boxes are looked up.
     */
    private void checkIfCanBecomeActive() {
        if (responseBox == null || keywordsBox == null) {
            return;
        }

        String test = responseBox.getText().toString();

        if (Util.isEmpty(test) || test.trim().length() < 2) {
            askToFixMessage();
            return;
        }
        if (respType == RespType.CUSTOM_RESP) {
            test = keywordsBox.getText().toString();

            if (Util.isEmpty(test) || test.trim().length() < 3) {
                askToFixKeywords();
                return;
            }
        }
    }
    private void accuracyHelpClicked() {
        showHelpDialog("Accuracy Control", getString(R.string.responseAccuracyHelpText));
    }
    /**
     * Shows only the advanced container and restyles the three tab buttons. keyTabClicked and
     * respTabClicked follow the same pattern for their own containers.
     */
    private void advTabClicked() {
        if (curTab == ADV_TAB) {
            return;
        }
        curTab = ADV_TAB;

        ViewUtil.hideView(respCont);
        ViewUtil.hideView(keyCont);
        ViewUtil.showView(advCont);

        advTab.setBackgroundResource(R.drawable.selectedtab);
        respTab.setBackgroundResource(R.drawable.notselectedtab);
        keyTab.setBackgroundResource(R.drawable.notselectedtab);

        advTab.setTextColor(Color.BLACK);
        respTab.setTextColor(Color.WHITE);
        keyTab.setTextColor(Color.WHITE);
    }
    private void keyTabClicked() {
        if (curTab == KEY_TAB) {
            return;
        }
        curTab = KEY_TAB;

        ViewUtil.hideView(respCont);
        ViewUtil.hideView(advCont);
        ViewUtil.showView(keyCont);

        keyTab.setBackgroundResource(R.drawable.selectedtab);
        respTab.setBackgroundResource(R.drawable.notselectedtab);
        advTab.setBackgroundResource(R.drawable.notselectedtab);

        keyTab.setTextColor(Color.BLACK);
        respTab.setTextColor(Color.WHITE);
        advTab.setTextColor(Color.WHITE);
    }
    private void respTabClicked() {
        if (curTab == RESP_TAB) {
            return;
        }
        curTab = RESP_TAB;

        ViewUtil.hideView(keyCont);
        ViewUtil.hideView(advCont);
        ViewUtil.showView(respCont);

        respTab.setBackgroundResource(R.drawable.selectedtab);
        keyTab.setBackgroundResource(R.drawable.notselectedtab);
        advTab.setBackgroundResource(R.drawable.notselectedtab);

        respTab.setTextColor(Color.BLACK);
        keyTab.setTextColor(Color.WHITE);
        advTab.setTextColor(Color.WHITE);
    }

    /**
     * Ticking forwarding needs at least 10 characters in the address box; otherwise it alerts and
     * unticks. That setChecked(false) runs this listener again with the box clear, which passes
     * the check and records forwarding as off.
     */
    private void forwardCheckClicked() {
        dataChanged = true;
        // Decide whether to activate forwarding
        boolean isChecked = activateForward.isChecked();
        // Validate phone number
        if (isChecked && forwardAddress.getText().toString().length() < 10) {
            BizNote.ShowAlert(this, "Please enter a valid 10 digit phone number before activating forwarding.");
            activateForward.setChecked(false);
            return;
        }
        // The flag goes to the opt-out settings or to the reply record. The address is copied only
        // when enabling, so turning forwarding off leaves the stored address unchanged.
        if (!isOptOut()) {
            Log.e("forward", "optout");
            replyGroup.setForwarding(isChecked);
            if (isChecked) {
                replyGroup.setForwardAddress(forwardAddress.getText().toString().trim());
            }
        } else {
            Log.e("forward", "optout else");
            optOutSettings.setForwarding(isChecked);
            if (isChecked) {
                optOutSettings.setForwardAddress(forwardAddress.getText().toString().trim());
            }
        }
    }
    private void forwardHelpClicked() {
        showHelpDialog("Forwarding", getString(R.string.responseForwardHelpText));
    }
    /**
     * Writes a character count to counter 1, 2 or 3; any other value of update is ignored.
     */
    private void setRespCount(int count, int update) {
        switch (update) {
            case 1:
                responseCount.setText(String.valueOf(count));
                break;
            case 2:
                responseCount2.setText(String.valueOf(count));
                break;
            case 3:
                responseCount3.setText(String.valueOf(count));
                break;
        }
    }

    /**
     * Handles the Save button. onRequestPermissionsResult also calls it to retry once the
     * permission is granted.
     */
    private void saveClicked() {
        // Save forwarding address
        String address = forwardAddress.getText().toString().trim();

        // Only trimmed addresses of 10 or more characters are copied into the model; shorter text
        // leaves the stored address as it was.
        if (address.length() > 9) {
            if (isOptOut()) {
                optOutSettings.setForwardAddress(address);
            } else {
                replyGroup.setForwardAddress(address);
            }
        }

        //Duplicate keywords validation
        ArrayList<AutoReply> groups = CustomResponderFrag.allcustomResponders;
        // The duplicate check runs only while the custom responder list is loaded and non-empty;
        // otherwise saving goes ahead directly.
        if (groups != null && groups.size() > 0) {
            String withCommas = null;
            if (isOptOut()) {
                withCommas = Util.toString(optOutSettings.getKeywords());
            } else {
                withCommas = Util.toString(replyGroup.getKeywords());
            }

            Util.keywordAlreadyExists(groups, withCommas);

            // Removes the element at groupIndex from the shared static list itself, so the change
            // is seen by every other reader of CustomResponderFrag.allcustomResponders.
            if (groupIndex != -1 && groupIndex < groups.size()) {
                groups.remove(groupIndex);
            }

            // Util.findDuplicates receives only this responder's comma-joined keywords, and any
            // result blocks the save with a toast.
            HashSet<String> duplicates = Util.findDuplicates(withCommas);

            if (duplicates.size() > 0 && duplicates != null) {
                Toast.makeText(getApplicationContext(), "Duplicate keywords found!", Toast.LENGTH_LONG).show();
                return;
            } else {
                saveAndNotify();
                return;
            }
        } else {        // Not a custom Responder Menu, or no custom responders yet
            saveAndNotify();
        }
    }

    /**
     * Clears dataSaved, runs the save path, and treats dataSaved turning true as success. If the
     * save stopped early, for a permission request or failed validation, the earlier value is
     * restored so that checkToExit still sees the last real save.
     */
    private void saveAndNotify() {
        boolean wasSaved = dataSaved;
        dataSaved = false;
        checkSMSPermissionBeforeSave();
        if (dataSaved) {
            BizNote.ShowAlert(this, "Response saved.");
        } else {
            dataSaved = wasSaved;
        }
    }

    /**
     * Allows user to modify the order of auto responders
     */
    private void moveDownClicked() {
        // Priorities run from 1 to maxIndex. With priority 3 and maxIndex 3, the new value 4 is
        // refused with an alert; with priority 2, the record is moved to priority 3 and the label
        // updates.
        int newIndex = replyGroup.getPriority() + 1;

        if (newIndex > maxIndex) {
            newIndex = maxIndex;
            indexLabel.setText(String.valueOf(newIndex));

            new BizNote(this).ShowAlert("This auto response is already the last!");

            return;
        }

        dataChanged = true;

        indexLabel.setText(String.valueOf(newIndex));
        replyGroup.resetPriority(newIndex);
    }
    /**
     * Mirror of moveDownClicked at the lower bound 1: priority 1 gives 0, which is refused with an
     * alert.
     */
    private void moveUpClicked() {
        int newIndex = replyGroup.getPriority() - 1;

        if (newIndex < 1) {
            newIndex = 1;
            indexLabel.setText(String.valueOf(newIndex));

            new BizNote(this).ShowAlert("This auto response is already the first!");

            return;
        }

        dataChanged = true;

        indexLabel.setText(String.valueOf(newIndex));
        replyGroup.resetPriority(newIndex);
    }

    @Override
    public void onBackPressed() {
        // Back runs the same unsaved-change checks as Close instead of finishing at once.
        checkToExit();
    }
    @Override
    public void serviceBound() {
        // Called each time the service binds. onResume binds again, so this can run several times
        // for one editor.
        afterBind();
    }
    private void afterBind() {
        // After a text editor returns, the model already holds the new text. Skipping the load
        // keeps loadMainResp, which always re-reads the database, from overwriting it. The flag is
        // consumed here.
        if (textEntry) {
            textEntry = false;
        } else {
            switch (respType) {
                case MAIN_RESP:
                    loadMainResp();
                    break;
                case CUSTOM_RESP:
                    loadCustomResp();
                    break;
                case STANDARD_RESP:
                    loadStandardResp();
                    break;
                case PHONE_RESP:
                    // Phone responders edit two things: the call-slot reply held in response and
                    // the AutoReply at indexId.
                    response = loadPhoneResp();
                    loadStandardResp();
                    break;
                case CATCH_ALL:       // catchAll sets its own reply
                    loadStandardResp();
                    break;
                case OPT_OUT:
                    loadOptOutSettings();
                    break;
            }
        }

        // The snapshot is taken once, on the first bind that has a record, so checkToExit compares
        // against the state at opening rather than the state after earlier rebinds.
        if (oldReplyGroup == null && replyGroup != null) {
            oldReplyGroup = replyGroup.clone();
        }

        // getUI rebuilds every listener and view value from the model on each bind.
        getUI();

        // This runs after getUI because keyTabClicked and keywordsBox need the looked-up views.
        if (showKeywords) {
            showKeywords = false;

            keyTabClicked();

            keywordsBox.requestFocus();
        }
    }
    @Override
    public void screenInitialized() {
        //Not implemented
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding on each resume is what triggers serviceBound, and with it afterBind.
        BindToService(CoreService.class);

    }
    @Override
    public void onStart() {
        super.onStart();

        // linkedGroup exists only after getUI has run, so this reapplies the dropdown layouts on
        // later starts.
        if (linkedGroup != null) {
            linkedGroup.SelectorLayout(R.layout.dropdown_button, android.R.id.text1, R.layout.dropdown_layout);
        }
    }
    @Override
    public void serviceUnBound() {
        //Not implemented
    }

    /**
     * Shown when a custom responder's reply is under 2 characters. Yes cancels with
     * RESULT_CANCELED; No stays in the editor.
     */
    private void askToCancel() {
        String keys = "Do you want to cancel editing this responder?";

        if (editType == ADD_RESP) {
            keys = "Do you want to cancel adding this responder?";
        }

        new BizNote(this).ShowDialog("Reply message should be at least 2 characters long. " + keys, "No response text!", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String button) {
                if (button.equals("Yes")) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }, "Yes", "No");
    }
    /**
     * For ADD_RESP, Yes cancels the new responder and No stays in the editor. For EDIT_RESP, Yes
     * opens the keyword tab and focuses the box, and No cancels with RESULT_CANCELED.
     */
    private void askToEditKeywords() {
        String keys = "Please enter at least one keyword to trigger this automatic reply.  Would you like to fix it now?";

        if (editType == ADD_RESP) {
            keys = "Keywords should have at least one word with at least 2 characters.  Do you want to cancel adding this responder?";
        }

        new BizNote(this).ShowDialog(keys, "Invalid keywords!", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String button) {
                if (button.equals("Yes")) {
                    if (editType == ADD_RESP) {
                        setResult(RESULT_CANCELED);

                        finish();
                    } else {
                        keyTabClicked();

                        keywordsBox.requestFocus();
                    }
                }

                if (button.equals("No") && editType != ADD_RESP) {
                    setResult(RESULT_CANCELED);

                    finish();
                }
            }
        }, "Yes", "No");
    }
    /**
     * Warns that the reply will be split into several texts. Its OK button calls exit(), which is
     * why saveResp skips its own exit() whenever this dialog is shown.
     */
    private void saveIsMultipleTexts(String length) {
        String message = "Any message over " + length + " characters will be split into multiple text messages.";

        new BizNote(this).ShowDialog(message, "Multiple Text Messages!", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String button) {
                if (button.equals("OK")) {
                    exit();
                }
            }
        }, "OK");
    }
    /**
     * Decides what Close or Back does, based on three states: nothing changed, changed but
     * unsaved, or saved. Each branch tests the trimmed keyword box against a 2-character minimum
     * before choosing a notice, a save prompt, save-and-exit, or exit.
     */
    private void checkToExit() {
        Log.i("dataChanged"+dataChanged,"dataSaved"+dataSaved);
        // Nothing changed: only custom responders are validated here. After that it returns
        // RESULT_CANCELED if never saved, or calls exit() with the result extras if saved.
        if (!dataChanged) {
            if (respType == RespType.CUSTOM_RESP) {
                if (responseBox.getText().toString().trim().length() < 2) {
                    askToCancel();

                    return;
                }

                if (keywordsBox.getText().toString().trim().length() < 2) {
                    if (respType == RespType.MAIN_RESP) {
                        showMainNoKeywords();
                    } else {
                        askToEditKeywords();
                    }

                    return;
                }
            }

            if (!dataSaved) {
                setResult(RESULT_CANCELED);

                finish();
            } else {
                exit();
            }
        } else if (!dataSaved) {
            // Changed but unsaved. The catch-all record skips the keyword check because
            // setupCatchAll hides its keyword tab.
            if (keywordsBox.getText().toString().trim().length() < 2 && !isCatchAll()) {
                if (respType == RespType.MAIN_RESP) {
                    // Once the no-keyword notice has been dismissed for good, the save happens
                    // without asking.
                    if (!prefs.GetBoolean(MAIN_NO_KEYS)) {
                        showMainNoKeywords();
                    } else {
                        performSaveAndExit();
                    }
                } else if (respType == RespType.CUSTOM_RESP) {
                    askToFixKeywordsOrExit();
                } else {
                    askToSaveBeforeExit();
                }
            } else {
                // The opt-in responder first shows the keyword notice until it is dismissed for
                // good. After that, and for all other types, equals against the oldReplyGroup
                // snapshot decides between a save prompt and a plain exit.
                if (respType == RespType.MAIN_RESP && mainType == MainType.NEW_RESP) {
                    if (prefs.GetBoolean(MAIN_KEYS) == false) {
                        showMainKeywords(true);
                    } else if (replyGroup != null && !replyGroup.equals(oldReplyGroup)) {
                        askToSaveBeforeExit();
                    } else {
                        exit();
                    }
                }else if(replyGroup!=null&&!replyGroup.equals(oldReplyGroup)){
                    askToSaveBeforeExit();
                } else {
                    exit();
                }
            }
        } else {

            // Saved: short keywords still lead to a notice or a fix prompt for main and custom
            // responders, while every other type simply exits.
            if (keywordsBox.getText().toString().trim().length() < 2) {
                if (respType == RespType.MAIN_RESP) {
                    if (!prefs.GetBoolean(MAIN_NO_KEYS)) {
                        showMainNoKeywords();
                    } else {
                        performSaveAndExit();
                    }
                } else if (respType == RespType.CUSTOM_RESP) {
                    askToFixKeywordsDataChanged();
                } else {
                    exit();
                }

                return;
            }

            if (respType == RespType.MAIN_RESP) {
                Log.i(respType+"dataChanged1"+dataChanged,"dataSaved"+dataSaved);

                // The keyword notice is skipped for RESP_ONCE and RESP_TWICE, and showMainKeywords
                // only shows anything for NEW_RESP.
                if (!prefs.GetBoolean(MAIN_KEYS) && mainType != MainType.RESP_TWICE && mainType != MainType.RESP_ONCE) {
                    showMainKeywords(false);
                    return;
                }
            }
            Log.i("END","END");
            exit();
        }
    }
    /**
     * True only for the catch-all record whose name equals the catchAllTitle string. Other
     * CATCH_ALL records use the single response box and the normal keyword check.
     */
    private boolean isCatchAll() {
        return (respType == RespType.CATCH_ALL && replyGroup.getName().equals(getString(R.string.catchAllTitle)));
    }
    /**
     * Same wording and buttons as askToEditKeywords, used from the saved branch of checkToExit.
     */
    private void askToFixKeywordsDataChanged() {
        String keys = "Please enter at least one keyword to trigger this automatic reply.  Would you like to fix it now?";

        if (editType == ADD_RESP) {
            keys = "Keywords should have at least one word with at least 2 characters.  Do you want to cancel adding this responder?";
        }

        new BizNote(this).ShowDialog(keys, "Invalid keywords!", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String button) {
                if (button.equals("Yes")) {
                    if (editType == ADD_RESP) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        keyTabClicked();
                        keywordsBox.requestFocus();
                    }
                }
                if (button.equals("No") && editType != ADD_RESP) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }, "Yes", "No");
    }
    /**
     * Fix opens the keyword tab. Any other button, here Exit, saves and exits even though the
     * keywords are missing.
     */
    private void askToFixKeywordsOrExit() {
        new BizNote(this).ShowDialog("Please enter at least one keyword to trigger this automatic reply.  Would you like to fix the problem now or save and exit? ",
                "Are you sure?", new BizNote.NoteButtonListener() {
                    @Override
                    public void buttonClicked(String button) {
                        if (button.equals("Fix")) {
                            keyTabClicked();
                            keywordsBox.requestFocus();
                        } else {
                            performSaveAndExit();
                        }
                    }
                }, "Fix", "Exit");
    }
    /**
     * Either answer unticks activate and marks the record inactive, and Yes also opens the keyword
     * tab. The reply stays inactive until it is ticked again.
     */
    private void askToFixKeywords() {
        new BizNote(this).ShowDialog("This message is missing it's keywords.  Would you like to fix it now? ",
                "Missing Keywords!", new BizNote.NoteButtonListener() {
                    @Override
                    public void buttonClicked(String button) {
                        if (button.equals("Yes")) {
                            keyTabClicked();
                            activateReply.setChecked(false);
                            replyGroup.setActive(false);

                            keywordsBox.requestFocus();
                        } else {
                            activateReply.setChecked(false);
                            replyGroup.setActive(false);
                        }
                    }
                }, "Yes", "No");
    }
    /**
     * Works like askToFixKeywords but for the reply text: either answer deactivates, and Yes opens
     * the response tab.
     */
    private void askToFixMessage() {
        new BizNote(this).ShowDialog("This message is missing the reply message.  Would you like to fix it now? ",
                "Missing Reply Message!", new BizNote.NoteButtonListener() {
                    @Override
                    public void buttonClicked(String button) {
                        if (button.equals("Yes")) {
                            respTabClicked();
                            activateReply.setChecked(false);
                            replyGroup.setActive(false);

                            responseBox.requestFocus();
                        } else {
                            activateReply.setChecked(false);
                            replyGroup.setActive(false);
                        }
                    }
                }, "Yes", "No");
    }
    /**
     * Save repeats saveClicked's duplicate check. On duplicates it reopens this dialog and shows a
     * toast; otherwise it saves and exits. With no custom list loaded, it calls the
     * permission-gated save directly. Just exit discards the changes with RESULT_CANCELED.
     */
    private void askToSaveBeforeExit() {

        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle("Are you sure?");
        builder.setMessage("It looks like you may have changed some data. Would you like to save before exiting?");
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                //Duplicate keywords validation
                ArrayList<AutoReply> groups = CustomResponderFrag.allcustomResponders;

                if (groups != null && groups.size() > 0) {
                    String withCommas = null;
                    if (isOptOut()) {
                        withCommas = Util.toString(optOutSettings.getKeywords());
                    } else {
                        withCommas = Util.toString(replyGroup.getKeywords());
                    }

                    Util.keywordAlreadyExists(groups, withCommas);

                    if (groupIndex != -1 && groupIndex < groups.size()) {
                        groups.remove(groupIndex);
                    }

                    HashSet<String> duplicates = Util.findDuplicates(withCommas);

                    if (duplicates.size() > 0 && duplicates != null) {
                        askToSaveBeforeExit();
                        Toast.makeText(getApplicationContext(), "Duplicate keywords found!", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // safe to continue
                        performSaveAndExit();
                    }
                }else{
                    checkSMSPermissionBeforeSave();
                }
            }
        });
        builder.setNegativeButton("Just exit", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        builder.show();
    }
    /**
     * Shown only for the opt-in responder while it has not been dismissed; in every other case the
     * call does nothing. askSave decides whether Okay first compares against the snapshot or exits
     * straight away.
     */
    private void showMainKeywords(final boolean askSave) {
        if (mainType == MainType.NEW_RESP && !prefs.GetBoolean(MAIN_KEYS, false)) {
            BizDialog.Builder builder = new BizDialog.Builder(this);
            builder.setTitle("A Quick note");
            builder.setMessage("If keywords are set, responders won't trigger for people texting in, until they first opt-in using these keywords");

            final CheckBox check = new CheckBox(this);
            check.setText("Don't show this again");
            builder.setContentView(check);

            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (check.isChecked()) {
                        prefs.StoreBoolean(MAIN_KEYS, true);
                    }
                    if (askSave) {
                        if (!replyGroup.equals(oldReplyGroup)) {
                            askToSaveBeforeExit();
                        } else {
                            exit();
                        }
                    } else {
                        exit();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Opt-in responders get the opt-in explanation, and other main types get the always-trigger
     * one. Okay stores the dismissal if the box is ticked, then saves and exits.
     */
    private void showMainNoKeywords() {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle("A Quick note");

        String message = "If no keywords are set, then anyone who texts in while the app is running is treated as an opt-in, if they are not already in any groups.";

        if (mainType != MainType.NEW_RESP) {
            message = "If no keywords are set, then this responder will still trigger regardless of keywords.";
        }

        builder.setMessage(message);

        final CheckBox check = new CheckBox(this);
        check.setText("Don't show this again");
        builder.setContentView(check);

        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (check.isChecked()) {
                    prefs.StoreBoolean(MAIN_NO_KEYS, true);
                }

                performSaveAndExit();
            }
        });

        builder.show();
    }
    /**
     * Returns RESULT_OK with the current ids, types and checkbox states. respType is stored as a
     * Serializable enum, so a reader gets it back with getSerializableExtra.
     */
    private void exit() {
        Intent intent = new Intent();

        if (newIndex != -1) {
            intent.putExtra(RESP_NEW_INDEX, newIndex);
        }
        intent.putExtra(RESP_INDEX, indexId);
        intent.putExtra(RESP_FILE, SAVE_FILE);
        intent.putExtra(RESP_EDIT_TYPE, editType);
        intent.putExtra(RESP_TYPE, respType);
        intent.putExtra(RESP_ACTIVE, activateReply.isChecked());
        intent.putExtra(RESP_FORCE_SYNC, false);
        intent.putExtra(treat_all_texts_as_opt_ins_ACTIVE, treat_all_texts_as_opt_ins.isChecked());

        setResult(RESULT_OK, intent);
        finish();
    }


    private void performSaveAndExit() {
        // saveResp() exits on its own once the save completes.
        checkSMSPermissionBeforeSave();
    }
    /**
     * With activate ticked, the permission at PERMISSIONS[1] must be granted before saving; if it
     * is not, it is requested, and a grant restarts the whole path from saveClicked. With activate
     * clear, it saves without any check.
     */
    public void checkSMSPermissionBeforeSave() {
        if (activateReply.isChecked()) {
            if (permissionHelperMethods.checkPermission(this, permissionHelperMethods.PERMISSIONS[1])) {
            saveResp();
            } else {
                // request code 1000 is handled in onRequestPermissionsResult
                permissionHelperMethods.requestPermission(this, permissionHelperMethods.PERMISSIONS[1], 1000);
            }
        } else {
            saveResp();
            activateReply.setChecked(false);
        }
    }
    /**
     * Writes the edited model and returns the result. Length is measured after
     * Util.stripReplyMessage: over 150 characters for a reply named Menu, or over 160 otherwise,
     * shows the split warning, whose OK button exits. The type switch then runs that type's own
     * save and sync.
     */
    private void saveResp() {
        String message;
        if (isOptOut()) {
            message = optOutSettings.getMessage();
            Log.e("insert if", message + "");
        } else {
            message = replyGroup.getMessage();
            Log.e("insert else", message + "");
        }

        int stripLengthMax = 0;
        message = Util.stripReplyMessage(message);
        // Example: a 170-character Menu reply sets the limit to 150 and shows the warning. A
        // 155-character Menu reply falls to the else branch, writes the record and exits below.
        if (!isOptOut() && replyGroup.getName().equals("Menu") && message.length() > 150) {
            stripLengthMax = 150;
            saveIsMultipleTexts("150 in the menu");
        } else {
            if (message.length() > 160) {
                stripLengthMax = 160;
                saveIsMultipleTexts(String.valueOf(stripLengthMax));
            }

            if (isOptOut()) {
                optOutSettings.update(mService.getMainDb());
            } else {
                replyGroup.update(mService.getMainDb());
            }
        }


        switch (respType) {
            case MAIN_RESP:
                saveMainResp();
                break;
            case CUSTOM_RESP:
                // Custom responders need at least 2 characters in both the reply and the keywords.
                // Failing either shows an alert and returns before exit() and before dataSaved is
                // set.
                if (responseBox.getText().toString().trim().length() < 2) {
                    BizNote.ShowAlert(this, "Please enter a reply message at least 2 characters long before saving.");
                    return;
                }
                if (keywordsBox.getText().toString().trim().length() < 2) {
                    BizNote.ShowAlert(this, "Please enter a keyword message at least 2 characters long before saving.");
                    return;
                }
                saveCustomResp();
                break;
            case STANDARD_RESP:
                saveStandardResp();
                break;
            case PHONE_RESP:
                savePhoneResp();
                break;
            case CATCH_ALL:
                // rebuild the joined catch-all message from the text boxes
                if (isCatchAll()) {
                    // Index 0 matches no box, so all three parts are read from the views.
                    setCatchAllReply("", 0);
                }
                saveCatchAllResp();
                break;
            case OPT_OUT:
                saveOptOutSettings();
                break;
        }


        // when the multiple texts dialog is shown, it exits on its own
        if (stripLengthMax == 0) {
            exit();
        }

        // Reached only when the switch completes, and saveAndNotify reads it as success.
        dataSaved = true;

    }

    private void saveOptOutSettings() {
        optOutSettings.update(mService.getMainDb());
    }

    /**
     * Help functions
     */

    private void closeClicked() {
        checkToExit();
    }
    private void categoryHelpClicked() {
        showHelpDialog("Category", Html.fromHtml(getString(R.string.categoryHelpText)));
    }
    /**
     * The two overloads take plain text or HTML-formatted text from Html.fromHtml; both show a
     * dialog whose single OK button just closes it.
     */
    private void showHelpDialog(String title, String message) {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);

        builder.show();
    }
    private void showHelpDialog(String title, Spanned message) {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);

        builder.show();
    }
    private void blockPatternHelpClicked() {
        showHelpDialog("Block Patterns", Html.fromHtml(getString(R.string.responseBlockPatternsHelpText)));
    }
    private void blockKeywordsHelpClicked() {
        showHelpDialog("Block Keywords", Html.fromHtml(getString(R.string.responseBlockKeywordsHelpText)));
    }
    private void responseHelpClicked() {
        showHelpDialog("Response", getString(R.string.responseResponseHelpText));
    }
    private void integrationHelpClicked() {
        showHelpDialog("Integrate Support", Html.fromHtml(getString(R.string.integrationHelpText)));
    }
    private void responseHelp2Clicked() {
        showHelpDialog("Response 2", getString(R.string.responseResponseHelpText2));
    }
    private void editTitleHelpClicked() {
        showHelpDialog("Edit Title", getString(R.string.editTitleHelpText));
    }
    private void responseHelp3Clicked() {
        showHelpDialog("Response 3", getString(R.string.responseResponseHelpText3));
    }


    private boolean isStandard() {
        return (respType == RespType.STANDARD_RESP);
    }
    /**
     * The opt-in responder is the main responder of type NEW_RESP.
     */
    private boolean isOptIn() {

        return (respType == RespType.MAIN_RESP && mainType == MainType.NEW_RESP);
    }
    /**
     * Opt-out and non-standard records get the general keyword help; AutoReply.STANDARD records
     * get the custom-keyword help.
     */
    private void keywordHelpClicked() {
        if (isOptOut() || replyGroup.getType() != AutoReply.STANDARD) {
            showHelpDialog("Keywords", getString(R.string.responseKeywordHelpText));
        } else {
            showHelpDialog("Custom Keywords", getString(R.string.standardKeywordHelp));
        }
    }
    private void indexHelpClicked() {
        showHelpDialog("Response Priority Index", getString(R.string.responseIndexHelpText));
    }


    /**
     * Linear search that returns the index of the first equal name, or -1. match must not be null.
     */
    private static int getGroupIndex(String match, ArrayList<String> names) {
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);

            if (match.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Handles only request code 1000. A grant reruns the whole saveClicked path, including the
     * duplicate check; a refusal or an empty result unticks activate instead of saving.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            //permission granted -> true -> no permission -> false
            boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (result) {
                saveClicked();
            } else {
                activateReply.setChecked(false);
            }
        }
    }

    /**
     * Looks up and wires every view from the loaded model. Because it runs on each bind, every run
     * replaces all listeners and rewrites the view text from the model.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)

    private void getUI() {
        indexContainer = (LinearLayout) findViewById(R.id.indexContainer);

        respCont = (LinearLayout) findViewById(R.id.respResponseTabContainer);
        keyCont = (LinearLayout) findViewById(R.id.respKeywordsTabContainer);
        advCont = (LinearLayout) findViewById(R.id.respAdvancedTabContainer);
        treat_all_texts_as_opt_ins = (CheckBox) findViewById(R.id.allTextOptInCheck);

        respTab = (Button) findViewById(R.id.respResponseTab);
        respTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                respTabClicked();
            }
        });
        keyTab = (Button) findViewById(R.id.respKeywordsTab);
        keyTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                keyTabClicked();
            }
        });
        advTab = (Button) findViewById(R.id.respAdvancedTab);
        advTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                advTabClicked();
            }
        });

        activateReply = (CheckBox) findViewById(R.id.respActivateReply);
        // Opt-out messages are always active, so the box is ticked and disabled and the keyword
        // label is renamed.
        if (isOptOut()) {
            activateReply.setChecked(true);
            activateReply.setEnabled(false);

            ((TextView)findViewById(R.id.keywordsLabel)).setText("Add Custom Opt-Out Keywords");
        } else {
            // On the first pass the listener is not attached yet, so showing the stored state does
            // not mark data as changed.
            activateReply.setChecked(replyGroup.isActive());
        }

        activateReply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // When the box is ticked and Util.canText refuses, ViewUtil.showNoSMSDialog warns
                // the user, but the box stays ticked. The state is copied into the record, and
                // checkIfCanBecomeActive may then untick it.
                if (!isOptOut()) {
                    dataChanged = true;

                    //Check for text permission
                    if (activateReply.isChecked()) {
                        if (!Util.canText(mService, new Prefs(ReplyEditor.this), ReplyEditor.this)) {
                            ViewUtil.showNoSMSDialog(mService, ReplyEditor.this);
                        }
                    }


                    replyGroup.setActive(activateReply.isChecked());

                    // Check whether it can be active
                    if (activateReply.isChecked()) {
                        checkIfCanBecomeActive();
                    }


                }
            }
        });

        if (!isOptOut()) {
            String name = replyGroup.getName();
            Log.i("reply", "loadStandard" + replyGroup);

            // A "New Contacts" record with match length 0 is set to 64 before the slider reads it,
            // so the slider shows 64 / 8 = 8.
            if ("New Contacts".equalsIgnoreCase(name)) {
                if (replyGroup.getMatchLength() == 0) {
                    replyGroup.setMatchLength(64);
                }
            }

            // The title is set only when the name is non-empty, with a separate prefix for phone
            // responders.
            if (!Util.isEmpty(name)) {
                if (respType != RespType.PHONE_RESP) {
                    setTitle("Auto Reply: " + name);
                } else {
                    setTitle("Phone Auto Reply: " + name);
                }
            }
        } else {
            ((TextView) findViewById(R.id.replyTitle)).setText("Opt-Out Message");

            // The second response box shows the confirmation message. It is not focusable, and a
            // tap opens a fixed list of choices instead of the text editor.
            responseCount2 = (TextView) findViewById(R.id.respCount2);
            responseBox2 = (TextView) findViewById(R.id.respResponseTextBox2);
            responseBox2.setFocusable(false);
            responseBox2.setText(optOutSettings.getConfirmMessage());

            ((TextView) findViewById(R.id.secondRespTitle)).setText("Opt-Out Confirmation Message");
            findViewById(R.id.responseContainer2).setVisibility(View.VISIBLE);
            findViewById(R.id.respContLine2).setVisibility(View.VISIBLE);

            responseBox2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOptOutConfirmationMessageChoices();
                }
            });

            responseHelp2 = (Button) findViewById(R.id.respResponseHelp2);
            responseHelp2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    responseHelp2Clicked();
                }
            });

            ViewUtil.hideView(findViewById(R.id.blockPatternsLine));    // only show block pattern for auto response
            ViewUtil.hideView(findViewById(R.id.blockPatternsContainer));    // only show block pattern for auto response
            ViewUtil.hideView(findViewById(R.id.linkedGroupContainer));
        }

        // Only custom responders show the priority index and the move buttons. Other types hide
        // the title, callback, integration and index sections.
        if (respType == RespType.CUSTOM_RESP) {
            indexLabel = (TextView) findViewById(R.id.respIndexLabel);
            indexLabel.setText(String.valueOf(replyGroup.getPriority()));

            if(willSetStatus != null) {
                activateReply.setChecked(willSetStatus);
                willSetStatus = null;
            }

            indexHelp = (Button) findViewById(R.id.respIndexHelp);
            indexHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    indexHelpClicked();
                }
            });
            moveUp = (Button) findViewById(R.id.respMoveUp);
            moveUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moveUpClicked();
                }
            });
            moveDown = (Button) findViewById(R.id.respMoveDown);
            moveDown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    moveDownClicked();
                }
            });

            ViewUtil.showView(indexContainer);
        } else {
            ViewUtil.hideView(findViewById(R.id.edit_titleContainer));
            ViewUtil.hideView(findViewById(R.id.callbackContainer));
            ViewUtil.hideView(findViewById(R.id.integrationContainer));
            ViewUtil.hideView(indexContainer);
        }

        // Phone responders replace the keyword area with call-type boxes, and the tab label
        // changes to match.
        if (respType == RespType.PHONE_RESP) {
            keyTab.setText("Call Type");
            findViewById(R.id.keywordsInnerContainer).setVisibility(View.GONE);
            findViewById(R.id.callTypeContainer).setVisibility(View.VISIBLE);

            allCalls = (CheckBox) findViewById(R.id.allcallsCheck);
            // All calls and missed calls exclude each other. Ticking one unticks the other, whose
            // listener then only marks the change.
            allCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    dataChanged = true;
                    if (allCalls.isChecked()) {
                        missedCalls.setChecked(false);
                    }
                }
            });

            missedCalls = (CheckBox) findViewById(R.id.missedCallsCheck);
            missedCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    dataChanged = true;
                    if (missedCalls.isChecked()) {
                        allCalls.setChecked(false);
                    }
                }
            });
        }
        // Keywords are shown comma-joined via Util.toString and stored as a list via Util.toList.
        keywordsBox = (TextView) findViewById(R.id.respKeywordsTextBox);

        if (isOptOut()) {
            keywordsBox.setText(Util.toString(optOutSettings.getKeywords()));
        } else if (replyGroup != null) {
            keywordsBox.setText(Util.toString(replyGroup.getKeywords()));
        }
        keywordsBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While "Treat all text as opt-ins" is ticked, the keyword editor does not open.
                CheckBox optInCheckBox = (CheckBox) findViewById(R.id.allTextOptInCheck);
                if (optInCheckBox.isChecked()) {
                    BizNote.ShowAlert(v.getContext(), "Please uncheck 'Treat all text as opt-ins' to be able to set keyword.");
                } else

                    openTextEditor(Util.toString(isOptOut() ? optOutSettings.getKeywords() : replyGroup.getKeywords()), null, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            keywordsBox.setText(result);
                            // The stored keywords are lowercased, but the box shows the text as
                            // typed until the next rebind rebuilds it from the model.
                            String lc = result.toLowerCase();
                            dataChanged = true;

                            if (isOptOut()) {
                                optOutSettings.setKeywords(Util.toList(lc));
                            } else {
                                replyGroup.setKeywords(Util.toList(lc));
                            }
                            dataSaved = false;
                            textEntry = true;
                        }
                    }, false);
            }
        });

        // Opt-out editors show a fixed title. For other editors, an edited title goes through
        // Util.stripName (null becomes empty) and is written to the database at once rather than
        // at save time.
        editTitleLabel = (TextView) findViewById(R.id.editTitleTextBox);
        if (!isOptOut()) {
            editTitleLabel.setText(replyGroup.getName());
            editTitleLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openTextEditor(editTitleLabel.getText().toString(), null, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            if (result == null) {
                                result = "";
                            } else {
                                result = Util.stripName(result);
                            }

                            editTitleLabel.setText(result);
                            replyGroup.setName(result);
                            replyGroup.update(mService.getMainDb());
                        }
                    }, false);
                }
            });
            } else {
            editTitleLabel.setText("Opt Outs");
        }


        editTitleHelp = (Button) findViewById(R.id.edit_titleHelp);
        editTitleHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editTitleHelpClicked();
            }
            });
        //===== Help for opt out is unnecessary =====
        if (isOptOut()) {
            ViewUtil.hideView(editTitleHelp);
        }

        keywordsHelp = (Button) findViewById(R.id.respKeywordsHelp);
        keywordsHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                keywordHelpClicked();
            }
        });

        responseCount = (TextView) findViewById(R.id.respCount);
        responseBox = (TextView) findViewById(R.id.respResponseTextBox);

        if (!isOptOut()) {
            responseBox.setText(replyGroup.getMessage());
            } else {
            responseBox.setText(optOutSettings.getMessage());
        }
        // For opt-out, the reply is picked from a fixed list. The catch-all record uses the
        // catch-all editor for box 1, and other records use the plain editor. Each callback stores
        // either the joined catch-all message or the plain message.
        responseBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOptOut()) {
                    showOptOutMessageChoices();
                } else if (!isCatchAll()) {
                    openTextEditor(responseBox.getText().toString(), null, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            responseBox.setText(result);
                            dataChanged = true;
                            dataSaved = false;
                            textEntry = true;

                            Log.i("rb1" + result, "rb1");

                            if (isCatchAll()) {
                                setCatchAllReply(result, 1);
                            } else {
                                replyGroup.setMessage(result);
                            }
                        }
                    }, true);
                } else {
                    openTextEditorForCatchAll(responseBox.getText().toString(), null, false, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            responseBox.setText(result);
                            dataChanged = true;
                            dataSaved = false;
                            textEntry = true;

                            Log.i("rb1" + result, "rb1");

                            if (isCatchAll()) {
                                setCatchAllReply(result, 1);
                            } else {
                                replyGroup.setMessage(result);
                            }
                        }
                    }, true);
                }
            }
        });

        // Counter 1 starts from the loaded text; setupCatchAll rewrites it and fills counters 2
        // and 3.
        setRespCount(responseBox.getText().length(), 1);

        responseHelp = (Button) findViewById(R.id.respResponseHelp);
        responseHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                responseHelpClicked();
            }
        });

        // Block keywords are stored as typed, without the lowercasing applied to trigger keywords.
        blockKywdsBox = (TextView) findViewById(R.id.respBlockKeysTextBox);
        if (!isOptOut()) {
            blockKywdsBox.setText(Util.toString(replyGroup.getBlockKeywords()));
        }
        blockKywdsBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTextEditor(Util.toString(replyGroup.getBlockKeywords()), null, new OnTextReturned() {

                    @Override
                    public void onTextReturned(String result) {
                        blockKywdsBox.setText(result);
                        dataChanged = true;
                        dataSaved = false;
                        replyGroup.setBlockKeywords(Util.toList(result));
                        textEntry = true;
                        }
                }, false);
                }
        });

        blockKywdsHelp = (Button) findViewById(R.id.respBlockKeysHelp);
        blockKywdsHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                blockKeywordsHelpClicked();
            }
        });

        //===== If Opt out, block keywords are not needed =====
        if (isOptOut()) {
            ViewUtil.hideView(findViewById(R.id.outerBlockKeywordsContainer));
        }

        blockPatternBox = (TextView) findViewById(R.id.respBlockPatternTextBox);


        // The dropdown lists every contact group plus UNSET_GROUP. The selection is set before
        // onInitialize, and UnsetManual follows. Opt-out skips the list, and its container was
        // hidden above.
        linkedGroup = new DropDown(this, R.id.respGroupSelector);
        if (!isOptOut()) {
            groupNames = GroupUtil.getInstance().getAllContactGroupNames(this, mService.getMainDb());
            groupNames.add(UNSET_GROUP);
            linkedGroup.Elements(groupNames);
            ContactGroup linked = replyGroup.getLinkedGroup(mService.getMainDb());
            linkedGroup.SelectorLayout(R.layout.dropdown_button, android.R.id.text1, R.layout.dropdown_layout);
            if (linked != null) {
                linkedGroup.setSelection(linked.getName());
            } else { //set to unset group
                linkedGroup.setSelection(UNSET_GROUP);
            }

            linkedGroup.onInitialize();
            linkedGroup.UnsetManual();
        }
        linkedGroup.setDropDownListener(new DropDown.DropDownItemSelectedListener() {

            @Override
            public void itemSelected(Object item, int index) {
                linkedGroupSelected(item.toString());
            }
        });


        // Both editor callbacks have the same body. The number input type picks the keyboard, and
        // saveClicked copies the box text again when it has 10 or more characters.
        forwardAddress = (TextView) findViewById(R.id.respForwardAddress);
        if (!isOptOut()) {
            forwardAddress.setText(replyGroup.getForwardAddress());
            } else {
            forwardAddress.setText(optOutSettings.getForwardAddress());
        }
        forwardAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOptOut()) {
                    openTextEditor(optOutSettings.getForwardAddress(), InputType.TYPE_CLASS_NUMBER, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            dataChanged = true;
                            dataSaved = false;
                            if (isOptOut()) {
                                optOutSettings.setForwardAddress(result);
                            } else {
                                replyGroup.setForwardAddress(result);
                            }
                            forwardAddress.setText(result);
                            textEntry = true;
                            }
                    }, false);
                } else {
                    openTextEditor(replyGroup.getForwardAddress(), InputType.TYPE_CLASS_NUMBER, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            dataChanged = true;
                            dataSaved = false;
                            if (isOptOut()) {
                                optOutSettings.setForwardAddress(result);
                            } else {
                                replyGroup.setForwardAddress(result);
                            }
                            forwardAddress.setText(result);
                            textEntry = true;
                        }
                    }, false);
                }
            }
        });
        forwardHelp = (Button) findViewById(R.id.respForwardHelp);
        forwardHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forwardHelpClicked();
            }
        });
        // On the first pass the initial state is set before the listener is attached, so loading
        // does not run the 10-character check.
        activateForward = (CheckBox) findViewById(R.id.respActivateForward);
        if (isOptOut()) {
            activateForward.setChecked(optOutSettings.isForwarding());
        } else {
            activateForward.setChecked(replyGroup.isForwarding());
            blockPatternBox.setText(Util.toString(replyGroup.getBlockPatterns()));    // Only for auto response
        }
        activateForward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                forwardCheckClicked();
            }
        });


        // Block patterns follow the same edit flow as block keywords and are stored as a list from
        // Util.toList.
        blockPatternBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTextEditor(Util.toString(replyGroup.getBlockPatterns()), null, new OnTextReturned() {

                    @Override
                    public void onTextReturned(String result) {
                        blockPatternBox.setText(result);
                        dataChanged = true;
                        dataSaved = false;

                        replyGroup.setBlockPatterns(Util.toList(result));

                        textEntry = true;
                        }
                }, false);
                }
        });


        blockPatternHelp = (Button) findViewById(R.id.respBlockPatternHelp);
        blockPatternHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                blockPatternHelpClicked();
            }
        });


        save = (Button) findViewById(R.id.respSave);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                saveClicked();
            }
        });

        close = (Button) findViewById(R.id.respClose);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeClicked();
            }
        });
        // Slider scale: opt-out sensitivity is used directly, with a maximum of 100. For replies
        // the match length is divided by 8, and a length of 1 maps to 0: length 64 shows 8, and
        // length 20 shows 2.
        accuracySlider = (SeekBar) findViewById(R.id.accuracySlider);

        int progress = 0;
        if (isOptOut()) {
            progress = optOutSettings.getSensitivity();
            accuracySlider.setMax(100);
        } else {
            progress = replyGroup.getMatchLength();
            progress = progress == 1 ? 0 : progress / 8;
        }

        // On the first pass this is set before the listener is added, so the starting position
        // does not rewrite the match length.
        accuracySlider.setProgress(progress);
        accuracySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar layout, int progress, boolean fromUser) {
                if (isOptOut()) {
                    optOutSettings.setSensitivity(progress);
                } else {
                    // Converts back to a match length: progress 8 gives 64, and progress 0 gives
                    // 0, raised to the minimum of 1 to match the 1-to-0 mapping above. A stored
                    // length of 20 becomes 16 once the slider moves.
                    progress *= 8;

                    progress = Math.max(1, progress);

                    if (progress != replyGroup.getMatchLength()) {
                        dataChanged = true;
                        replyGroup.setMatchLength(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                //Not implemented
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                //Not implemented
            }
        });
        accuracyHelp = (Button) findViewById(R.id.respAccuracyHelp);
        accuracyHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                accuracyHelpClicked();
            }
        });


        // Same test as isCatchAll(). It must run after responseBox and responseCount are looked
        // up, because setupCatchAll fills them.
        if (respType == RespType.CATCH_ALL && replyGroup.getName().equals(getString(R.string.catchAllTitle))) {
            setupCatchAll();
        }

        //===== Callback class settings only apply to custom responders =====
        if (respType == RespType.CUSTOM_RESP) {
            //===== Setup outgoing text view =====
            final TextView callbackOutgoingText = (TextView) findViewById(R.id.callbackOutgoingTextBox);

            // The outgoing and incoming URLs are edited through the text editor and stored on the
            // record exactly as returned.
            callbackOutgoingText.setText(replyGroup.getOutgoingURL());
            callbackOutgoingText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openTextEditor(replyGroup.getOutgoingURL(), null, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            callbackOutgoingText.setText(result);
                            dataChanged = true;
                            dataSaved = false;

                            replyGroup.setOutgoingURL(result);

                            textEntry = true;
                        }
                    }, false);
                }
            });

            //===== Setup incoming text view =====
            final TextView callbackIncomingText = (TextView) findViewById(R.id.callbackIncomingTextBox);

            callbackIncomingText.setText(replyGroup.getIncomingURL());
            callbackIncomingText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openTextEditor(replyGroup.getIncomingURL(), null, new OnTextReturned() {

                        @Override
                        public void onTextReturned(String result) {
                            callbackIncomingText.setText(result);
                            dataChanged = true;
                            dataSaved = false;

                            replyGroup.setIncomingURL(result);

                            textEntry = true;
                        }
                    }, false);
                }
            });

            //===== Setup outgoing switches =====
            final Switch callbackOutSwitch = (Switch) findViewById(R.id.callback_out_switch);
            // The switch shows the opposite of the record's Get flag: switch on means
            // isOutgoingGet() is false. Turning it off also clears the outgoing JSON box and flag.
            callbackOutSwitch.setChecked(!replyGroup.isOutgoingGet());

            callbackOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dataChanged = true;
                    replyGroup.setOutgoingGet(!callbackOutSwitch.isChecked());

                    if (!isChecked) {
                        ((CheckBox) findViewById(R.id.chkOutCallbackJSON)).setChecked(false);
                        replyGroup.setOutgoingJSON(false);
                    }
                }
            });

            //===== Setup incoming switches =====
            final Switch callbackInSwitch = (Switch) findViewById(R.id.callback_in_switch);
            // Same inverted mapping for incoming. Turning it off clears the incoming JSON box and
            // flag.
            callbackInSwitch.setChecked(!replyGroup.isIncomingGet());

            callbackInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dataChanged = true;
                    replyGroup.setIncomingGet(!callbackInSwitch.isChecked());

                    if (!isChecked) {
                        ((CheckBox) findViewById(R.id.chkInCallbackJSON)).setChecked(false);
                        replyGroup.setIncomingJSON(false);
                    }
                }
            });

            //===== Setup incoming message JSON checkbox =====
            final CheckBox chkInCallbackJSON = (CheckBox) findViewById(R.id.chkInCallbackJSON);
            // JSON needs its switch on. Ticking the box while the switch is off first stores true,
            // then unticks the box, whose second callback stores false.
            chkInCallbackJSON.setChecked(replyGroup.isIncomingJSON());

            chkInCallbackJSON.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dataChanged = true;
                    replyGroup.setIncomingJSON(chkInCallbackJSON.isChecked());

                    if (isChecked && !callbackInSwitch.isChecked()) {
                        chkInCallbackJSON.setChecked(false);
                    }
                }
            });

            //===== Setup outgoing message JSON checkbox =====
            final CheckBox chkOutCallbackJSON = (CheckBox) findViewById(R.id.chkOutCallbackJSON);
            chkOutCallbackJSON.setChecked(replyGroup.isOutgoingJSON());

            chkOutCallbackJSON.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dataChanged = true;
                    replyGroup.setOutgoingJSON(chkOutCallbackJSON.isChecked());

                    if (isChecked && !callbackOutSwitch.isChecked()) {
                        chkOutCallbackJSON.setChecked(false);
                    }
                }
            });

            //===== Setup callback checkbox =====
            final CheckBox respActivateCallback = (CheckBox) findViewById(R.id.respActivateCallback);
            // The callback box maps straight onto the record's message callback flag.
            respActivateCallback.setChecked(replyGroup.isMessageCallback());

            respActivateCallback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dataChanged = true;
                    replyGroup.setMessageCallback(respActivateCallback.isChecked());
                }
            });

            Button callbackHelp = (Button) findViewById(R.id.callbackHelp);
            callbackHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callbackHelpClicked();
                }
            });

            //===== Setup dropdown selector =====
            DropDown selector = new DropDown(this, R.id.integrationSelector);
            // Lists every integration name. The saved type is preselected only when its name is
            // non-empty.
            selector.Elements(IntegrationType.getAllNames());

            selector.SelectorLayout(R.layout.dropdown_button, android.R.id.text1, R.layout.dropdown_layout);

            if (IntegrationType.getIntegrationName(replyGroup.getIntegrationType()).length() > 0) {
                selector.setSelection(IntegrationType.getIntegrationName(replyGroup.getIntegrationType()));
            }
            selector.onInitialize();
            selector.UnsetManual();
            selector.setDropDownListener(new DropDown.DropDownItemSelectedListener() {

                @Override
                public void itemSelected(Object item, int index) {
                    // Choosing the integration type that needs a configured URL shows a warning
                    // when that preference is empty, but the choice is stored either way.
                    if (IntegrationType.ZENDESK == IntegrationType.getIntegration(item.toString())) {
                        String url = prefs.GetString(getResources().getString(R.string.key_zendesk_url), "");

                        if (url.length() == 0) {
                            BizNote.ShowAlert(ReplyEditor.this, "You haven't configured for Zendesk integration." +
                                    "Please go to Settings -> Advanced -> Integration to fix it.");
                        }
                    }

                    dataChanged = true;
                    replyGroup.setIntegrationType(IntegrationType.getIntegration(item.toString()).getId());
                }
            });

            Button integrationHelp = (Button) findViewById(R.id.integrationHelp);
            integrationHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    integrationHelpClicked();
                }
            });
        }

        // Only the "New Contacts" record offers "Treat all texts as opt-ins". The listener greys
        // out the keyword box when ticked, and the initial state comes from isEmptyKeywords. It is
        // set after the listener is attached so the background matches, and saveMainResp clears
        // the keywords while the box is ticked.
        if (!isOptOut() && replyGroup.getId() == DBConst.NEW_CONTACTS_REPLY_ID) {
            //show "Treat all texts as opt-ins" checkbox
            CheckBox allTextOptInCheck = (CheckBox) findViewById(R.id.allTextOptInCheck);
            allTextOptInCheck.setVisibility(View.VISIBLE);
            allTextOptInCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    if (isChecked) {
                        keywordsBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_frame_background_disabled));
                    } else {
                        keywordsBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_frame_background));
                    }
                }
            });

            allTextOptInCheck.setChecked(replyGroup.isEmptyKeywords());

        }
     }

    private void callbackHelpClicked() {
        showHelpDialog("Message callback", Html.fromHtml(getString(R.string.callbackHelpText)));
    }

    /**
     * Preselects the entry equal to the current confirmation message: the last match if several
     * match, or index 1 when none do. Picking an entry updates the settings and the second box at
     * once.
     */
    private void showOptOutConfirmationMessageChoices() {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle("Select Confirmation Opt-out message");

        final String[] optOutMsgs = getResources().getStringArray(R.array.optOutConfirmMessages);
        String msg = optOutSettings.getConfirmMessage();
        int choice = 1;

        for (int i = 0; i < optOutMsgs.length; i++) {
            if (optOutMsgs[i].equals(msg)) {
                choice = i;
            }
        }

        builder.setSingleChoiceItems(optOutMsgs, choice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                optOutSettings.setConfirmMessage(optOutMsgs[which]);
                responseBox2.setText(optOutSettings.getConfirmMessage());
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    /**
     * Same selection rule for the opt-out message: last match, else index 1. The choice goes to
     * the settings and to the first box.
     */
    private void showOptOutMessageChoices() {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle("Select Opt-out message");

        final String[] optOutMsgs = getResources().getStringArray(R.array.optOutMessages);
        String msg = optOutSettings.getMessage();
        int choice = 1;

        for (int i = 0; i < optOutMsgs.length; i++) {
            if (msg.equals(optOutMsgs[i])) {
                choice = i;
            }
        }

        builder.setSingleChoiceItems(optOutMsgs, choice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                optOutSettings.setMessage(optOutMsgs[which]);
                responseBox.setText(optOutSettings.getMessage());
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }


    /**
     * Catch All functions
     */
    private ArrayList<String> catchMsgs;

    /**
     * Turns the catch-all record into three reply boxes. It hides the keyword tab and the accuracy
     * section, splits the stored message on -=(**)=- into catchMsgs, and pads the list to three
     * entries.
     */
    private void setupCatchAll() {
        ViewUtil.hideView(keyTab);

        respTabClicked();

        findViewById(R.id.accuracyContainer).setVisibility(View.GONE);    // No accuracy needed for catch all
        findViewById(R.id.accuracyLine).setVisibility(View.GONE);

        String catchAllReply = replyGroup.getMessage();

        catchMsgs = new ArrayList<String>();

        if (isCatchAll()) {
            if (catchAllReply.contains("-=(**)=-")) {
                // String.split drops trailing empty strings, so "a-=(**)=-b-=(**)=-" gives
                // ["a","b"], which the loop below pads to three. A leading separator keeps an
                // empty first entry.
                String[] msgs = catchAllReply.split("\\-\\=\\(\\*\\*\\)\\=\\-");

                for (String msg : msgs) {
                    if (!Util.isEmpty(msg)) {
                        catchMsgs.add(msg);
                    } else {
                        catchMsgs.add("");
                    }
                }

                if (catchMsgs.size() < 3) {
                    int math = 3 - catchMsgs.size();

                    for (int i = 0; i < math; i++) {
                        catchMsgs.add("");
                    }
                }
            } else if (!Util.isEmpty(catchAllReply)) {
                catchMsgs.add(catchAllReply);
                catchMsgs.add("");
                catchMsgs.add("");
            } else {
                catchMsgs.add("");
                catchMsgs.add("");
                catchMsgs.add("");
            }
        } else {
            catchMsgs.add(catchAllReply);
        }

        // one
        responseBox.setText(catchMsgs.get(0));

        // two
        responseCount2 = (TextView) findViewById(R.id.respCount2);
        responseBox2 = (TextView) findViewById(R.id.respResponseTextBox2);
        responseBox2.setFocusable(false);

        // three
        responseCount3 = (TextView) findViewById(R.id.respCount3);
        responseBox3 = (TextView) findViewById(R.id.respResponseTextBox3);
        responseBox3.setFocusable(false);


        // set response count
        responseCount.setText(String.valueOf(catchMsgs.get(0).length()));
        // Only box 1's count is coloured: blue up to 160 characters, red above that.
        if (catchMsgs.get(0).length() <= 160) {
            responseCount.setTextColor(getResources().getColor(R.color.belvivan_blue));
        } else {
            responseCount.setTextColor(getResources().getColor(R.color.red));
        }

        responseCount2.setText(String.valueOf(catchMsgs.get(1).length()));
        responseCount3.setText(String.valueOf(catchMsgs.get(2).length()));

        // enable response 2
        findViewById(R.id.responseContainer2).setVisibility(View.VISIBLE);
        findViewById(R.id.respContLine2).setVisibility(View.VISIBLE);

        if (catchMsgs.size() > 1) {
            responseBox2.setText(catchMsgs.get(1));
        }

        responseBox2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // catchMsgs is filled at setup and not updated by later edits, so this reads the
                // third message as loaded. Box 2 passes true for needsAsk only when that message
                // is empty, and box 3 always passes true.
                boolean needsAsk = Util.isEmpty(catchMsgs.get(2));

                openTextEditorForCatchAll(responseBox2.getText().toString(), null, needsAsk, new OnTextReturned() {

                    @Override
                    public void onTextReturned(String result) {
                        responseBox2.setText(result);
                        dataChanged = true;
                        dataSaved = false;
                        textEntry = true;

                        setCatchAllReply(result, 2);
                    }
                }, true);
            }
        });

        responseHelp2 = (Button) findViewById(R.id.respResponseHelp2);


        // enable response 3
        findViewById(R.id.responseContainer3).setVisibility(View.VISIBLE);
        findViewById(R.id.respContLine3).setVisibility(View.VISIBLE);

        if (catchMsgs.size() > 2) {
            responseBox3.setText(catchMsgs.get(2));
        }

        responseBox3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTextEditorForCatchAll(responseBox3.getText().toString(), null, true, new OnTextReturned() {

                    @Override
                    public void onTextReturned(String result) {
                        responseBox3.setText(result);
                        dataChanged = true;
                        dataSaved = false;
                        textEntry = true;

                        setCatchAllReply(result, 3);
                    }
                }, true);
            }
        });

        responseHelp3 = (Button) findViewById(R.id.respResponseHelp3);
    }
    /**
     * Rebuilds the stored message as box1, separator, box2, separator, box3. The box numbered
     * textBox is replaced by result, and the other boxes are trimmed. Example: textBox 2, result
     * "Hi", box 1 "Hello " and an empty box 3 give "Hello-=(**)=-Hi-=(**)=-". A null box 2 or 3
     * adds nothing.
     */
    protected void setCatchAllReply(String result, int textBox) {
        StringBuilder sb = new StringBuilder();

        if (textBox == 1) {
            sb.append(result);
        } else {
            sb.append(responseBox.getText().toString().trim());
        }

        sb.append("-=(**)=-");

        if (textBox == 2) {
            sb.append(result);
        } else if (responseBox2 != null) {
            sb.append(responseBox2.getText().toString().trim());
        }

        sb.append("-=(**)=-");

        if (textBox == 3) {
            sb.append(result);
        } else if (responseBox3 != null) {
            sb.append(responseBox3.getText().toString().trim());
        }

        replyGroup.setMessage(sb.toString());
    }
    @Override
    public int MenuId() { return 0; }


    /**
     * Private members
     */
    private MainType mainType;
    /**
     * Contact group names shown in the linked-group dropdown, with UNSET_GROUP appended.
     */
    private ArrayList<String> groupNames;
    /**
     * Clone taken in afterBind. checkToExit and showMainKeywords compare against it with equals to
     * detect edits.
     */
    private AutoReply oldReplyGroup = null;
    /**
     * Set by every text-editor callback and consumed by afterBind to skip the next load.
     */
    private boolean textEntry;

    private boolean isOptOut() {
        return respType == RespType.OPT_OUT;
    }

    @Override
    public void onSyncFromWebFinished() {
    }
    @Override
    public void onAlarm(int id, String action) {
        //Not implemented
    }
    @Override
    public void receivedMsgFromBTService(String msg) {
    }

    /**
     * End of Private members
     */

}
