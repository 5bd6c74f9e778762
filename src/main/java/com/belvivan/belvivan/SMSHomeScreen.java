package com.belvivan.belvivan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belvivan.R;
import com.belvivan.belvivan.adapters.SMSBlastPreviewAdapter;
import com.belvivan.belvivan.adapters.SMSGroupPreviewAdapter;
import com.belvivan.belvivan.adapters.SMSPreviewAdapter;
import com.belvivan.belvivan.adapters.SMSStarredAdapter;
import com.belvivan.belvivan.sms.GroupThread;
import com.belvivan.belvivan.sms.Msg;
import com.belvivan.belvivan.sms.OneTimeThread;
import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's SMS inbox. Four tabs list the conversations, the starred messages, the auto reply and
 * schedule groups, and the blasts. Conversations can be deleted and starred messages unstarred
 * several at a time. A row opens SMSDetailScreen. Shared or forwarded text, and a group to send to,
 * are handed on to Messaging.
 */
public class SMSHomeScreen extends BaseForm {

    private static final int THREADS = 0;
    private static final int STARRED = 1;
    private static final int GROUPS = 2;
    private static final int BLASTS = 3;

    /**
     * Delete-mode check state by thread id. SMSPreviewAdapter reads it and records ids it has not
     * seen as false.
     */
    public Map<Long, Boolean> mChecked = new HashMap<Long, Boolean>();
    /**
     * Delete-mode check state by starred message id, kept the same way by SMSStarredAdapter.
     */
    public Map<Long, Boolean> mStarredChecked = new HashMap<Long, Boolean>();

    private boolean deleteThreads;
    private boolean starredDeleteThreads;
    private boolean allSelected;
    private boolean allStarredSelected;

    private int curTab = THREADS;
    private Button[] tabs;
    private ListView listView;
    private CheckBox selectAll;
    private Button delete;
    private Button cancel;
    /**
     * Thread named by the "OpenThread" extra of a new-message notification. It opens once the
     * service is bound; -1 means none.
     */
    private long openThreadId = -1;
    private final RefreshReceiver refreshReceiver = new RefreshReceiver();

    @Override
    protected void $define() {
        setContentView(R.layout.sms_home_screen);
        setTitle("Inbox");

        listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new RowClickListener());

