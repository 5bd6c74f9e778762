package com.belvivan.belvivan.util;

import com.belvivan.belvivan.LicenseService;

import java.util.Locale;

/**
 * App wide constants and shared state flags. The flags are plain statics, set and cleared by the
 * screens and handlers that use them.
 */
public class SBTConstants {

    //region state flags
    public static boolean RUNNING = false;
    public static boolean KILL_APP = false;
    public static boolean RESTART_APP = false;
    public static boolean ADVANCED_MODE = false;
    public static boolean MANUAL_LEVEL = false;
    public static boolean NEW_ACCOUNT = false;
    public static boolean NO_LOGIN = false;
    public static boolean CUR_BAD_LOGIN = false;
    public static boolean CUR_BAD_PASS = false;
    public static boolean PW_UPDATED = false;
    public static boolean BONUS_UPDATE = false;
    public static boolean CHECKED_REG_ID = false;
    public static boolean KEYS_CHECKED = false;
    public static boolean VALID_REF_ID = false;
    public static boolean REFRESH_COUNTS = false;
    public static boolean SETTINGS_OPENED = false;
    public static boolean OPEN_KEYWORDS_ON_OPEN = false;
    /** Null until checked once. */
    public static Boolean UTIL_APP_INSTALLED = null;

    public static String APP_VERSION = null;
    public static String Fcm_string = null;
    /** Message pushed to the user, shown once by HomeScreen. */
    public static String GCM_BROADCAST = null;

    public static Locale CURRENT_LOCALE = Locale.getDefault();

    /** Start of the current one time blast, in ms. */
    public static long ONE_TIME_START_TIME = 0L;
    /** Responder delay in ms, one hour unless the user sets another. */
    public static long SEND_BUFFER = 3600000L;
    //endregion

    /**
     * Milliseconds between sends, indexed by slider position (slowest first); 3600000 / rate is
     * the speed per hour, e.g. 36000 gives 100/hour. Util.getMaxPerHourIndex looks up
     * 3600000 / (hourly cap of a plan), so every cap of Util.getMaxPerHour (350, 450, 750, 1000,
     * 1500, 2000, 2500, 3600 an hour) has its exact interval here.
     */
    public static final int[] SEND_RATES = {
            360000, 120000, 72000, 36000, 18000, 12000, 10285, 8000, 6000, 4800, 3600, 2400, 1800, 1440, 1000
    };

