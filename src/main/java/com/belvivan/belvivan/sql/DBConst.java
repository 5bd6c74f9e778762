/*
 * Holds the table names, column names, column-type lists and database file names used across the
 * SQL code. It also holds mutable group and reply ids and builds the SMS database schema. Column
 * arrays pair by index with their datatype arrays where both exist. getSMSDbSchema registers six
 * SMS tables using column lists from SMSUtil.
 */
package com.belvivan.belvivan.sql;

import com.belvivan.belvivan.sms.SMSUtil;

public class DBConst {
	//AI_Hashmap Columns
	public static final String CATEGORY = "Category";
	public static final String PHRASE = "Phrase";
	
	//Contacts Columns
	public static final String PH_NUM = "Phone_Number";
	public static final String CONTACT_ID = "Contact_Id";
	public static final String F_NAME = "First_Name";
	public static final String L_NAME = "Last_Name";
	public static final String CREATION_DATE = "Creation_Date";
	public static final String FIRST_TEXT = "First_Text_Date";
	public static final String GROUPS = "C_Groups";
	public static final String SCHED_MSGS = "Scheduled_Messages";
	public static final String TIMED_FUPS ="Timed_Followups";
	public static final String DAILY_SPECIALS = "Daily_Specials";
	
	//Tables
	public static final String TBL_CONTACTS = "Contacts";
	public static final String TBL_TEMPLATES = "Templates";
	/**
	 * Same string as the SCHED_MSGS column; TBL_TIMED and TBL_DAILY likewise match TIMED_FUPS and
	 * DAILY_SPECIALS.
	 */
	public static final String TBL_SCHED = "Scheduled_Messages";
	public static final String TBL_TIMED = "Timed_Followups";
	public static final String TBL_BLACK_LIST = "BlackList";
	/**
	 * The auto-reply table is literally named "Groups".
	 */
	public static final String TBL_AUTO_REPLY = "Groups";
	public static final String TBL_CONTACT_GROUPS = "Contact_Groups";
	public static final String TBL_DAILY = "Daily_Specials";
	public static final String TBL_HASHMAP = "AI_Hashmap";
	
	//Column List
	public static final String HASHMAP_COLUMNS[] = {
		CATEGORY, PHRASE	
	};
	
	/**
	 * Index-aligned with CONTACTS_DATATYPES: twelve entries each, e.g. Phone_Number pairs with "TEXT
	 * UNIQUE" and Contact_Id with "INT". Any reorder must change both.
	 */
	public static final String CONTACTS_COLUMNS[] = {
		PH_NUM, F_NAME, L_NAME, CREATION_DATE, FIRST_TEXT, GROUPS, SCHED_MSGS, TIMED_FUPS, DAILY_SPECIALS, CONTACT_ID, DBConst.VERIFIED, "starred"
	};
	
	/**
	 * CONTACTS_COLUMNS with "_id" in front, so index i here is index i-1 there; its thirteen
	 * entries don't line up with the twelve datatypes.
	 */
	public static final String CONTACTS_COLUMNS_ID[] = {
		"_id", PH_NUM, F_NAME, L_NAME, CREATION_DATE, FIRST_TEXT, GROUPS, SCHED_MSGS, TIMED_FUPS, DAILY_SPECIALS, CONTACT_ID, DBConst.VERIFIED, "starred"
	};
	
	/**
	 * Index 10 ("INT DEFAULT 0") belongs to Verified and index 11 to "starred".
	 */
	public static final String CONTACTS_DATATYPES[] = {
		"TEXT UNIQUE", "TEXT", "TEXT", "INT", "INT", "TEXT", "TEXT" ,
		"TEXT", "TEXT", "INT", "INT DEFAULT 0", "INT"
	};
	
	/**
	 * The first ten Contacts columns, then Last_Check and Verified ("starred" is left out);
	 * index-aligned with RMVD_DATATYPES, twelve entries each.
	 */
	public static final String RMVD_COLUMNS[] = {
		PH_NUM, F_NAME, L_NAME, CREATION_DATE, FIRST_TEXT, GROUPS, SCHED_MSGS, TIMED_FUPS, DAILY_SPECIALS, CONTACT_ID, DBConst.LAST_CHECK, DBConst.VERIFIED
	};
	
