/*
 * Drives a screen for composing one text message and sending it as a one-time blast to a chosen
 * contact group, optionally narrowed to an area code. $define only builds views and reads intent
 * extras. The real state load waits until the service binds, when getDebugAndCheckState fetches
 * saved templates, the send interval and any blast already running. Group choices are rebuilt into
 * the parallel lists groups and groupList, both indexed by selected. Starting a blast configures
 * the service in a fixed order and shows the static BlastDialog, which broadcasts received between
 * onStart and onStop keep updated with counts and elapsed and remaining times.
 */
package com.belvivan.belvivan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.Counts;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.DropDown;

import java.util.ArrayList;

/**
 * Relies on inherited mService, boundService, density, post and binding calls. The screen keeps
 * one template list in savedMessages and mirrors it to the service after every edit.
 */
public class SendMessages extends BaseForm {

    private static final int ONE_HOUR = 60 * 60 * 1000;
    /**
     * Preference key set after the default templates are inserted, so they are added only on the
     * first bind.
     */
    private static final String DEF_TMP_ADDED = "DefaultTemplatesAdded";
    /**
     * Preference key under which onStop stores the selected group index.
     */
    private static final String GROUP_SELECTED = "SelectedGroupToMessage";
    /**
     * Preference key recording that the user accepted the fast-rate warning; $define loads it into
     * displayedWarning.
     */
    private static final String DISP_WARN = "DisplayedSMSLimitWarning";
    /**
     * Preference key set once the intro notes dialog has been shown.
     */
    private static final String NOTES_SHOWN = "InfoNotesShown";
    /**
     * Intent extra naming a group to preselect; once the service binds, it is matched by substring
     * against the labelled group list.
     */
    public static final String SEND_TO = "GroupToSendTo";
    /**
     * Static so the static update helpers and the limit-end callback can reach the dialog;
     * getDebugAndCheckState replaces it on a bind while a blast runs.
     */
    public static BlastDialog blastDialog;
    private Button clear;
    private Button send;
    private Button attach;
    private Button newTemplate;
    private Button resumeBlast;
    private ImageButton areaCodeHelp;
    private EditText body;
    private SeekBar send_rate_seekbar;
    private FrameLayout dropContainer;
    // tabs
    private Button tabAdvanced;
    private Button tabInbox;
    private Button tabTmplt;
    private ScrollView scroll;
    private DropDown groupSelector;
    private EditText areaCodeBox;
    private TextView sendRate;
    private Button faster;
    private Button slower;
    private LinearLayout inboxTabContainer;
    private LinearLayout tmpltTabContainer;
    private LinearLayout advancedTabContainer;
    private LinearLayout tmpltContainer;
    private Prefs prefs;
    /**
     * Template texts; row x in the template tab edits and deletes entry x, so the rows must be
     * rebuilt after any removal.
     */
    private ArrayList<String> savedMessages;
    /**
     * Display labels, one per entry of groups in the same order, formatted as the name followed by
     * the count in parentheses, e.g. Second Response (12).
     */
    private ArrayList<String> groupList;
    /**
     * Null until CustomerUpdate first runs; sendClicked refuses to send while it is null.
     */
    private ArrayList<Group> groups;
    /**
     * Index into both groups and groupList; setSelector clamps it into range after each rebuild.
     */
    private int selected = 0;
    /**
     * Index into SBTConstants.SEND_RATES, whose entries are the intervals in milliseconds between
     * sends.
     */
    private int curRate = 6;
    /**
     * When true, the template tab rebuilds its rows the next time it is shown.
     */
    private boolean firstLoad = true;
    private boolean byAreaCode;
    /**
     * Set just before a programmatic setSelection so that the next selection callback is consumed
     * instead of running groupSelected.
     */
    private boolean manualSelect;
    private String areaCode;
    /**
     * Text shared from another app; it is applied to the body once on bind and then nulled.
     */
    private String sharedText;
    /**
     * True after the user resumes an old blast, which lets sendClicked skip the clear-or-continue
     * prompt; cleared when a finished broadcast dismisses a showing dialog.
     */
    private boolean resuming = false;
    private String sendToGroup;
    private boolean displayedWarning;
    private OneTimeReceiver onetimeUpdates;
    private IntentFilter onetimeFilter;
    private boolean inbox = true;

    @Override
    protected void $define() {
        // Only views and preferences are set up here; anything that needs the service is deferred
        // to serviceBound.
        setContentView(R.layout.messaging);

        prefs = new Prefs(this);
        displayedWarning = prefs.GetBoolean(DISP_WARN);
        getUI();

        setSeekbar();

        setTitle("Send Messages");

        // Hands the base form a callback that closes the blast dialog when the one-time limit
        // ends; the null and showing checks make it a no-op when no dialog is up.
        setOneTimeLimitEnd(new Runnable() {
            @Override
            public void run() {
                if (blastDialog != null) {
                    if (blastDialog.isShowing()) {
                        blastDialog.dismiss();
                    }
                }
            }
        });

        // check for shared text and/or a group to send to
        Intent intent = getIntent();
        // Extras are only stored here, because the body and group list are filled after the
        // service binds.
        if (intent.hasExtra("OtherAppShareText")) {
            sharedText = intent.getStringExtra("OtherAppShareText");
        }
        if (intent.hasExtra(SEND_TO)) {
            sendToGroup = intent.getStringExtra(SEND_TO);
        }

    }