    /** Day names by daily special index, Monday first. */
    public static final String[] DAYS = {
            "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    };

    /** Timed follow up names by slot (TimedUtil.F_NAMES from slot 1); slot 0 is unused. */
    public static final String[] TFOLLOW_NAMES = {
            "None", "1 Day", "3 Days", "10 Days", "30 Days", "60 Days", "90 Days", "120 Days", "180 Days"
    };

    /** Placeholders, in the order of the replacement arrays built in BaseResponderFrag. */
    public static final String[] REPLACE_WORDS = {
            "{FIRST_NAME}", "{LAST_NAME}", "{PHONE}", "{BUSINESS_NAME}", "{BUSINESS_PHONE}",
            "{ADDRESS}", "{CITY}", "{STATE}", "{ZIP}", "{HOURS}"
    };

    /** Our own service numbers; never sent through an extension app. */
    public static final String[] INTERNAL_BLACKLIST = {
            LicenseService.getLicNumber(true), LicenseService.getLicNumber(false)
    };

    //region legacy (pre 3.2) database columns
    public static final String[] CUST_COLUMNS2 = {
            "PhoneNumber", "ContactName", "TextFirstReceived", "AutoResponseCustomerType",
            "AutoResponseLastSent", "Groups", "FollowUpSent"
    };
    public static final String[] DATA_TYPES2 = {
            "TEXT UNIQUE", "TEXT", "INT", "INT", "INT", "INT", "INT"
    };
    public static final String[] DAILY_CUST_COLUMNS = { "PhoneNumber" };
    public static final String[] RMVD_CUST_COLUMNS = { "PhoneNumber" };
    public static final String[] RMVD_NEW_CUST_COLUMNS = { "PhoneNumber", "LastTimeChecked" };
    public static final String[] GROUPSDB_COLUMNS = { "PhoneNumber", "ContactName" };
    //endregion

    //region plan levels
    /*
     * LIMITS, LIMIT_NAMES, PURCHASE_IDS, prices_short, PURCHASE_NAMES and PURCHASE_CHOICES run
     * parallel by plan level:
     *  0-7   text plans: free, 2000 .. 40000 texts, unlimited (-127)
     *  8-15  the same text plans sold through Google Play
     *  16-23 roll over text packs (consumable)
     *  24-32 credit plans: free, 1000 .. 25000 credits a month
     *  33-41 credit blocks (consumable)
     *  42    SIM unlimited plan
     */
    /** Plan levels (no consumables) searched for a name or limit: [from, to) ranges. */
    private static final int[][] TEXT_PLANS = { { 0, 16 }, { 24, 33 }, { 42, 43 } };
    private static final int[][] CREDIT_PLANS = { { 24, 33 }, { 0, 16 }, { 42, 43 } };

    public static final int[] LIMITS = {
            0, 2000, 4000, 6000, 12000, 20000, 40000, -127,
            0, 2000, 4000, 6000, 12000, 20000, 40000, -127,
            500, 1000, 2500, 4000, 6000, 12000, 20000, 35000,
            0, 1000, 2000, 4000, 6000, 9000, 12000, 18000, 25000,
            250, 500, 1000, 2000, 4000, 6000, 9000, 12000, 18000,
            20000
    };

    public static final String[] LIMIT_NAMES = {
            "Free", "2000 Texts", "4000 Texts", "6000 Texts", "12000 Texts", "20000 Texts", "40000 Texts", "Unlimited",
            "Free", "2000 Texts", "4000 Texts", "6000 Texts", "12000 Texts", "20000 Texts", "40000 Texts", "Unlimited",
            "500 Roll Over Texts", "1000 Roll Over Texts", "2500 Roll Over Texts", "4000 Roll Over Texts",
            "6000 Roll Over Texts", "12000 Roll Over Texts", "20000 Roll Over Texts", "35000 Roll Over Texts",
            "Free", "1000 Credits", "2000 Credits", "4000 Credits", "6000 Credits", "9000 Credits", "12000 Credits",
            "18000 Credits", "25000 Credits",
            "250 Credit Block", "500 Credit Block", "1000 Credit Block", "2000 Credit Block", "4000 Credit Block",
            "6000 Credit Block", "9000 Credit Block", "12000 Credit Block", "18000 Credit Block",
            "Unlimited - $29.99"
    };

    public static final String[] PURCHASE_IDS = {
            "", "", "", "", "", "", "", "",
            "", "monthly_2000", "monthly_4000", "monthly_6000", "monthly_12000", "monthly_20000", "monthly_40000", "",
            "com.melvevo.rollover.item499", "com.melvevo.rollover.item899", "com.melvevo.rollover.item1999",
            "com.melvevo.rollover.item2999", "com.melvevo.rollover.item3999", "com.melvevo.rollover.item7999",
            "com.melvevo.rollover.item12999", "com.melvevo.rollover.item19999",
            "", "subscription_1000", "subscription_2000", "subscription_4000", "subscription_6000",
            "subscription_9000", "subscription_12000", "subscription_18000", "subscription_25000",
            "block_250", "block_500", "block_1000", "block_2000", "block_4000", "block_6000", "block_9000",
            "block_12000", "block_18000",
            "subscription_unlimited"
    };

    /** Gross prices in dollars. */
    public static final String[] prices_short = {
            "0", "9.95", "19.95", "29.29", "59.95", "99.95", "199.95", "0",
            "0", "9.95", "19.95", "29.29", "59.95", "99.95", "199.95", "0",
            "4.99", "8.99", "19.99", "29.99", "39.99", "79.99", "129.99", "199.99",
            "0", "9.95", "19.95", "39.95", "59.95", "79.95", "99.95", "149.95", "199.95",
            "3.99", "7.99", "14.99", "29.99", "59.99", "89.99", "129.99", "159.99", "199.99",
            "29.99"
    };

    /** Start of the confirmation shown for a level: the plan name. */
    public static final String[] PURCHASE_NAMES = new String[LIMITS.length];
    /** Rest of the confirmation: what the level gives. */
    public static final String[] PURCHASE_CHOICES = new String[LIMITS.length];

    static {
        for (int i = 0; i < LIMITS.length; i++) {
            PURCHASE_NAMES[i] = "Our records show your plan is: " + LIMIT_NAMES[i];
            if (LIMITS[i] == -127) {
                PURCHASE_CHOICES[i] = "\n\nUnlimited texts every month.";
            } else if (LIMITS[i] == 0) {
                PURCHASE_CHOICES[i] = "\n\nNo monthly texts.";
            } else {
                PURCHASE_CHOICES[i] = "\n\n" + LIMITS[i] + " texts ($" + prices_short[i] + ").";
            }
        }
    }
    //endregion

    private SBTConstants() {
    }

    /** Position of a send interval in SEND_RATES, or -1 if it is not one of them. */
    public static int getIndex(int rate) {
        for (int i = 0; i < SEND_RATES.length; i++) {
            if (SEND_RATES[i] == rate) {
                return i;
            }
        }
        return -1;
    }

    /** Plan level with this monthly limit (consumables left out), or 0 (free). */
    public static int getLevelIndex(int limit) {
        return find(TEXT_PLANS, null, limit);
    }

    /**
     * Level of a plan name (quotes and case ignored, with or without the "Manual_" prefix),
     * looked up among the credit plans first when credits is set, else the text plans first;
     * 0 (free) if unknown.
     */
    public static int getLevelIndex(String name, boolean credits) {
        name = name.replace("\"", "");
        if (name.startsWith("Manual_")) {
            name = name.substring("Manual_".length());
        }
        return find(credits ? CREDIT_PLANS : TEXT_PLANS, name, 0);
    }

    /** Plan name for a monthly limit, credit plans first when credits is set; "Free" if none. */
    public static String getLevelName(int limit, boolean credits) {
        return LIMIT_NAMES[find(credits ? CREDIT_PLANS : TEXT_PLANS, null, limit)];
    }

    /** First level in the ranges whose name equals name, or (name null) whose limit is limit. */
    private static int find(int[][] ranges, String name, int limit) {
        for (int[] range : ranges) {
            for (int i = range[0]; i < range[1]; i++) {
                if (name != null ? LIMIT_NAMES[i].equalsIgnoreCase(name) : LIMITS[i] == limit) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** Name of a level set by our server rather than Google Play. */
    public static String getManualLevelName(int limit) {
        return "Manual_" + getLevelName(limit, false);
    }

    /** Play licence key for in-app billing; none is set in this build. */
    public static String getBillingKey() {
        return "";
    }
}
