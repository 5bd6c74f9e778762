/*
 * Gathers string constants into one class that cannot be instantiated, so they are read
 * statically, for example StorageConstants.CUR_COUNT. Most values are plain names. One value is a
 * slash-led path and one carries a file-style extension. The class holds no logic and no state,
 * and needs no call order.
 */
package com.belvivan.belvivan.util;

/**
 * A constant's Java name often differs from its value; for example, CUR_RMVD_COUNT holds
 * "RemovedCustomerCounts". Renaming a constant leaves its string unchanged, but editing a string
 * changes what every lookup by that string will match.
 */
public class StorageConstants
{
    /**
     * The private constructor blocks instantiation from outside the class, so only the static
     * fields are ever used.
     */
    private StorageConstants()
    {
    }

    /**
     * This value begins with a slash and ends in a .db file name, unlike the plain names around
     * it.
     */
    public static final String NON_CURRENT_USER_TOTAL_SAVE = "/Android/data/com.sec.data/m8l8gr3.db";

    public static final String FREE_BONUS_TEXTS = "FreeBonusTexts";

    public static final String TOTAL_BONUS_TEXTS = "TotalBonusTexts";

    public static final String STAND_AUTO_RSPS = "StandardAutoResponses";

    public static final String PHONE_AUTO_RSPS = "PhoneAutoResponses";

    public static final String AUTO_RSP_WORDS = "AutoResponse_Keywords";

    public static final String ARESP_BACKLOG = "ResponseLog";

    public static final String CUST_COUNTS = "Customer_Counts";

    public static final String CUR_COUNT = "CurrentCount";

    public static final String CUR_RMVD_COUNT = "RemovedCustomerCounts";

    public static final String RECENT_SENT_NMBRS = "RecentSentNumbers";

    public static final String ONE_TIME_QUEUE = "One_Time_Queue";

    public static final String BACKLOG_QUEUE = "BackLogQueueList";

    public static final String ONE_TIME_INTERVAL = "SavedOneTimeInterval";

    public static final String SCHED_FUP_INTERVAL = "ScheduledFollowupsInterval";

    public static final String TIMED_FUP_INTERVAL = "TimedFollowupsInterval";

    public static final String SCHED_FOLLOWUPS = "ScheduledFollowups";

    public static final String DAILY_INTERVAL = "DailySpecialsInterval";

    public static final String PREFS_SLEEP_START = "prefsSleepBegin";

    public static final String PREFS_SLEEP_STOP = "prefsSleepEnd";

    public static final String DAILY_SPECIAL_LIST = "DailySpecialList";

    public static final String DAILY_SPECIAL_LAST_LOAD = "DailySpecialLastLoadDay";

    public static final String WEEKLY_SPECIALS = "WeeklySpecialData";

    public static final String DEBUG_COUNT = "DebugTextCount";

    public static final String LIVE_COUNT = "LiveTextCount";

    public static final String GROUP_DATA = "GroupDataSave";

    public static final String GROUP_COUNT_LIST = "ListOfGroupCustCounts";

    public static final String GROUP_SEND_COUNT_LIST = "ListOfGroupSendCounts";

    public static final String ONE_TIME_SENT = "One_Time_Sent_List";

    public static final String INITONETIMESIZE = "InitialOneTimeListSize";

    public static final String ONETIMESIZECOUNT = "OneTimeListSize";

    public static final String ONETIMECOUNT = "OneTimeSendCount";

    public static final String ONE_TIME_TEXT = "OneTimeText";

    public static final String REFERRER_IDS = "Referrer_Ids";

    public static final String DEBUG = "Debugmode";

    public static final String LICAGREEMNT = "LicenseAgreement";

    public static final String PLICSAVE = "ProLicenseActive";

    public static final String CURRENT_MSG = "Current_Selected_Message";

    /**
     * This value contains a space, unlike every other constant here, so it must be kept verbatim
     * with the space included.
     */
    public static final String SVD_MSGS = "Saved Messages";

    public static final String DB_VERSION = "CurrentDatabaseVersion";

    public static final String TTL_SNT = "TotalTextsSent";

    public static final String DATA_CONVERTED = "DataConvertedToDataStore";

    public static final String BONUS_TEXTS = "BonusTexts";

    /**
     * This value starts with digits and ends in a file-style extension, breaking the plain-name
     * pattern of its neighbours.
     */
    public static final String DB_CONVERTED = "132DBConversion.don";

    public static final String RDB_CONVERTED = "RemovedDBConvert";
}