    private void setSeekbar() {
        // The slider position is an index into SEND_RATES, so the maximum is the last index; e.g.
        // with 10 rates the slider runs from 0 to 9.
        send_rate_seekbar.setMax(SBTConstants.SEND_RATES.length - 1);
        send_rate_seekbar.setProgress(curRate);
    }

    private void attachClicked() {
        // Opens the system picker for any openable content, under request code 42.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 42);
    }

    /**
     * Restores the last blast's text and group so the user can send it again. Groups are rebuilt
     * first because getGroupIndex searches the fresh labels; the first label containing the stored
     * group name is selected, or index 0 if none does. Setting resuming makes the next send reuse
     * the old one-time data without asking.
     */
    private void resumeBlastClicked() {
        ViewUtil.hideView(resumeBlast);
        body.setText(mService.OneTimeText());
        CustomerUpdate(mService.GetCounts());
        selected = getGroupIndex(mService.getOneTimeGroups());
        groupSelector.setSelection(groupList.get(selected));
        resuming = true;
    }

    private void areaCodeHelpClicked() {

        new BizNote(this).ShowDialog(getString(R.string.areaCodeHelpText), "Narrow by Area Code", null, new String[]{"Okay"});
    }

    /**
     * Builds the add-template dialog, prefilled with init when it reopens after a rejected entry.
     * A trimmed text shorter than 3 characters shows an alert and reopens the dialog with that
     * text, so the input is kept. Otherwise the text is appended, saved to the service and the
     * rows are rebuilt.
     */
    private void newTemplateClicked(String init) {
        final BizDialog.Builder builder = new BizDialog.Builder(SendMessages.this);
        builder.setTitle("New Template Message");
        final FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundResource(R.drawable.edittext_frame_background);
        final EditText msg = new EditText(this);
        msg.setTextColor(getResources().getColorStateList(R.color.edit_text_colors));

        msg.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        msg.setSingleLine(false);
        msg.setLayoutParams(params);
        msg.setHint("Enter your message up to 160 characters.");
        if(init!=null) {
            msg.setText(init);
        }
        frame.addView(msg);
        builder.setContentView(frame);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String m = msg.getText().toString().trim();
                if (m.length() < 3) {
                    BizNote.ShowAlert(SendMessages.this, "Message must be at least 3 characters!!");
                    // Posted so that the reopened dialog is created after this click handler has
                    // returned.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            newTemplateClicked(m);
                        }
                    });
                } else {
                    savedMessages.add(m);
                    mService.setSvdMsgs(savedMessages);
                    fillTemplateArea();
                }
            }

        });

        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    private void clearClicked() {
        // Resets the screen to its unselected state: an empty body, a placeholder dropdown entry
        // and the container click that loads groups on the next tap, the same setup getUI makes.
        body.setText("");

        ArrayList<String> arr = new ArrayList<String>();
        arr.add("Press to select group");
        groupSelector.Elements(arr);
        // The dropdown ignores taps until the container handler below loads the real groups and
        // enables it.
        groupSelector.getView().setClickable(false);
        dropContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkService();
                CustomerUpdate(mService.GetCounts());
                groupSelector.getView().setClickable(true);
                dropContainer.setOnClickListener(null);
                groupSelector.PerformClick();
            }
        });

        // Offers resuming only while the service still holds unprocessed one-time data.
        if (mService.hasOldOneTimeData())
            ViewUtil.showView(resumeBlast);
    }

    /**
     * Validates the input, saves the message as a template if it is new, then either asks about
     * leftover one-time data or asks for confirmation before starting. Example: a body of two
     * spaces trims to empty and fails the 3-character rule.
     */
    private void sendClicked() {
        final String msg = body.getText().toString().trim();
        if (msg.length() < 3) {
            BizNote.ShowAlert(this, "Please enter a message at least 3 characters long.");
        } else if (groups == null) {
            BizNote.ShowAlert(this, "Please select a group to send to.");
        } else {
            if (!savedMessages.contains(msg)) {
                savedMessages.add(msg);
                mService.setSvdMsgs(savedMessages);
                // Forces the template tab to rebuild so the new entry shows.
                firstLoad = true;
            }

            // Old data with no resume in progress must be cleared or continued first; a resumed
            // blast goes straight to confirmation.
            if (mService.hasOldOneTimeData() && !resuming) {
                askToClearOneTimeData();
            } else {
                new BizNote(this).ShowDialog("Are you sure you want to start sending messages now?", "Are you sure?", new BizNote.NoteButtonListener() {
                    @Override
                    public void buttonClicked(String result) {
                        if (result.equals("Yes")) {
                            startBlast(msg);

                        }
                    }
                }, new String[]{"Yes", "No"});
            }
        }
    }

    /**
     * Shows the progress dialog, then configures the service in order: start time, message text,
     * countdown reset, target group name and area code. SetOneTimeList and InitiateBlast are
     * called only after every input is stored.
     */
    private void startBlast(String msg) {
        blastDialog = new BlastDialog(SendMessages.this);
        blastDialog.show();
        // updateOneTimeTimes subtracts this from the current time to show the elapsed time.
        SBTConstants.ONE_TIME_START_TIME = System.currentTimeMillis();
        String group = getCheckedGroups();
        mService.OneTimeText(msg);
        mService.resetCountDown();
        mService.setOneTimeGroups(group);
        mService.setOneTimeAreaCode(areaCode);
        mService.SetOneTimeList();
        mService.InitiateBlast(this);
        mService.getOneTimeTotalCount();
        mService.updateNotificationText("One Time Blast running.");
    }

    private void askToClearOneTimeData() {
        // Any result other than the two button labels does nothing and leaves the old data in
        // place.
        new BizNote(this).ShowDialog("There is data in the one time database " +
                        "waiting to be processed. Would you like to clear this " +
                        "old data now, or continue processing the last one time blast?",
                "Clear One Time Data?", new BizNote.NoteButtonListener() {

                    @Override
                    public void buttonClicked(String result) {
                        if (result.equals("Continue")) {

                            // only continue blast if there is data
                            String oldMessage = mService.OneTimeText();

                            // A stored blast with no text is not continued; the old list is
                            // dropped instead.
                            if (oldMessage != null && oldMessage.length() > 0) {
                                body.setText(oldMessage);
                                startBlast(oldMessage);
                            } else {
                                mService.clearOneTimeList();
                                new BizNote(SendMessages.this).ShowDialog(
                                        "There was a problem when the last blast was saved. " +
                                                "Old data has been cleared.", "One Time Error", null,
                                        new String[]{"OK"});
                            }
                        } else if (result.equals("Clear Old")) {
                            // Ensures mService is set before use, taking it from boundService if
                            // it is null.
                            checkService();
                            mService.clearOneTimeList();
                            // The current body becomes the stored text, and startBlast reads it
                            // back from the service.
                            mService.OneTimeText(body.getText().toString());
                            startBlast(mService.OneTimeText());
                        }
                    }

                }, new String[]{"Continue", "Clear Old"});
    }

    /**
     * Returns the index of the first label that contains name as a substring, or 0 when none does;
     * e.g. Third Response matches Third Response (4). Because matching is by substring, the
     * earliest label containing the name wins.
     */
    private int getGroupIndex(String name) {
        int size = groupList.size();
        int index = 0;
        for (int x = 0; x < size; x++) {
            if (groupList.get(x).contains(name)) {
                index = x;
                break;
            }
        }

        return index;
    }

    /**
     * Maps the selected entry to the group name sent to the service; the All Contacts entry is
     * sent as New Contacts.
     */
    private String getCheckedGroups() {
        Group g = groups.get(selected);
        String gName = g.name;
        if (gName.equals("All Contacts")) {
            gName = "New Contacts";
        }
        return gName;
    }

    private void templateTabClicked() {

        // Template rows are built only on first display or after firstLoad is set again; later
        // displays reuse the existing rows.
        if (firstLoad) {
            fillTemplateArea();
            scroll.scrollTo(0, 0);
            firstLoad = false;
        }

        // Each tab method shows one container and hides the other two, painting the chosen tab as
        // selected with black text and the others as unselected with white text.
        ViewUtil.hideView(inboxTabContainer);
        ViewUtil.hideView(advancedTabContainer);
        ViewUtil.showView(tmpltTabContainer);
        tabTmplt.setBackgroundResource(R.drawable.selectedtab);
        tabTmplt.setTextColor(Color.BLACK);
        tabInbox.setBackgroundResource(R.drawable.notselectedtab);
        tabInbox.setTextColor(Color.WHITE);
        tabAdvanced.setBackgroundResource(R.drawable.notselectedtab);
        tabAdvanced.setTextColor(Color.WHITE);

    }

    private void speedTabClicked() {
        ViewUtil.hideView(inboxTabContainer);
        ViewUtil.hideView(tmpltTabContainer);
        ViewUtil.showView(advancedTabContainer);
        tabAdvanced.setBackgroundResource(R.drawable.selectedtab);
        tabAdvanced.setTextColor(Color.BLACK);
        tabInbox.setBackgroundResource(R.drawable.notselectedtab);
        tabInbox.setTextColor(Color.WHITE);
        tabTmplt.setBackgroundResource(R.drawable.notselectedtab);
        tabTmplt.setTextColor(Color.WHITE);
    }

    private void msgTabClicked() {
        // Refreshes the groups and their counts before showing the message tab; ReUseListener also
        // comes through here.
        CustomerUpdate(mService.GetCounts());

        ViewUtil.hideView(tmpltTabContainer);
        ViewUtil.hideView(advancedTabContainer);
        ViewUtil.showView(inboxTabContainer);
        tabInbox.setBackgroundResource(R.drawable.selectedtab);
        tabInbox.setTextColor(Color.BLACK);
        tabAdvanced.setBackgroundResource(R.drawable.notselectedtab);
        tabAdvanced.setTextColor(Color.WHITE);
        tabTmplt.setBackgroundResource(R.drawable.notselectedtab);
        tabTmplt.setTextColor(Color.WHITE);
    }

    private void groupSelected() {
        // Hides the resume button once a group is picked by hand.
        if(resumeBlast.getVisibility()==View.VISIBLE) {
            ViewUtil.hideView(resumeBlast);
        }
        // Reads the index of the dropdown's current label; indexOf returns -1 for a label not in
        // groupList, which setSelector later clamps to 0.
        selected =  groupList.indexOf(groupSelector.getCurrentSelection());
    }

    /**
     * Wraps a non-cancelable progress dialog that shows blast status and a speed slider; every
     * accessor checks dialog for null.
     */
    public class BlastDialog {

        private BizDialog dialog;
        private SeekBar speed;

        public BlastDialog(Context context) {
            buildDialog(context);
        }

        public void show() {
            dialog.show();
        }

        public void dismiss() {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        public String getMessage() {
            if (dialog != null) {
                return dialog.getMessage();
            } else {
                return "";
            }
        }

        public void setMessage(String message) {
            if (dialog != null) {
                dialog.setMessage(message);
            }
        }

        public void setSpeedPosition(int position) {
            if (speed != null)
                speed.setProgress(position);
        }

        public boolean isShowing() {
            if (dialog != null) {
                return dialog.isShowing();
            } else {
                return false;
            }
        }

        /**
         * This slider shares curRate with the screen's slider. Releasing it applies the rate and
         * then refreshes the status text.
         */
        private void buildDialog(Context context) {
            BizDialog.Builder diaBuilder = new BizDialog.Builder(context);
            diaBuilder.setProgress(true);
            diaBuilder.setMessage("Waiting for one time update...");
            diaBuilder.setPositiveButton("Run in \nBackground", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only closes the dialog; the service is not told anything.
                    dialog.dismiss();
                }
            });

            diaBuilder.setCancelable(false);

            diaBuilder.setNegativeButton("Cancel \nBlast", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the service's notification text and stops its one-time timer.
                    mService.updateNotificationText("");
                    mService.EnableOneTimeTimer(false);
                    BizNote.ShowAlert(SendMessages.this, "One time blast stopped.");
                }
            });

            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(Color.argb(50, 50, 50, 50));

            final TextView tvWarning = new TextView(context);
            tvWarning.setText("WARNING:");
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(-1, -2);
            tvWarning.setGravity(Gravity.CENTER);
            tvWarning.setLayoutParams(tvParams);
            tvWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvWarning.setTypeface(tvWarning.getTypeface(), Typeface.BOLD);
            ll.addView(tvWarning);

            // add line
            View line = setLine(context, Color.LTGRAY);
            // A divider half of HomeScreen.widthX wide and 2 pixels high.
            ll.addView(line, (HomeScreen.widthX / 2), 2);

            final TextView warnText = new TextView(context);
            LinearLayout.LayoutParams warnParams = new LinearLayout.LayoutParams(-1, -2);
            // Converts 8 dp to pixels using the screen density.
            warnParams.bottomMargin = (int) (8 * density);
            warnText.setText(getString(R.string.shortSpeedWarningText));
            warnText.setLayoutParams(warnParams);
            warnText.setGravity(Gravity.CENTER);
            ll.addView(warnText);

            final FrameLayout slideFrame = new FrameLayout(context);
            slideFrame.setBackgroundResource(R.drawable.slider_background);
            slideFrame.setPadding(slideFrame.getPaddingLeft(), (int) (4 * density),
                    slideFrame.getPaddingRight(), (int) (4 * density));
            speed = new SeekBar(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            params.gravity = Gravity.CENTER;
            final TextView tvBlast = new TextView(context);
            // The rate label is 3,600,000 ms per hour divided by the interval; e.g. 36000 ms gives
            // 100/hour and 18000 gives 200/hour.
            int rate = 3600000 / SBTConstants.SEND_RATES[curRate];
            tvBlast.setText(rate + "/hour");
            ll.addView(tvBlast);
            speed.setLayoutParams(params);
            speed.setMax(SBTConstants.SEND_RATES.length - 1);
            speed.setProgress(curRate);
            Drawable pr = getResources().getDrawable(R.drawable.seekbar_progress);
            speed.setProgressDrawable(pr);
            speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Passing true applies the interval without the fast-rate warning.
                    checkCurrentRate(true);
                    oneTimeSliderUpdated();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    curRate = progress;
                    int rate = 3600000 / SBTConstants.SEND_RATES[curRate];
                    tvBlast.setText(rate + "/hour");
                }
            });
            slideFrame.addView(speed);
            ll.addView(slideFrame);
            diaBuilder.setContentView(ll);
            dialog = diaBuilder.create();
        }

        private View setLine(Context context, int color) {
            // Returns a plain view in the given color; its size is set when it is added.
            View line = new View(context);
            line.setBackgroundColor(color);

            return line;
        }
    }

    /**
     * Copies a template row's trimmed text into the message body, switches to the message tab and
     * scrolls to the top.
     */
    private class ReUseListener implements android.view.View.OnClickListener {

        private final EditText text;

        public ReUseListener(EditText text) {
            this.text = text;

        }

        @Override
        public void onClick(View v) {
            msgTabClicked();
            body.setText(text.getText().toString().trim());
            scroll.scrollTo(0, 0);
        }

    }

    private class DeleteListener implements android.view.View.OnClickListener {

        /**
         * Index captured when the row is built; it stays valid because confirmDelete rebuilds
         * every row after a removal.
         */
        private final int index;

        public DeleteListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            confirmDelete(index);
        }
    }

    /**
     * Writes every keystroke back to savedMessages at the row's index and saves the whole list to
     * the service.
     */
    private class TemplateTextWatcher implements TextWatcher {

        private final int index;

        public TemplateTextWatcher(int index) {
            this.index = index;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Replaces the entry in place by removing and re-adding at the same index, which keeps
            // list order and size.
            savedMessages.remove(index);
            savedMessages.add(index, s.toString());
            mService.setSvdMsgs(savedMessages);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    private void getUI() {
        // The dropdown starts with one placeholder label and is filled only when the container is
        // tapped.
        groupSelector = new DropDown(this, R.id.msgGroupSelector);
        ArrayList<String> array = new ArrayList<String>();
        array.add("Press to select group");
        groupSelector.Elements(array);
        groupSelector.SelectorLayout(R.layout.dropdown_button, android.R.id.text1, R.layout.dropdown_layout);
        groupSelector.setDropDownListener(new DropDown.DropDownItemSelectedListener() {
            @Override
            public void itemSelected(Object sender, int selected) {
                // The callback that follows setSelector's programmatic selection only clears the
                // flag; a user's pick runs groupSelected.
                if (!manualSelect) {
                    groupSelected();
                } else {
                    manualSelect = false;
                }
            }
        });
        sendRate = (TextView) findViewById(R.id.msgSpeedLabel);
        body = (EditText) findViewById(R.id.msgMessageBox);
        dropContainer = (FrameLayout) findViewById(R.id.msgDropContainer);
        // The first tap builds the group list, then removes this handler and opens the dropdown
        // directly, so later taps go to the dropdown itself.
        dropContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkService();
                CustomerUpdate(mService.GetCounts());
                groupSelector.getView().setClickable(true);
                dropContainer.setOnClickListener(null);
                groupSelector.PerformClick();
            }
        });

        areaCodeBox = (EditText) findViewById(R.id.msgAreaCodeBox);
        areaCodeBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most the first three characters, so typing 41234 stores 412; an empty
                // box turns area filtering off.
                if (s.length() > 3) {
                    s = s.subSequence(0, 3);
                }

                if (s.length() > 0) {
                    byAreaCode = true;
                    areaCode = s.toString();
                } else {
                    byAreaCode = false;
                    areaCode = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        send = (Button) findViewById(R.id.msgSend);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClicked();
            }

        });

        attach = (Button) findViewById(R.id.attach);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachClicked();
            }
        });

        clear = (Button) findViewById(R.id.msgClear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearClicked();
            }
        });

        tabInbox = (Button) findViewById(R.id.msgTabMsg);
        tabInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgTabClicked();
            }
        });

        tabAdvanced = (Button) findViewById(R.id.msgTabAdvanced);
        tabAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedTabClicked();
            }
        });

        tabTmplt = (Button) findViewById(R.id.msgTabTmplt);
        tabTmplt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                templateTabClicked();
            }
        });

        areaCodeHelp = (ImageButton) findViewById(R.id.msgAreaCodeHelp);
        areaCodeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaCodeHelpClicked();
            }
        });

        inboxTabContainer = (LinearLayout) findViewById(R.id.messageTabContainer);
        advancedTabContainer = (LinearLayout) findViewById(R.id.advancedContainer);
        tmpltTabContainer = (LinearLayout) findViewById(R.id.templateTabContainer);
        tmpltContainer = (LinearLayout) findViewById(R.id.templateContainer);
        scroll = (ScrollView) findViewById(R.id.msgScroll);

        send_rate_seekbar = (SeekBar) findViewById(R.id.seekbar_one);
        setListen();

        newTemplate = (Button) findViewById(R.id.msgAddNew);
        newTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTemplateClicked(null);
            }
        });

        resumeBlast = (Button) findViewById(R.id.resumeBlast);
        resumeBlast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeBlastClicked();
            }
        });
    }

    private void setListen() {
        // Main-screen slider: moving it updates curRate and the label at once, and releasing it
        // applies the rate through checkCurrentRate, which may warn first.
        SeekBar.OnSeekBarChangeListener listener1 = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                curRate = progress;
                int rate = 3600000 / SBTConstants.SEND_RATES[curRate];
                sendRate.setText(rate + "/hour");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                checkCurrentRate(false);
            }
        };
        send_rate_seekbar.setOnSeekBarChangeListener(listener1);
    }

    /**
     * Applies SEND_RATES[curRate] as the service interval. From the main slider, an interval under
     * 36000 ms, i.e. over 100 per hour, shows the warning until it is accepted, and the rate is
     * applied only after I Understand, with the acceptance stored. From the blast dialog, or after
     * acceptance, the rate applies immediately.
     */
    protected void checkCurrentRate(boolean bizDialog) {
        checkService();
        final int interval = SBTConstants.SEND_RATES[curRate];
        if (!bizDialog && interval < 36000 && !displayedWarning) {
            BizDialog.Builder builder = new BizDialog.Builder(this);
            builder.setTitle("WARNING!!").setMessage(getString(R.string.speedWarningText)).
                    setPositiveButton("I Understand", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            displayedWarning = true;
                            prefs.StoreBoolean(DISP_WARN, displayedWarning);
                            mService.oneTimeTimerInterval(interval);
                            updateSendRateLabel(true);
                        }
                    });

            builder.show();
        } else {
            mService.oneTimeTimerInterval(interval);
            updateSendRateLabel(true);
        }
    }

    private void checkService() {
        // Takes the service from boundService only when mService is null; onDestroy nulls both.
        if (mService == null)
            mService = (CoreService) boundService;
    }

    private void CustomerUpdate(Counts counts) {

        // Area-code filtering queries the database for each group; otherwise the service's counts
        // are used.
        if (byAreaCode) {
            groups = getTwinListByAreaCode();
        } else {
            groups = getTwinList();
        }

        groupList = new ArrayList<String>();
        int size = groups.size();
        for (int x = 0; x < size; x++) {
            groupList.add(groups.get(x).name + " (" + groups.get(x).count + ")");
        }
        // Reapplies the clamped selection to the new labels, then syncs the rate label and slider
        // with the service.
        setSelector();
        updateSendRateLabel(true);
    }

    /**
     * Reads the interval back from the service, so the label shows what the service actually uses.
     * With updateSlider set, curRate becomes the index of the matching SEND_RATES entry; if none
     * matches, curRate keeps its value.
     */
    private void updateSendRateLabel(boolean updateSlider) {
        checkService();
        int interval = mService.oneTimeTimerInterval();
        int rate = 3600000 / interval;
        sendRate.setText(rate + "/hour");
        if (updateSlider) {
            interval = mService.oneTimeTimerInterval();

            for (int i = 0; i < SBTConstants.SEND_RATES.length; i++) {
                if (interval == SBTConstants.SEND_RATES[i]) {
                    curRate = i;
                    send_rate_seekbar.setProgress(curRate);
                    break;
                }
            }

            send_rate_seekbar.setProgress(curRate);
        }
    }

    private void setSelector() {
        // Clamps selected into range, so selected 7 with 5 groups becomes 4 and -1 becomes 0. The
        // label is then selected with manualSelect set, so groupSelected does not run again.
        groupSelector.Elements(groupList);
        groupSelector.SelectorLayout(R.layout.dropdown_button, android.R.id.text1, R.layout.dropdown_layout);
        if (selected >= groupList.size())
            selected = groupList.size() - 1;

        if(selected<0)
            selected = 0;

        manualSelect = true;
        groupSelector.setSelection(groupList.get(selected));
    }

    /**
     * Builds groups from service counts in a fixed order: the three built-in groups, then custom
     * responses, the standard list and group counts, each TwinList giving the name first and the
     * count second.
     */
    private ArrayList<Group> getTwinList() {
        ArrayList<Group> list = new ArrayList<Group>();
        checkService();
        Counts counts = mService.GetCounts();
        list.add(new Group(counts.getAllCustomers(), "All Contacts"));
        list.add(new Group(counts.getRespOnce(), "Second Response"));
        list.add(new Group(counts.getRespTwice(), "Third Response"));
        TwinList<String, Long> groups = counts.getCustomResponseList();
        for (int x = 0; x < groups.size(); x++) {
            list.add(new Group(groups.getSecond(x), groups.getFirst(x)));
        }

        groups = counts.getStandardList();
        for (int x = 0; x < groups.size(); x++) {
            list.add(new Group(groups.getSecond(x), groups.getFirst(x)));
        }

        groups = counts.getGroupsCountList();
        for (int x = 0; x < groups.size(); x++) {
            list.add(new Group(groups.getSecond(x), groups.getFirst(x)));
        }

        return list;
    }

    /**
     * Lists the same three built-in groups, then user contact groups and standard auto replies,
     * each sized by a database count for the current area code. All Contacts is looked up by its
     * DBConst id, while the response groups are looked up by name.
     */
    private ArrayList<Group> getTwinListByAreaCode() {
        ArrayList<Group> list = new ArrayList<Group>();
        checkService();

        GroupUtil groupUtil = GroupUtil.getInstance();
        list.add(new Group(groupUtil.getContactGroupSize(this.mService.getMainDb(), DBConst.ALL_CONTACTS_GROUP_ID, areaCode), "All Contacts"));
        list.add(new Group(groupUtil.getContactGroupSize(this.mService.getMainDb(), "Second Response", areaCode), "Second Response"));
        list.add(new Group(groupUtil.getContactGroupSize(this.mService.getMainDb(), "Third Response", areaCode), "Third Response"));

        ArrayList<ContactGroup> groups = groupUtil.getUserContactGroups(this.mService.getMainDb());
        ArrayList<AutoReply> autoReplies = ReplyUtil.getInstance().getAutoReplies(this.mService.getMainDb(), AutoReply.STANDARD);
        String name;
        int size = groups.size();
        for (int x = 0; x < size; x++) {
            name = groups.get(x).getName();
            list.add(new Group(groupUtil.getContactGroupSize(this.mService.getMainDb(), groups.get(x).getId(), areaCode), name));
        }

        size = autoReplies.size();
        for (int x = 0; x < size; x++) {
            name = autoReplies.get(x).getName();
            list.add(new Group(groupUtil.getContactGroupSize(this.mService.getMainDb(), autoReplies.get(x).getLinkedGroupId(), areaCode), name));
        }

        return list;
    }

    /**
     * Name and count pair behind each dropdown entry.
     */
    private class Group {

        private long count;
        private String name;

        public Group(long count, String name) {
            this.count = count;
            this.name = name;
        }

    }

    /**
     * Runs after each bind: loads templates, syncs the rate and adds the default templates once.
     * It then restores either the running blast dialog or the idle-state extras, and rebuilds the
     * template rows if they are showing.
     */
    private void getDebugAndCheckState() {
        mService.getDebugStatus();
        savedMessages = mService.getSvdMsgs();
        setTemplateMsg();
        updateSendRateLabel(true);
        if (!prefs.GetBoolean(DEF_TMP_ADDED)) {
            String[] defaults = getResources().getStringArray(R.array.defaultTemplates);
            // Defaults go in at the front in resource order; e.g. two defaults become entries 0
            // and 1, ahead of the existing templates.
            for (int x = 0, size = defaults.length; x < size; x++)
                savedMessages.add(x, Util.stripAmps(defaults[x]));

            prefs.StoreBoolean(DEF_TMP_ADDED, true);
            mService.setSvdMsgs(savedMessages);
        }

        // While the timer runs, a fresh dialog bound to this activity replaces any old one, and
        // the body shows the running text.
        if (mService.oneTimeTimerEngaged()) {
            if (blastDialog != null)
                blastDialog.dismiss();
            blastDialog = new BlastDialog(SendMessages.this);
            if (!blastDialog.isShowing()) {
                blastDialog.show();
            }
            checkCurrentMsg();
        } else {
            if (blastDialog != null) {
                if (blastDialog.isShowing()) {
                    blastDialog.dismiss();
                }
            }
            if (sharedText != null) {
                body.setText(sharedText);
                sharedText = null;
            }

            // Builds the groups now so that the requested group can be matched by substring and
            // selected; groupSelected then records its index.
            if (sendToGroup != null && !sendToGroup.equals("")) {
                CustomerUpdate(mService.GetCounts());
                groupSelector.setSelection(getElement(sendToGroup, groupList));
                groupSelected();
            }

            if(mService.hasOldOneTimeData()) {
                ViewUtil.showView(resumeBlast);
            }

            // The info dialog appears only on the first idle bind.
            if(!prefs.GetBoolean(NOTES_SHOWN)) {
                prefs.StoreBoolean(NOTES_SHOWN, true);
                showInfoDialog();
            }
        }

        // Rows are rebuilt when the template tab is already visible, since savedMessages was just
        // reloaded.
        if (tmpltTabContainer.getVisibility()==View.VISIBLE) {
            fillTemplateArea();
        }
    }

    protected void showInfoDialog() {
        new BizNote(this).ShowDialog(getString(R.string.messagingInitialInfoText),
                "Three quick points!", null, new String[]{"Okay"});
    }

    /**
     * Rebuilds one row per template. Each row's watcher and delete listener capture its index, and
     * the reuse button reads the row's own edit box.
     */
    private void fillTemplateArea() {
        int size = savedMessages.size();
        tmpltContainer.removeAllViews();
        for (int x = 0; x < size; x++) {
            View layout = inflateLayout(R.layout.template_row);
            EditText text = (EditText) layout.findViewById(R.id.text);
            text.setTextColor(getResources().getColorStateList(R.color.edit_text_colors));
            text.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
            text.setText(savedMessages.get(x));
            text.addTextChangedListener(new TemplateTextWatcher(x));
            ((Button) layout.findViewById(R.id.delete)).setOnClickListener(new DeleteListener(x));
            ((Button) layout.findViewById(R.id.reuse)).setOnClickListener(new ReUseListener(text));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            // Leaves an 8 dp top margin between rows.
            params.topMargin = (int) (8 * density);
            layout.setLayoutParams(params);
            tmpltContainer.addView(layout);
        }

    }

    private void setTemplateMsg() {
        // Seeds one message when the list is null or empty and stores it through DataStore.
        if (savedMessages == null || savedMessages.size() < 1) {
            savedMessages = new ArrayList<String>();
            savedMessages
                    .add("Check out this Business Texter app. It is perfect for generating repeat customers.\n\nhttps://play.google.com/store/apps/details?id=com.melvevo.telrara2");
            DataStore store = new DataStore(this);
            store.setSvdMsgs(savedMessages);
        }

        // If the list contains the entry New, each entry is treated as a DataStore key and
        // replaced by the string stored under it, and the converted list is then saved.
        if (savedMessages.contains("New")) {
            DataStore store = new DataStore(this);
            ArrayList<String> keys = new ArrayList<String>(savedMessages);
            savedMessages.clear();
            for (String key : keys) {
                savedMessages.add(store.getString(key));
            }
            store.setSvdMsgs(savedMessages);
        }
    }

    /**
     * On Yes, removes the template and rebuilds the rows via post, so rows holding shifted indices
     * are replaced.
     */
    private void confirmDelete(final int index) {
        new BizNote(this).ShowDialog("Are you sure you'd like to delete this template? "
                + "\n\nMessage:\n" + savedMessages.get(index), "Confirm Delete", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String result) {
                if(result.equals("Yes")) {
                    savedMessages.remove(index);
                    mService.setSvdMsgs(savedMessages);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            fillTemplateArea();
                        }
                    });

                }
            }
        }, new String[]{"Yes", "No"});
    }

    private void checkCurrentMsg() {
        checkService();
        // Shows the running blast's text unless the service returns null or an empty string.
        if (mService.OneTimeText() != null && !mService.OneTimeText().equals("")) {
            body.setText(mService.OneTimeText());
        }
    }

    /**
     * Works like getGroupIndex but returns the label: the first one containing contains, or else
     * the first label, so groupList must not be empty.
     */
    private static String getElement(String contains, ArrayList<String> groupList) {
        String ele = groupList.get(0);

        for (String string : groupList) {
            if (string.contains(contains)) {
                ele = string;
                break;
            }
        }

        return ele;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds on every resume; serviceBound then restores the state.
        BindToService(CoreService.class);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Updates arrive only between here and onStop, where the receiver is unregistered.
        onetimeFilter = new IntentFilter("com.melvevo.telrara.action.onetime_update");
        onetimeUpdates = new OneTimeReceiver();
        registerReceiver(onetimeUpdates, onetimeFilter);
    }

    private void saveCustChecks() {
        prefs.StoreInt(GROUP_SELECTED, selected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mService = null;
        boundService = null;
    }

    @Override
    public void screenInitialized() {

    }

    private class OneTimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards each one-time broadcast to the screen.
            oneTimeUpdateReceived(intent);
        }
    }

    /**
     * Handles three kinds of broadcast. OneTimeFinished closes a showing dialog and ends resume
     * mode. A text update shows the given text with the remaining count from the service. Any
     * other carries the total, the sent count and the current number, with missing counts read as
     * 0. Progress updates are ignored while there is no service.
     */
    private void oneTimeUpdateReceived(Intent intent) {
        if(intent.hasExtra("OneTimeFinished")){
            if(blastDialog!=null) {
                if(blastDialog.isShowing()) {
                    resuming = false;
                    blastDialog.dismiss();
                }
            }
        } else {
            if (mService == null)
                return;
            if(intent.hasExtra("updateonetimedialogtext")) {
                // Remaining sends are the list size minus the sent count; e.g. 120 minus 45 leaves
                // 75.
                int counter = mService.OneTimeSize() - mService.OneTimeCount();
                updateOneTimeDialogMessage(intent.getStringExtra("updateonetimedialogtext"),
                                            mService.oneTimeTimerInterval(), counter);

            } else {
                updateOneTimeDialogCounts(intent.getIntExtra("onetimeTotalTextsToBlast", 0),
                        intent.getIntExtra("onetimeSentThisBlast",0),
                        intent.getStringExtra("currentOneTimeNumberSendTo"), mService.oneTimeTimerInterval());
            }
        }
    }

    private void oneTimeSliderUpdated() {
        // Recovers the current number from the dialog text, which begins with Sending to: and the
        // number, then redraws the status with an estimate for the new interval.
        String number = Util.getPhoneNumber(blastDialog.getMessage());
        updateOneTimeDialogCounts(mService.getOneTimeTotalCount(), mService.getOneTimeSendCount(), number, mService.oneTimeTimerInterval());
    }

    /**
     * Appends elapsed and remaining time to the dialog text. Remaining time is the interval times
     * the messages left; e.g. 36000 ms times 50 is 1,800,000 ms, shown as 30 min 0s. The hours
     * part is left out when it is zero.
     */
    private static void updateOneTimeTimes(long interval, int counter) {
        if (blastDialog == null)
            return;
        String mess = blastDialog.getMessage() + "\n\n";
        long ms = (System.currentTimeMillis() - SBTConstants.ONE_TIME_START_TIME);
        long est = interval * counter;
        int seconds = getSeconds(ms);
        int minutes = getMinutes(ms);
        int hours = getHours(ms);
        mess += hours > 0 ? "Elapsed: " + hours + " hrs " : "Elapsed: ";
        mess += minutes + " min ";
        mess += seconds + "s\nRemaining: ";
        seconds = getSeconds(est);
        minutes = getMinutes(est);
        hours = getHours(est);
        mess += hours > 0 ? hours + " hrs " : "";
        mess += minutes + " min ";
        mess += seconds + "s";
        blastDialog.setMessage(mess);
    }

    private static int getSeconds(long ms) {
        // Whole seconds within the minute; 3,725,000 ms gives 5.
        return (int) (ms / 1000) % 60;
    }

    private static int getMinutes(long ms) {
        // Whole minutes within the hour; 3,725,000 ms gives 2.
        return (int) ((ms / (1000 * 60)) % 60);
    }

    private static int getHours(long ms) {
        // Total hours, not wrapped; 3,725,000 ms gives 1.
        return (int) (ms / (1000 * 60 * 60));
    }

    private static void updateOneTimeDialogCounts(int total, int sent, String number, int interval) {
        // The status text is set first, and the times are then appended to it, so this order must
        // be kept.
        if (blastDialog != null)
            blastDialog.setMessage("Sending to: " + number + "\n\nTotal messages: " + total + "\nSent so far: " + sent);
        updateOneTimeTimes(interval, total - sent);
    }

    private static void updateOneTimeDialogMessage(String string, int interval, int count) {
        if (blastDialog != null)
            blastDialog.setMessage(string);
        updateOneTimeTimes(interval, count);
    }

    @Override
    public void serviceBound() {
        // Entry point for all setup that needs the service.
        getDebugAndCheckState();
    }

    @Override
    public void onStop() {
        // Undoes onStart and onResume: stores the group index, closes the dialog, unregisters the
        // receiver and unbinds, ignoring an IllegalArgumentException thrown by the unbind.
        super.onStop();
        saveCustChecks();
        if (blastDialog != null) {
            if (blastDialog.isShowing())
                blastDialog.dismiss();
        }
        unregisterReceiver(onetimeUpdates);
        onetimeFilter = null;
        try{ UnBindService(); } catch(IllegalArgumentException e){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The clear item empties the service's one-time list.
        if (id == R.id.action_clearOneTime) {
            mService.clearOneTimeList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int MenuId() {
        // Picks the menu resource from the inbox flag.
        if(inbox) {
            return R.menu.sm_inbox;
        }
        return R.menu.send_messages_actions;
    }

    @Override
    public void onAlarm(int requestCode, String data) {

    }

    @Override
    public void onSyncFromWebFinished() {

    }

    @Override
    public void receivedMsgFromBTService(String msg) {

    }

    @Override
    public void serviceUnBound() {

    }
}
