/*
 * Holds the fixed strings and numbers shared across the API. These include request post type
 * names, query action strings, JSON keys for customer, contact, reply and blast records, server
 * reply property names, message type tags, error and success texts, and human-readable export
 * labels. Every field is static and final, and the only constructor is private, so the members are
 * reached through the class name alone. The four paired arrays in the middle tie JSON keys to
 * export labels by position, so the order of their entries carries meaning along with their
 * values.
 */
package com.melvevo.api;

public class Const 
{
	/**
	 * Two distinct int codes, 0 and 1; a comparison against one of them can tell the two kinds
	 * apart only while the values stay unequal.
	 */
	public final static int B_TYPE_GROUP = 0;
	public final static int B_TYPE_MANUAL = 1;
	
	/**
	 * String equality in Java is case-sensitive, so these exact spellings, capitals included, are
	 * the values to match; "Json" and "json" are different strings.
	 */
	public  static final String TYPE_JSON = "Json";
	public  static final String TYPE_ZIP = "Zip";
	public  static final String TYPE_JSON_ENC = "JsonEncoded";
	public  static final String TYPE_BTB = "BTB";
	
	/**
	 * A relative path to a CSV file, written with no leading slash; where it points depends on the
	 * base it is joined to.
	 */
	public static final String TWILIO_PRICE_LINK = "rates/BT-virtual-number-rates.csv";
	
	/**
	 * This is a mixed-case header name, unlike the snake-case values in the run that follows it.
	 */
	public final static String HDR_POST_TYPE = "PostType";
	/**
	 * Many values below come in pairs where one adds the suffix _secure, for example create_new
	 * and create_new_secure. A prefix match on the plain value therefore also hits its twin, and
	 * only exact equality keeps them apart. CHECK_GCM_MESSAGE_URL is the only camelCase value in
	 * this run.
	 */
	public final static String CHECK_EMAIL_POST = "check_email";
	public final static String CREATE_NEW_POST = "create_new";
	public final static String BACKUP_DATA_POST = "backup_data";
	public final static String UPDATE_FOLLOWSUP_POST = "followups_update";
	public final static String UPDATE_REPLY_POST = "auto_replies_update";
	public final static String UPDATE_DATA_POST = "data_update";
	public final static String UPDATE_COUNT_POST = "updatecount";
	public final static String OLD_UPDATE_DATA_POST = "update_customer";
	public final static String OLD_GET_DATA_POST = "get_data";
	public final static String ERROR_POST = "app_error";
	public final static String PULL_DATA_POST = "pull_data";
	public final static String GCM_REG_POST = "reg_gcm";
	public final static String GCM_UPDATE_POST = "gcm_update";
	public final static String DEVICE_MANAGEMENT_POST = "device_secure";
	public final static String WEB_IMPORT_POST = "get_import_data";
	public final static String METADATA_POST_SEC = "metadata_secure";
	public final static String CANCEL_POST = "subscription";
	public final static String PURCHASE_VERIFY_SEC = "purchase_verify_secure";
	public final static String STATS_SEC = "stats_sec";
	public final static String SERVER_PROP_SEC = "server_prop_secure";
	public final static String RESET_PASSWORD_SEC = "reset_password_secure";
	public final static String CREATE_NEW_POST_SEC = "create_new_secure";
	public final static String BACKUP_DATA_POST_SEC = "backup_data_secure";
	public final static String UPDATE_DATA_POST_SEC = "data_update_secure";
	public final static String OLD_UPDATE_DATA_POST_SEC = "update_customer_secure";
	public final static String OLD_GET_DATA_POST_SEC = "get_data_secure";
	public final static String UPDATE_COUNT_POST_SEC = "updatecount_secure";
	public final static String PULL_DATA_POST_SEC = "pull_data_secure";
	public final static String NEW_BACKUP_POST_SEC = "new_backup_data_secure";
	public final static String CREATE_TWILIO_POST_SEC = "twilio_create_secure";
	public final static String CANCEL_TWILIO_POST_SEC = "twilio_cancel_secure";
	public final static String SUBSCRIPTION_TOKEN_SEC = "subscription_token_secure";
	public final static String GCM_REG_POST_SEC = "reg_gcm_secure";
	public final static String CHECK_EMAIL_POST_SEC = "check_email_secure";
	public final static String SEND_EMAIL_SEC = "send_email_secure";
	public final static String SEND_EMAIL_NON_US_SEC = "non_us_email_secure";
	public final static String HASH_PREDICT_POST = "hash_predict";
	public final static String HASH_PREDICT_POST_SEC = "hash_predict_secure";
	public final static String GCM_SEND = "single_msg_send";
	public final static String CHECK_GCM_MESSAGE_URL = "smartSendApi";

