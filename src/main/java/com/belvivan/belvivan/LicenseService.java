/*
 * Runs as a background service that handles license requests by sending texts to a license number
 * and, once activation is granted, writes a tier code to a file and shows a notification. Each
 * start intent carries one extra that picks a branch in onStart. Most branches build a text, send
 * it through Texter or hand it to CoreService when the main service is running, and then stop this
 * service. Receiving is off after create and is switched on by the new-license, deactivate and
 * reactivation branches, so msgReceived only sees replies after one of those. The activated flag,
 * the TinyDB and the DataStore are state shared across these paths.
 */
package com.belvivan.belvivan;

import android.app.Notification;
import android.content.Intent;

import com.belvivan.R;
import com.belvivan.belvivan.sms.Texter;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.TinyDB;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTService;
import com.belvivan.framework.Convert;
import com.belvivan.framework.MessageListener;

public class LicenseService extends BTService {

    /**
     * Sends and receives the license texts; the listener set in create routes incoming messages to
     * msgReceived, and onDestroy unregisters it.
     */
    private Texter texter;
    /**
     * Set true by an "Activate" reply or a Do_Activation intent, and false by DEACTIVATE or a
     * reactivation request.
     */
    private boolean activated = false;
    /**
     * Tier codes written to ACT_FILE; storeActCodeGetSubLevel and UpgradeNotification each pick
     * one per tier, and ACT_CODE is written for Free.
     */
    protected static final String ACT_BASIC_CODE = "FJ93KJF334732SD3FHlkjvDt93sd(4DnQp326l"; //basic level
    protected static final String ACT_PRO_CODE = "FJ93KJF334732SD3FHlkjvDt93sdp24Hr003jO9s"; //pro level
    protected static final String ACT_BUS_CODE = "FJ93KJF334732SD3FHlkjvDt93sdn92mn;3@js9sd"; //business level
    protected static final String ACT_ENT_CODE = "FJ93KJF334732SD3FHlkjvDt93sdks02ms-23j!fjf4"; //enterprise level
    protected static final String ACT_UNLT_CODE = "FJ93KJF334732SD3FHlkjvDt93sd-kdswas93J-X<$2life8@"; //unlimited level
    protected static final String ACT_ULT_CODE = "FJ93KJF334732SD3FHlkjvDt93sd[9dm,.jd77%^iE9Qf"; //ultimate level
    /**
     * Key passed to TinyDB.StoreValueToSD under which the current tier code is stored.
     */
    public static final String ACT_FILE = "asbtactf.act";
    protected static final String ACT_CODE = "FJ93KJF334732SD3FHlkjvDt93sd"; //free level
    /**
     * Written to ACT_FILE by the DEACTIVATE branch in place of a tier code.
     */
    public static final String ACT_UNCODE = "OV834GJ723Jsakh834ndfF934DSJHF384df";
    private TinyDB db;
    /**
     * Read from the domesticUS string resource in create; it selects the number format that
     * getLicNumber returns.
     */
    private boolean domesticUS;
    /**
     * Not created in create; storeActCodeGetSubLevel and the Do_Activation branch build it on
     * first use, and it holds TextLimit and ProLicenseActive.
     */
    private DataStore dsDb;

