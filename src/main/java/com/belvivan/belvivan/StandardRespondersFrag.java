/*
 * Shows the standard auto replies as a list of rows, each with an on/off check box, an edit button
 * and a help button, plus a separate new-contacts reply with its own check box. $define inflates
 * the layout and wires the fixed buttons. It then loads replies from the service database through
 * resetResponses and draws rows with buildUI; onResume reloads the list, and doSearch reloads,
 * filters and redraws it. Row listeners hold a position into responsesS rather than the reply
 * itself, so they act on whatever reply sits at that position when they fire. Edits go through
 * ReplyEditor, whose result updates the matching check box.
 */
package com.belvivan.belvivan;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.helper.PermissionHelperMethods;

import java.util.ArrayList;

public class StandardRespondersFrag extends BaseResponderFrag
{
    /**
     * Request codes for ReplyEditor results: REQ_CODE for a standard row, NEW_REQ_CODE for the
     * new-contacts reply and OPT_OUT_CODE for opt-out; onActivityResult acts on the first two
     * only.
     */
    private final static int REQ_CODE = 66;
    private final static int NEW_REQ_CODE = 44;
    private final static int OPT_OUT_CODE = 99;

    private ArrayList<AutoReply> responsesS = new ArrayList<>();
    private ReplyUtil replyUtil = ReplyUtil.getInstance();
    /**
     * Titles, descriptions and respHelp are parallel resource arrays: the same index picks a row's
     * title, description and help text.
     */
    private static String[] responseTitles;
    private static String[] descriptions;
    private LinearLayout container;
    private Button newEdit;
    private Button optOutEdit;
    private Button newHelp;
    private Button optOutHelp;
    private String[] respHelp;
    private CheckBox newActivate;
    /**
     * The reply with id DBConst.NEW_CONTACTS_REPLY_ID, shown through newActivate rather than as a
     * list row.
     */
    private AutoReply newContacts;
    private CoreService mService;
    private PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();


    @Override
    public void $define()
    {
        setContentView(R.layout.standard_replies);

        if (mService != null)
        {
            responsesS.addAll(replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.STANDARD));
        }

        responseTitles = this.getResources().getStringArray(R.array.standard_titles);
        descriptions = this.getResources().getStringArray(R.array.standard_descriptions);
        container = (LinearLayout) findViewById(R.id.suggestedContainer);
        respHelp = this.getResources().getStringArray(R.array.standardHelpText);