	/**
	 * Each of these action values already begins with "?action=", carrying both the query-string
	 * marker and the parameter name. Joining one to an address that already has a query part would
	 * give a second question mark.
	 */
	public final static String DEVICE_MANAGEMENT_ACTION = "?action=loadDevicesInfo";
	public final static String DEVICE_SWITCH_ACTION = "?action=switchDevice";
	/**
	 * These two lack the ?action= prefix and are plain snake-case names, like the _secure post
	 * types above.
	 */
	public final static String PULL_FROM_WEB_SYNC_URL = "pull_from_web_secure";
	public final static String PUSH_TO_WEB_SYNC_URL = "redesign_backup_data_secure";
	public final static String SERVER_TWILIO_FORWAR_VOICE_ACTION = "?action=forwardVoice";
	public final static String SERVER_TWILIO_CREATE_VIRTUAL_PHONE_ACTION = "?action=createVirtualPhone";
	public final static String SERVER_TWILIO_CREATE_N_QUERY_ACTION = "?action=createAndSearch";
	public final static String SERVER_PROP_SCRUB_ACTION = "?action=queryScrubAPI";
	
	
	// Blast Activity/Dialog
	public final static String B_LIST = "BlastList";
	/**
	 * Keys for blast settings. B_GROUP_IDS holds group_ids, the same text as C_GROUP_IDS, so the
	 * two can't be told apart by value.
	 */
	public final static String B_AREACODE = "BlastAreaCode";
	public final static String B_MSG = "BlastMessage";
	public final static String B_SPEED = "BlastSpeed";
	public final static String B_GROUP = "BlastGroup";
	public final static String B_GROUP_IDS = "group_ids";
	public final static String B_DONTDELETE = "dont_delete";
	
	//JSONObject
	
	public final static String B_SCHED_FUP = "scheduled_follow_up";
	/**
	 * These are section names inside the blast JSON object. B_CONTACTS holds contacts, the same
	 * text as J_CONTACT_GROUPS further down.
	 */
	public final static String B_TIMED_FUP = "timed_follow_up";
	public final static String B_DAILY_SPC = "daily_special";
	public final static String B_AUTO_REPLY = "auto_reply";
	public final static String B_CONTACTS = "contacts";
	public final static String B_CONTACT_GROUPS = "contact_groups";
	public final static String B_TEMPLATES = "msg_templates";
	public final static String B_PREFS = "prefs";
	
	// Prefs JSONObject
	
	public final static String B_LAST_ONE = "last_one";
	/**
	 * FORCE_ONE holds prefsForceOne, which differs from J_FORCE_ONE's force_one, so the prefs key
	 * and the customer-data key are separate strings.
	 */
	public final static String FORCE_ONE = "prefsForceOne";
	
