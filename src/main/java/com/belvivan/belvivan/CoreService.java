package com.belvivan.belvivan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melvevo.api.APIUtil;
import com.melvevo.api.Const;
import com.melvevo.api.GcmStatus;
import com.belvivan.R;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.DailySpecial;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.data.OptOutSettings;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.data.ScheduledCampaign;
import com.belvivan.belvivan.data.TimedFollowup;
import com.belvivan.belvivan.handlers.BaseHandler;
import com.belvivan.belvivan.handlers.DailySpecialHanlder;
import com.belvivan.belvivan.handlers.FCMLongPollingHandler;
import com.belvivan.belvivan.handlers.GCMACKHandler;
import com.belvivan.belvivan.handlers.GCMLongPollingHandler;
import com.belvivan.belvivan.handlers.IncomingHandler;
import com.belvivan.belvivan.handlers.OneTimeHandler;
import com.belvivan.belvivan.handlers.OptOutScanner;
import com.belvivan.belvivan.handlers.RemovedContactHandler;
import com.belvivan.belvivan.handlers.ScheduledFollowUpHandler;
import com.belvivan.belvivan.handlers.TimedFollowupHandler;
import com.belvivan.belvivan.handlers.UpdateHandler;
import com.belvivan.belvivan.receivers.BTSMSReceiver;
import com.belvivan.belvivan.receivers.PhoneReceiver;
import com.belvivan.belvivan.receivers.SentReceiver;
import com.belvivan.belvivan.sms.IncomingSMS;
import com.belvivan.belvivan.sms.MessageFailureListener;
import com.belvivan.belvivan.sms.MessageSuccessfulListener;
import com.belvivan.belvivan.sms.SMS;
import com.belvivan.belvivan.sms.SMSUtil;
import com.belvivan.belvivan.sms.SendManager;
import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sms.Texter;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SQLFactory;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.twilio.TwilioUtil;
import com.belvivan.belvivan.util.BRUtil;
import com.belvivan.belvivan.util.BTLogger;
import com.belvivan.belvivan.util.Counts;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.EncUtil;
import com.belvivan.belvivan.util.ExtMessageSendResult;
import com.belvivan.belvivan.util.IntegrationType;
import com.belvivan.belvivan.util.PhoneRespStore;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.StorageConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.BTService;
import com.belvivan.framework.Convert;
import com.belvivan.framework.EncWeb;
import com.belvivan.framework.MessageListener;
import com.belvivan.framework.ThreadTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's long-running service. It owns the databases, the Texter and SendManager, every timed
 * handler and the call listener, keeps the plan's text counts, and reports to the screens through
 * broadcasts. Screens and FCMService bind to it; receivers start it with extras.
 */
public class CoreService extends BTService implements MessageListener, PhoneReceiver.IncomingCallListener {

    /** Set while a long database job runs; handlers and backups wait for it. */
    public static boolean bigOperation;
    public static boolean maintRunning;

    /** Start of the current 30-day text period (the "StartOfDayMark" in storage). */
    public Long turnOverTime;

    public interface ExportFinishedListener {
        void finished(boolean success);
    }

    /** A monthly limit of -127 marks an unlimited plan. */
    private static final int UNLIMITED = -127;
    private static final String LABEL_ACTION = "com.optimizationtutor.smallbiztexting.SmallBizTextService.action.Label_Text";
    private static final String ONE_TIME_GROUPS = "OneTimeGroups";
    private static final String ONE_TIME_AREA = "OneTimeAreaCode";

    private DataStore storage;
    private SqlDb mainDb, smsDb, hashMapDb;
    private Texter texter;
    private SendManager sendManager;
    private BTLogger logger;
    private UpdateHandler updateHandler;
    private IncomingHandler incomingHandler;
    private OptOutScanner optOutScanner;
    private RemovedContactHandler removedHandler;
    private DailySpecialHanlder dailyHandler;
    private OneTimeHandler oneTimeHandler;
    private ScheduledFollowUpHandler scheduledHandler;
    private TimedFollowupHandler timedHandler;
    private GCMLongPollingHandler gcmPolling;
    private FCMLongPollingHandler fcmPolling;
    private PhoneReceiver phoneReceiver;
    private boolean importing, quiet;
    private int currentExtension;

    private final Map<Integer, SentReceiver> sentReceivers = new HashMap<>();
    private final List<MessageSuccessfulListener> successListeners = new ArrayList<>();
    private final List<MessageFailureListener> failureListeners = new ArrayList<>();
    private final Map<String, Integer> callCounts = new HashMap<>();