	/**
	 * Same values as CONTACTS_DATATYPES, but here index 10 ("INT DEFAULT 0") is Last_Check and
	 * index 11 is Verified.
	 */
	public static final String RMVD_DATATYPES[] = {
		"TEXT UNIQUE", "TEXT", "TEXT", "INT", "INT", "TEXT", "TEXT" ,
		"TEXT", "TEXT", "INT", "INT DEFAULT 0", "INT"
	};
	
	public static final String ONE_TIME_COLUMNS[] = {
		PH_NUM	
	};
	
	public static final String NAME = "Name";
	public static final String TYPE = "Type";
	public static final String SCRUB_INFO = "Scrub_Info";
	/**
	 * Twenty-four reply-group columns. The qualified DBConst names let these constants be used
	 * before their declarations; being compile-time constants, they already hold their strings
	 * here rather than null.
	 */
	public static final String REPLY_GROUP_COLUMNS[] = {
		NAME, TYPE, DBConst.MESSAGE, DBConst.KEYWORDS, DBConst.B_KEYWORDS, DBConst.B_PATTERNS, DBConst.SENT_COUNT,
		DBConst.ACTIVE, DBConst.FORWARDING, DBConst.FWD_ADDRESS, DBConst.MATCH_LENGTH, DBConst.PRIORITY, DBConst.CONTACT_COUNT, 
		DBConst.LINKED_GRP_ID, SCRUB_INFO, DBConst.TIMES_TRIGGERED, DBConst.CALLBACK_INCOMING, DBConst.INCOMING_POST,
		DBConst.CALLBACK_OUTGOING, DBConst.OUTGOING_POST, DBConst.CALLBACK_ACTIVE, DBConst.INTEGRATION_TYPE, DBConst.INCOMING_JSON, 
		DBConst.OUTGOING_JSON
	};

	/**
	 * Not final and -1 until some code assigns real row ids.
	 */
	public static long ALL_CONTACTS_GROUP_ID = -1;
	public static long RESP_ONCE_GROUP_ID = -1;
	public static long RESP_TWICE_GROUP_ID = -1;
	public static long NEW_CONTACTS_REPLY_ID = -1;
	public static long RESP_ONCE_REPLY_ID = -1;
	public static long RESP_TWICE_REPLY_ID = -1;
	
	public static final String SEND_GROUP_ID = "Send_Group_Id";
	public static final String REPLY_GROUP_ID = "Reply_Group_Id";
	/**
	 * Six contact-group columns; USER_CREATED is declared further down.
	 */
	public static final String CONTACT_GROUP_COLUMNS[] = {
		NAME, REPLY_GROUP_ID, DBConst.SENT_COUNT, DBConst.CONTACT_COUNT, SCRUB_INFO, DBConst.USER_CREATED
	}; 
	
	public static final String DAILY_DB_COLUMNS[] = {
		PH_NUM	
	};
	
	/**
	 * Same array object as DAILY_DB_COLUMNS, so changing an element of one changes the other.
	 */
	public static final String SCHED_MSG_DB_COLUMNS[] = DAILY_DB_COLUMNS;
	
	/**
	 * Per-contact follow-up state: phone number, first text date and whether the follow-up was
	 * sent.
	 */
	public static final String TIMED_DB_COLUMNS[] = {
		PH_NUM, FIRST_TEXT, DBConst.FUP_SENT	
	};
	
	public static final String MESSAGE = "Message";
	public static final String CONTACT_NAME = "Contact_Name";
	public static final String CONTACT_NUM = "Contact_Number";
	public static final String SENT_COUNT = "Sent_Count";
	public static final String ACTIVE = "Active";
	public static final String SEND_TIME = "Send_Time";
	public static final String DATE = "Date";
	public static final String TIME = "Time";
	public static final String HOUR = "Hour";
	public static final String MIN = "Min";
	public static final String COMPLETED = "Completed";
	public static final String FUP_SENT = "FollowUpSent";
	public static final String VERIFIED = "Verified";