	// Blast JSONArray Fields
	public final static String F_CONTACT_NUM = "contact_number";
	/**
	 * Field keys for blast array entries. Several share text with reply keys: name, active, type
	 * and sent_count. F_CONTACT_NAME also equals C_CONTACT_NAME.
	 */
	public final static String F_CONTACT_NAME = "contact_name";
	public final static String F_NAME = "name";
	public final static String F_TIME = "time";
	public final static String F_MSG = "message";
	public final static String F_DELETE = "delete_scheduled";
	public final static String F_COMPLETED = "completed";
	public final static String F_DAY = "day";
	public final static String F_OLD_NAME = "old_name";
	public final static String F_SEND_TIME = "send_time";
	public final static String F_ACTIVE = "active";
	public final static String F_DAILY = "daily_message";
	public final static String F_TIMED = "timed_followup";
	public final static String F_SCHED = "scheduled_message";
	public final static String F_SENT_COUNT = "sent_count";
	public final static String F_SEND_GROUP = "send_group";
	public final static String F_TYPE = "type";
	
	
	//JSON Custumer Data Object Names
	
	public final static String J_ID = "id";
	/**
	 * Customer record keys in snake case. J_ID holds id, the same as R_ID, and J_PHONE holds
	 * phone, the same as C_PHONE.
	 */
	public final static String J_FNAME = "first_name";
	public final static String J_LNAME = "last_name";
	public final static String J_PHONE = "phone";
	public final static String J_NOTE = "note";
	public final static String J_EMAIL = "email";
	public final static String J_STATE = "state";
	public final static String J_CITY = "city";
	public final static String J_COUNTRY = "country";
	public final static String J_ZIP = "zipcode";
	public final static String J_GENDER = "gender";
	public final static String J_USER = "username";
	public final static String J_ROLE = "role";
	public final static String J_CREATE = "creation_date";
	public final static String J_UPDATE = "updated_date";
	public final static String J_LAST_ACCESS = "last_accessed";
	public final static String J_PW = "password";
	public final static String J_ACCT_STATE = "account_state";
	public final static String J_DEVICE = "device_id";
	public final static String J_DEVICE_NAME = "device_name";
	public final static String J_LEVEL = "membership_level";
	public final static String J_EXPIRY_DATE = "expiry_date";
	public final static String J_MTEXTS = "monthly_texts";
	public final static String J_MSCRUBS = "monthly_scrubs";
	public final static String J_ROTIME = "rollover_time";
	public final static String J_TTEXTS = "total_texts";
	/**
	 * J_MOST_LIKELY and J_SCORE further down begin with an underscore and use capitals, unlike the
	 * other keys in this group.
	 */
	public final static String J_MOST_LIKELY = "_Most_Likely";
	public final static String J_UPDATE_PW = "updated_password";
	public final static String J_DELETE_MSGS = "delete_msgs";
	public final static String J_DELETE_MSGS_ACTIVE = "delete_msgs_active";
	public final static String J_DELETE_DAYS = "delete_days";
	public final static String J_DELETE_DAYS_ACTIVE = "delete_days_active";
	public final static String J_DELETE_CONTACTS = "delete_contacts";
	
	// All individual user data getting from database 
	