    //MSG Constants
    protected static final String UNLOCK = "Unlock";
    /**
     * First line of the text sent by the NewActivationRequest branch.
     */
    protected static final String ACCEPT_PRO_LIC = "Accept BelviVan License";
    protected static final String TEXTCLEAR = "TextClear";
    public static final String DEACTIVATE = "Deactivate";
    protected static final String ACTIVATE = "Activate";
    /**
     * Extra keys read by the DOWNGRADE branch to fill the lines of its message.
     */
    public static final String EMAIL = "Email";
    public static final String NAME = "FullName";
    public static final String PHONE = "PhoneNumber";
    protected static final String UPGRADE = "Upgrade";
    public static final String OLD_LEVEL = "PriorLevel";
    public static final String NEW_LEVEL = "NewLevel";
    public static final String DOWNGRADE = "Downgrade";
    public static final String REFERRER_ID_ENTERED = "ReferrerCodeAccepted";
    /**
     * Extra keys read by the referrer, activation and verify-failed branches.
     */
    public static final String LIC_REF_ID = "ReferrerId";
    public static final String LIC_HEAR = "HowDidYouHear";
    public static final String LIC_BUS = "LicenseBusinessOrPersonal";
    public static final String LIC_UNAME = "LicenseTextUsername";
    public static final String LIC_EMAIL = "LicenseEmail";
    public static final String LIC_FNAME = "FirstName";
    public static final String LIC_LNAME = "LastName";
    public static final String LIC_PHONE = "Phone";
    public static final String LIC_LEVEL = "Level";
    protected static final String BONUS_TEXT = "Bonus Texts:";
    protected static final String FREE_BONUS_TEXT = "Free Bonus Texts:";
    //---------------------------------------------------------------------------------
    /* Numbers that registration and license messages may come from */
    private static final String[] REG_NUMS = new String[]{"15550100199", "15550100199", "15550100199", "15550100199"};
    private static final String LIC_NUM = "15550100199";
    private static final String REG_NUM = "15550100199";
    private static final String REG_NUM2 = "15550100199";
    private static final boolean REG_DEBUG = false;

    @Override
    public void create() {
        texter = new Texter(this);
        texter.ReceivingEnabled(false);

        texter.setMessageListener(new MessageListener() {
            @Override
            public void messageRecieved(String from, String message) {
                msgReceived(from, message);
            }

            @Override
            public void messageFailed(String destination, String message, String error) {}
        });

        db = new TinyDB(this);
        // Convert.toBoolean parses the resource text, which fixes the number format for every send
        // this service makes.
        domesticUS = Convert.toBoolean(getResources().getString(R.string.domesticUS));
        setStickyVal(1);
    }

    @Override
    public void onAlarm(int what, String data) {
    }

    private String getLicNumber() {
        return getLicNumber(domesticUS);
    }

    /**
     * Matches by substring, so a sender written with a country code or a leading "+" still
     * matches; a null phone throws NullPointerException.
     */
    public static boolean isRegNumber(String phone) {
        for (String reg : REG_NUMS) {
            if (phone.contains(reg)) return true;
        }
        return false;
    }

    /**
     * Domestic builds use the bare digits; other builds add a leading "+" for the international
     * form.
     */
    public static String getLicNumber(boolean domesticUS) {
        if (domesticUS)
            return "15550100199";
        else
            return "+115550100199";
    }

    public static String getRegNumber1(boolean domesticUS) {
        if (domesticUS)
            return "15550100199";
        else
            return "+115550100199";
    }

    public static String getRegNumber2(boolean domesticUS) {
        if (domesticUS)
            return "15550100199";
        else
            return "+115550100199";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class result is returned unchanged, so its restart policy is kept while onStart
        // does the dispatch.
        int ssval = super.onStartCommand(intent, flags, startId);
        onStart(intent);

        return ssval;
    }

    /**
     * Ignores texts whose sender does not contain the license number. A body equal to "activate",
     * compared case-insensitively after trimming, activates the license, writes the tier code,
     * posts notification 44, stops this service and starts CoreService. A body containing "http"
     * is forwarded to the form as "PurchaseLinkReceived" and the service stops. Any other text is
     * ignored and the service keeps running.
     */
    private void msgReceived(String from, String msg) {
        if (from.contains("15550100199")
                || from.contains("15550100199")) {
            Intent intent = new Intent(this, CoreService.class);
            msg = msg.trim();
            // Lowercasing both sides with the app locale lets a reply such as " ACTIVATE " match.
            String lowerMsg = msg.toLowerCase(SBTConstants.CURRENT_LOCALE);
            String unlock = "Activate".toLowerCase(SBTConstants.CURRENT_LOCALE);
            if (lowerMsg.equals(unlock)) {
                activated = true;
                // Turning receiving off keeps later texts from the license number from being
                // processed again.
                texter.ReceivingEnabled(false);
                BizNote notif = new BizNote(this);
                notif.setNotificationFlag(Notification.FLAG_AUTO_CANCEL);
                notif.setClassToOpen(LicenseScreen.class, false);
                // The tier comes from the stored TextLimit; for example, 12000 writes ACT_BUS_CODE
                // and yields "Business" in the notification text.
                String lvl = storeActCodeGetSubLevel();
                notif.ShowStatusBarNotification(R.drawable.ic_launcher, 44, lvl + " Version Activated",
                        "BelviVan" + lvl + " Version Unlocked.",
                        "Congratualtions! " + lvl + " Version activated.");
                stopSelf();
                startService(intent);
            } else if (lowerMsg.contains("http")) {
                SendMessageToForm("PurchaseLinkReceived");
                stopSelf();
            }
        }
    }