    /** Sent receipts of the SIM path (see Texter.getSentReceiptIntent). */
    private final BroadcastReceiver receiptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra("number");
            String message = intent.getStringExtra("origMsg");
            boolean ok = getResultCode() == Activity.RESULT_OK;
            if (ok) {
                SMSUtil.getInstance().markSMSSent(CoreService.this, number, intent.getStringExtra("message"));
            } else {
                SMSUtil.getInstance().markSMSFailed(CoreService.this, number, intent.getStringExtra("message"));
            }
            // Listeners hear about a text once, when the receipt of its last part arrives.
            if (intent.getIntExtra("current_part", 0) < intent.getIntExtra("total_parts", 1) - 1) {
                return;
            }
            if (ok) {
                for (MessageSuccessfulListener l : successListeners) {
                    if (l.onMessageSuccess(number, message)) break;
                }
            } else {
                for (MessageFailureListener l : failureListeners) {
                    if (l.onMessageFailed(number, message, "Send failed, result code " + getResultCode())) break;
                }
            }
        }
    };

    @Override
    public void create() {
        setStickyVal(START_STICKY);
        storage = new DataStore(this);
        storage.PushPreferences(this);
        logger = new BTLogger(this);
        mainDb = SQLFactory.getInstance().getMainDb(this);
        smsDb = SQLFactory.getInstance().getSMSDb(this);
        checkStandardResps();
        checkValues();

        texter = new Texter(this);
        // Texter's SMS_RECEIVED path reads whether the app is the default SMS app (BTSMSReceiver reads it on its first text).
        if (BTSMSReceiver.ENABLED == null) BTSMSReceiver.ENABLED = BTSMSReceiver.getDefaultEnabled(this);
        texter.setCoreService(this);
        texter.setMessageListener(this);
        sendManager = new SendManager(this);
        sendManager.register();
        sendManager.refreshInstallList();
        listen(receiptReceiver, SMSUtil.SENT_INTENT, false);

        updateHandler = new UpdateHandler(this);
        incomingHandler = new IncomingHandler(this);
        optOutScanner = new OptOutScanner(this);
        removedHandler = new RemovedContactHandler(this);
        dailyHandler = new DailySpecialHanlder(this);
        oneTimeHandler = new OneTimeHandler(this);
        scheduledHandler = new ScheduledFollowUpHandler(this);
        timedHandler = new TimedFollowupHandler(this);
        gcmPolling = new GCMLongPollingHandler(this);
        fcmPolling = new FCMLongPollingHandler(this);

        updateHandler.Interval(300000);
        updateHandler.Enabled(true);
        incomingHandler.Interval(2000);
        incomingHandler.Enabled(true);
        removedHandler.Interval(60000);
        removedHandler.Enabled(true);
        dailyHandler.Interval(dailyHandler.getRate());
        dailyHandler.Enabled(true);
        scheduledHandler.Interval(60000);
        scheduledHandler.Enabled(true);
        timedHandler.Interval(60000);
        timedHandler.Enabled(true);
        HarvestMode(storage.getBoolean(getString(R.string.key_harvest_mode), false));
        if (storage.getBoolean(getString(R.string.key_send_api), false)) {
            startGCMLongPolling();
        }
        fcmPolling.Interval(30000);
        fcmPolling.Enabled(storage.getBoolean(getString(R.string.key_bt_cloud_gateway), false));

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            phoneReceiver = new PhoneReceiver(this);
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);
        }
        updateNotificationText("");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int sticky = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            handleStartExtras(intent);
        }
        return sticky;
    }

    /** Applies the extras that receivers, LicenseScreen and LicenseService start the service with. */
    private void handleStartExtras(Intent intent) {
        if (intent.hasExtra("Incoming_SMS")) {
            try {
                JSONObject params = new JSONObject(intent.getStringExtra("Incoming_SMS"));
                processIncoming(params.getString("number"), params.getString("message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (intent.getBooleanExtra("IsCurrentUser", false)) {
            BaseHandler.setAsCurrentUser(true);
            UpdateHandler.setCurrentUser(true);
        }
        if (intent.hasExtra("ResetMonthlyTextLimit")) {
            MonthlyLimit(intent.getIntExtra("ResetMonthlyTextLimit", 0));
        }
        if (intent.getBooleanExtra("ResetMonthlyTextsAndTime", false)) {
            MonthlyTextCount(0);
            saveTurnOverTime(System.currentTimeMillis());
        }
        if (intent.hasExtra("SetBonusTexts")) {
            setBonusTexts(intent.getIntExtra("SetBonusTexts", 0));
        }
        if (intent.hasExtra("SetTotalBonusTexts")) {
            setTotalBonusTexts(intent.getIntExtra("SetTotalBonusTexts", 0));
        }
        if (intent.hasExtra("AddRolloverTexts")) {
            setFreeBonusTexts((int) getFreeBonusTexts() + intent.getIntExtra("AddRolloverTexts", 0));
            updateHandler.manualUpdateBonusTexts();
        }
        if (intent.hasExtra("ManualBonusTextUpdate")) {
            setBonusTexts(intent.getIntExtra("ManualBonusTextUpdate", 0));
            updateHandler.manualUpdateBonusTexts();
        }
        if (intent.getBooleanExtra("LicenseServiceSendText", false)) {
            texter.SendMultiMessage(intent.getStringExtra("number"), intent.getStringExtra("msg"), isForceOne(), isAddPlus(), "", SMSUtil.TYPE_ONE_TIME, -1L);
        }
        if (intent.hasExtra("SendPurchasedText")) {
            texter.SendMessage(LicenseService.getLicNumber(isDomesticUSVersion()), "Purchased " + intent.getStringExtra("SendPurchasedText")
                    + ": " + storage.getString("WordPressUserEmail", ""));
        }
        if (intent.hasExtra("UpdateWPLevel")) {
            updateHandler.updateWPServerLevel();
        }
        if (intent.getBooleanExtra("PullUserInfoFromWP", false)) {
            updateHandler.pullUserInfo(null);
        }
        if (intent.getBooleanExtra("PrefsUpdatedWPNeedsUpdate", false)) {
            updateHandler.setPrefsUpdate(true);
        }
        if (intent.getBooleanExtra("AppUpdated", false)) {
            checkStandardResps();
            ForceFullUpdate();
        }
    }

    /** Alarms from AlarmScheduler: the scheduled one time blast, or a scheduled campaign by name. */
    @Override
    public void onAlarm(int alarmCode, String alarmTag) {
        if (OneTimeHandler.ONE_TIME_ALARM.equals(alarmTag)) {
            InitiateBlast(BTForm.getActiveForm());
        } else {
            EnableScheduledMessageTimer(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiptReceiver);
        for (SentReceiver receiver : sentReceivers.values()) {
            unregisterReceiver(receiver);
        }
        sendManager.unregister();
        texter.unregister();
        if (phoneReceiver != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
        }
        updateHandler.shutdown();
        logger.shutdown();
        mainDb.closeDb();
        smsDb.closeDb();
        if (hashMapDb != null) hashMapDb.closeDb();
    }

    private void listen(BroadcastReceiver receiver, String action, boolean exported) {
        IntentFilter filter = new IntentFilter(action);
        filter.setPriority(1000);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, exported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /*
     * ---- Incoming messages and calls ----
     */

    /** Posts an incoming text to the app inbox (unless hidden) and queues it for the auto replies. */
    private void processIncoming(String number, String message) {
        String num = Util.stripNumber(number);
        long id = -1;
        if (!isDontShowInbox()) {
            id = SMSUtil.getInstance().postToBTInboxThread(this, "", num, message);
            SMS sms = SMSUtil.getSMS(this, id);
            if (sms != null) SMSUtil.getInstance().showMsgReceivedNotification(this, sms, new Prefs(this));
        }
        incomingHandler.incoming(num, message, id);
    }

    @Override
    public void messageRecieved(String number, String message) {
        processIncoming(number, message);
    }

    @Override
    public void messageFailed(String number, String message, String error) {
        sendLabelText("Message to " + number + " failed: " + error + "\nMessage: " + message);
    }

    /** Texts back on a ringing call with the responder for the caller's first, second or later call. */
    @Override
    public void incomingCall(String phoneNumber) {
        String num = Util.stripNumber(phoneNumber);
        if (Util.isEmpty(num) || isInRemovedDatabase(num)) return;
        Integer calls = callCounts.get(num);
        calls = calls == null ? 1 : calls + 1;
        callCounts.put(num, calls);
        ArrayList<PhoneRespStore> responders = getPhoneResponders();
        PhoneRespStore resp = responders.get(Math.min(calls, responders.size()) - 1);
        if (!resp.isActive() || Util.isEmpty(resp.getMessage())) return;
        SendResult result = sendText(num, resp.getMessage(), resp.getTypeName(), SMSUtil.TYPE_CORE_AUTO_REPLY, -1, null);
        if (result == SendResult.OVER_LIMIT) {
            sendLimitReached();
            return;
        }
        resp.increaseSentCount();
        if (calls == 1) resp.increaseContactCount();
        if (resp.isForwarding() && !Util.isEmpty(resp.getForwardAddress())) {
            sendText(resp.getForwardAddress(), "Call from " + num, resp.getTypeName(), SMSUtil.TYPE_FORWARDED, -1, null);
        }
        setPhoneResponders(responders);
        sendLabelText("[" + resp.getTypeName() + " Responder] Call from " + num + " answered by text.");
    }

    public ArrayList<PhoneRespStore> getPhoneResponders() {
        ArrayList<PhoneRespStore> responders = storage.getPhoneResponders();
        if (responders == null) responders = new ArrayList<>();
        // One responder per call type: first, second and third call.
        while (responders.size() < PhoneRespStore.Type.values().length) {
            PhoneRespStore resp = new PhoneRespStore();
            resp.setType(PhoneRespStore.Type.values()[responders.size()]);
            responders.add(resp);
        }
        return responders;
    }

    public void setPhoneResponders(ArrayList<PhoneRespStore> responders) {
        storage.setPhoneResponders(responders);
    }

    /** Turns the manifest's SMS_RECEIVED receiver (for when the app is not the default SMS app) on or off. */
    public void enableLegacyReceiver(boolean enabled) {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, Texter.SMSReceiver.class), enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public void checkForUnProcessedMessages() {
        try {
            TwinList<String, String> unprocessed = SMSUtil.getUnprocessedSMSThreadMessages(this);
            for (int i = 0; i < unprocessed.size(); i++) {
                incomingHandler.incoming(Util.stripNumber(unprocessed.getFirst(i)), unprocessed.getSecond(i), -1);
            }
        } catch (Exception e) {
            sendLabelText("Unable to read the phone's SMS inbox for unprocessed messages. " + e.getMessage());
        }
    }

    public ArrayList<IncomingSMS> getUnhandledIncomingMessages() {
        return incomingHandler.getUnhandledMessages();
    }

    public void dropUnhandledMessage(IncomingSMS sms) {
        incomingHandler.dropUnhandledMessage(sms);
    }

    public void EnableIncoming(boolean enabled) {
        incomingHandler.Enabled(enabled);
    }

    public boolean isIncomingEnabled() {
        return incomingHandler.Enabled();
    }

    public void HarvestMode(boolean harvest) {
        incomingHandler.HarvestMode(harvest);
    }

    public void addToDontAddList(String number) {
        incomingHandler.addToDontAddList(number);
    }

    public void cleanDontAddList() {
        incomingHandler.cleanseDontAddList();
    }

    public void manualOptInCheck() {
        incomingHandler.scanSMSThreadForOptIns();
    }

    public void manualOptOutCheckMaint(BizProgressDialog dialog) {
        optOutScanner.setDialog(dialog);
        optOutScanner.scanSMSThreadForOptOutsNoThread();
        optOutScanner.setDialog(null);
    }

    /** A registration number texted the app: a deactivation is applied, anything else re-checks the account. */
    public void processRegistration(String message) {
        if (message.trim().equalsIgnoreCase(LicenseService.DEACTIVATE)) {
            DeactivateAccout("true");
        } else {
            pullUserInfo();
        }
    }

    /*
     * ---- Sending ----
     */

    /**
     * Sends one text through an extension app, the SIM or the Twilio number. The plan's monthly
     * limit and the roll-over texts are checked first: with none left the text is not sent and
     * OVER_LIMIT is returned. In debug mode nothing is sent. The callback only hears from
     * extension sends; the other results are final.
     */
    public SendResult sendText(String number, String message, String threadName, int type, long otThreadId,
                               final ExtMessageSendResult callback) {
        boolean twilio = texter.isVNConfigured();
        // Checking and counting in one step keeps parallel senders within the limit.
        synchronized (this) {
            if (!hasTextCredit()) {
                return SendResult.OVER_LIMIT;
            }
            if (isInDebug()) {
                updateHandler.DebugTextSent();
                sendLabelText("[Debug] Text NOT sent to " + number + ": " + message);
                return SendResult.DEBUG;
            }
            if (!twilio && !Util.hasTelephonySMSSupport(this)) {
                return SendResult.NO_TELEPHONY;
            }
            adjustSentCounts(1);
        }
        // Only a one time blast passes a thread id; anything else posts with -1.
        long oneTimeId = otThreadId > 0 ? otThreadId : -1;
        try {
            if (!twilio && storage.getBoolean("UseExtensionApps", false) && sendManager.useExtension()) {
                long[] ids = isDontShowInbox() ? new long[0] : texter.postToOutBox(number, message, threadName, type, oneTimeId);
                currentExtension = sendManager.sendMessageWithExtension(number, message, ids, isAddPlus(), isForceOne(),
                        callback != null ? callback : new ExtMessageSendResult() {
                            @Override
                            public void onMessageFailed(String phone, String msg) {
                                SMSUtil.getInstance().markSMSFailed(CoreService.this, phone, msg);
                            }

                            @Override
                            public void onMessageSent(String phone, String msg, int parts) {
                                SMSUtil.getInstance().markSMSSent(CoreService.this, phone, msg);
                            }
                        });
                return SendResult.EXTENSION;
            }
            texter.SendMultiMessage(number, message, isForceOne(), isAddPlus(), threadName, type, oneTimeId);
            return SendResult.SENT;
        } catch (Exception e) {
            sendLabelText("Error sending text to " + number + ": " + e.getMessage());
            return SendResult.ERROR;
        }
    }

    /** True while the plan, the free roll-over or the paid roll-over texts still allow a text. */
    private boolean hasTextCredit() {
        int limit = MonthlyLimit();
        return limit == UNLIMITED || MonthlyTextCount() < limit || getFreeBonusTexts() > 0 || getBonusTexts() > 0;
    }

    /**
     * Counts texts against the month and the total. Texts beyond the monthly limit use up the free
     * roll-over texts first, then the paid ones.
     */
    public synchronized void adjustSentCounts(int texts) {
        int limit = MonthlyLimit();
        int count = MonthlyTextCount();
        if (limit != UNLIMITED) {
            int over = Math.max(0, count + texts - Math.max(limit, count));
            int free = (int) Math.min(over, getFreeBonusTexts());
            setFreeBonusTexts((int) getFreeBonusTexts() - free);
            setBonusTexts((int) Math.max(0, getBonusTexts() - (over - free)));
        }
        MonthlyTextCount(count + texts);
        TotalSentCount(TotalSentCount() + texts);
        updateHandler.TextSent(texts);
    }

    /** Extra parts of a SIM text: counted like any text, and as SIM texts. */
    public void adjustSimSentCounts(int texts) {
        storage.StoreLong("SimTextCount", storage.getLong("SimTextCount") + texts);
        adjustSentCounts(texts);
    }

    /** Tells the screens the texting limit is reached (BaseForm shows the upgrade dialog). */
    public void sendLimitReached() {
        sendBroadcast(new Intent(BaseForm.DEBUG).putExtra(BaseForm.DEBUG, "OneTimeLimitReached"));
        sendLabelText("Texting limit reached. Texts will not be sent until more texts are available.");
    }

    public boolean sendCheck() {
        // Only SIM texts posted to the inbox come back with sent receipts.
        return !texter.isVNConfigured() && !isDontShowInbox();
    }

    /** A handler's receiver for the sent receipts; one per handler type. */
    public void registerSentReceiver(int type, SentReceiver receiver) {
        if (receiver == null) return;
        SentReceiver old = sentReceivers.put(type, receiver);
        if (old != null) unregisterReceiver(old);
        listen(receiver, SMSUtil.SENT_INTENT, false);
    }

    public void registerForMessageSuccess(MessageSuccessfulListener listener) {
        successListeners.add(listener);
    }

    public void registerForMessageFail(MessageFailureListener listener) {
        failureListeners.add(listener);
    }

    /** A text from the web manager or the server's send queue: number, message and the ack id. */
    public void gcmSendText(String json, boolean fromPush) {
        try {
            JSONObject obj = new JSONObject(json);
            String number = Util.stripNumber(obj.optString("phone", obj.optString("number")));
            String message = obj.optString("message", obj.optString("Message"));
            SendResult result = sendText(number, message, "", SMSUtil.TYPE_REMOTE, -1, null);
            if (result == SendResult.OVER_LIMIT) sendLimitReached();
            boolean sent = result == SendResult.SENT || result == SendResult.EXTENSION || result == SendResult.DEBUG;
            GCMACKHandler.getInstance(this).UpdateServerStatus(obj.optLong("ack_id"), sent ? GcmStatus.COMPLETED : GcmStatus.FAIL, null);
            sendLabelText((fromPush ? "[Web Manager] " : "[Long polling] ") + "Text to " + number + ": " + result);
        } catch (Exception e) {
            sendLabelText("[Web Manager] Unable to read the text to send. " + e.getMessage());
        }
    }

    public void sendFeedbackText(String text, boolean shutdown) {
        texter.SendMessage(LicenseService.getLicNumber(isDomesticUSVersion()), "Feedback: " + text);
        if (shutdown) stopSelf();
    }

    /** Posts the text to an auto reply's callback URL, as JSON, a form or a GET query. */
    public void sendCallBackRequest(String number, String message, String url, boolean post, boolean outgoing, boolean json) {
        LogListener listener = new LogListener("[Callback] " + url);
        String direction = outgoing ? "outgoing" : "incoming";
        AltWeb web = new AltWeb(this).Url(url).SSL(true);
        try {
            if (post && json) {
                web.Post(new JSONObject().put("number", number).put("message", message).put("direction", direction), listener, false);
            } else if (post) {
                web.addHeader("number", number).addHeader("message", message).addHeader("direction", direction);
                web.Post(listener, false);
            } else {
                web.Url(url + (url.contains("?") ? "&" : "?") + "number=" + Uri.encode(number) + "&message=" + Uri.encode(message)
                        + "&direction=" + direction);
                web.Get(listener, false);
            }
        } catch (Exception e) {
            sendLabelText("[Callback] Unable to send to " + url + ": " + e.getMessage());
        }
    }

    /** Opens a Zendesk ticket for a text, with the account set up in the integration settings. */
    public void sendIntegrationMessage(String number, String message, int integrationType) {
        if (integrationType != IntegrationType.ZENDESK.getId()) return;
        try {
            JSONObject ticket = new JSONObject().put("subject", "Text message from " + number)
                    .put("comment", new JSONObject().put("body", message)).put("requester", new JSONObject().put("name", number));
            new AltWeb(this).Url(storage.getString(getString(R.string.key_zendesk_url), "") + "/api/v2/tickets.json").SSL(true)
                    .Post(new JSONObject().put("ticket", ticket), storage.getString(getString(R.string.key_zendesk_un), ""),
                            storage.getString(getString(R.string.key_zendesk_pass), ""), true, new LogListener("[Zendesk]"));
        } catch (Exception e) {
            sendLabelText("[Zendesk] Unable to create a ticket for " + number + ": " + e.getMessage());
        }
    }

    /** Logs the outcome of a web request. */
    private class LogListener implements AltWeb.ResponseListener, AltWeb.GotTextListener {
        private final String label;

        LogListener(String label) {
            this.label = label;
        }

        @Override
        public void Response(String response) {
            manualLog(label + " sent.\n\n");
        }

        @Override
        public void GotText(String text) {
            Response(text);
        }

        @Override
        public void GotError(String error, String msg) {
            sendLabelText(label + " failed: " + error);
        }
    }

    public Texter getTexter() {
        return texter;
    }

    public void refreshInstalledExtesions() {
        sendManager.refreshInstallList();
    }

    public int getCurrentExtension() {
        return currentExtension;
    }

    public void setCurrentExtension(int extension) {
        currentExtension = extension;
        sendManager.setCurrentExtension(extension);
    }

    public int getExtensionSentCount(int extension) {
        return sendManager.getSentCount(extension);
    }

    public void setExtensionSentCount(int extension, int count) {
        sendManager.setSentCount(extension, count);
    }

    /*
     * ---- Plan counts (kept in storage, where LicenseScreen and AccountUtil also write them) ----
     */

    public int MonthlyLimit() {
        return storage.getInt("TextLimit", 0);
    }

    public void MonthlyLimit(int limit) {
        storage.StoreInt("TextLimit", limit);
    }

    public int MonthlyTextCount() {
        return storage.getInt("OneTimeCountForTheDay", 0);
    }

    public void MonthlyTextCount(int count) {
        storage.StoreInt("OneTimeCountForTheDay", count);
    }

    public int MonthlyScrubCount() {
        return storage.getInt("ScrubCountForTheDay", 0);
    }

    public void MonthlyScrubCount(int count) {
        storage.StoreInt("ScrubCountForTheDay", count);
    }

    public long TotalSentCount() {
        return storage.getLong("TotalTextsSent");
    }

    public void TotalSentCount(long count) {
        storage.StoreLong("TotalTextsSent", count);
    }

    public long getBonusTexts() {
        return storage.getInt("BonusTexts", 0);
    }

    public void setBonusTexts(int texts) {
        storage.StoreInt("BonusTexts", texts);
    }

    public long getFreeBonusTexts() {
        return storage.getInt("FreeBonusTexts", 0);
    }

    public void setFreeBonusTexts(int texts) {
        storage.StoreInt("FreeBonusTexts", texts);
    }

    public long getTotalBonusTexts() {
        return storage.getInt("TotalBonusTexts", 0);
    }

    public void setTotalBonusTexts(int texts) {
        storage.StoreInt("TotalBonusTexts", texts);
    }

    public void saveTurnOverTime(long time) {
        turnOverTime = time;
        storage.StoreLong("StartOfDayMark", time);
    }

    /** Re-reads the values other code changes in storage, and refreshes counts when asked to. */
    public void checkValues() {
        long mark = storage.getLong("StartOfDayMark");
        if (mark == 0L) {
            saveTurnOverTime(System.currentTimeMillis());
        } else {
            turnOverTime = mark;
        }
        resetMainDBs();
        if (SBTConstants.REFRESH_COUNTS) {
            SBTConstants.REFRESH_COUNTS = false;
            ForceFullUpdate();
        }
    }

    public Counts GetCounts() {
        Counts counts = new Counts();
        long[] cust = storage.getCustCounts();
        if (cust == null) cust = refreshMainCounts();
        counts.setAllCustomers(cust[0]);
        counts.setRespOnce(cust[1]);
        counts.setRespTwice(cust[2]);
        counts.setOneTimeWaiting(oneTimeHandler.getListSize());
        counts.setAllCustomersRemoved(getRemovedCount());
        counts.setMonthlyLimit(MonthlyLimit());
        counts.setMonthlyTextCount(MonthlyTextCount());
        counts.setMonthlyScrubCount(MonthlyScrubCount());
        counts.setMonthlyRolloverMark(turnOverTime);
        counts.setTotalSentCount(TotalSentCount());
        counts.setBonusTexts(getBonusTexts());
        counts.setFreeBonusTexts(getFreeBonusTexts());
        counts.setTotalBonusTexts(getTotalBonusTexts());
        counts.setSimTextCount(storage.getLong("SimTextCount"));
        counts.setGroupCounts(getMainDb());
        for (ContactGroup group : GroupUtil.getInstance().getUserContactGroups(getMainDb())) {
            counts.addGroupCounts(group.getName(), group.getContactCount(), group.getSentCount());
        }
        counts.setScheduledAndTimedStats(getMainDb());
        counts.setDailyStats(getMainDb());
        return counts;
    }

    /** Counts of the All Contacts, Second Response and Third Response groups. */
    private long[] refreshMainCounts() {
        ReplyUtil util = ReplyUtil.getInstance();
        long[] counts = new long[]{util.getAutoReplyGroupSize(getMainDb(), "New Contacts"),
                util.getAutoReplyGroupSize(getMainDb(), "Second Response"), util.getAutoReplyGroupSize(getMainDb(), "Third Response")};
        setMainCustCounts(counts);
        return counts;
    }

    public void setMainCustCounts(long[] counts) {
        storage.setCustCounts(counts);
    }

    public void increaseRegCustCount(boolean decrease) {
        changeCustCount(1, decrease ? -1 : 1);
    }

    public void increaseLoyalCustCount(boolean decrease) {
        changeCustCount(2, decrease ? -1 : 1);
    }

    private synchronized void changeCustCount(int index, int change) {
        long[] counts = storage.getCustCounts();
        if (counts == null) counts = refreshMainCounts();
        counts[index] = Math.max(0, counts[index] + change);
        setMainCustCounts(counts);
    }

    public int getMainCount() {
        return GroupUtil.getInstance().getTotalContactCount(getMainDb());
    }

    public long getRemovedCount() {
        return DBUtil.GetRemovedSize(getRemovedDB());
    }

    /** Refreshes every group size and the main contact counts on the calling thread. */
    public void ForceFullUpdateNoThread() {
        GroupUtil.getInstance().refreshGroupSizes(getMainDb());
        ReplyUtil.getInstance().refreshLinkedGroupSizes(getMainDb());
        refreshMainCounts();
    }

    public void ForceFullUpdate() {
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                ForceFullUpdateNoThread();
            }
        });
    }

    public void ForceFullUpdate(final Runnable done, final boolean doneOnUi) {
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                ForceFullUpdateNoThread();
                if (doneOnUi) post(done);
                else done.run();
            }
        });
    }

    /** Refreshes with the dialog showing, then dismisses it. */
    public void ForceFullUpdate(final BizProgressDialog dialog) {
        dialogMessage(dialog, "Updating contact counts...");
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                ForceFullUpdateNoThread();
                dismiss(dialog);
            }
        });
    }

    private void dismiss(final BizProgressDialog dialog) {
        post(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    private void dialogMessage(final BizProgressDialog dialog, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(message);
            }
        });
    }

    /*
     * ---- Opt-outs and removals ----
     */

    /**
     * Opts a number out: it goes to the removed database and leaves every list. Returns whether it
     * was a contact of the main database.
     */
    public boolean RemoveCustomer(String number, String message, long smsId, boolean landLine) {
        String num = Util.stripOne(Util.stripNumber(number));
        boolean existed = ContactUtil.getInstance().getContact(getMainDb(), num) != null;
        // The removed database handler also deletes the contact and takes it off every list.
        removedHandler.removeNumber(num);
        addToDontAddList(num);
        if (smsId != -1) {
            SMSUtil.updateSMSGroupAndType(this, smsId, SMSUtil.OPT_OUT, SMSUtil.TYPE_OPT_OUT);
        }
        sendLabelText((landLine ? "Land line " : "Contact ") + num + " opted out." + (message == null ? "" : " Message: " + message));
        OptOutSettings settings = getOptOutSettings();
        if (message != null && settings.isForwarding() && !Util.isEmpty(settings.getForwardAddress())) {
            sendText(settings.getForwardAddress(), "Opt-out from " + num + ": " + message, SMSUtil.OPT_OUT, SMSUtil.TYPE_FORWARDED, -1, null);
        }
        return existed;
    }

    /** Opts a number out and, unless it is a land line (or a silent scan), texts it the opt-out message. */
    public void Unsubscribe(String number, String message, long smsId, boolean silent) {
        RemoveCustomer(number, message, smsId, false);
        String reply = getOptOutSettings().getMessage();
        if (!silent && !Util.isEmpty(reply)) {
            if (sendText(Util.stripNumber(number), reply, SMSUtil.OPT_OUT, SMSUtil.TYPE_REMOVE_CONF, -1, null) == SendResult.OVER_LIMIT) {
                sendLimitReached();
            }
        }
    }

    /** A repeated spammer (see Texter.SMSReceiver) is opted out without any reply. */
    public void optOutCustomer(String number) {
        RemoveCustomer(number, null, -1, true);
    }

    /** A blacklisted sender: the service stops adding it as a contact. */
    public void sendStopMessageToService(String number) {
        addToDontAddList(Util.stripNumber(number));
        sendLabelText("Number " + number + " blacklisted for sending the same message repeatedly.");
    }

    /**
     * Removes a number from a group, or from the main database, and with permanent also opts it
     * out.
     */
    public void ManualRemoveCustomer(String group, String number, boolean removeFromMain, boolean permanent) {
        String num = Util.stripOne(Util.stripNumber(number));
        if (removeFromMain) {
            Contact contact = ContactUtil.getInstance().getContact(getMainDb(), num);
            if (contact == null) contact = ContactUtil.getInstance().getContact(getMainDb(), number);
            if (contact != null) ContactUtil.getInstance().deleteContact(getMainDb(), contact);
            removeFromAllDatabases(num);
        } else {
            long groupId = GroupUtil.getInstance().getContactGroupId(getMainDb(), group);
            GroupUtil.getInstance().deleteGroupFromContacts(getMainDb(), groupId, num);
            if (!num.equals(number)) GroupUtil.getInstance().deleteGroupFromContacts(getMainDb(), groupId, number);
        }
        if (permanent) {
            removedHandler.removeNumber(num);
        }
    }

    public void RemoveFromOptOut(String number) {
        removedHandler.RemoveFromOptOutDB(number);
    }

    public boolean isInRemovedDatabase(String number) {
        return removedHandler.isInRmvdDatabase(number);
    }

    /** Takes a number out of every sending list: timed and scheduled follow-ups, daily specials and the one time list. */
    public void removeFromAllDatabases(String number) {
        removeFromTimeFollowUps(number);
        removeFromScheduledFollowups(number);
        removeFromDailySpecials(number);
        removeFromOneTime(number);
    }

    public void removeFromTimeFollowUps(String number) {
        timedHandler.removeFromAllTables(number);
    }

    public void removeFromScheduledFollowups(String number) {
        scheduledHandler.removeFromDB(number);
    }

    public void removeFromDailySpecials(String number) {
        dailyHandler.removeFromDB(number);
    }

    public void backupRemovedDB() {
        removedHandler.backupOptOutDb();
    }

    public void resetRemovedDB() {
        removedHandler.setupDB();
    }

    public boolean isRemovedChecking() {
        return removedHandler.isChecking();
    }

    public void setRemovedCheckerManualCheck(boolean check) {
        removedHandler.setManualRemoveCheck(check);
    }

    public String exportOptOuts() {
        return Util.ExportOptOutsToCSV(getRemovedDB());
    }

    public OptOutSettings getOptOutSettings() {
        return new OptOutSettings(getMainDb());
    }

    public void addContactToDatabase(Contact contact, boolean startTimedFollowups) {
        contact.insert(getMainDb());
        if (startTimedFollowups) {
            timedHandler.addToDBNoThread(contact.getPhone(), contact.getFirstText());
        }
    }

    /*
     * ---- Groups, replies and maintenance ----
     */

    /**
     * Makes sure the core replies (New Contacts, Second Response, Third Response) and the standard
     * replies exist, each with its linked contact group, and records the core ids in DBConst.
     */
    public void checkStandardResps() {
        SqlDb db = getMainDb();
        ReplyUtil replies = ReplyUtil.getInstance();
        GroupUtil groups = GroupUtil.getInstance();
        boolean personal = Util.isPersonalUse(storage);
        if (!replies.autoReplyExists(db, "New Contacts")) replies.createNewContactsAutoReply(db, getResources(), personal);
        if (!replies.autoReplyExists(db, "Second Response")) replies.createSecondResponseAutoReply(db, getResources(), personal);
        if (!replies.autoReplyExists(db, "Third Response")) replies.createThirdResponseAutoReply(db, getResources(), personal);
        String[] titles = getResources().getStringArray(R.array.standard_titles);
        String[] messages = getResources().getStringArray(R.array.standard_Responses);
        for (int i = 0; i < titles.length; i++) {
            if (replies.autoReplyExists(db, titles[i])) continue;
            AutoReply reply = new AutoReply();
            reply.setName(titles[i]);
            reply.setType(AutoReply.STANDARD);
            reply.setContactCount(0);
            reply.setMessage(i < messages.length ? messages[i] : "");
            reply.insert(db);
            ContactGroup group = groups.getContactGroup(db, titles[i]);
            if (group == null) {
                group = new ContactGroup();
                group.setName(titles[i]);
                group.setUserCreated(false);
                group.setReplyGroupId(reply.getId());
                group.insert(db);
            }
            reply.setLinkedGroupId(group.getId());
            reply.update(db);
        }
        DBConst.NEW_CONTACTS_REPLY_ID = replies.getAutoReplyId(db, "New Contacts");
        DBConst.RESP_ONCE_REPLY_ID = replies.getAutoReplyId(db, "Second Response");
        DBConst.RESP_TWICE_REPLY_ID = replies.getAutoReplyId(db, "Third Response");
        DBConst.ALL_CONTACTS_GROUP_ID = groups.getContactGroupId(db, "New Contacts");
        DBConst.RESP_ONCE_GROUP_ID = groups.getContactGroupId(db, "Second Response");
        DBConst.RESP_TWICE_GROUP_ID = groups.getContactGroupId(db, "Third Response");
    }

    /** Deletes a reply's contact group when the reply had no contacts. */
    public void removeGroupS(String name) {
        long groupId = GroupUtil.getInstance().getContactGroupId(getMainDb(), name);
        if (groupId != -1) {
            GroupUtil.getInstance().deleteContactGroup(getMainDb(), groupId, false);
        }
    }

    /**
     * Takes the contacts of a reply's group out of every sending list before the caller deletes
     * them (in done).
     */
    public void removeGroupAndContactsS(final String name, final BizProgressDialog dialog, final Runnable done, boolean threaded) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                bigOperation = true;
                dialogMessage(dialog, "Removing the contacts of " + name + "...");
                for (Contact contact : getGroupContacts(name)) {
                    removeFromAllDatabases(contact.getPhone());
                }
                bigOperation = false;
                done.run();
                dismiss(dialog);
            }
        };
        if (threaded) ThreadTimer.runOneTimeThread(work);
        else work.run();
    }

    /** Deletes every contact and empties every sending list. */
    public void resetCustomerLists(final BizProgressDialog dialog, final Runnable done) {
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                bigOperation = true;
                dialogMessage(dialog, "Deleting all contacts...");
                getMainDb().delete(DBConst.TBL_CONTACTS, null, null);
                timedHandler.clearDB();
                scheduledHandler.clearDB();
                dailyHandler.clearDB();
                clearOneTimeList();
                bigOperation = false;
                ForceFullUpdateNoThread();
                done.run();
            }
        });
    }

    /** All contacts of a contact group, or of the group linked to the reply of that name. */
    private List<Contact> getGroupContacts(String name) {
        GroupUtil groups = GroupUtil.getInstance();
        long groupId = groups.getContactGroupId(getMainDb(), name);
        if (groupId == -1) {
            groupId = groups.getContactGroupIdFromReplyGroupId(getMainDb(), ReplyUtil.getInstance().getAutoReplyId(getMainDb(), name));
        }
        List<Contact> contacts = new ArrayList<>();
        int before;
        do {
            before = contacts.size();
            groups.pullFromDB(this, contacts, groupId, before == 0 ? 0 : contacts.get(before - 1).getId(), null);
        } while (contacts.size() > before);
        return contacts;
    }

    public void maintenanceRunning(boolean running) {
        maintRunning = running;
    }

    /** While quiet, status lines go to the log only. */
    public void quietMode(boolean quiet) {
        this.quiet = quiet;
    }

    public void forceNumbers(BizProgressDialog dialog) {
        dialogMessage(dialog, "Removing the leading 1 from phone numbers...");
        DBUtil.removeOnes(getMainDb());
        manualLog("Phone numbers converted to the 10 digit form.\n\n");
    }

    public void stripCharacters(BizProgressDialog dialog) {
        Util.stripSpecialCharacters(this, dialog, false);
    }

    public void removeNonPhoneNumbers(BizProgressDialog dialog) {
        Util.removeNonPhoneNumbers(this, dialog, false);
    }

    /** Returns false when the user stopped the duplicate check. */
    public boolean checkForDupes(BizProgressDialog dialog) {
        return !updateHandler.checkForDuplicates(dialog);
    }

    public boolean isImpoting() {
        return importing;
    }

    public void isImporting(boolean importing) {
        this.importing = importing;
    }

    public boolean isDomesticUSVersion() {
        return Convert.toBoolean(getString(R.string.domesticUS));
    }

    public static String stripStringResource(Resources res, int id) {
        return Util.stripReplyMessage(Util.stripAmps(res.getString(id)));
    }

    public void sendWebReplySyncNew(AutoReply reply) {
        try {
            postWebSync(Const.UPDATE_REPLY_POST, new JSONObject().put("name", reply.getName()).put("type", reply.getType())
                    .put("active", reply.isActive()).put("keywords", Util.toString(reply.getKeywords())).put("reply", reply.getMessage())
                    .put("block_keywords", Util.toString(reply.getBlockKeywords())).put("block_patterns", Util.toString(reply.getBlockPatterns()))
                    .put("forward_address", reply.getForwardAddress()).put("isForwarding", reply.isForwarding())
                    .put("match_length", reply.getMatchLength()).put("sent_count", reply.getSentCount()));
        } catch (Exception e) {
            sendLabelText("[Web Sync] Unable to sync reply " + reply.getName() + ": " + e.getMessage());
        }
    }

    /** Sends a changed timed follow-up, scheduled message or daily special to the web account. */
    public void sendWebFollowupSync(DBObject followup) {
        try {
            JSONObject obj = new JSONObject();
            if (followup instanceof TimedFollowup) {
                TimedFollowup timed = (TimedFollowup) followup;
                obj.put("timed_followup", true).put("name", timed.getName()).put("message", timed.getMessage())
                        .put("active", timed.isActive()).put("sent_count", timed.getSentCount());
            } else if (followup instanceof ScheduledCampaign) {
                ScheduledCampaign sched = (ScheduledCampaign) followup;
                obj.put("scheduled_message", true).put("name", sched.getName()).put("message", sched.getMessage())
                        .put("active", sched.isActive()).put("sent_count", sched.getSentCount()).put("send_time", sched.getSendTime())
                        .put("day", sched.getDate()).put("time", sched.getTime()).put("contact_name", sched.getContactName())
                        .put("contact_number", sched.getContactNumber());
            } else if (followup instanceof DailySpecial) {
                DailySpecial daily = (DailySpecial) followup;
                obj.put("daily_message", true).put("name", daily.getName()).put("message", daily.getMessage())
                        .put("active", daily.isActive()).put("sent_count", daily.getSentCount());
            }
            postWebSync(Const.UPDATE_FOLLOWSUP_POST, obj);
        } catch (Exception e) {
            sendLabelText("[Web Sync] Unable to sync follow-up: " + e.getMessage());
        }
    }

    /** Posts one changed item to the web account, once the account has been synced with the web. */
    private void postWebSync(String post, JSONObject item) throws Exception {
        if (!storage.getBoolean("HasWebSynced", false)) return;
        item.put("username", storage.getString("WordPressUserName")).put("device_id", Util.getDeviceId(this));
        byte[] key = APIUtil.generateAESKey();
        EncWeb web = new EncWeb(this);
        web.Url("https://mobile.textservice.example/" + post);
        web.SSL(true);
        web.addHeader("api_key", "YOUR_API_KEY");
        web.addHeader("PostType", "JsonEncoded");
        web.setAESKey(key);
        web.PostBytes(EncUtil.getEncodedJSON(this, key, item), new LogListener("[Web Sync] " + post), false);
    }

    /*
     * ---- Backup, restore, export ----
     */

    public boolean AutobackupToSDCard(String fileName, boolean auto) {
        return BRUtil.AutobackupToSDCard(this, fileName, auto, null);
    }

    public void backupToSDCard(BizProgressDialog dialog, boolean showFile, boolean email, boolean share) {
        BRUtil.backupToSDCard(dialog, this, getRemovedDB(), showFile, email, share, null);
    }

    /** Restores a .db backup (old format) or an archive (new format), then reopens the databases. */
    public void restoreDataBase(String path, boolean customers, boolean otherData, boolean accountInfo, boolean timed,
                                BizProgressDialog dialog, final Runnable done) {
        Runnable restored = new Runnable() {
            @Override
            public void run() {
                resetMainDBs();
                checkStandardResps();
                ForceFullUpdateNoThread();
                if (done != null) done.run();
            }
        };
        if (path.endsWith(".db")) {
            BRUtil.restoreOldDataBase(this, path, customers, otherData, accountInfo, dialog, restored);
        } else {
            BRUtil.restoreNewDataBase(path, customers, otherData, accountInfo, timed, dialog, this, getRemovedDB(), restored);
        }
    }

    public void ExportDBToCSV(final ArrayList<String> groupNames, final ArrayList<String> groupIds, final ExportFinishedListener listener) {
        ThreadTimer.runOneTimeThread(new Runnable() {
            @Override
            public void run() {
                final boolean success = Util.ExportDBToCSV(groupNames, groupIds, getMainDb());
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.finished(success);
                    }
                });
            }
        });
    }

    /*
     * ---- Databases ----
     */

    public SqlDb getMainDb() {
        return mainDb;
    }

    public SqlDb getSMSDB() {
        return smsDb;
    }

    public SqlDb getRemovedDB() {
        return removedHandler.getRemovedDb();
    }

    public SqlDb getAutoFollowDB() {
        return timedHandler.getDB();
    }

    public synchronized SqlDb getHashMapDb() {
        if (hashMapDb == null) {
            hashMapDb = SQLFactory.getInstance().getHashMapDb(this);
        }
        return hashMapDb;
    }

    public Cursor queryMainDB(String sql, String[] args) {
        return getMainDb().rawQuery(sql, args);
    }

    public Cursor queryRemovedDB(String sql, String[] args) {
        return removedHandler.queryDB(sql, args);
    }

    /** Reopens any of the main databases that was closed (after a restore or a backup copy). */
    public void resetMainDBs() {
        if (!mainDb.isOpen()) mainDb = SQLFactory.getInstance().getMainDb(this);
        if (!smsDb.isOpen()) setupSMSDb();
        SqlDb.clearMemory();
    }

    public void setupSMSDb() {
        smsDb = SQLFactory.getInstance().getSMSDb(this);
    }

    public DataStore getStorage() {
        return storage;
    }

    public ArrayList<String> getSvdMsgs() {
        ArrayList<String> saved = storage.getSvdMsgs();
        return saved == null ? new ArrayList<String>() : saved;
    }

    public void setSvdMsgs(ArrayList<String> messages) {
        storage.setSvdMsgs(messages);
    }

    public boolean isDontShowInbox() {
        return storage.getBoolean("dontShowInbox", false);
    }

    public void setDontShowInbox(boolean dontShow) {
        storage.StoreBoolean("dontShowInbox", dontShow);
    }

    private boolean isForceOne() {
        return storage.getBoolean(getString(R.string.key_force_one), false);
    }

    private boolean isAddPlus() {
        return storage.getBoolean(getString(R.string.key_add_plussign), false);
    }

    /*
     * ---- Handlers ----
     */

    public UpdateHandler getUpdateHandler() {
        return updateHandler;
    }

    public TimedFollowupHandler getTimedFollowupHandler() {
        return timedHandler;
    }

    public boolean isDailySpecialsEnabled() {
        return dailyHandler.Enabled();
    }

    public void EnableDailySpecialsTimer(boolean enabled) {
        if (enabled) dailyHandler.Interval(dailyHandler.getRate());
        dailyHandler.Enabled(enabled);
    }

    public boolean runningWeeklySpecial() {
        return dailyHandler.isRunningWeeklySpecial();
    }

    public boolean isWeeklySpecialSleeping() {
        return dailyHandler.isResting();
    }

    public int getDailyRate() {
        return dailyHandler.getRate();
    }

    public void setDailyRate(int rate) {
        dailyHandler.setRate(rate);
        dailyHandler.Interval(rate);
    }

    public void EnableScheduledMessageTimer(boolean enabled) {
        scheduledHandler.Enabled(enabled);
    }

    public boolean isProcessingScheduledFollowups() {
        return scheduledHandler.isProcessing();
    }

    public boolean isScheduledFollowupsSleeping() {
        return scheduledHandler.isResting();
    }

    public boolean isScheduledMessagePending(ScheduledCampaign campaign) {
        return scheduledHandler.isPending(campaign);
    }

    public void clearFollowupDB() {
        scheduledHandler.clearDB();
    }

    public void clearAutoFollowDB() {
        timedHandler.clearDB();
    }

    public int getScheduledFollowUpInterval() {
        return scheduledHandler.getRate();
    }

    public void setScheduledFollowupInterval(int interval) {
        scheduledHandler.setRate(interval);
    }

    public int getTimedFollowUpInterval() {
        return timedHandler.getRate();
    }

    public void setTimedFollowUpInterval(int interval) {
        timedHandler.setRate(interval);
    }

    public boolean isProcessingFollowUps() {
        return timedHandler.isProcessing();
    }

    public boolean isTimedFollowUpsSleeping() {
        return timedHandler.isResting();
    }

    /** The sleep timer changed: the follow-up handlers start again under the new setting. */
    public void turnOnFollowUpHandler() {
        timedHandler.Enabled(true);
        scheduledHandler.Enabled(true);
    }

    public void startGCMLongPolling() {
        gcmPolling.Interval(60000);
        gcmPolling.Enabled(true);
    }

    public void stopLongPolling() {
        gcmPolling.Enabled(false);
    }

    /*
     * ---- One time blast (OneTimeHandler keeps the list, so a stopped blast can resume) ----
     */

    public String OneTimeText() {
        return storage.getString(StorageConstants.ONE_TIME_TEXT, "");
    }

    public void OneTimeText(String text) {
        storage.StoreString(StorageConstants.ONE_TIME_TEXT, text);
    }

    public String getOneTimeGroups() {
        return storage.getString(ONE_TIME_GROUPS, "");
    }

    public void setOneTimeGroups(String groups) {
        storage.StoreString(ONE_TIME_GROUPS, groups);
    }

    public void setOneTimeAreaCode(String areaCode) {
        storage.StoreString(ONE_TIME_AREA, areaCode == null ? "" : areaCode);
    }

    /**
     * Fills the one time list from the chosen group, keeping only numbers in the area code when one
     * is set. A list left from a stopped blast is kept, so the blast resumes.
     */
    public synchronized void SetOneTimeList() {
        if (!hasOldOneTimeData()) {
            String areaCode = storage.getString(ONE_TIME_AREA, "");
            List<String> numbers = new ArrayList<>();
            for (Contact contact : getGroupContacts(getOneTimeGroups())) {
                if (Util.isEmpty(areaCode) || Util.stripOne(contact.getPhone()).startsWith(areaCode)) {
                    numbers.add(contact.getPhone());
                }
            }
            oneTimeHandler.addToList(numbers);
        }
        storage.setInitOneTimeSize(oneTimeHandler.getListSize());
    }

    public boolean hasOldOneTimeData() {
        return oneTimeHandler.getListSize() > 0;
    }

    public void clearOneTimeList() {
        oneTimeHandler.clearDB();
        storage.setInitOneTimeSize(0);
        resetCountDown();
    }

    public void removeFromOneTime(String number) {
        oneTimeHandler.removeFromDB(number);
    }

    /** Starts counting the blast's sends from zero. */
    public void resetCountDown() {
        storage.StoreInt(StorageConstants.ONETIMECOUNT, 0);
    }

    public synchronized void increaseOneTimeCount() {
        storage.StoreInt(StorageConstants.ONETIMECOUNT, OneTimeCount() + 1);
    }

    public int OneTimeCount() {
        return storage.getInt(StorageConstants.ONETIMECOUNT, 0);
    }

    public int getOneTimeSendCount() {
        return OneTimeCount();
    }

    public int OneTimeSize() {
        return storage.getInitOneTimeSize();
    }

    public int getOneTimeTotalCount() {
        return OneTimeSize();
    }

    public int oneTimeTimerInterval() {
        return storage.getInt(StorageConstants.ONE_TIME_INTERVAL, SBTConstants.SEND_RATES[3]);
    }

    public void oneTimeTimerInterval(int interval) {
        oneTimeHandler.setRate(interval);
    }

    /**
     * Starts sending the one time list. A device that cannot text is told so instead, and a blast
     * without a text is reported to the screens as a failed batch.
     */
    public void InitiateBlast(Context form) {
        if (form instanceof Activity && !Util.canText(this, new Prefs(this), (Activity) form)) {
            ViewUtil.showNoSMSDialog(this, form);
            return;
        }
        if (Util.isEmpty(OneTimeText())) {
            sendBroadcast(new Intent("OneTimeBatchFail").putExtra("OneTimeBatchFail", true));
            return;
        }
        if (!hasOldOneTimeData()) {
            sendLabelText("One time blast has no numbers to send to.");
            return;
        }
        oneTimeHandler.Interval(oneTimeTimerInterval());
        oneTimeHandler.Enabled(true);
        sendLabelText("One time blast started to " + oneTimeHandler.getListSize() + " numbers.");
    }

    public void EnableOneTimeTimer(boolean enabled) {
        oneTimeHandler.Enabled(enabled);
    }

    public boolean isOneTimeEngaged() {
        return oneTimeHandler.Enabled();
    }

    public boolean oneTimeTimerEngaged() {
        return oneTimeHandler.Enabled();
    }

    public boolean isOneTimeSleeping() {
        return oneTimeHandler.isResting();
    }

    /*
     * ---- Reports to the screens ----
     */

    public void sendLabelText(String text) {
        logger.Log(text + "\n\n");
        if (!quiet) {
            sendBroadcast(new Intent(LABEL_ACTION).putExtra(LABEL_ACTION, text));
        }
    }

    public void manualLog(String text) {
        logger.Log(text);
    }

    public void updateNotificationText(String text) {
        setToForeGround(R.drawable.ic_launcher, "Belvivan", text, Util.isEmpty(text) ? "Running" : text, HomeScreen.class);
    }

    public void sendSMSRefresh(String number) {
        sendBroadcast(new Intent("com.melvevo.telrara.sms_refresh").putExtra("SMS_Refresh_Number", number));
    }

    /** Tells the screens whether debug mode is on (they tint their background). */
    public void getDebugStatus() {
        sendBroadcast(new Intent(BaseForm.DEBUG).putExtra(BaseForm.DEBUG, String.valueOf(isInDebug())));
    }

    public boolean isInDebug() {
        return storage.getBoolean(getString(R.string.key_debug_mode), false);
    }

    public boolean getDebug() {
        return isInDebug();
    }

    public void setDebug(boolean debug) {
        storage.StoreBoolean(getString(R.string.key_debug_mode), debug);
        getDebugStatus();
    }

    public String getMsgLog() {
        return logger.getLog();
    }

    public void clearLog() {
        logger.clearLog();
    }

    public void shutdownLog() {
        logger.shutdown();
    }

    public void RunLogMaintenance() {
        updateHandler.checkLogFiles();
    }

    /*
     * ---- Account and web sync ----
     */

    public String GetStoredFCMId() {
        String id = storage.getString("fcm_id", "");
        return Util.isEmpty(id) && SBTConstants.Fcm_string != null ? SBTConstants.Fcm_string : id;
    }

    public void pullUserInfo() {
        updateHandler.pullUserInfo(null);
    }

    public void advancePullingData(Context context, Runnable finished) {
        updateHandler.advancePullingData(context, finished);
    }

    public void onlinePullFromWebSync(Runnable finished, int ackId) {
        updateHandler.onlinePullFromWebSync(finished, ackId);
    }

    /** Pushes the whole account to the web, starting with the first packet. */
    public void onlinePushToWebSync(int ackId) {
        updateHandler.onlinePushToWebSync(0, "", ackId);
    }

    public void cancelTwilioAccount(Context context, Runnable done) {
        TwilioUtil.getInstance().cancelTwilioPhonenumber(this, context, getSharedPreferences("AB_Prefs", 0), done);
    }

    public void forwardTwilioAccount(Context context, Runnable done) {
        TwilioUtil.getInstance().forwardTwilioPhonenumber(this, context, getSharedPreferences("AB_Prefs", 0), done);
    }

    /** The server turned the account off: the deactivation mark is stored and HomeScreen closes the app. */
    public void DeactivateAccout(String inactive) {
        if (!Convert.toBoolean(inactive) && !"1".equals(inactive)) return;
        new TinyDB(this).StoreValueToSD(LicenseService.ACT_FILE, LicenseService.ACT_UNCODE);
        startActivity(new Intent(this, HomeScreen.class).putExtra("DeactivatedLicense", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /*
     * ---- Push events (FCM, and the long polling that stands in for it) ----
     */

    /** Routes a push payload by the key it carries. */
    public void fcmEvent(JSONObject json) {
        try {
            if (json.has("single_msg_send")) WebManagerFCMEvent(json);
            else if (json.has("Blast")) FCMBlastEvent(json.getString("Blast"));
            else if (json.has("add_free_bonus_texts")) FCMBonusTextEvent(json.getString("add_free_bonus_texts"));
            else if (json.has("Contact Sync")) FCMContactSycnEvent(json.toString());
            else if (json.has("stats_sync")) FCMStateSycn(json.getString("stats_sync"));
            else if (json.has("GCMSyncType")) FCMCntactSycn(json.getString("GCMSyncType"));
            else if (json.has("SubscriptionLevel")) updateSubscriptionLevel(new JSONObject(Util.decodeUTF8(json.getString("SubscriptionLevel"))));
            else if (json.has("twilio_receive")) TwilioReceive(new JSONObject(Util.decodeUTF8(json.getString("twilio_receive"))));
            else if (json.has("web_reply_sync")) GcmSycnReply(json.toString());
            else if (json.has("min_incoming_voice")) GcmMinIincomngVoice(json);
            else if (json.has("pw_sync")) GcmPWSycn(json);
            else if (json.has("Reply Group Sync")) GcmReplyGroupSycn(json);
            else if (json.has("web_sync_followups")) GcmSycnFOLLOWUPS(json);
            else if (json.has("broadcast_message")) GcmBroadcastMSG(json);
            else if (json.has("add_bonus_texts")) FCMPaidBonus(json.getString("add_bonus_texts"));
            else if (json.has("inactive")) DeactivateAccout(json.getString("inactive"));
            else if (json.has("virtualnumber")) GcmUpdateVirtual(json);
            else sendLabelText("[Push] Unknown server event: " + json);
        } catch (Exception e) {
            sendLabelText("[Push] Unable to read server event: " + e.getMessage());
        }
    }

    public void WebManagerFCMEvent(JSONObject json) {
        gcmSendText(json.optString("single_msg_send"), true);
    }

    /** A blast started on the web: Messaging runs it. */
    public void FCMBlastEvent(String blast) {
        startActivity(new Intent(this, Messaging.class).putExtra("Blast", blast).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void FCMBonusTextEvent(String texts) {
        setFreeBonusTexts((int) getFreeBonusTexts() + Convert.toInt(texts, 0));
        sendLabelText(texts + " free roll over texts added to your account.");
    }

    public void FCMPaidBonus(String texts) {
        int added = Convert.toInt(texts, 0);
        setBonusTexts((int) getBonusTexts() + added);
        setTotalBonusTexts((int) getTotalBonusTexts() + added);
        sendLabelText(texts + " roll over texts added to your account.");
    }

    public void FCMContactSycnEvent(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            updateHandler.onlineContactSync(obj.getString("Contact Sync"), obj.optInt("ack_id"));
        } catch (Exception e) {
            sendLabelText("[Web Sync] Unable to read contact sync: " + e.getMessage());
        }
    }

    /** The stats sync event carries its ack id. */
    public void FCMStateSycn(String ackId) {
        updateHandler.statsSync(Convert.toInt(ackId, 0));
    }

    /** A sync request by type: data backup and pull from app push to the web, push to app pulls. */
    public void FCMCntactSycn(String syncType) {
        if ("Data Backup".equals(syncType) || "Pull from app".equals(syncType)) {
            onlinePushToWebSync(-1);
        } else if ("Push to app".equals(syncType)) {
            onlinePullFromWebSync(null, -1);
        }
    }

    public void GcmSycnReply(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            updateHandler.onlineReplySync(obj.getString("web_reply_sync"), obj.optInt("ack_id"));
        } catch (Exception e) {
            sendLabelText("[Web Sync] Unable to read reply sync: " + e.getMessage());
        }
    }

    public void GcmReplyGroupSycn(JSONObject json) {
        updateHandler.onlineReplyGroupSync(json.optString("Reply Group Sync"), json.optInt("ack_id"));
    }

    public void GcmSycnFOLLOWUPS(JSONObject json) {
        updateHandler.onlineFollowupsSync(json.optString("web_sync_followups"), json.optInt("ack_id"));
    }

    public void GcmPWSycn(JSONObject json) {
        updateHandler.onlinePWSync(json.optString("pw_sync"));
    }

    /** A message from the server, shown by HomeScreen and in the status bar. */
    public void GcmBroadcastMSG(JSONObject json) {
        SBTConstants.GCM_BROADCAST = json.optString("broadcast_message");
        BizNote note = new BizNote(this);
        note.setClassToOpen(HomeScreen.class, false);
        note.ShowStatusBarNotification(R.drawable.ic_launcher, 5728, "New Message From Textapp", SBTConstants.GCM_BROADCAST,
                SBTConstants.GCM_BROADCAST);
    }

    public void GcmMinIincomngVoice(JSONObject json) {
        storage.StoreString("MinIncomingVoice", json.optString("min_incoming_voice"));
        sendLabelText("[Virtual Number] Incoming voice minutes: " + json.optString("min_incoming_voice"));
    }

    /** A new virtual number for the account: stored, and the next text picks the sender again. */
    public void GcmUpdateVirtual(JSONObject json) {
        storage.StoreString(getString(R.string.key_phone_opts_twilio_callerid), json.optString("virtualnumber"));
        if (json.has("twilio_sid")) storage.StoreString(getString(R.string.key_phone_opts_twilio_sid), json.optString("twilio_sid"));
        if (json.has("twilio_auth")) storage.StoreString(getString(R.string.key_phone_opts_twilio_auth), json.optString("twilio_auth"));
        texter.setSendHandler(null);
        sendLabelText("[Virtual Number] Virtual number updated to " + json.optString("virtualnumber"));
    }

    /** A text that reached the Twilio number. */
    public void TwilioReceive(JSONObject json) {
        processIncoming(json.optString("From", json.optString("from")), json.optString("Body", json.optString("body")));
    }

    /** The plan changed on the server: profile fields are applied and the level is pulled again. */
    public void updateSubscriptionLevel(JSONObject json) {
        updateHandler.updateBasicUserInfoFromFCM(json.toString());
        updateHandler.pullUserInfo(null);
    }
}