	public final static String J_GLOBAL_ACCURACY = "global_accuracy";
	/**
	 * This group mixes styles. Most values are snake case, but J_MSG, J_MSG_ID, J_MSGS, J_RESET,
	 * J_LIVE, J_DEBUG and the two PaidRollOver keys are capitalized, so lookups must use the exact
	 * constant rather than a guessed spelling.
	 */
	public final static String J_PAYLOAD = "payload";
	public final static String J_MAINT_OPTINS = "maint_optins";
	public final static String J_PAID_ROLLOVER_LIVE = "PaidRollOverLiveTexts";
	public final static String J_EXTRA_INFO = "extra_info";
	public final static String J_CALLBACK_OUT_URL = "callback_out_url";
	public final static String J_SCORE = "_Score";
	public final static String J_CALLBACK_OUT_ACTIVE = "callback_out_active";
	public final static String J_BONUS_TEXTS = "bonus_texts";
	public final static String J_HOURS = "hours";
	public final static String J_MSG = "Message";
	public final static String J_MSG_ID = "Message_Id";
	public final static String J_TXN_ID = "txn_id";
	public final static String J_MAINT_OPTOUTS = "maint_optouts";
	public final static String J_MSGS = "Messages";
	public final static String J_USER_DETAILS = "user_details";
	public final static String J_RESET = "Reload";
	public final static String J_RELEASE_NOTES = "release_notes";
	public final static String J_CLIENTS = "clients";
	public final static String J_CALLBACK_OUT_POST = "callback_out_post";
	public final static String J_SLEEP_BEGIN = "sleep_begin";
	public final static String J_ADD2 = "address_2";
	public final static String J_IS_BUSINESS_USER = "is_business_user";
	public final static String J_BUS_PHONE = "business_phone";
	public final static String J_BUSNAME = "business_name";
	public final static String J_CALLBACK_IN_ACTIVE = "callback_in_active";
	public final static String J_BOOTUP = "bootup";
	public final static String J_BATT_SAVER = "batt_saver";
	/**
	 * J_CONTACT_GROUPS holds contacts, the same text as B_CONTACTS; the text contact_groups
	 * belongs to B_CONTACT_GROUPS.
	 */
	public final static String J_CONTACT_GROUPS = "contacts";
	public final static String J_CALLBACK_IN_POST = "callback_in_post";
	public final static String J_DEBUG = "DebugTexts";
	public final static String J_ADD1 = "address_1";
	public final static String J_ADD_PLUSSIGN = "add_plussign";
	public final static String J_EMAIL_FROM = "email_from";
	public final static String J_REFERRER_ID = "referrer_id";
	/**
	 * J_API_KEY and HDR_APIKEY both hold api_key, so a body key and a header name built from them
	 * read the same.
	 */
	public final static String J_API_KEY = "api_key";
	public final static String J_LIVE = "LiveTexts";
	public final static String J_SUBSCR_NAME = "subscr_name";
	public final static String J_EMAIL_BODY = "email_body";
	public final static String J_SLEEP_ACTIVE = "sleep_active";
	public final static String J_STATUS_NAME = "status_name";
	public final static String J_GENDER_NAME = "gender_name";
	public final static String J_CALLBACK_IN_URL = "callback_in_url";
	public final static String J_AVAILABLE_PHONES = "available_phones";
	public final static String J_HARVEST_MODE = "harvest_mode";
	public final static String J_REG_ID = "gcm_reg_id";
	public final static String J_IS_SUBSCRIPTION = "is_subscription";
	public final static String J_EMAIL_SUBJECT = "email_subject";
	public final static String J_SLEEP_END = "sleep_end";
	public final static String J_REG_CODE = "reg_code";
	/**
	 * J_VERSION holds os_version, a different key from J_APP_VERSION's app_version.
	 */
	public final static String J_VERSION = "os_version";
	public final static String J_EMAIL_REPLYTO = "email_replyto";
	public final static String J_PAID_ROLLOVER_DEBUG = "PaidRollOverDebugTexts";
	public final static String J_TOTAL_BONUS_TEXTS = "total_bonus_texts";
	public final static String J_FIRST_PURCHASE = "first_purchase";
	public final static String J_EMAIL_TO = "email_to";
	public final static String J_FREE_BONUS_TEXTS = "free_bonus_texts";
	public final static String J_INDUSTRY = "industry";
	public final static String J_LAST_IP = "last_ip";
	public final static String J_GETALL = "get_all_data";
	public final static String J_PRICE = "price";
	public final static String J_PURCHASE_TOKEN = "purchase_token";
	public final static String J_APP_VERSION = "app_version";
	public final static String J_FORCE_ONE = "force_one";
	public final static String J_SUBSCRIPTION_TOKEN = "subscription_token";
	public final static String J_FIRST_TXT = "first_text";
	public final static String J_BACKUP_FREQ = "backup_freq";
	public final static String J_SKU = "sku";
	public final static String J_BUS_DESC = "business_description";
	public final static String J_SUBSCRIPTION_ID = "subscription_id";
	public final static String J_BASIC_INFO = "return_basic_info";
	public final static String J_TWILIO_FORWARD = "twilio_forward";
	public final static String J_TWILIO_SUB_ACCOUNT_SID = "twilio_sid";
	public final static String J_TWILIO_SUB_AUTH_TOKEN = "twilio_auth";
	public final static String J_TWILIO_SUB_CALLER_ID = "twilio_caller_id";
	