    /**
     * Maps the stored TextLimit to a tier: -127 is Unlimited, then 40000 Ultimate, 20000
     * Enterprise, 12000 Business, 6000 Pro and 4000 Basic, and any other value is Free. It writes
     * that tier's code to ACT_FILE and returns the tier name.
     */
    private String storeActCodeGetSubLevel() {

        if (dsDb == null)
            dsDb = new DataStore(this);
        // db is normally set by create; it is rebuilt here if null so the write below cannot fail
        // on it.
        if (db == null)
            db = new TinyDB(this);
        int limit = dsDb.getInt("TextLimit");
        switch (limit) {
            case -127:
                db.StoreValueToSD(ACT_FILE, ACT_UNLT_CODE);
                return "Unlimited"; //unlimited texts!!
            case 40000:
                db.StoreValueToSD(ACT_FILE, ACT_ULT_CODE);
                return "Ultimate";
            case 20000:
                db.StoreValueToSD(ACT_FILE, ACT_ENT_CODE);
                return "Enterprise";
            case 12000:
                db.StoreValueToSD(ACT_FILE, ACT_BUS_CODE);
                return "Business";
            case 6000:
                db.StoreValueToSD(ACT_FILE, ACT_PRO_CODE);
                return "Pro";
            case 4000:
                db.StoreValueToSD(ACT_FILE, ACT_BASIC_CODE);
                return "Basic";
            default:
                db.StoreValueToSD(ACT_FILE, ACT_CODE);
                return "Free";
        }
    }