        newEdit = (Button) findViewById(R.id.newContactEdit);
        newEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), ReplyEditor.class);
                // Opens the editor on the new-contacts reply by its id; the result comes back
                // under NEW_REQ_CODE.
                intent.putExtra("ResponseType", ReplyEditor.MainType.NEW_RESP.ordinal());
                intent.putExtra("MainResponderType", ReplyEditor.MainType.NEW_RESP.ordinal());
                intent.putExtra("ResponseIndex", DBConst.NEW_CONTACTS_REPLY_ID);
                startActivityForResult(intent, NEW_REQ_CODE);
            }
        });

        optOutEdit = (Button) findViewById(R.id.optOutEdit);
        optOutEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), ReplyEditor.class);
                // Only the opt-out type is passed, with no reply id.
                intent.putExtra("ResponseType", ReplyEditor.RespType.OPT_OUT.ordinal());
                startActivityForResult(intent, OPT_OUT_CODE);
            }
        });

        newHelp = (Button) findViewById(R.id.newContactHelp);
        newHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new BizNote(getActivity()).ShowDialog(getString(R.string.NewContactHelpText), "New Contacts Help", null, new String[] {"OK"});
            }
        });

        newContacts = replyUtil.getAutoReply(mService.getMainDb(), DBConst.NEW_CONTACTS_REPLY_ID);
        newActivate = (CheckBox) findViewById(R.id.newContactCheck);
        newActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                boolean check = newActivate.isChecked();
                // Without PERMISSIONS[1] the box is turned back off and the permission requested,
                // and nothing is saved.
                if (permissionHelperMethods.checkPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1])) {
                    // A reply with an empty message cannot be activated. The alert appears only
                    // when turning on, and the uncheck re-enters this listener with false, which
                    // takes the same early return.
                    if (Util.isEmpty(newContacts.getMessage()))
                    {
                        if (check)
                            BizNote.ShowAlert(getActivity(), "Auto reply has no message set, reply NOT active!");
                        newActivate.setChecked(false);
                        return;
                    }

                    // Saves the new state, then reports it for web sync under the name "All
                    // Contacts".
                    newContacts.setActive(check);
                    newContacts.update(mService.getMainDb());

                    sendWebSyncActive("All Contacts", check);
                }
                else
                {
                    newActivate.setChecked(false);
                    permissionHelperMethods.requestPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1], 0);
                }
            }
        });

        // resetResponses loads the list and newContacts before buildUI reads both.
        resetResponses();
        buildUI();
    }

    /**
     * Replaces responsesS with a fresh list from the database and reloads newContacts. When no
     * standard replies come back, the service is asked to check them; the list is not read again
     * afterwards, so an empty list draws no rows.
     */
    private void resetResponses()
    {
        if (responsesS != null && responsesS.size() > 0)
        {
            responsesS.clear();
        }
        responsesS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.STANDARD);
        newContacts = replyUtil.getAutoReply(mService.getMainDb(), DBConst.NEW_CONTACTS_REPLY_ID);
        checkIfResponsesEmpty();
    }

    private void checkIfResponsesEmpty()
    {
        if (responsesS.size() < 1)
        {
            mService.checkStandardResps();
        }
    }

    /**
     * Both branches reload the full list. A non-empty input is then passed with the list to
     * refineResponders, and the rows are rebuilt, so only titles whose reply is still in the list
     * get a row.
     */
    public void doSearch(String input)
    {
        if (input != null && input.length() > 0)
        {
            responsesS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.STANDARD);
            refineResponders(responsesS, input);
        }
        else
        {
            responsesS = replyUtil.getAutoReplies(mService.getMainDb(), AutoReply.STANDARD);
        }

        buildUI();
    }

    /**
     * Hides the activity's pageFrameLayout when attached, syncs the new-contacts box and redraws
     * every row.
     */
    private void buildUI()
    {
        Activity activity = getActivity();
        if(activity != null)
        {
            activity.findViewById(R.id.pageFrameLayout).setVisibility(View.GONE);
        }

        // If this changes the box, its listener runs with the same permission and empty-message
        // checks as a user tap.
        newActivate.setChecked(newContacts.isActive());

        // Old rows are removed first, since setResponse only appends.
        container.removeAllViews();

        // The row count follows the titles array. setResponse skips titles with no matching reply
        // in the loaded list.
        int count = responseTitles.length;

        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                setResponse(i);
            }
        }
    }

    /**
     * Title, description and help text are taken by position. The reply itself is found by an
     * exact name match against the title. A reply named "catch all", in any case,
     * gets no row.
     */
    private void setResponse(int index)
    {
        if (responsesS == null)
            return;

        if (responsesS.size() < 1)
            return;

        // Example: if the title at index 2 matches the reply at list position 0, pos is 0. The
        // edit and activate listeners get 0, while the help listener gets 2.
        int pos = getResponseIndex(responsesS, responseTitles[index]);
        if (pos < 0)
            return;

        if(responsesS.get(pos).getName().equalsIgnoreCase("catch all"))
            return;

        View row = inflateLayout(R.layout.standard_responder_layout);
        // The reply id is the tag that getLayoutIndex matches after an edit.
        row.setTag(responsesS.get(pos).getId());
        TextView title = row.findViewById(R.id.title);
        title.setText(responseTitles[index]);

        TextView description = row.findViewById(R.id.description);
        description.setText(descriptions[index]);

        row.findViewById(R.id.edit).setOnClickListener(new StandardRespondersFrag.EditListener(pos));
        row.findViewById(R.id.help).setOnClickListener(new StandardRespondersFrag.HelpListener(index));

        CheckBox check = row.findViewById(R.id.activate);
        check.setChecked(responsesS.get(pos).isActive());
        // The listener is attached after setChecked, so the initial state is not saved or synced.
        check.setOnCheckedChangeListener(new StandardRespondersFrag.ActivateListener(pos));

        container.addView(row);
    }

    /**
     * Must be called before $define and onResume, which read the database through mService.
     */
    public void setService(CoreService coreService)
    {
        mService = coreService;
    }

    /**
     * Returns the first reply whose name equals the title exactly, case included, or -1. When
     * several replies share a name, only the first can get a row.
     */
    private static int getResponseIndex(ArrayList<AutoReply> responses, String title)
    {
        int i = 0;
        for (int c = responses.size(); i < c; i++)
        {
            String res = responses.get(i).getName();
            if (res.equals(title))
                return i;
        }
        return -1;
    }

    /**
     * Opens ReplyEditor for the reply at the stored list position and passes its database id, so
     * the result can be matched back to a row by tag.
     */
    private class EditListener implements View.OnClickListener
    {
        private final int index;

        public EditListener(int index)
        { this.index = index; }

        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(getActivity(), ReplyEditor.class);
            intent.putExtra("ResponseType", ReplyEditor.RespType.STANDARD_RESP.ordinal());
            intent.putExtra("ResponseIndex", responsesS.get(index).getId());
            startActivityForResult(intent, REQ_CODE);
        }
    }

    @Override
    public void screenInitialized()
    {

    }

    /**
     * Saves a row's on/off state. manualCheck marks an uncheck made by code, so the nested
     * callback it causes clears the flag instead of saving.
     */
    private class ActivateListener implements CompoundButton.OnCheckedChangeListener
    {
        private final int index;
        private boolean manualCheck;

        public ActivateListener(int index)
        { this.index = index; }

        @Override
        public void onCheckedChanged(CompoundButton radioButton, boolean checked)
        {
            if (permissionHelperMethods.checkPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1]))
            {
                // Turning on needs SMS. The box is reverted with manualCheck set, and the nested
                // callback with false only clears the flag.
                if (checked && !hasSMS())
                {
                    ViewUtil.showNoSMSDialog(mService, getActivity());
                    manualCheck = true;
                    radioButton.setChecked(false);
                    return;
                }

                if (checked)
                {
                    String original = responsesS.get(index).getMessage();
                    // A message that still holds replace keywords cannot go active. The box is
                    // reverted, and the nested callback clears manualCheck before control returns
                    // here. Execution then falls through with checked false, so the reply is saved
                    // and synced as inactive.
                    int resultIndex = Util.checkForReplaceKeywords(original);
                    if(resultIndex != -1)
                    {
                        manualCheck = true;
                        radioButton.setChecked(false);
                        showNeedsConfigurationDialog(original, resultIndex);
                        checked = false;
                    }
                }

                if (!manualCheck)
                {
                    responsesS.get(index).setActive(checked);
                    responsesS.get(index).update(mService.getMainDb());

                    sendWebSyncActive(responsesS.get(index).getName(), checked);
                }
                else
                {
                    manualCheck = false;
                }
            }
            else
            {
                // Without the permission the box is turned off and the permission requested;
                // nothing is saved.
                radioButton.setChecked(false);
                permissionHelperMethods.requestPermission(getActivity(), permissionHelperMethods.PERMISSIONS[1], 0);
            }
        }
    }

    /**
     * Uses the title index, not the list position, so its text comes from the parallel resource
     * arrays. The dialog is titled with the description string.
     */
    private class HelpListener implements View.OnClickListener
    {
        private final int index;

        public HelpListener(int index)
        { this.index = index; }

        @Override
        public void onClick(View view)
        {
            // The help text is parsed as HTML for display.
            Spanned html = Html.fromHtml(respHelp[index]);
            showHelpDialog(descriptions[index], html);
        }
    }

    private void showHelpDialog(String title, Spanned message)
    {
        BizDialog.Builder builder = new BizDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Reloads the list without rebuilding rows, then hands it to checkResponsesForKeywordsNew with
     * the parent form.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resetResponses();
        checkResponsesForKeywordsNew(mService, getParentBTForm(), responsesS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // forceSync defaults to true when the editor did not set the extra.
            forceSync = intent.getBooleanExtra("ResponseForceSync", true);
            if (requestCode == REQ_CODE) {
                // Finds the edited row by the id tag set in setResponse; with no matching row
                // nothing changes. The active flag defaults to the box's current state, and
                // setting it runs ActivateListener with its checks.
                long responseId = intent.getLongExtra("ResponseIndex", -1);
                int layoutIndex = getLayoutIndex(responseId);
                if (layoutIndex >= 0) {
                    View view = container.getChildAt(layoutIndex);
                    CheckBox check = view.findViewById(R.id.activate);
                    boolean active = intent.getBooleanExtra("ResponseActive", check.isChecked());
                    check = view.findViewById(R.id.activate);
                    check.setChecked(active);
                }
            }
            if (requestCode == NEW_REQ_CODE) {
                // Same as for a row, but the new-contacts box is set, which runs its own listener.
                boolean active = intent.getBooleanExtra("ResponseActive", newActivate.isChecked());
                newActivate.setChecked(active);
            }
        }
    }

    private boolean hasSMS()
    {
        // The cast requires the hosting activity to be a Responders; any other host throws
        // ClassCastException.
        return ((Responders) this.getActivity()).hasSMS();
    }

    /**
     * Reloads both the list and the new-contacts reply, and unlike onResume it also redraws the
     * rows.
     */
    public void refreshAfterImport()
    {
        resetResponses();
        buildUI();
    }

    /**
     * Returns the container position of the row for the reply with this id, or -1 when none.
     */
    private int getLayoutIndex(long id)
    {
        int i = 0;
        for (int c = container.getChildCount(); i < c; i++)
        {
            Object tag = container.getChildAt(i).getTag();
            // The Number check skips rows with no tag or a tag of another type; ids are compared
            // as long values.
            if (tag instanceof Number && ((Number) tag).longValue() == id)
            {
                return i;
            }
        }

        return -1;
    }
}