	//Json Array Name
	public final static String[] JSON_LONG_NAMES = {J_MTEXTS, J_MSCRUBS, J_TTEXTS, J_ROTIME};
	/**
	 * AE_LONG_NAMES lines up position by position with JSON_LONG_NAMES: monthly_texts to Monthly
	 * Texts Sent, monthly_scrubs to Monthly Scrubs, total_texts to Total Texts Sent and
	 * rollover_time to Monthly Rollover Mark. An edit to one array needs the same edit at the same
	 * index in the other. It names constants declared lower in the class, which works because they
	 * are compile-time constant Strings fixed before the initializer runs, so no entry is null.
	 */
	public final static String[] AE_LONG_NAMES = {Const.MONTHLY_TEXTS, Const.MONTHLY_SCRUBS, Const.TOTAL_TEXTS, Const.ROLLOVER_TIME};
	/**
	 * Twenty keys that pair by index with the twenty labels in AE_STRING_NAMES. For example, index
	 * 12 pairs device_id with Device ID, and index 18 pairs account_state with Status. The final
	 * modifier fixes each array reference, not the elements inside it.
	 */
	public final static String[] JSON_STRING_NAMES = {J_FNAME, J_LNAME, J_EMAIL, J_PHONE, J_BUSNAME, J_BUS_DESC, J_BUS_PHONE, J_ADD1, J_ADD2, J_CITY, J_STATE, J_ZIP, J_DEVICE, J_LEVEL, J_INDUSTRY, J_CLIENTS, J_HOURS, J_CREATE, J_ACCT_STATE, J_FIRST_PURCHASE};
	/**
	 * Twenty-one keys with no label array alongside. Compared with the two lists above, it leaves
	 * out monthly_scrubs, device_id, account_state and first_purchase, and it adds referrer_id.
	 */
	public final static String[] ALL_JSON_NAMES = {J_MTEXTS, J_TTEXTS, J_ROTIME, J_FNAME, J_LNAME, J_EMAIL, J_PHONE, J_BUSNAME, J_BUS_DESC, J_BUS_PHONE, J_ADD1, J_ADD2, J_CITY, J_STATE, J_ZIP, J_LEVEL, J_INDUSTRY, J_CLIENTS, J_HOURS, J_CREATE, J_REFERRER_ID};
	/**
	 * Labels here come from the GeneralExport constants. MEMBER_LEVEL is the one used, though
	 * LEVEL carries the same Membership Level text.
	 */
	public final static String[] AE_STRING_NAMES = {Const.FIRST_NAME, Const.LAST_NAME, Const.EMAIL, Const.PHONE_NO, Const.BUSINESS_NAME, Const.BUSINESS_DESC, Const.BUSINESS_PHONE, Const.ADDRESS_1, Const.ADDRESS_2, Const.CITY, Const.STATE, Const.ZIP, Const.DEVICE, Const.MEMBER_LEVEL, Const.INDUSTRY, Const.NUMBER_CLIENTS, Const.HOURS_OF_OP, Const.CREATION_DATE, Const.ACCOUNT_STATE, Const.FIRST_PURCHASE};
	
	//Contact Data Fields
	