	public static final String TIMES_USED = "Times_Used";
	public static final String TEMPLATE_COLUMNS[] = {
		MESSAGE, TIMES_USED, CREATION_DATE	
	};
	
	/**
	 * Eleven scheduled-message columns, with SEND_GROUP_ID naming the target group.
	 */
	public static final String SCHED_COLUMNS[] = {
		NAME, MESSAGE, CONTACT_NUM, CONTACT_NAME, ACTIVE, SENT_COUNT, SEND_TIME, 
		DATE, TIME, SEND_GROUP_ID, COMPLETED
	};
	
	public static final String TIMED_COLUMNS[] = {
		NAME, MESSAGE, SENT_COUNT, ACTIVE, DATE, HOUR, MIN, SEND_GROUP_ID	
	};
	
	/**
	 * The black list stores only phone numbers.
	 */
	public static final String BLACK_LIST_COLUMS[] = {
		PH_NUM	
	};
	
	public static final String DAILY_COLUMNS[] = {
		NAME, MESSAGE, SENT_COUNT, ACTIVE, SEND_GROUP_ID, CONTACT_NUM, CONTACT_NAME
	};
	
	//Special Columns
	public static final String LAST_CHECK = "Last_Check";
	
	//Reply group callback and integration columns
	public static final String INCOMING_POST = "Incoming_Post";
	public static final String OUTGOING_POST = "Outgoing_Post";
	public static final String INCOMING_JSON = "Incoming_JSON";
	public static final String OUTGOING_JSON = "Outgoing_JSON";
	public static final String INTEGRATION_TYPE = "Integration_Type";
	
	public static final String CALLBACK_INCOMING = "Callback_Incoming";
	public static final String CALLBACK_OUTGOING = "Callback_Outgoing";
	public static final String CALLBACK_ACTIVE = "Callback_Active";
	
	/**
	 * File names for the separate databases, each passed as a plain name.
	 */
	public static final String F_DAILY_DB = "DailySpecialsTemp.db";
	public static final String F_SCHED_MSG_DB = "ScheduledMessagesTemp.db";
	public static final String F_MAIN_DB = "MainItems.db";
	public static final String F_HASH_MAP = "LargeHashMap.db";
	public static final String F_SMS_DB = "SmsMmsData.db";
	public static final String F_ARCHIVE_SMS_DB = "ArchiveSmsMmsData.db";
	public static final String F_OPT_OUT = "OptOuts.db";
	
	//Keywords
	public static final String KEYWORDS = "Keywords";
	public static final String TIMES_TRIGGERED = "Times_Triggered";
	public static final String B_KEYWORDS = "Block_Keywords";
	public static final String B_PATTERNS = "Block_Patterns";
	public static final String FORWARDING = "Forwarding";
	public static final String FWD_ADDRESS = "Forward_Address";
	public static final String MATCH_LENGTH = "Match_Length";
	public static final String PRIORITY = "Priority";
	public static final String CONTACT_COUNT = "Contact_Count";
	public static final String LINKED_GRP_ID = "Linked_Group_Id"; 

	public static final String USER_CREATED = "User_Created_Group";

	/**
	 * Private, so the class holds only static members and can't be instantiated.
	 */
	private DBConst() {}
	
	/**
	 * Builds a new schema on each call with six tables: Threads, SMS, MMS, Media, One_Time_Threads
	 * and Thread_Snippets. Table names are fixed here, not taken from the constants above.
	 */
	public static DBSchema getSMSDbSchema() {
		DBSchema schema = new DBSchema();
		
		schema.addTable("Threads", SMSUtil.THREADS_COLUMNS);
		
		schema.addTable("SMS", SMSUtil.SMS_COLUMNS);
		
		schema.addTable("MMS", SMSUtil.MMS_COLUMNS);
		
		schema.addTable("Media", SMSUtil.MEDIA_COLUMNS);
		
		schema.addTable("One_Time_Threads", SMSUtil.ONETIME_THREAD_COLUMNS);
		
		schema.addTable("Thread_Snippets", SMSUtil.SNIPPET_COLUMNS);
		
		return schema;
	}
}