    /**
     * Checks the extras in a fixed order and handles only the first one present; a null intent
     * does nothing. The new-license, deactivate and reactivation branches leave the service
     * running so it can receive a reply; the others call stopSelf.
     */
    private void onStart(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("NewLicenseRequest")) {
                String lmsg = intent.getStringExtra("NewLicenseRequest");
                // An empty or missing request is skipped. Any exception from sending is swallowed,
                // and in that case receiving is not switched on.
                if (lmsg != null && !lmsg.equals(""))
                    try {
                        texter.SendMessage(getLicNumber(), lmsg);
                        texter.ReceivingEnabled(true);
                    } catch (Exception e) {
                    }
            } else if (intent.hasExtra("Verify Failed")) {
                // Builds "User: <user>, <email>, <phone> thinks their subscription <level> is
                // incorrect."; a missing extra appears as the text "null", because StringBuilder
                // appends null that way.
                StringBuilder msg = new StringBuilder();
                msg.append("User: ");
                String user = intent.getStringExtra(LIC_UNAME);
                String email = intent.getStringExtra(LIC_EMAIL);
                String level = intent.getStringExtra(LIC_LEVEL);
                String phone = intent.getStringExtra(LIC_PHONE);
                msg.append(user).append(", ");
                msg.append(email).append(", ");
                msg.append(phone);
                msg.append(" thinks their subscription ");
                msg.append(level);
                msg.append(" is incorrect.");
                if (msg.length() != 0) {
                    DataStore db = new DataStore(this);
                    // Setting read with a default of false and passed to the multipart send.
                    boolean addPlus = db.getBoolean(getString(R.string.key_add_plussign), false);

                    try {
                        // When CoreService is running, the text is handed to it through the
                        // LicenseServiceSendText, number and msg extras; otherwise texter sends it
                        // directly as a multipart message using the add-plus and force-one
                        // settings.
                        if (Util.isMainServiceRunning(this)) {
                            intent = new Intent(this, CoreService.class);
                            intent.putExtra("LicenseServiceSendText", true);
                            intent.putExtra("number", getLicNumber());
                            intent.putExtra("msg", msg.toString());
                            startService(intent);
                        } else
                            texter.SendMultiMessage(getLicNumber(), msg.toString(), addPlus, isForceOne(), "", 7, 0L);
                    } catch (NullPointerException e) {
                    }
                }
                stopSelf();
            } else if (intent.hasExtra("NewActivationRequest")) {
                String livia =
                        intent.getStringExtra(LIC_HEAR);
                String lbuseca =
                        intent.getStringExtra(LIC_BUS);
                String limuser =
                        intent.getStringExtra(LIC_UNAME);
                String lmail =
                        intent.getStringExtra(LIC_EMAIL);
                String lname =
                        intent.getStringExtra(LIC_FNAME);
                String lsnam =
                        intent.getStringExtra(LIC_LNAME);
                // The message is the header followed by each non-null field on its own line, in
                // this order: first name, last name, username, business or personal, how they
                // heard, and email.
                StringBuilder msg = new StringBuilder();
                msg.append(ACCEPT_PRO_LIC);
                if (lname != null) msg.append("\n").append(lname);
                if (lsnam != null) msg.append("\n").append(lsnam);
                if (limuser != null) msg.append("\n").append(limuser);
                if (lbuseca != null) msg.append("\n").append(lbuseca);
                if (livia != null) msg.append("\n").append(livia);
                if (lmail != null) msg.append("\n").append(lmail);
                if (msg.length() != 0) {
                    DataStore db = new DataStore(this);
                    boolean addPlus = db.getBoolean(getString(R.string.key_add_plussign), false);

                    try {
                        if (Util.isMainServiceRunning(this)) {
                            intent = new Intent(this, CoreService.class);
                            intent.putExtra("LicenseServiceSendText", true);
                            intent.putExtra("number", getLicNumber());
                            intent.putExtra("msg", msg.toString());
                            startService(intent);
                        } else
                            texter.SendMultiMessage(getLicNumber(), msg.toString(), addPlus, isForceOne(), "", 7, 0L);
                    } catch (NullPointerException e) {
                    }
                }
                stopSelf();
            } else if (intent.hasExtra("Do_Activation")) {
                activated = true;
                if (dsDb == null)
                    dsDb = new DataStore(this);
                dsDb.StoreBoolean("ProLicenseActive", true);
                // The int extra is a tier index from 2 to 6, and any other value means Free. The
                // previous TextLimit is passed in so that UpgradeNotification can tell an upgrade
                // from a downgrade.
                int curTextLim = intent.getIntExtra("Do_Activation", 0);
                UpgradeNotification(dsDb.getInt("TextLimit"), curTextLim);

                stopSelf();
            } else if (intent.hasExtra(DEACTIVATE)) {
                activated = false;
                // Uses the db set in create. Receiving is switched back on and the service keeps
                // running after opening HomeScreen.
                db.StoreValueToSD(ACT_FILE, ACT_UNCODE);
                texter.ReceivingEnabled(true);
                intent = new Intent(this, HomeScreen.class);
                intent.putExtra("DeactivatedLicense", true);
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service
                // context rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else if (intent.hasExtra("ReactivationRequest")) {
                // Clears the activation flag, sends the request text, and turns receiving on if it
                // is off, so the "Activate" reply can be handled by msgReceived.
                if (activated) activated = false;
                String lmsg = intent.getStringExtra("ReactivationRequest");
                texter.SendMessage(getLicNumber(), lmsg);
                if (!texter.ReceivingEnabled()) texter.ReceivingEnabled(true);

            } else if (intent.hasExtra(DOWNGRADE)) {
                // Each non-null field is added on its own line after the header: name, phone,
                // email, prior level, then new level.
                String fullName = intent.getStringExtra(NAME);
                String phone = intent.getStringExtra(PHONE);
                String email = intent.getStringExtra(EMAIL);
                String prevLvl = intent.getStringExtra(OLD_LEVEL);
                String newLvl = intent.getStringExtra(NEW_LEVEL);

                StringBuilder msg = new StringBuilder();
                msg.append("I've downdraged my level.");
                if (fullName != null)
                    msg.append("\n").append(fullName);
                if (phone != null)
                    msg.append("\n").append(phone);
                if (email != null)
                    msg.append("\n").append(email);
                if (prevLvl != null)
                    msg.append("\n").append(prevLvl);
                if (newLvl != null)
                    msg.append("\n").append(newLvl);

                texter.SendMessage(getLicNumber(), msg.toString());
                stopSelf();
            } else if (intent.hasExtra("UpgradeRequest")) {
                // The alert is shown before the fixed upgrade text is sent, and the service stops
                // right after sending.
                new BizNote(this).ShowAlert("Thanks! Your request for an upgrade has been sent.");
                texter.SendMessage(getLicNumber(), "Please upgrade me to the Pro version!");
                stopSelf();
            } else if (intent.hasExtra(REFERRER_ID_ENTERED)) {
                // Util.isEmpty decides which labelled lines are added, so missing or empty values
                // are left out.
                String lmsg = intent.getStringExtra(LIC_UNAME);
                String lmail = intent.getStringExtra(LIC_EMAIL);
                String lref = intent.getStringExtra(LIC_REF_ID);

                StringBuilder msg = new StringBuilder();
                msg.append("I've entered a valid referrer code.");
                if (!Util.isEmpty(lmsg)) msg.append("\nUser: ").append(lmsg);
                if (!Util.isEmpty(lmail)) msg.append("\nEmail: ").append(lmail);
                if (!Util.isEmpty(lref)) msg.append("\nReferrer Code: ").append(lref);

                texter.SendMessage(getLicNumber(), msg.toString());
                stopSelf();
            }

        }
    }

    /**
     * Reads the force-one setting with a default of false, through a new DataStore on each call.
     */
    private boolean isForceOne() {
        DataStore db = new DataStore(this);
        return db.getBoolean(getString(R.string.key_force_one), false);
    }

    /**
     * Maps the tier index to a monthly limit, code and name: 2 to 4000 Basic, 3 to 6000 Pro, 4 to
     * 12000 Business, 5 to 20000 Enterprise, 6 to 40000 Ultimate, and anything else to 0 Free. It
     * writes the code, asks CoreService to reset the monthly limit, then posts notification 66.
     */
    private void UpgradeNotification(int prevLim, int curTextLim) {
        int textLim;
        String act, name;
        switch (curTextLim) {
            case 2:
                textLim = 4000;
                act = ACT_BASIC_CODE;
                name = "Basic";
                break;
            case 3:
                textLim = 6000;
                act = ACT_PRO_CODE;
                name = "Pro";
                break;
            case 4:
                textLim = 12000;
                act = ACT_BUS_CODE;
                name = "Business";
                break;
            case 5:
                textLim = 20000;
                act = ACT_ENT_CODE;
                name = "Enterprise";
                break;
            case 6:
                textLim = 40000;
                act = ACT_ULT_CODE;
                name = "Ultimate";
                break;
            default:
                textLim = 0;
                act = ACT_CODE;
                name = "Free";
        }

        // Relies on db having been set in create.
        db.StoreValueToSD(ACT_FILE, act);
        Intent intent = new Intent(this, CoreService.class);
        intent.putExtra("ResetMonthlyTextLimit", textLim);
        startService(intent);
        BizNote notif = new BizNote(this);
        notif.setNotificationFlag(Notification.FLAG_AUTO_CANCEL);
        notif.setClassToOpen(LicenseScreen.class, false);
        // Strictly greater counts as an upgrade. For example, prevLim 6000 with index 4 (12000)
        // shows "Activated", while index 2 (4000) or index 3 (6000, an equal limit) shows
        // "Downgrade".
        if (textLim > prevLim)
            notif.ShowStatusBarNotification(R.drawable.ic_launcher, 66, name + " Version Activated",
                    "Belvivan " + name + " Version Unlocked.",
                    "Congrats! The " + name + " Version has been activated.");
        else
            notif.ShowStatusBarNotification(R.drawable.ic_launcher, 66, name + " Version Downgrade",
                    "Belvivan " + name + " Version Unlocked.",
                    "Version downgraded to " + name + ".");
    }

    @Override
    public void onDestroy() {
        // Unregisters the texter before the base teardown, so no message callbacks reach this
        // service afterwards.
        texter.unregister();
        super.onDestroy();
    }

}