	public final static String C_DATA = "data";
	/**
	 * Contact field keys. first_name, last_name and phone repeat the customer keys J_FNAME,
	 * J_LNAME and J_PHONE by value.
	 */
	public final static String C_PHONE = "phone";
	public final static String C_FIRST_NAME = "first_name";
	public final static String C_LAST_NAME = "last_name";
	public final static String C_GROUP_IDS = "group_ids";
	public final static String C_GROUP_DATA = "group_data";
	public final static String C_GROUP_NAME = "group_name";
	public final static String C_FIRST_TEXT = "first_text";
	public final static String C_CONTACT_NAME = "contact_name";
	public final static String C_FILE = "file";
	public final static String C_FUNCTION = "Function";
	/**
	 * The two remove values keep the letters reomve exactly, and any code that builds or matches
	 * these keys has to use that same spelling.
	 */
	public final static String C_GROUP_REMOVE_PERMANENTLY = "reomve_permanently";
	public final static String C_GROUP_REMOVE_MAIN = "reomve_from_main";
	public final static String C_SYNC_WITH_WEB = "sync_with_web";
	public final static String C_PUSH_TO_APP = "push_to_app";
	public final static String C_LOG = "log";
	public final static String C_STATS = "stats";
	public final static String C_ADD_CONTACT = "add_contact";
	public final static String C_DELETE_GROUP = "delete_group";
	public final static String C_ADD_GROUP = "add_group";
	public final static String C_ADD_REPLY = "add_reply";
	/**
	 * C_DELETE_REPLY and R_DELETE_REPLY both hold delete_reply, and C_LOG and C_STATS equal S_LOG
	 * and S_STATS.
	 */
	public final static String C_DELETE_REPLY = "delete_reply";
	public final static String C_DELETE_CONTACT = "delete_contact";
	public final static String C_DELETE_EXIST = "delete_exist";
	
	//Reply Fields
	public final static String R_IS_FORWARDING = "isForwarding";
	public final static String E_DATE = "date";//General
	public final static String R_CREATE_GROUP = "create_group";//General
	public final static String R_CREATE_REPLY = "create_reply";//General
	public final static String R_DELETE_REPLY = "delete_reply";//General
	/**
	 * R_IS_FORWARDING, just above, is the only camelCase key among the reply fields; R_B_KEYWORDS
	 * and R_PATTERNS share the block_ prefix.
	 */
	public final static String R_ID = "id";
	public final static String R_NAME = "name";
	public final static String R_TYPE = "type";
	public final static String R_KEYWORDS = "keywords";
	public final static String R_REPLY = "reply";
	public final static String R_PRIORITY = "priority";
	public final static String R_ACTIVE = "active";
	public final static String R_MATCH_LENGTH = "match_length";
	public final static String R_B_KEYWORDS = "block_keywords";
	public final static String R_PATTERNS = "block_patterns";
	public final static String R_SENT_COUNT = "sent_count";
	public final static String R_FWD_ADDRESS = "forward_address";
	
	//	 Web-server json variables
	public final static String S_WEEKLY = "weekly";
	/**
	 * These have the same text as C_STATS and C_LOG; S_GROUP is the plural groups, unlike the
	 * singular names around it.
	 */
	public final static String S_STATS = "stats";
	public final static String S_LOG = "log";
	public final static String S_FOLLOWUP = "followup";
	public final static String S_GENERAL = "general";
	public final static String S_AUTOREPLY = "autoreply";
	public final static String S_GROUP = "groups";
	
	//	 Web-server replied prop names
	public final static String BLAST_TYPE = "BlastSendType";
	/**
	 * The two scrub keys differ only in their last digit, so a match on the text up to that digit
	 * hits both.
	 */
	public final static String S_SCRUB_KEY1 = "scrubKey1";
	public final static String S_SCRUB_KEY2 = "scrubKey2";
	
	//Rules
	public final static String R_CORE = "core";
	public final static String R_STAND = "standard";
	public final static String R_CUST = "custom";
	
	// Return JSONObject from server prop names
	public final static String RESP_PREDICT = "PredictionAPI";
	public final static String RESP_HASMAP = "HashMap";
	