        tabs = new Button[]{(Button) findViewById(R.id.tabThreads), (Button) findViewById(R.id.tabStarred),
                (Button) findViewById(R.id.tabGroups), (Button) findViewById(R.id.tabBlasts)};
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }

        selectAll = (CheckBox) findViewById(R.id.selectAll);
        // A click listener rather than a check listener, so unchecking the box from code when a
        // single row is unchecked does not clear every row.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllClicked(selectAll.isChecked());
            }
        });
        delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteClicked();
            }
        });
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SMSHomeScreen.this, Messaging.class));
            }
        });

        showTab(THREADS);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * "OtherAppShareText" (text shared from another app) or "SharedTextContent" (a forwarded
     * message), and a Messaging.SEND_TO group, open Messaging with the text and group.
     */
    private void handleIntent(Intent intent) {
        openThreadId = intent.getLongExtra("OpenThread", -1);
        String text = intent.hasExtra("OtherAppShareText") ? intent.getStringExtra("OtherAppShareText")
                : intent.getStringExtra("SharedTextContent");
        if (text != null || intent.hasExtra(Messaging.SEND_TO)) {
            Intent compose = new Intent(this, Messaging.class);
            if (text != null) {
                compose.putExtra("OtherAppShareText", text);
            }
            if (intent.hasExtra(Messaging.SEND_TO)) {
                compose.putExtra(Messaging.SEND_TO, intent.getStringExtra(Messaging.SEND_TO));
            }
            startActivity(compose);
        }
        intent.removeExtra("OpenThread");
        intent.removeExtra("OtherAppShareText");
        intent.removeExtra("SharedTextContent");
        intent.removeExtra(Messaging.SEND_TO);
        if (mService != null) {
            openPendingThread();
        }
    }

    private void openPendingThread() {
        if (openThreadId != -1) {
            SMSThread thread = SMSUtil.getThread(openThreadId, mService);
            openThreadId = -1;
            if (thread != null) {
                openThread(thread);
            }
        }
    }

    private void openThread(SMSThread thread) {
        Intent intent = new Intent(this, SMSDetailScreen.class);
        intent.putExtra("id_Type", SMSDetailScreen.BY_NUMBER);
        intent.putExtra("id_Name", thread.getId());
        intent.putExtra("id_ContactId", thread.getContactsIds());
        intent.putExtra("id_Number", thread.getRecipients());
        startActivity(intent);
    }

    public boolean deleteThreads() {
        return deleteThreads;
    }

    public boolean starredDeleteThreads() {
        return starredDeleteThreads;
    }

    public boolean allSelected() {
        return allSelected;
    }

    public boolean allStarredSelected() {
        return allStarredSelected;
    }

    public void AddAllThreadIdsToList(Set<Long> threadIds) {
        for (Long id : threadIds) {
            mChecked.put(id, true);
        }
    }

    public void AddAllStarredThreadIdToList(Set<Long> messageIds) {
        for (Long id : messageIds) {
            mStarredChecked.put(id, true);
        }
    }

    /**
     * Leaves delete mode, marks the chosen tab and reloads its list. Only conversations and starred
     * messages can be deleted, so the delete button shows on those two tabs only.
     */
    private void showTab(int tab) {
        setDeleteMode(false);
        curTab = tab;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setBackgroundResource(i == tab ? R.drawable.selectedtab : R.drawable.notselectedtab);
            tabs[i].setTextColor(i == tab ? Color.BLACK : Color.WHITE);
        }
        if (tab == THREADS || tab == STARRED) {
            ViewUtil.showView(delete);
        } else {
            ViewUtil.hideView(delete);
        }
        loadList();
    }

    /**
     * The list is read on a worker thread. It is shown only if its tab is still the current one.
     */
    private void loadList() {
        if (mService == null) {
            return;
        }
        final int tab = curTab;
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                SMSUtil util = SMSUtil.getInstance();
                final ArrayList<?> list;
                switch (tab) {
                    case STARRED:
                        list = SMSUtil.getAllStarredMessages(mService, 0);
                        break;
                    case GROUPS:
                        list = util.getAllGroupThreads(mService);
                        break;
                    case BLASTS:
                        list = util.getAllOneTimeThreads(mService);
                        break;
                    default:
                        list = util.getAllThreads(mService);
                        break;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (tab == curTab) {
                            showList(list);
                        }
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void showList(ArrayList<?> list) {
        switch (curTab) {
            case STARRED:
                SMSStarredAdapter starred = new SMSStarredAdapter(this, mService, (ArrayList<Msg>) list);
                starred.setOnDeleteListener(new SMSStarredAdapter.OnDeleteChecked() {
                    @Override
                    public void onDeleteChecked(long id, boolean isChecked) {
                        mStarredChecked.put(id, isChecked);
                        if (!isChecked) {
                            allStarredSelected = false;
                            selectAll.setChecked(false);
                        }
                    }
                });
                listView.setAdapter(starred);
                break;
            case GROUPS:
                listView.setAdapter(new SMSGroupPreviewAdapter(this, mService, (ArrayList<GroupThread>) list));
                break;
            case BLASTS:
                listView.setAdapter(new SMSBlastPreviewAdapter(this, mService, (ArrayList<OneTimeThread>) list));
                break;
            default:
                SMSPreviewAdapter threads = new SMSPreviewAdapter(this, mService, (ArrayList<SMSThread>) list);
                threads.setOnDeleteListener(new SMSPreviewAdapter.OnDeleteChecked() {
                    @Override
                    public void onDeleteChecked(long id, boolean isChecked) {
                        mChecked.put(id, isChecked);
                        if (!isChecked) {
                            allSelected = false;
                            selectAll.setChecked(false);
                        }
                    }
                });
                listView.setAdapter(threads);
                break;
        }
    }

    /**
     * Turning delete mode off forgets every check. The rows are rebound so their check boxes show
     * or hide.
     */
    private void setDeleteMode(boolean on) {
        if (curTab == STARRED) {
            starredDeleteThreads = on;
        } else {
            deleteThreads = on;
        }
        if (!on) {
            mChecked.clear();
            mStarredChecked.clear();
            allSelected = false;
            allStarredSelected = false;
            selectAll.setChecked(false);
        }
        if (on) {
            ViewUtil.showView(selectAll);
            ViewUtil.showView(cancel);
        } else {
            ViewUtil.hideView(selectAll);
            ViewUtil.hideView(cancel);
        }
        listView.invalidateViews();
    }

    /**
     * Checking marks every id in the database, not only the rows on screen, because the adapters
     * record unseen ids as unchecked.
     */
    private void selectAllClicked(boolean checked) {
        if (curTab == STARRED) {
            allStarredSelected = checked;
            if (checked) {
                AddAllStarredThreadIdToList(SMSUtil.getAllThreadIdsStarredMessages(mService));
            } else {
                mStarredChecked.clear();
            }
        } else {
            allSelected = checked;
            if (checked) {
                AddAllThreadIdsToList(SMSUtil.getAllThreadIds(mService));
            } else {
                mChecked.clear();
            }
        }
        listView.invalidateViews();
    }

    /**
     * The first press enters delete mode. In delete mode it asks before deleting the checked
     * conversations, or before unstarring the checked messages; nothing checked just leaves the
     * mode.
     */
    private void deleteClicked() {
        final boolean starred = curTab == STARRED;
        if (!(starred ? starredDeleteThreads : deleteThreads)) {
            setDeleteMode(true);
            return;
        }
        final Set<Long> ids = new HashSet<Long>();
        for (Map.Entry<Long, Boolean> entry : (starred ? mStarredChecked : mChecked).entrySet()) {
            if (entry.getValue()) {
                ids.add(entry.getKey());
            }
        }
        if (ids.isEmpty()) {
            setDeleteMode(false);
            return;
        }
        String message = starred ? "Remove the star from the " + ids.size() + " selected messages?"
                : "Are you sure you want to delete the " + ids.size() + " selected conversations?";
        new BizNote(this).ShowDialog(message, "Are you sure?", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String button) {
                if (button.equals("Delete")) {
                    deleteChecked(starred, ids);
                }
            }
        }, "Delete", "Cancel");
    }

    private void deleteChecked(final boolean starred, final Set<Long> ids) {
        final boolean all = allStarredSelected;
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                if (!starred) {
                    SMSUtil.deleteThreads(mService, ids);
                } else if (all) {
                    SMSUtil.removeAllStarredMessagesThreadIds(mService);
                } else {
                    SMSUtil.removeSelectedStarredMessagesThreads(mService, ids);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        setDeleteMode(false);
                        loadList();
                    }
                });
            }
        });
    }

    private class RowClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (deleteThreads || starredDeleteThreads) {
                return;
            }
            Object item = parent.getItemAtPosition(position);
            Intent intent = new Intent(SMSHomeScreen.this, SMSDetailScreen.class);
            switch (curTab) {
                case STARRED:
                    Msg msg = (Msg) item;
                    SMSThread thread = SMSUtil.getThread(msg.getThreadId(), mService);
                    intent.putExtra("ifStarredAdapter", true);
                    intent.putExtra("id_Type", SMSDetailScreen.BY_NUMBER);
                    intent.putExtra("id_Name", msg.getThreadId());
                    intent.putExtra("id_ContactId", thread != null ? thread.getContactsIds() : "-1");
                    intent.putExtra("id_Number", msg.getAddress());
                    break;
                case GROUPS:
                    GroupThread group = (GroupThread) item;
                    intent.putExtra("id_Type", SMSDetailScreen.BY_GROUP);
                    intent.putExtra("id_Group_Type", group.getType());
                    intent.putExtra("id_Group_Name", group.getName());
                    intent.putExtra("id_Active", group.isActive());
                    break;
                case BLASTS:
                    intent.putExtra("id_Type", SMSDetailScreen.BY_ONETIME);
                    intent.putExtra("id_Name", ((OneTimeThread) item).getId());
                    break;
                default:
                    openThread((SMSThread) item);
                    return;
            }
            startActivity(intent);
        }
    }

    /**
     * SMSUtil broadcasts "com.melvevo.telrara.sms_refresh" when a message is received or sent.
     * The list is reloaded unless rows are being checked for deletion.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!deleteThreads && !starredDeleteThreads) {
                loadList();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(refreshReceiver, new IntentFilter("com.melvevo.telrara.sms_refresh"));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BindToService(CoreService.class);
    }

    @Override
    public void serviceBound() {
        mService.getDebugStatus();
        openPendingThread();
        loadList();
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

    /** The inbox also opens the unsent and unhandled threads and the unhandled inbox. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_unsent, Menu.NONE, R.string.screens_unsent);
        menu.add(Menu.NONE, R.id.action_unhandled, Menu.NONE, R.string.screens_unhandled);
        menu.add(Menu.NONE, R.id.action_unhandled_inbox, Menu.NONE, R.string.screens_unhandled_inbox);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_unsent:
                startActivity(new Intent(this, Un_MessageCenter.class).putExtra(Un_MessageCenter.UN_TYPE, Un_MessageCenter.UnType.UNSENT.ordinal()));
                return true;
            case R.id.action_unhandled:
                startActivity(new Intent(this, Un_MessageCenter.class).putExtra(Un_MessageCenter.UN_TYPE, Un_MessageCenter.UnType.UNHANDLED.ordinal()));
                return true;
            case R.id.action_unhandled_inbox:
                startActivity(new Intent(this, UnhandledInbox.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void screenInitialized() {
    }

    @Override
    public void receivedMsgFromBTService(String message) {
    }

    @Override
    public void onSyncFromWebFinished() {
    }

    @Override
    public void onAlarm(int alarmId, String extraData) {
    }
}