	// Error Fields
	public final static String E_STACK = "stack_trace";
	/**
	 * E_STACK and E_METHOD are field keys. From E_NO_IMPORT_FILE_FOUND through E_JOBJ_UNENC, each
	 * value is a full message beginning with "Error: ", so a check for that prefix matches every
	 * one of them.
	 */
	public final static String E_METHOD = "method";
	public final static String E_NO_IMPORT_FILE_FOUND = "Error: No import file found!";
	public final static String E_INVALID_KEY = "Error: Invalid Api key";
	public final static String E_BLANK_USER = "Error: Username field cannot be blank!";
	public final static String E_NO_USERNAME = "Error: No username specified!";
	public final static String E_NO_PW = "Error: No password specified!";
	public final static String E_ONLY_PAID_USER = "Error: This feature only for paid user!";
	public final static String E_NO_EMAIL_NEW_ACCT = "Error: Email required to create new account.";
	public final static String E_NO_EMAIL_CHECK = "Error: No email specified!";
	public final static String E_NO_DEVICE = "Error: No device specified!";
	public final static String E_NO_USER_FOUND = "Error: Username not found.";
	public final static String E_USERNAME_EXISTS = "Error: Username already exists!";
	public final static String E_BAD_PW = "Error: Incorrect password.";
	/**
	 * Endings vary: some messages close with a period, some with an exclamation mark, and
	 * E_INVALID_KEY and E_JOBJ_UNREAD with neither. Only exact comparison matches them reliably.
	 */
	public final static String E_INACTIVE = "Error: Your account was disabled, please contact us for helping!";
	public final static String E_NO_GROUP = "Error: No group specified!";
	public final static String E_NO_ENC = "Error: Data was not encoded properly!";
	public final static String E_EMAIL_TAKEN = "Error: Email is registered to another username!";
	public final static String E_NO_REG_ID = "Error: No GCM reg id has been provided!";
	public final static String E_NO_REG_ID_FOUND = "Error: The GCM reg id provided was not found, make sure to register first.";
	public final static String E_PHONE_REG = "Error: Phone registered to another account!";

	/**
	 * E_JOBJ_UNENC is worded differently from E_NO_ENC, so the two are separate strings that never
	 * equal each other.
	 */
	public final static String E_JOBJ_UNREAD = "Error: Unable to read JSONObject";
	public final static String E_JOBJ_UNENC = "Error: JSON data not properly encoded";
	
	//General
	public final static String NOTEXIST = "notexist";
	/**
	 * NOTEXIST is EXIST with the prefix not, so a contains or endsWith test for exist also hits
	 * notexist; exact equality tells them apart.
	 */
	public final static String EXIST = "exist";
	public final static String UNKNOWN_USER = "Unknown username";
	public final static String SUCCESS = "Success";
	public final static String FAIL = "Fail";
	public final static String NO_MATCHES = "No matches found.";
	public final static String REG_SUCCESS = "GCM Registration Successful.";
	public final static String UPDATE_SUCCESS = "Update successful";
	public final static String CREATE_SUCCESS = "Account created successfully.";
	public final static String BACKUP_TRANSFER_SUCCESS = "Backup File successfully transfered to BT server.";
	/**
	 * Only COUNT_UPDATE_SUCCESS ends in a newline. It adds a line break when concatenated and
	 * doesn't equal its trimmed text.
	 */
	public final static String COUNT_UPDATE_SUCCESS = "Count update completed successfully.\n";
	
	//Header Param
	public final static String HDR_APIKEY = "api_key";

	//GCM
	public final static String GCM_SYNC = "GCMSyncType";
	public final static String GCM_ACK_ID = "ack_id";
	
	/**
	 * Type tag values mix snake case with spaced, capitalized words such as Contact Sync and Data
	 * Backup, so they must be matched exactly, spaces included.
	 */
	public final static String GCM_BLAST = "Blast";
	public final static String GCM_SYNC_FOLLOWUPS = "web_sync_followups";
	public final static String GCM_SYNC_REPLY = "web_reply_sync";
	public final static String GCM_CONTACT_SYNC = "Contact Sync";
	public final static String GCM_DATA_BACKUP = "Data Backup";
	public final static String GCM_PUSH_TO_APP_BACKUP = "Push to app";
	public final static String GCM_PULL_FROM_APP_BACKUP = "Pull from app";
	public final static String GCM_REPLY_GROUP_SYNC = "Reply Group Sync";
	
	/**
	 * Each bonus tag has a _silence twin, for example add_bonus_texts and add_bonus_texts_silence.
	 * The twin starts with the same text, so a prefix match on add_bonus_texts hits both, and the
	 * same holds for add_free_bonus_texts.
	 */
	public final static String GCM_FREE_BONUS_TEXTS = "add_free_bonus_texts";
	public final static String GCM_FREE_BONUS_TEXTS_SILENCE = "add_free_bonus_texts_silence";
	public final static String GCM_BONUS_TEXTS = "add_bonus_texts";
	public final static String GCM_BONUS_TEXTS_SILENCE = "add_bonus_texts_silence";
    public final static String GCM_MIN_INCOMING_VOICE = "min_incoming_voice";
    public final static String GCM_BROADCAST_MSG = "broadcast_message";
	public final static String GCM_COLLAPSE_KEY = "collapse_key";
	public final static String GCM_PW_SYNC = "pw_sync";
	public final static String GCM_TWILIO_RECEIVE = "twilio_receive";
	public final static String GCM_STATS_SYNC = "stats_sync";
	
	
	//Param
	public static final String CONF = "confidence";
	
	//GeneralExport
	public static final String DEVICE = "Device ID";
	/**
	 * Labels from here on are display text with spaces and capitals, unlike the snake-case keys
	 * above.
	 */
	public static final String PASSWORD = "Password";
	
	public static final String FIRST_NAME = "First Name";
	public static final String LAST_NAME = "Last Name";
	public static final String EMAIL = "Email Address";
	public static final String PHONE_NO = "Phone Number";
	public static final String BUSINESS_NAME = "Business Name";
	public static final String BUSINESS_DESC = "Business Description";
	public static final String BUSINESS_PHONE = "Business Phone";
	public static final String ADDRESS_1 = "Address 1";
	public static final String ADDRESS_2 = "Address 2";
	public static final String CITY = "City";
	public static final String STATE = "State";
	public static final String ZIP = "Zipcode";
	public static final String MEMBER_LEVEL = "Membership Level";
	/**
	 * LEVEL repeats MEMBER_LEVEL's text, Membership Level, so either constant yields the same
	 * label.
	 */
	public static final String LEVEL = "Membership Level";
	public static final String MONTHLY_TEXTS = "Monthly Texts Sent";
	public static final String MONTHLY_SCRUBS = "Monthly Scrubs";
	public static final String TOTAL_TEXTS = "Total Texts Sent";
	/**
	 * ROLLOVER_TIME's label, Monthly Rollover Mark, is paired with rollover_time at the last index
	 * of the long-name arrays.
	 */
	public static final String ROLLOVER_TIME = "Monthly Rollover Mark";
	public static final String INDUSTRY = "Industry";
	public static final String NUMBER_CLIENTS = "Number of Clients/Customers";
	public static final String HOURS_OF_OP = "Hours Of Operation";
	public static final String CREATION_DATE = "Creation Date";
	/**
	 * ACCOUNT_STATE's text is Status; it is the label paired with account_state in the string-name
	 * arrays.
	 */
	public static final String ACCOUNT_STATE = "Status";
	public static final String GENDER = "Gender";
	public static final String ACCOUNTS_CREATED = "Accounts Created";
	
	
	public static final String CUSTOMER_DATA =  "Customer Data";
	/**
	 * FIRST_PURCHASE is last in AE_STRING_NAMES, matching first_purchase at the end of
	 * JSON_STRING_NAMES.
	 */
	public static final String FIRST_PURCHASE = "First Purchase Date";
	
	/**
	 * The only constructor is private and empty, so no code outside this class can instantiate it
	 * or extend it.
	 */
	private Const()
	{
	}
}
