/*
 * Static helpers for a texting app. They normalise and format phone numbers and count or split SMS
 * text into segments. They export contact rows from the SQL store to CSV files on external
 * storage, back up and restore SharedPreferences through object streams, and migrate customer and
 * timed-followup rows between databases. They also answer device, telephony, billing and
 * sleep-hours questions. Database readers hold the SqlDb's lock object while a cursor is open, and
 * long jobs toggle CoreService.bigOperation (some also set UpdateHandler.running) as shared
 * signals. createTimedFollowupDB leaves its last SqlDb batch open, so its callers must call
 * endBatch afterwards.
 */
package com.belvivan.belvivan.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.HomeScreen;
import com.belvivan.belvivan.StartCoreService;
import com.belvivan.belvivan.billing.backend.Inventory;
import com.belvivan.belvivan.billing.backend.Purchase;
import com.belvivan.belvivan.collect.TwinList;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.handlers.UpdateHandler;
import com.belvivan.belvivan.sql.DBSchema;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.BTService;
import com.belvivan.framework.Convert;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.helper.PermissionHelperMethods;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * JSON key names used by createPredictionJSON to build {"input":{"csvInstance":[...]}}.
	 */
	private static final String PRED_JSON_INPUT = "input";
	private static final String PRED_JSON_CSV = "csvInstance";
	private static Util mUtil;
	/**
	 * Shared helper used to check runtime permissions before the contacts provider or the
	 * TelephonyManager is queried.
	 */
	private static PermissionHelperMethods permissionHelperMethods = PermissionHelperMethods.getInstance();
	/**
	 * Holds the last file created by ExportDBToCSV; each export run reassigns it, so it only ever
	 * points at the most recent file.
	 */
	private static File backupFile;
	/**
	 * Characters treated as single-bit. A message made only of these is split with the larger
	 * segment sizes (160/153 here, 1600/1570 in the other splitter); any other character switches
	 * to the smaller sizes.
	 */
	private static final String singleBitChars = "@$_^{}[~]|!#%&'\"()*+,-./\\0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz \r\n";
	/**
	 * Several of these codes share values (STANDARD_RESP and FOLLOWUP are both 0, ONETIME and
	 * GROUP are both 2), so a value alone does not say which constant it came from.
	 */
	public static final int STANDARD_RESP = 0;
	public static final int CUSTOM_RESP = 1;
	public static final int FOLLOWUP = 0;
	public static final int RESPONDER = 1;
	public static final int ONETIME = 2;
	public static final int GROUP = 2;
	public static final int OTHER = 3;
	private static final String NEWLINE = "\n";
	private static final String LEFT_BRACKET = "[";
	private static final String RIGHT_BRACKET = "]";
	private static final String COMMA = ",";
	/**
	 * Class names that loadSharedPreferencesFromSD lets the object stream resolve. Number is
	 * included because deserialising an Integer, Long or Float also resolves its superclass
	 * descriptor. HashSet and String cover string-set values.
	 */
	private static final Set<String> PREF_VALUE_CLASSES = new HashSet<>(Arrays.asList(
			Boolean.class.getName(),
			String.class.getName(),
			Integer.class.getName(),
			Long.class.getName(),
			Float.class.getName(),
			Number.class.getName(),
			HashSet.class.getName()));

	/**
	 * Private so that callers go through getInstance; only the two withinTextingHours overloads
	 * need an instance.
	 */
	private Util() { }

	/**
	 * Lazily creates the shared instance on the first call and returns the same object afterwards.
	 */
	public static Util getInstance()
	{
		if(mUtil == null) {
			mUtil = new Util();
		}

		return mUtil;
	}

	/**
	 * Sends an implicit broadcast with a fixed action string; any receiver registered for that
	 * action is told to refresh.
	 */
	public static void sendExtensionRefreshBroadcast(Context context) {
		context.sendBroadcast(new Intent("com.melvevo.telrara.extension.refresh"));
	}

	/**
	 * Reads this app's own package info, so NameNotFoundException is not expected; if it happens
	 * it is rethrown unchecked.
	 */
	public static String getAppVersion(Context context) {

		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Same lookup as getAppVersion, but returns the integer versionCode instead of the name.
	 */
	public static int getAppVersionCode(Context context) {

		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Appends the elements to the caller's builder with ", " between them and returns the
	 * builder's whole content, including any text it already held. For example {"a","b"} on an
	 * empty builder gives "a, b".
	 */
	public static String fromArray(String[] arr, StringBuilder builder) {
		for(int i=0; i<arr.length; i++) {
			builder.append(arr[i]);
			if(i != arr.length-1) {
				builder.append(", ");
			}
		}

		return builder.toString();
	}

	/**
	 * Always sets the global RESTART_APP flag. If the caller is not already HomeScreen, it opens
	 * HomeScreen with CLEAR_TOP, which drops the activities above it, and finishes the caller.
	 * When called from HomeScreen, only the flag changes.
	 */
	public static void restartApp(Activity context) {
		SBTConstants.RESTART_APP = true;
		if(!(context instanceof HomeScreen)){
			Intent intent = new Intent(context, HomeScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			context.finish();
		}
	}

	/**
	 * True only when the stored IsCurrentUser flag is set and a non-empty user email is stored; a
	 * missing key counts as false or empty.
	 */
	public static boolean isCurrentUser(BTForm form) {

		DataStore d = new DataStore(form);
		boolean isCurrentUser = d.getBoolean("IsCurrentUser", false);
		String email = d.getString("WordPressUserEmail", "");

		return (isCurrentUser && !isEmpty(email));
	}

	/**
	 * Same check as the BTForm overload, run against a DataStore built from a service.
	 */
	public static boolean isCurrentUser(BTService form) {

		DataStore d = new DataStore(form);
		boolean isCurrentUser = d.getBoolean("IsCurrentUser", false);
		String email = d.getString("WordPressUserEmail", "");

		return (isCurrentUser && !isEmpty(email));
	}

	/**
	 * Expects a package name and treats any name ending in ".debug" as a debug build.
	 */
	public static boolean isDebugBuild(String packageNames) {
		return packageNames.endsWith(".debug");
	}

	/**
	 * Scans the running services for the CoreService class name and logs every class name it sees,
	 * at error level, on the way.
	 */
	public static boolean isMainServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			Log.e("isMainServiceRunning", service.service.getClassName() + " ");

			if (CoreService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the contact id of the first row whose number contains the stripped digits, -1 when
	 * nothing matches, and 0 when the contacts permission is missing. Callers must treat 0 and -1
	 * differently.
	 */
	public static long getContactId(Context context, String number){
		if(permissionHelperMethods.checkPermission(context, permissionHelperMethods.PERMISSIONS[4])) {

			// Drops a leading "1" before stripping. For example "15551234567" searches for
			// "5551234567", so stored numbers written without the country digit still match.
			if (number.startsWith("1")) {
				number = number.substring(1, number.length());
			}

			String[] projection = new String[]
					{
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
					};

			// The pattern has "%" on both sides, so any stored number that contains the stripped
			// digits as a substring matches.
			String[] selectionArgs = new String[]{"%" + stripNumber(number) + "%"};

			String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";

			Cursor cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection,
					selection,
					selectionArgs,
					null
			);

			long id = -1;

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Reads the id with getInt, so it goes through int before being widened to the
					// long result.
					id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				}
				cursor.close();
			}

			return id;
		}
		else {
			return 0;
		}
	}

	/**
	 * Adds a "+" only when it is missing, so calling it twice still gives a single "+".
	 */
	public static String addPlus(String number) {
		if(!number.startsWith("+")) {
			number = "+" + number;
		}

		return number;
	}

	/** Removes known country code prefixes and leading zeros from a number. */
	public static String stripOne(String number) {
		// Branches are tried in order, and each requires an exact length. For example
		// "15551234567" and "+15551234567" both give "5551234567", "+919876543210" gives
		// "9876543210", and "07123456789" gives "7123456789". A null number gives "", and a number
		// that fits no branch comes back unchanged.
		if (number == null) {
			return "";
		}

		else if (number.startsWith("1") && number.length() == 11) {
			return number.substring(1, number.length());
		}

		else if (number.startsWith("+1") && number.length() == 12) {
			return number.substring(2, number.length());
		}

        else if (number.startsWith("+91") && number.length() == 13) {
            return number.substring(3, number.length());
        }

		else if (number.startsWith("91") && number.length() == 12) {
            return number.substring(2, number.length());
        }

		else if (number.startsWith("0") && number.length() == 11){
			return number.substring(1, number.length());
		}

		else if (number.startsWith("+44") && number.length() == 13) {
			return number.substring(3, number.length());
		}

		else if (number.startsWith("44") && number.length() == 12) {
			return number.substring(2, number.length());
		}

		else if (number.startsWith("0") && number.length() == 12){
			return number.substring(2, number.length());
		}

		else if (number.startsWith("+355") && number.length() == 12) {
			return number.substring(4, number.length());
		}

		else if (number.startsWith("0") && number.length() == 8) {
			return number.substring(1, number.length());
		} else {
			return number;
		}
	}

	/**
	 * When texting is true, the platform SmsManager split is used, and any Throwable from it falls
	 * back to the manual split below. The manual split cuts on spaces into chunks of up to 153
	 * (single-bit) or 63 (other) characters and appends " (k/n)" to each chunk. A single-segment
	 * message is returned without a suffix.
	 */
	public static ArrayList<String> splitSMSMessage(boolean texting, String text) {

		if(texting) {
			try {
				return SmsManager.getDefault().divideMessage(text);
			}
			//just in case if Out of Memoory exception(OOM)
			catch (Throwable t) {}
		}

		ArrayList<String> list = new ArrayList<String>(); // create list to store sliced messages

		if(text.length() < 161) {  // Check to see if the message is less than threshold, if so, return a one element ArrayList with the string

			// Under 161 characters, an all-single-bit text fits one segment. Otherwise the text
			// still fits one segment if it has 70 or fewer characters.
			if(isSingleBitCheck(text)) {
				list.add(text);
				return list;
			}
			else if(text.length() <= 70) {
				list.add(text);
				return list;
			}
		}

		int max = 0;
		StringBuilder builder = new StringBuilder();
		int theSize = 0;
		// Replaces U+2019 with an apostrophe before the text is measured and split, so the chunks
		// carry the plain character.
		text = sanitizeKnownChars(text);

		if (isSingleBitCheck(text)) {
			max = 153; // Get max segment number based on the message type 153 = the toal number of characters for the text message
		} else {
			max = 63;
		}

		// Splits on single spaces, so two spaces in a row produce an empty token; that token still
		// adds a separating space.
		String [] tokens = text.split(" ");

		for (String str: tokens) {
			// Flushes the current chunk before a word would reach max. For example, with max 153,
			// a 150-character chunk followed by a 5-character word closes the chunk at 150.
			if(builder.length() + str.length() >= max) {
				list.add(builder.toString());
				builder = new StringBuilder();
			}
			// A word longer than max-1 is cut. Its first max-1 characters close a chunk, and the
			// rest starts the next one; for example a 200-character word with max 153 leaves 48
			// characters.
			if(str.length() > (max-1)) {

				list.add(builder.append(str.substring(0, max-1)).toString());
				builder = new StringBuilder();
				builder.append(str.substring(max-1, str.length()));
			}
			else {
				builder.append(str);
			}

			// A space is added after every token except the last. The last token flushes whatever
			// remains in the builder, so no text is left behind.
			if(theSize != tokens.length-1 && builder.length() < max){
				builder.append(" ");
			}

			if(theSize == tokens.length-1 && builder.length() > 0){
				list.add(builder.toString());
			}

			theSize++;
		}

		ArrayList<String> finalList = new ArrayList<String>(list.size());

		int k = 1;
		// Each chunk is trimmed and numbered from 1, for example "... (2/3)" for the second of
		// three chunks.
		for(String r: list)
			finalList.add(r.trim() + " (" + k++ + "/" + list.size() + ")");

		return finalList;
	}

	/**
	 * Same algorithm as the manual path of splitSMSMessage, with no platform split. It returns a
	 * text under 1600 characters as one piece when it is all single-bit or at most 700 characters
	 * long; otherwise it cuts chunks of 1570 or 700 characters.
	 */
	public static ArrayList<String> splitSMSMessageForTwilio( String text) {

		ArrayList<String> list = new ArrayList<String>(); // create list to store sliced messages

		if(text.length() < 1600) {  // Check to see if the message is less than threshold, if so, return a one element ArrayList with the string

			if(isSingleBitCheck(text)) {
				list.add(text);
				return list;
			}
			else if(text.length() <= 700) {
				list.add(text);
				return list;
			}

		}

		int max = 0;
		StringBuilder builder = new StringBuilder();
		text = sanitizeKnownChars(text);

		int theSize = 0;

		if (isSingleBitCheck(text)) {
			max = 1570;
		} else {
			max = 700;
		}

		String [] tokens = text.split(" ");

		for (String str: tokens) {
			if(builder.length() + str.length() >= max) {
				list.add(builder.toString());
				builder = new StringBuilder();
			}
			if(str.length() > (max-1)) {
				list.add(builder.append(str.substring(0, max-1)).toString());
				builder = new StringBuilder();
				builder.append(str.substring(max-1, str.length()));
			}
			else {
				builder.append(str);
			}

			if(theSize != tokens.length-1 && builder.length() < max){
				builder.append(" ");
			}

			if(theSize == tokens.length-1 && builder.length() > 0){
				list.add(builder.toString());
			}

			theSize++;
		}

		ArrayList<String> finalList = new ArrayList<String>(list.size());

		int k = 1;
		for(String r: list)
			finalList.add(r.trim() + " (" + k++ + "/" + list.size() + ")");

		return finalList;
	}

	/**
	 * Returns the index of the first character outside singleBitChars, or -1 when there is none.
	 * Unlike isSingleBitCheck, U+2019 counts as multi-bit here.
	 */
	private static int getNextMultiBitLocation(String message) {

		int length = message.length();

		for(int i = 0; i < length; i++) {

			if(!(singleBitChars.contains((Character.toString(message.charAt(i)))))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Turns a price into a text count: the price is divided by a factor chosen from the stored
	 * TextLimit and the twilio flag, rounded up, and 1 is added. A TextLimit with no matching case
	 * keeps the initial factor.
	 */
	public static int convertPriceToText(Context context, double price, boolean twilio) {

		long numTexts = 0;
		double magicNumber = 0.00499875;

		Prefs prefs = new Prefs(context);

		numTexts = prefs.GetInt("TextLimit");

		if(!twilio) {
			// -127 is mapped to 40000, which matches no case in the switch below, so the initial
			// factor is kept.
			if (numTexts == -127)
				numTexts = 40000;

			switch ((int) numTexts) {
				case 0:
					magicNumber = 0.00499875;
					break;
				case 2000:
					magicNumber = 0.004974999999999999;
					break;
				case 4000:
					magicNumber = 0.0049875;
					break;
				case 6000:
					magicNumber = 0.004881666666666666;
					break;
				case 12000:
					magicNumber = 0.004995833333333334;
					break;
				case 20000:
					magicNumber = 0.0049975;
					break;
			}
		}
		else {
			switch ((int) numTexts) {
				case 1000:
					magicNumber = 0.009949999999999999;
					break;
				case 2000:
					magicNumber = 0.009975;
					break;
				case 4000:
					magicNumber = 0.0099875;
					break;
				case 6000:
					magicNumber = 0.009991666666666668;
					break;
				case 9000:
					magicNumber = 0.008883333333333333;
					break;
				case 12000:
					magicNumber = 0.008329166666666667;
					break;
				case 18000:
					magicNumber = 0.008330555555555555;
					break;
				case 25000:
					magicNumber = 0.0079980000000000;
					break;
			}
		}

		// Example: twilio false, TextLimit 2000, price 1.0. 1.0 / 0.004975 ≈ 201.005, which rounds
		// up to 202, and adding 1 gives 203.
		return (int) Math.ceil(price / magicNumber) + 1;
	}

	/**
	 * Walks the message in windows of up to 153 characters and records a segment length for each
	 * window. For the window's contents, the length is 153 when all are single-bit and 63
	 * otherwise, unless the first multi-bit character sits between positions 64 and 152.
	 */
	private static Integer[] getMaxSplitPoints(String message) {

		ArrayList<Integer> indices = new ArrayList<Integer>();
		int index = 0;

		int length = message.length();

		int i = 0;
		while(i < length) {

			String sub = message.substring(i, Math.min(i + 153, length));
			int max = 153;
			int singleBitMax;

			if(Util.isSingleBitCheck(sub)) {

				singleBitMax = 153;
			}
			else {
				singleBitMax = 63;
			}

			index = getNextMultiBitLocation(sub);

			// First multi-bit character at index 100: the segment is cut to 99. An index of -1
			// (all single-bit) or 0 to 63 falls into the next branch and uses 153 or 63.
			if(index < 153 && index > 63) {
				max = index - 1;
			}
			else if(index <= 153){

				max = singleBitMax;
			}

			indices.add(max);
			i += max;
		}

		// The loop only exits once i has reached or passed the length, so the trailing entry
		// appended here is 63.
		if(i < message.length()) {
			if(Util.isSingleBitCheck(message.substring(i))) {
				indices.add(153);
			}
			else {
				indices.add(63);
			}
		}
		else {
			indices.add(63);
		}

		return indices.toArray(new Integer[0]);
	}

	/**
	 * Replaces each U+2019 (right single quotation mark) with an ASCII apostrophe. The string
	 * keeps its length, so the loop bound stays valid.
	 */
	private static String sanitizeKnownChars(String message) {

		String msg = message;
		int length = msg.length();

		for(int i = 0; i < length; i++) {

			char c = msg.charAt(i);

			if((int) c == 8217) {

				if(i != length - 1) {
					msg = msg.substring(0, i) + "'" + msg.substring(i + 1, length);
				}
				else {
					msg = msg.substring(0, i) + "'";
				}
			}
		}

		return msg;
	}

	/**
	 * Keeps only ASCII letters, digits and spaces, then lower-cases in the app's current locale
	 * and trims. For example "Hi, STOP!" becomes "hi stop".
	 */
	public static String sanitizeIncomingMessage(String message) {

		return message.replaceAll("[^a-zA-Z0-9 ]", "").toLowerCase(SBTConstants.CURRENT_LOCALE).trim();
	}

	/**
	 * True when every character is in singleBitChars or is U+2019, which is accepted because
	 * sanitizeKnownChars swaps it for an apostrophe. An empty string gives true.
	 */
	public static boolean isSingleBitCheck(String message) {
		boolean singleBit = true;
		char[] messageArray = message.toCharArray();

		for (char characterCheck : messageArray) {

			if(!singleBitChars.contains((Character.toString(characterCheck)))) {

				if((int) characterCheck != 8217) {
					singleBit = false;
					break;
				}
			}
		}

		return singleBit;
	}

	/**
	 * The business flag defaults to true, so a user with no stored flag is not treated as
	 * personal.
	 */
	public static boolean isPersonalUse(DataStore store){
		return !store.getBoolean("IsBusinessUser", true);
	}

	/**
	 * The two resource arrays are parallel. The device's model string is looked up in the models
	 * array and the name at the same index is returned.
	 */
	public static String getDeviceName(Context context) {
		String[] models = context.getResources().getStringArray(R.array.device_models);
		String[] names = context.getResources().getStringArray(R.array.device_names);

		int len = models.length;

		for(int i = 0; i < len; i++) {
			if(models[i].equals(Build.MODEL)) {
				return names[i];
			}
		}

		//couldn't find the device, return actual model name instead
		return Build.MODEL;
	}

	/**
	 * Only "&amp;" is unescaped; other HTML entities are left as they are.
	 */
	public static String stripAmps(String string) {
		if(string.contains("&amp;")) {
			string = string.replace("&amp;","&");
		}

		return string;
	}

	/**
	 * Formats the current date as month-day-year without zero padding. Month is shifted from
	 * Calendar's 0-based value, so March gives "3".
	 */
	public static String getDateString() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR);

		return (calendar.get(Calendar.MONTH) + 1) + "-" + day + "-" + year;
	}

	/**
	 * month uses Calendar's 0-based numbering. Hour, minute, second and millisecond keep the
	 * values of the moment of the call.
	 */
	@SuppressWarnings("unused")
	public static long getDateInMillis(int day, int month, int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR,year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		return calendar.getTimeInMillis();
	}

	/**
	 * Keeps today's date, and the seconds and milliseconds of the moment of the call.
	 */
	@SuppressWarnings("unused")
	public static long getTimeInMillis(int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE,minute);
		return calendar.getTimeInMillis();
	}

	/**
	 * Splits on "," without trimming, so "a, b" gives "a" and " b".
	 */
	public static String[] toArray(String str) {
		return str.split(COMMA);
	}

	/**
	 * Builds {"input":{"csvInstance":["<text>"]}}, with the text lower-cased in the default
	 * locale.
	 */
	@SuppressLint("DefaultLocale")
	public static JSONObject createPredictionJSON(String messages) throws JSONException {

		JSONArray csvInstance = new JSONArray();
		csvInstance.put(messages.toLowerCase());

		JSONObject input = new JSONObject();
		input.put(PRED_JSON_CSV, csvInstance);

		JSONObject predictionJson = new JSONObject();
		predictionJson.put(PRED_JSON_INPUT, input);

		return predictionJson;
	}

	/**
	 * Formats with a 24-hour "HH" followed by an AM/PM marker, so 15:07 shows as "15:07 PM".
	 */
	public static String getDate(long milliSeconds) {
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(milliSeconds);
		String date = DateFormat.format("HH:mm a", calendar).toString();
		return date;
	}

	/**
	 * Copies every map entry into a flat JSON object. A JSONException stops the copy, and the
	 * partly filled object is returned.
	 */
	public static JSONObject createNewPredictionJSON(HashMap<String, String> param) throws JSONException {

		JSONObject rtn = new JSONObject();
		try {

			for (String key : param.keySet()) {
				rtn.put(key, param.get(key));
			}

		} catch (JSONException e) {
		}

		return rtn;
	}

	/**
	 * Removes , . ! : ? ; ( ) and double spaces, then trims. For example "Hi, there!" becomes "Hi
	 * there".
	 */
	public static String stripPunctuation(String str) {
		return str.replaceAll(",|\\.|!|:|\\?|;|\\(|\\)|  ", "").replace("  ", "").trim();
	}

	/**
	 * Drops one leading dot, turns every character that is not an ASCII letter or digit into a
	 * space, collapses runs of spaces and trims. For example ".Jo-Ann  Smith" becomes "Jo Ann
	 * Smith".
	 */
	public static String stripName(String name){
		name = name.trim();

		if(name.startsWith(".")) {
			return name.substring(1).replaceAll("[^a-zA-Z0-9]", " ").replaceAll("[\\ ]+", " ").trim();
		}

		return name.replaceAll("[^a-zA-Z0-9]", " ").replaceAll("[\\ ]+", " ").trim();
	}

	/**
	 * Keeps printable ASCII (0x20–0x7E), CR, LF and anything above 0xA0, and drops tabs, other
	 * control characters and 0x7F–0xA0.
	 */
	public static String stripReplyMessage(String message) {
		StringBuilder b = new StringBuilder();

		char c;
		for(int i=0, len=message.length(); i<len; i++) {

			c = message.charAt(i);

			if(c > 0x1f && c < 0x7f || c > 0xA0 || c == 0x0D || c == 0x0A) {

				// Curly double quotes (U+201C, U+201D) are turned into a plain '"'.
				if(c == 0x201c || c == 0x201d) {
					c = 0x22;
				}

				b.append(c);
			}
		}

		return b.toString();
	}

	/**
	 * Keeps ASCII letters and spaces. The final replace removes each pair of spaces outright, so
	 * "a  b" becomes "ab" while "a b" stays.
	 */
	public static String getLettersOnly(CharSequence s) {
		StringBuilder b = new StringBuilder();

		char c;
		for(int i=0, len=s.length(); i<len; i++) {
			c = s.charAt(i);
			if(c > 0x60 && c < 0x7b || c == 0x20 || c > 0x40 && c < 0x5b) {
				b.append(c);
			}
		}

		return b.toString().replace("  ", "").trim();
	}

	/**
	 * Same as getLettersOnly, with ASCII digits also kept.
	 */
	public static String getLettersAndNumbersOnly(CharSequence s) {
		StringBuilder b = new StringBuilder();

		char c;
		for(int i=0, len=s.length(); i<len; i++) {
			c = s.charAt(i);
			if(c > 0x60 && c < 0x7b || c == 0x20 || c > 0x40 && c < 0x5b || c > 0x2f && c < 0x3a) {
				b.append(c);
			}
		}

		return b.toString().replace("  ", "").trim();
	}

	/**
	 * Returns every phone number in the contacts provider, passed through stripNumber. The set
	 * merges numbers that strip to the same digits.
	 */
	public static Set<String> getContactList(BTService context, boolean strip) {

		Set <String> contacts = new HashSet<>();

		String[] projection = new String[]
				{
						ContactsContract.CommonDataKinds.Phone.NUMBER
				};

		String sortOrder = null;
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection,
				null,
				null,
				sortOrder
		);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					contacts.add(stripNumber(cursor.getString(0)));
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return contacts;
	}

	/**
	 * Upper-cased ISO code of the current network. It returns "" when the telephony permission is
	 * missing, and in that case getTelephoneyInstance also requests the permission.
	 */
	public static String GetCounryCode(Context context) {
		TelephonyManager manager = getTelephoneyInstance(context);
		if(manager != null) return manager.getNetworkCountryIso().toUpperCase();
		else return "";
	}

	public static boolean isEmpty(String s) {

		return (s == null || s.length() == 0);
	}

	/**
	 * Loads the PhraseList singleton's new phrases, then adds one entry per line of the raw
	 * phrases resource. Only IOException is caught; the reader is closed on the success path.
	 */
	public static PhraseList rebuildPhraseList(Context context) {

		PhraseList phraseList = PhraseList.getPhraseObj();
		PhraseList.setContext(context);
		phraseList.loadNewPhrases();

		Resources r = context.getResources();
		InputStream allPhrases;
		BufferedReader reader;
		String line;
		String key = null;
		String value = null;

		try {
			allPhrases = r.openRawResource(R.raw.all_phrases);
			reader = new BufferedReader(new InputStreamReader(allPhrases));

			StringTokenizer tokenizer;

			// Each line is expected as key,value. Quotes are stripped from both, and if a line has
			// more tokens, the last pair read is the one added.
			while((line = reader.readLine()) != null) {
				tokenizer = new StringTokenizer(line, COMMA);
				while(tokenizer.hasMoreTokens()) {
					key = stripQuotes(tokenizer.nextToken());
					value = stripQuotes(tokenizer.nextToken());
				}

				phraseList.add(key, value);
			}

			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return phraseList;
	}

	/**
	 * Closes the given database and deletes its file, then copies the bundled "sql/hashmap.db"
	 * asset to the same path. The handle is not reopened here. An IOException is only logged and
	 * can leave the file missing or partly written.
	 */
	public static void buildBigPhraseListDb(Context context, SqlDb db) {

		try {
			//get handle of db path and close it
			String dbPath = db.getDBPath();
			db.closeDb();

			File dbFile = new File(dbPath);
			if(dbFile.exists()) dbFile.delete();

			AssetManager manager = context.getAssets();
			BufferedInputStream inputStream = new BufferedInputStream(manager.open("sql/hashmap.db"));
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dbFile));
			copyFile(inputStream, outputStream);

			inputStream.close();
			outputStream.flush();
			outputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every double-quote character.
	 */
	public static String stripQuotes(String str) {
		return str.replace("\"", "");
	}

	/**
	 * Caps a user name at 32 characters.
	 */
	public static String checkUserNameLength(String userName) {
		if(userName.length() > 32) {
			return userName.substring(0, 32);
		}

		return userName;
	}

	/**
	 * True when more than 30 days (2,592,000,000 ms) have passed since date.
	 */
	public static boolean monthRolledOver(long date) {
		return rolledOver(date, 2592000000L);
	}

	/**
	 * True when more than one day (86,400,000 ms) has passed since date.
	 */
	public static boolean dayRolledOver(long date) {
		return rolledOver(date, 86400000L);
	}

	/**
	 * Strictly greater: a date exactly comparison milliseconds ago is not yet rolled over.
	 */
	private static boolean rolledOver(long date, long comparison) {

		if(date+comparison< System.currentTimeMillis()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Same effect as stripQuotes; the contains check only skips the replace when no quote is
	 * present.
	 */
	public static String scrubQuotes(String num) {
		if(num.contains("\"")){
			num = num.replace("\"", "");
		}

		return num;
	}

	/**
	 * Zero-pads month, day, hour and minute. Hour is Calendar.HOUR (0–11), so 12:05 PM shows as
	 * "00-05PM". For example month 3, day 5, 3:07 PM gives "03-05-03-07PM".
	 */
	public static String getTimeStamp() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int hour = calendar.get(Calendar.HOUR);
		String ampm = calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
		int minutes = calendar.get(Calendar.MINUTE);

		return ensureTwoDigits(month) + "-" + ensureTwoDigits(day) + "-" + ensureTwoDigits(hour)
				+ "-" + ensureTwoDigits(minutes) + ampm;
	}

	public static int getLimit(String temp) {
		// Quotes are removed first, so a name read with its surrounding quotes still matches.
		if(temp.contains("\"")) {
			temp = temp.replace("\"", "");
		}

		// LIMIT_NAMES and LIMITS are parallel arrays. A name matches case-insensitively, with or
		// without a "Manual_" prefix, as does a plan's purchase id ("subscription_unlimited");
		// no match gives 0.
		for(int i=0; i<SBTConstants.LIMIT_NAMES.length; i++) {
			if(SBTConstants.LIMIT_NAMES[i].equalsIgnoreCase(temp)
					|| ("Manual_" + SBTConstants.LIMIT_NAMES[i]).equalsIgnoreCase(temp)
					|| SBTConstants.PURCHASE_IDS[i].equalsIgnoreCase(temp)) {

				return SBTConstants.LIMITS[i];
			}
		}

		return 0;
	}

	/**
	 * Prefixes "1" to a 10-digit number only when inCanada is true and it has no leading 1 yet.
	 */
	public static String ensureStartsWith1(String num, boolean inCanada) {
		if(!num.startsWith("1") && num.length() == 10 && inCanada) {
			num = "1" + num;
		}

		return num;
	}

	/**
	 * Removes ( ) - + [ ] . and spaces, then applies stripOne. For example "+1 (555) 123-4567"
	 * becomes "15551234567" and then "5551234567". A null input gives "".
	 */
	public static String stripNumber(String number) {
		if(number == null) number = "";
		try {
			number = number.replaceAll("\\(|\\)|-|\\+|\\[|\\]|\\.| ", "").trim();
		} catch(NullPointerException npe) {
			number = number.replace("(", "")
					.replace(")", "")
					.replace("-", "")
					.replace("+", "")
					.replace("[", "")
					.replace("]" , "")
					.replace(".", "")
					.replace(" ", "").trim();

		}
		number = stripOne(number);
		return number;
	}

	/**
	 * Unlike the one-argument stripNumber, the regex here keeps "+", so FormatNum can parse an
	 * international number without a region. Formatting then follows fullNumber.
	 */
	public static String stripNumber(String number, String isoCountryCode, boolean fullNumber) {
		if(number == null) number = "";

		try {
			number = number.replaceAll("\\(|\\)|-|\\[|\\]|\\.| ", "").trim();

		} catch(NullPointerException npe) {
			number = number.replace("(", "")
					.replace(")", "")
					.replace("-", "")
					.replace("+", "")
					.replace("[", "")
					.replace("]" , "")
					.replace(".", "")
					.replace(" ", "").trim();
		}

		return FormatNum(number, isoCountryCode, fullNumber);
	}

	/**
	 * Strings containing letters are returned unchanged. Otherwise one leading "0" is dropped, and
	 * the number is parsed with no region when it starts with "+" and with isoCountryCode when it
	 * does not. The result is formatted INTERNATIONAL or NATIONAL. If parsing or formatting fails,
	 * the number is returned as it stood after the zero was dropped.
	 */
	public static String FormatNum(String number, String isoCountryCode,boolean fullNumber) {

		if(!number.matches(".*[a-zA-Z]+.*")) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			if (number.startsWith("0")) {
				number = number.substring(1);
			}

			Phonenumber.PhoneNumber numberProto = null;

			if (number.startsWith("+")) {
				try {
					numberProto = phoneUtil.parse(number, "");
				} catch (NumberParseException e) {
					e.printStackTrace();
				}
			} else {

				try {
					numberProto = phoneUtil.parse(number, isoCountryCode);
				} catch (NumberParseException e) {
					e.printStackTrace();
				}
			}
			try {
				if (fullNumber) {
					number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				} else {
					number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
				}
			} catch (Exception e) {
			}
		}

		return number;
	}

	/**
	 * Any string of 7 or more characters passes; the characters themselves are not checked.
	 */
	public static boolean validNumberLength(String number) {
		if(number.length() < 7){
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Like getTimeStamp, but only minutes are zero-padded. For example month 3, day 5, 3:07 PM
	 * gives "3-5-3-07PM". Used to build export file names.
	 */
	public static String getDateAndTimeString() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int hour = calendar.get(Calendar.HOUR);
		int minutes = calendar.get(Calendar.MINUTE);
		String ampm = calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
		return month + "-" + day + "-" + hour + "-" + ensureTwoDigits(minutes) + ampm;
	}

	/**
	 * Writes phone-number-only CSV files into BelviVan/BackedupData on external storage and
	 * replaces any file with the same name. With no folders, all Contacts go to one timestamped
	 * file. Otherwise one file is written per folder name. Only the per-folder branch returns
	 * false on an IOException; the single-file branch logs the error and returns true.
	 */
	public static boolean ExportDBToCSV(ArrayList<String> folders, ArrayList<String> ids, SqlDb db) {

		File folder = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");

		if (!folder.exists()) {
			folder.mkdirs();
		}

		if(folders.size() == 0) {
			String backupString = "ContactDatabase_" + getDateAndTimeString() + ".csv";

			backupFile = new File(folder, backupString);

			if(backupFile.exists()) {
				backupFile.delete();
			}

			try {
				backupFile.createNewFile();
				CSVWriter writer = new CSVWriter(new PrintWriter(backupFile, "UTF-8"));

				Query query = new Query().select().from("Contacts");

				// The cursor is read and the writer closed while the database's lock is held, so
				// other lock holders do not see the table change mid-export.
				synchronized (db.getLock()) {
					Cursor cursor = query.executeQuery(db);

					if (cursor != null) {

						String[] NUMBERS = {"Phone_Number"};
						int[] index = {cursor.getColumnIndex(NUMBERS[0])};
						String[] row;
						String number;

						if (cursor.moveToFirst()) {
							do {
								row = new String[1];
								for (int i = 0; i < 1; i++) {
									number = cursor.getString(index[i]);
									row[i] = number;
								}

								writer.writeNext(row);

							} while (cursor.moveToNext());
						}

						cursor.close();
					}

					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			for (int i = 0; i < folders.size(); i++) {
				String backupString = folders.get(i) + ".csv";

				backupFile = new File(folder, backupString);

				if (backupFile.exists()) {
					backupFile.delete();
				}

				try {
					backupFile.createNewFile();
					CSVWriter writer = new CSVWriter(new PrintWriter(backupFile, "UTF-8"));

					Query query = null;
					// ids must be parallel to folders: ids.get(i) is the group id for
					// folders.get(i). An empty ids list exports all contacts into every folder's
					// file.
					if (ids.size() == 0) {
						query = new Query().select().from("Contacts");
					}
					else {
						query = new Query().select().from("Contacts").where("C_Groups").like(DBUtil.addQuotes(Long.valueOf(ids.get(i)).longValue()));
					}

					synchronized (db.getLock()) {
						Cursor cursor = query.executeQuery(db);

						if (cursor != null) {

							String[] NUMBERS = {"Phone_Number"};
							int[] index = {cursor.getColumnIndex(NUMBERS[0])};
							String[] row;
							String number;

							if (cursor.moveToFirst()) {
								do {
									row = new String[1];
									for (int j = 0; j < 1; j++) {
										number = cursor.getString(index[j]);
										row[j] = number;
									}

									writer.writeNext(row);

								} while (cursor.moveToNext());
							}

							cursor.close();
						}

						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Exports first name, last name and phone number of every Contacts row, with no filter
	 * applied, below a header row. Returns the file's absolute path, or null when an IOException
	 * occurred. bigOperation is raised for the duration of the export.
	 */
	public static String ExportOptOutsToCSV(SqlDb db) {
		CoreService.bigOperation = true;
		File folder = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");

		if (!folder.exists()) {
			folder.mkdirs();
		}

		String backupString = "OptOuts_" + getDateAndTimeString() + ".csv";

		File backup = new File(folder, backupString);

		if(backup.exists()) {
			backup.delete();
		}

		try {
			backup.createNewFile();
			CSVWriter writer = new CSVWriter(new FileWriter(backup));

			String[] NAMES = {"First Name", "Last Name", "Phone Number"};
			writer.writeNext(NAMES);

			Query query = new Query().select("First_Name", "Last_Name", "Phone_Number").from("Contacts");

			synchronized (db.getLock()) {
				Cursor cursor = query.executeQuery(db);

				if (cursor != null) {
					int[] index = {0, 1, 2};
					String[] row;
					String name, number, last;

					if (cursor.moveToFirst()) {
						do {
							row = new String[3];
							// The inner loop runs once per row. Null names become "", while a null
							// number is written as given.
							for (int i = 0; i < 1; i++) {
								name = cursor.getString(index[0]);
								last = cursor.getString(index[1]);
								number = cursor.getString(index[2]);

								if(name == null) {
									name = "";
								}

								if(last == null) {
									last = "";
								}

								row[0] = name;
								row[1] = last;
								row[2] = number;
							}

							writer.writeNext(row);

						} while (cursor.moveToNext());
					}

					cursor.close();
				}

				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			backup = null;
		}

		CoreService.bigOperation = false;
		return (backup != null) ? backup.getAbsolutePath() : null;
	}

	/**
	 * Writes the given contacts to a timestamped "Landlines_" CSV with the same three columns and
	 * null handling as the database exports. Returns the path, or null on an IOException.
	 */
	public static String exportContactsToCSV(List<com.belvivan.belvivan.data.Contact> contacts) {

		File folder = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");

		if (!folder.exists()) {
			folder.mkdirs();
		}

		String backupString = "Landlines_" + getDateAndTimeString() + ".csv";

		File backup = new File(folder, backupString);

		if(backup.exists()) {
			backup.delete();
		}

		try {
			backup.createNewFile();
			CSVWriter writer = new CSVWriter(new PrintWriter(backup, "UTF-8"));

			String[] NAMES = {"First Name", "Last Name", "Phone Number"};
			writer.writeNext(NAMES);

			String name, number, last;

			for(com.belvivan.belvivan.data.Contact contact : contacts) {

				String[] row = new String[3];

				name = contact.getFirstName();
				last = contact.getLastName();
				number = contact.getPhone();

				if(name == null) {
					name = "";
				}

				if(last == null) {
					last = "";
				}

				row[0] = name;
				row[1] = last;
				row[2] = number;

				writer.writeNext(row);
			}

			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
			backup = null;
		}

		return (backup != null) ? backup.getAbsolutePath() : null;
	}

	/**
	 * Exports the contacts whose C_Groups column is LIKE the quoted id of the named group, under a
	 * header row, to "<group>_<timestamp>.csv". Returns the path, or null on an IOException.
	 */
	public static String ExportGroupToCSV(String group, SqlDb db) {
		CoreService.bigOperation = true;
		File folder = new File(Environment.getExternalStorageDirectory(), "BelviVan/BackedupData");

		if (!folder.exists()) {
			folder.mkdirs();
		}

		String backupString = group + "_" + getDateAndTimeString() + ".csv";

		File backup = new File(folder, backupString);

		if(backup.exists()) {
			backup.delete();
		}

		try {
			backup.createNewFile();
			CSVWriter writer = new CSVWriter(new FileWriter(backup));

			String[] NAMES = {"First Name", "Last Name", "Phone Number"};
			writer.writeNext(NAMES);

			long groupId = GroupUtil.getInstance().getContactGroupId(db, group);

			// If there is no "All Contacts" group, fall back to the "New Contacts" group
			if(groupId < 0 && "All Contacts".equals(group)) {
				groupId = GroupUtil.getInstance().getContactGroupId(db, "New Contacts");
			}

			Query query = new Query().select("First_Name", "Last_Name", "Phone_Number").from("Contacts").where("C_Groups").like(DBUtil.addQuotes(groupId));

			synchronized (db.getLock()) {
				Cursor cursor = query.executeQuery(db);

				if (cursor != null) {
					int[] index = {0, 1, 2};
					String[] row;
					String name, number, last;

					if (cursor.moveToFirst()) {
						do {
							row = new String[3];
							for (int i = 0; i < 1; i++) {
								name = cursor.getString(index[0]);
								last = cursor.getString(index[1]);
								number = cursor.getString(index[2]);

								if(name == null) {
									name = "";
								}

								if(last == null) {
									last = "";
								}

								row[0] = name;
								row[1] = last;
								row[2] = number;
							}

							writer.writeNext(row);

						} while (cursor.moveToNext());
					}

					cursor.close();
				}

				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			backup = null;
		}

		CoreService.bigOperation = false;
		return (backup != null) ? backup.getAbsolutePath() : null;
	}

	/**
	 * Returns "<characters left in the last segment>/<segment count>". For example a 200-character
	 * single-bit text takes 153 then 47, giving "106/2". A 50-character non-single-bit text gives
	 * "20/1", and an empty string gives "160/0".
	 */
	public static CharSequence getSplitTextLength(String messageString) {

		int splitCount = 0;
		int currentLength = 0;
		int max = 160;

		int i = 0;
		int length = messageString.length();
		while (i < length) {
			if (isSingleBitCheck(messageString)) {
				// length is compared with the current max, which changes after the first pass.
				// Once a text needs more than one segment, every segment is measured at 153 or 63.
				if (length > max) {
					max = 153;
				} else {
					max = 160;
				}
			} else {
				if (length > max) {
					max = 63;
				} else {
					max = 70;
				}
			}

			currentLength = length - i;
			i += max;
			splitCount++;
		}

		return (max - currentLength) + "/" + splitCount;
	}

	/**
	 * Fills the {Name}, {First Name} and {Last Name} placeholders from the contact, trimmed. A
	 * placeholder whose field is null stays in the text, and a null contact returns the message
	 * unchanged.
	 */
	public static String generateRealMessage(String message, com.belvivan.belvivan.data.Contact contact) {

		if(contact == null) {
			return message;
		}

		if(contact.getName() != null) {
			message = message.replace("{Name}", contact.getName().trim());
		}

		if(contact.getFirstName() != null) {
			message = message.replace("{First Name}", contact.getFirstName().trim());
		}

		if(contact.getLastName() != null) {
			message = message.replace("{Last Name}", contact.getLastName().trim());
		}

		return message;
	}

	/** Returns true if the given time lies outside the configured sleep period. */
	public boolean withinTextingHours(DataStore dataStore, int hour, int minute) {

		// True when the sleep timer is off, or when hour:minute is at or after prefsSleepEnd and
		// before prefsSleepBegin. The defaults are 08:00 and 19:00. For example 12:30 gives true,
		// while 19:00 and 07:59 give false. The window does not wrap past midnight.
		boolean withinTextingHours = false;

		if(!dataStore.getBoolean("prefsSleepTimerActive", true)) {
			return true;
		}

		String sleepStart = dataStore.getString("prefsSleepBegin", "19:00");

		if(isEmpty(sleepStart)) {

			sleepStart = "19:00";
		}

		String sleepEnd = dataStore.getString("prefsSleepEnd", "08:00");

		if(isEmpty(sleepEnd)) {

			sleepEnd = "08:00";
		}

		// Stored times must be "H:M"; a value without a colon makes the [1] index throw. sleepEnd
		// is read as the start of the texting day, and sleepStart as its end.
		int startOfDayHour = Convert.toInt(sleepEnd.split(":")[0]);
		int startOfDayMinute = Convert.toInt(sleepEnd.split(":")[1]);

		int endOfDayHour = Convert.toInt(sleepStart.split(":")[0]);
		int endOfDayMinute = Convert.toInt(sleepStart.split(":")[1]);

		if( (hour > startOfDayHour) || (hour == startOfDayHour && minute >= startOfDayMinute) ) {
			if( (hour < endOfDayHour) || (hour == endOfDayHour && minute < endOfDayMinute) ) {
				withinTextingHours = true;
			}
			else {
				withinTextingHours = false;
			}
		}
		else{
			withinTextingHours = false;
		}

		return withinTextingHours;
	}

	/** Returns true if the current time lies outside the configured sleep period. */
	public boolean withinTextingHours(DataStore dataStore) {

		// Checks the current time through checkStart. This overload's defaults are 20:00 and
		// 07:00, which differ from the three-argument overload's 19:00 and 08:00.
		if(!dataStore.getBoolean("prefsSleepTimerActive", true)) {
			return true;
		}

		String sleepStart = dataStore.getString("prefsSleepBegin", "20:00");

		if(isEmpty(sleepStart)) {

			sleepStart = "20:00";
		}

		String sleepEnd = dataStore.getString("prefsSleepEnd", "07:00");

		if(isEmpty(sleepEnd)) {

			sleepEnd = "07:00";
		}

		int startHour = Convert.toInt(sleepStart.split(":")[0]);
		int startMinute = Convert.toInt(sleepStart.split(":")[1]);

		int endHour = Convert.toInt(sleepEnd.split(":")[0]);
		int endMinute = Convert.toInt(sleepEnd.split(":")[1]);

		// The arguments are passed as end-of-sleep then start-of-sleep, so checkStart's window
		// runs from sleepEnd to sleepStart.
		return checkStart(endHour, endMinute, startHour, startMinute);
	}

	/**
	 * True when the current time is at or after startHour:startMinute and before endHour:endMinute
	 * on the same day.
	 */
	private static boolean checkStart(int startHour, int startMinute, int endHour, int endMinute) {

		int currentHour = 0;
		int currentMinute = 0;

		currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		currentMinute = Calendar.getInstance().get(Calendar.MINUTE);

		if( (currentHour > startHour) || (currentHour == startHour && currentMinute >= startMinute) ) {
			if( (currentHour < endHour) || (currentHour == endHour && currentMinute < endMinute) ) {
				return true;
			}
			else {
				return false;
			}
		}
		else{
			return false;
		}
	}

	/**
	 * File layout: an int with the number of entries, then for each entry a writeUTF key followed
	 * by writeObject of the value. loadSharedPreferencesFromSD reads the same order. Returns false
	 * if writing failed; the stream is flushed and closed in either case.
	 */
	public static boolean storeSharedPreferencesToSD(Context context, String prefKey, File toStoreFile) {
		boolean success = false;
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(toStoreFile)));
			SharedPreferences pref = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
			Map<String, ?> entries = pref.getAll();
			output.writeInt(entries.size()); // Store total number of key/value pairs
			for (Map.Entry<String, ?> entry : entries.entrySet()) // Store each key/value pair
			{
				String key = entry.getKey();
				Object value = entry.getValue();
				output.writeUTF(key);
				output.writeObject(value);
			}
			success = true; // Set success
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close file
			if (output != null)
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return success;
	}

	/**
	 * Only Boolean, String, Integer, Long and Float values reach the editor. Other types, such as
	 * a HashSet, are dropped. When restoreAcctInfo is false, account-info keys are skipped before
	 * any type check.
	 */
	private static void assignValue(SharedPreferences.Editor editor, String key, Object value, boolean restoreAcctInfo, String [] acctInfoKeys)
	{
		if (!restoreAcctInfo && isAcctInfoKey(key, acctInfoKeys)) return; // Don't add acctInfo to Editor
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof String)
			editor.putString(key, ((String) value).toString());
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
	}

	private static boolean isAcctInfoKey(String key, String[] acctInfoKeys)
	{
		for (String acctInfoKey : acctInfoKeys) {
			if (acctInfoKey.equals(key)) return true;
		}
		return false;
	}

	/**
	 * Reads the format written by storeSharedPreferencesToSD into the named preferences and
	 * commits once at the end. Any IO or class error before the commit returns false and leaves
	 * the preferences unchanged.
	 */
	public static boolean loadSharedPreferencesFromSD(Context context, String prefKey, boolean restoreAcctInfo, File toLoadFile)
	{
		// acctInfoKeys is null only when restoreAcctInfo is true. In that case assignValue's
		// short-circuit never calls isAcctInfoKey, so the null array is never read.
		String [] acctInfoKeys = (restoreAcctInfo) ? null : context.getResources().getStringArray(R.array.accountInfoKeys);
		boolean success = false;
		ObjectInputStream input = null;
		try
		{
			// Rejects any serialized class not in PREF_VALUE_CLASSES before it is loaded, throwing
			// InvalidClassException; that exception ends up in the IOException branch.
			input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(toLoadFile))) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!PREF_VALUE_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected preference value type");
					}
					return super.resolveClass(desc);
				}
			};
			SharedPreferences.Editor prefEdit = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE).edit();
			// A full restore wipes the existing preferences first. A partial restore merges into
			// them and keeps the current account-info values.
			if (restoreAcctInfo) prefEdit.clear(); // Delete all pre-existing preferences if acctInfo is included in restore
			Object value;
			String key;
			int numPrefs = input.readInt();
			for (int count=0; count<numPrefs; count++)
			{
				key = (String) input.readUTF();
				value = input.readObject();
				assignValue(prefEdit, key, value, restoreAcctInfo, acctInfoKeys);
			}
			prefEdit.commit();
			success = true;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e)  {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Each line of the stored text, with "[" and "]" removed and split on commas, is inserted as
	 * one Customers row. An empty text, or the literal "null", returns without touching the
	 * database.
	 */
	public static void importCustomers(SqlDb db, TinyDB data, String importedFname) {
		String importedEntries = data.GetValueFromSD(importedFname).toString();

		if (importedEntries.equals("null") || importedEntries.equals("")) {
			return;
		}

		List<String> itemArray = Arrays.asList(importedEntries.split("\n"));

		int counter = 0;
		String[] entry;

		int limit = itemArray.size();

		String scrubbedString;

		db.startBatch();

		for (int i = 0; i < limit; i++) {

			// Batches are committed and restarted after every 251 inserts. The final endBatch
			// commits the rest.
			if(counter > 250) {
				db.endBatch();
				db.startBatch();
				counter = 0;
			}

			scrubbedString = itemArray.get(i).replace("[", "")
					.replace("]", "");

			entry = scrubbedString.split(",");

			db.insert("Customers", entry);
			counter++;
		}

		db.endBatch();
	}

	/**
	 * Moves the rows whose responder column is "true" out of Customers, in pages of 500. Each row
	 * becomes "[c1,c2,followup,c6,next,0]" and is then deleted. The accumulated text is stored
	 * once a query comes back empty, and only if any text was produced.
	 */
	public static void exportCustomers(SqlDb db, String[] optedOutIDs, String responder, int followup, TinyDB data, String exportedFname) {
		Query query;

		boolean hasData = true;

		StringBuilder exportedString = new StringBuilder();
		String custString;
		ArrayList<ArrayList<String>> customers;

		while (hasData) {
			// The query has no offset, so deleting each exported row is what brings the next 500
			// rows into view. The column order of optedOutIDs decides the indexes read below, and
			// index 0 must be the row id.
			query = new Query().select(optedOutIDs).from("Customers").where(responder).equalTo("true").limit(500);
			customers = new ArrayList<>();

			synchronized (db.getLock()) {
				Cursor cursor = query.executeQuery(db);

				if (cursor != null) {
					String[] row;
					int columns = cursor.getColumnCount();

					if (cursor.moveToFirst()) {
						do {
							row = new String[columns];
							for (int i = 0; i < columns; i++) {
								row[i] = cursor.getString(i);
							}

							ArrayList<String> list = new ArrayList<>();
							Collections.addAll(list, row);
							customers.add(list);

						} while (cursor.moveToNext());
					}

					cursor.close();
				}
			}

			int size = customers.size();
			if (size > 0) {
				ArrayList<String> entry;
				int nextFollowup;
				for (int i = 0; i < size; i++) {
					entry = customers.get(i);
					custString = "[";
					custString += entry.get(1) + "," +
							entry.get(2) + ",";

					custString += followup;

					custString += "," +
							entry.get(6) + ",";

					// The next followup is followup plus one for each of columns 4 and 5 that
					// equals "true". For example followup 2 with "true" and "false" gives 3.
					nextFollowup = entry.get(4).equals("true") ?
							followup + 1 : followup;
					nextFollowup = entry.get(5).equals("true") ?
							nextFollowup + 1 : nextFollowup;

					custString += nextFollowup + ",";

					custString += "0" + "]\n";

					exportedString.append(custString);

					db.removeRow("Customers", Convert.toLong(entry.get(0)));
				}

			} else {
				hasData = false;

				if (exportedString.length() > 0) {
					data.StoreValueToSD(exportedFname, exportedString.toString());
				}
			}
		}
	}

	/**
	 * Single-query version of exportCustomers. Its lines have no leading "[", it deletes rows
	 * while the cursor is open, and it stores the text even when that text is empty.
	 */
	public static void exportCustomers2(SqlDb db, String[] optedOutIDs, String responder, int followup, TinyDB data, String exportedFname) {

		StringBuilder exportedString = new StringBuilder();

		Query query = new Query().select(optedOutIDs).from("Customers").where(responder).equalTo("true");
		Cursor cursor = query.executeQuery(db);
		while (cursor.moveToNext()) {
			exportedString.append(cursor.getString(1) + "," + cursor.getString(2) + ",");
			exportedString.append(followup);
			exportedString.append("," + cursor.getString(6) + ",");

			int nextFollowup = (cursor.getString(4).equals("true")) ? followup + 1 : followup;
			if (cursor.getString(5).equals("true")) {
				nextFollowup++;
			}

			exportedString.append(nextFollowup + ",");
			exportedString.append("0]\n");

			db.removeRow("Customers", Convert.toLong(cursor.getString(0)));
		}

		data.StoreValueToSD(exportedFname, exportedString.toString());

		cursor.close();
	}

	/**
	 * True when any Customers row has a Groups value other than -5. Returns false without querying
	 * when the current thread holds the SQLite lock, and also on any SQLiteException.
	 */
	public static boolean needsGroupDBConversion(SqlDb db) {

		if(db.getSQLiteDb().isDbLockedByCurrentThread()) return false;

		try {
			Query query = new Query().select("_id").from("Customers").where("Groups").notEqualTo(-5);

			Cursor cursor;
			boolean exists = false;

			synchronized (db.getLock()) {
				cursor = query.executeQuery(db);

				if (cursor != null && cursor.getCount() > 0) {
					exists = true;
				}

				if (cursor != null) {
					cursor.close();
				}
			}

			return exists;
		}
		catch(SQLiteException ex) {
			return false;
		}
	}

	/**
	 * Posts a progress message to the service, loads every contact id and number under the
	 * database lock, and then rewrites each number whose stripNumber form differs. Finally it logs
	 * how many rows changed. UpdateHandler.running is set here and not reset.
	 */
	public static void stripSpecialCharacters(final CoreService context, final BizProgressDialog progressDialog, final boolean convertOnly12) {

		context.post(new Runnable(){

			@Override
			public void run() {
				progressDialog.setMessage("Stripping phone numbers of special characters...");
			}
		});

		UpdateHandler.running = true;
		CoreService.bigOperation = true;

		TwinList<Long, String> numbers = new TwinList<>();
		SqlDb db = context.getMainDb();

		long id;
		String number;

		Cursor cursor;
		Query query = new Query().select("_id", "Phone_Number").from("Contacts");
		// All rows are copied into memory before any update, so the updates never run against the
		// open cursor.
		synchronized (db.getLock()) {
			cursor = query.executeQuery(db);

			if (cursor.moveToFirst()) {
				do {

					id = cursor.getLong(0);
					number = cursor.getString(1);

					numbers.add(id, number);

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		CoreService.bigOperation = false;

		number = null;
		String stripped = null;

		int changes = 0;

		int numOfNumbers = numbers.size();

		for(int i=0; i<numOfNumbers; i++) {
			number = numbers.getSecond(i);
			stripped = stripNumber(number);

			if(!number.equals(stripped)) {
				try {
					db.update("Contacts", "Phone_Number", numbers.getFirst(i), stripped);
					changes++;
				}
				catch(SQLiteConstraintException ex) {
					// Another contact has the stripped number already; this one is left as it is.
				}
			}
		}

		context.manualLog(changes + " contacts had special characters stripped from them.\n\n");
	}

	/**
	 * Deletes each contact whose number, stripped unless strippedAlready is true, does not parse
	 * as a long. "555abc", an empty string and a number of 20 or more digits, which overflows
	 * long, are all removed; "5551234567" is kept.
	 */
	public static void removeNonPhoneNumbers(final CoreService context, final BizProgressDialog progressDialog, boolean strippedAlready) {

		context.post(new Runnable(){

			@Override
			public void run() {
				progressDialog.setMessage("Removing any non-phone number contacts from the database.");
			}
		});

		UpdateHandler.running = true;
		CoreService.bigOperation = true;

		TwinList<Long, String> numbers = new TwinList<>();
		SqlDb db = context.getMainDb();

		long id;
		String number;

		Cursor cursor;
		Query query = new Query().select("_id", "Phone_Number").from("Contacts");
		synchronized (db.getLock()) {
			cursor = query.executeQuery(db);

			if (cursor.moveToFirst()) {
				do {

					id = cursor.getLong(0);
					number = cursor.getString(1);

					numbers.add(id, number);

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		CoreService.bigOperation = false;

		number = null;

		int changes = 0;

		int numOfNumbers = numbers.size();

		for(int i=0; i<numOfNumbers; i++) {
			if(strippedAlready)
				number = numbers.getSecond(i);
			else {
				number = stripNumber(numbers.getSecond(i));
			}

			try {
				Long.parseLong(number);
			} catch(Exception e) {
				db.removeRow("Contacts", numbers.getFirst(i));
				changes++;
			}
		}

		context.manualLog(changes + " contacts removed, as they weren't numbers.\n\n");

	}

	/**
	 * Removes every character that is neither a word character nor whitespace, so "555-123-4567"
	 * becomes "5551234567". It then returns the first digit run longer than nine digits. "Call 555
	 * 1234567" has no such run and gives "".
	 */
	public static String getPhoneNumber(CharSequence word) {

		String phoneNumber = "";
		String cleanedNumber = word.toString();
		cleanedNumber = cleanedNumber.replaceAll("[^\\w\\s]", "");

		StringBuilder builder = new StringBuilder();
		char c;
		boolean numberFound;
		int length = cleanedNumber.length();
		ArrayList<String> numbers = new ArrayList<>();

		for(int i=0; i<length; i++) {

			c = cleanedNumber.charAt(i);
			numberFound = c > 0x2f && c < 0x3a;

			if(numberFound) builder.append(c);

			// A run ends at a non-digit or at the last character, which is how a number at the
			// very end of the text is still captured.
			if(!numberFound || i == length-1) {
				if(builder.length() > 9) {
					numbers.add(builder.toString());
				}

				builder = new StringBuilder();
			}
		}

		for(String phone : numbers) {
			if(phone != null) {
				if(phone.length() > 9) {
					phoneNumber = phone;
					break;
				}
			}
		}

		return phoneNumber;
	}

	/**
	 * URL-encodes as UTF-8. If the encoding is reported unsupported, the input comes back as it
	 * was.
	 */
	public static String encodeUrl(String number) {
		try {
			number = URLEncoder.encode(number, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Do nothing
		}
		return number;
	}

	/**
	 * Opens its own SqlDb with a Customers schema and returns true when no row has
	 * AutoResponseLastSent above -2, closing the database after the check. An
	 * IllegalStateException from the database is rethrown as DBNotOpenException.
	 */
	public static boolean TimedFollowupsConverted(BTForm context) throws DBUtil.DBNotOpenException {

		try {
			boolean doesNotExist = true;
			DBSchema schema = new DBSchema();
			schema.addTable("Customers", SBTConstants.CUST_COLUMNS2, SBTConstants.DATA_TYPES2);
			SqlDb ttdb = new SqlDb(context);

			ttdb.setDBSchema(schema);
			ttdb.initialize();

			Query query = new Query().select("_id").from("Customers").where("AutoResponseLastSent").greaterThan(-2);

			Cursor cursor = query.executeQuery(ttdb);

			if(cursor.getCount() > 0) {
				doesNotExist = false;
			}

			cursor.close();
			ttdb.closeDb();
			SQLiteDatabase.releaseMemory();

			return doesNotExist;
		}
		catch (IllegalStateException ise) {

			throw new DBUtil.DBNotOpenException();
		}
	}

	/**
	 * Same check as the BTForm overload, run on an already open database under its lock.
	 */
	public static boolean TimedFollowupsConverted(BTService context, SqlDb sourceDb) throws DBUtil.DBNotOpenException {

		try {
			Query query = new Query().select("_id").from("Customers").where("AutoResponseLastSent").greaterThan(-2);

			boolean converted = true;

			synchronized (sourceDb.getLock()) {
				Cursor cursor = query.executeQuery(sourceDb);

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						converted = false;
					}

					cursor.close();
				}
			}

			return converted;
		} catch (IllegalStateException ise) {

			throw new DBUtil.DBNotOpenException();
		}
	}

	/**
	 * Copies the timed followups into objectDb with bigOperation raised, then ends the batch that
	 * createTimedFollowupDB leaves open, clears SqlDb memory and notifies the listener.
	 */
	public static void convertTimedFollowups(BTService context, FinishedListener onFinishedListener, SqlDb sourceDB, SqlDb objectDb, boolean completeUpdate) {
		CoreService.bigOperation = true;
		createTimedFollowupDB(sourceDB, objectDb);
		CoreService.bigOperation = false;
		// Required: createTimedFollowupDB's final group of -2 updates sits in an open batch until
		// this call.
		sourceDB.endBatch();
		SqlDb.clearMemory();
		onFinishedListener.finished();
	}

	/**
	 * Callback that convertTimedFollowups invokes once the conversion and the batch commit are
	 * done.
	 */
	public interface FinishedListener {
		void finished();
	}


	/**
	 * Same work as convertTimedFollowups, without a completion callback.
	 */
	public static void rebuildTimedFollowups(BTService context, SqlDb sourceDB, SqlDb secondaryDb, boolean from141) {
		CoreService.bigOperation = true;
		createTimedFollowupDB(sourceDB, secondaryDb);
		CoreService.bigOperation = false;
		sourceDB.endBatch();
		SqlDb.clearMemory();
	}

	/**
	 * For each Customers row whose AutoResponseLastSent lies between 1 and 8, inserts (number,
	 * first text date, that value) into objectDb when DBUtil.newInDb reports false for the number.
	 * Every row's id is then collected for the -2 rewrite.
	 */
	private static void createTimedFollowupDB(SqlDb sourceDB, SqlDb objectDb) {

		int currentResponder;
		String number;
		int counter = 0;
		long id;
		String date;

		Cursor cursor;
		ArrayList<Long> ids = new ArrayList<>();
		Query query = new Query().select("_id", "Phone_Number", "First_Text_Date", "AutoResponseLastSent").from("Customers");

		synchronized (sourceDB.getLock()) {
			cursor = query.executeQuery(sourceDB);

			if (cursor.moveToFirst()) {
				do {
					id = cursor.getLong(0);

					currentResponder = Convert.toInt(cursor.getString(3));

					int curr = currentResponder - 1;

					// curr is the stored value minus one, so stored values 1 through 8 qualify,
					// and curr + 1 writes the original value back.
					if (curr > -1 && curr < 8) {
						number = cursor.getString(1);
						if (!DBUtil.newInDb(objectDb, number)) {
							date = cursor.getString(2);
							objectDb.insert("Customers", new String[]
									{
											number,
											date,
											String.valueOf(curr + 1)
									});
						}
					}

					ids.add(id);

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		// Every row, copied or not, is set to -2. That is the value the TimedFollowupsConverted
		// queries treat as done, because they look for values above -2. Batches roll over every
		// 251 updates, and the last batch is left open for the caller.
		sourceDB.startBatch();

		for (long customerID : ids) {

			if(counter > 250) {
				sourceDB.endBatch();
				sourceDB.startBatch();
				counter = 0;
			}

			sourceDB.update("Customers", "AutoResponseLastSent", customerID, String.valueOf(-2));
			counter++;
		}
	}

	/**
	 * Copies a path to a file in 1 KB blocks. Returns false when either file cannot be opened or a
	 * read or write fails; the streams are closed on every path.
	 */
	public static boolean copyFile(String source, File dest) {

		File iFile = new File(source);
		File dFile = dest;
		FileInputStream fis;
		BufferedInputStream bis;
		FileOutputStream fos;
		BufferedOutputStream bos;

		try {
			fis = new FileInputStream(iFile);
		}
		catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return false;
		}

		bis = new BufferedInputStream(fis);

		try {
			fos = new FileOutputStream(dFile);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			try {
				bis.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return false;
		}

		bos = new BufferedOutputStream(fos);

		byte[] buffer = new byte[1024];

		int length = 0;

		try {
			length = bis.read(buffer);

			while(length >= 0) {
				bos.write(buffer, 0, length);
				length = bis.read(buffer);
			}

			bis.close();
			bos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			closeStreams(bis, bos);
			return false;
		}

		return true;
	}

	/** Closes each stream that is set, logging a failed close. */
	public static void closeStreams(Closeable... streams) {
		// A failure while closing one stream does not stop the loop, so the later streams are
		// still closed.
		for (Closeable stream : streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves the known keys from the old TinyDB store into DataStore, converting each to its typed
	 * form. A value of the literal "null" means the key is absent and it is skipped.
	 */
	public static void convertOldTinyDBData(TinyDB tinyDB, DataStore store) {
		store.StoreString("LicenseAgreement", tinyDB.GetValue("LicenseAgreement").toString());
		// After LicenseAgreement is copied, the old entry is overwritten with a marker value.
		tinyDB.StoreValue("LicenseAgreement", "DataConvertedToDataStore");

		if(!tinyDB.GetValue("Current_Selected_Message").equals("null")){
			store.StoreString("Current_Selected_Message", tinyDB.GetValue("Current_Selected_Message").toString());
		}

		if(!tinyDB.GetValue("OneTimeText").equals("null")){
			store.StoreString("OneTimeText", tinyDB.GetValue("OneTimeText").toString());
		}

		if(!tinyDB.GetValue("132DBConversion.don").equals("null")) {
			store.StoreBoolean("132DBConversion.don", Convert.toBoolean(tinyDB.GetValue("132DBConversion.don")));
		}

		if(!tinyDB.GetValue("ProLicenseActive").equals("null")) {
			store.StoreBoolean("ProLicenseActive", Convert.toBoolean(tinyDB.GetValue("ProLicenseActive")));
		}

		if(!tinyDB.GetValue("TotalTextsSent").equals("null")) {
			store.StoreLong("TotalTextsSent", Convert.toLong(tinyDB.GetValue("TotalTextsSent")));
		}

		if(!tinyDB.GetValue("CurrentDatabaseVersion").equals("null")) {
			store.StoreInt("CurrentDatabaseVersion", Convert.toInt(tinyDB.GetValue("CurrentDatabaseVersion")));
		}

		if(!tinyDB.GetValue("OneTimeListSize").equals("null")) {
			store.StoreInt("OneTimeListSize", Convert.toInt(tinyDB.GetValue("OneTimeListSize")));
		}

		if(!tinyDB.GetValue("OneTimeSendCount").equals("null")) {
			store.StoreInt("OneTimeSendCount", Convert.toInt(tinyDB.GetValue("OneTimeSendCount")));
		}

		if(!tinyDB.GetValue("ProLicenseActive").equals("null")) {
			store.StoreBoolean("ProLicenseActive", Convert.toBoolean(tinyDB.GetValue("ProLicenseActive")));
		}

		if(!tinyDB.GetValue("Debugmode").equals("null")) {
			store.StoreBoolean("Debugmode", Convert.toBoolean(tinyDB.GetValue("Debugmode")));
		}

		// "Saved Messages" holds a list of keys, and the value under each listed key is copied as
		// a string.
		if(!tinyDB.GetValue("Saved Messages").equals("null")) {
			ArrayList<String> messageIdentifiers = (ArrayList<String>) tinyDB.GetValue("Saved Messages");

			int len = messageIdentifiers.size();

			for(int i=0; i<len; i++) {
				store.StoreString(messageIdentifiers.get(i), tinyDB.GetValue(messageIdentifiers.get(i)).toString());
			}
		}
	}

	/**
	 * Uses the single-argument Resources.getDrawable, which applies no theme.
	 */
	public static Drawable createDefaultBackground(Context context) {

		return context.getResources().getDrawable(R.drawable.new_background);
	}

	public static Drawable createDebugBackground(Context context) {

		return context.getResources().getDrawable(R.drawable.debugbackground);
	}

	/**
	 * Copies the array into a new, resizable ArrayList.
	 */
	public static ArrayList<String> getList(String[] args) {

		ArrayList<String> list = new ArrayList<>();

		for(int i = 0; i < args.length; i++) {

			list.add(args[i]);
		}

		return list;
	}

	/**
	 * Builds a string from the email. The character at index 0 is shifted up. The characters at
	 * length/4, 2·length/4 and 3·length/4 are shifted down and placed around half the sum of all
	 * character codes. For example "abcdefgh" gives "b", "b", 804/2 = 402, "d", "f", which is
	 * "bb402df". An empty string throws.
	 */
	public static String convertToPassword(String email) {

		int length = email.length();

		char firstChar = email.charAt(0);
		char secondChar = email.charAt(length / 4);
		char thirdChar = email.charAt((length / 4) * 2);
		char fourthChar = email.charAt((length / 4) * 3);

		return "" + shiftCharUp(firstChar)
				+ shiftCharDown(secondChar)
				+ getCharValue(email) / 2
				+ shiftCharDown(thirdChar)
				+ shiftCharDown(fourthChar);
	}

	/**
	 * Moves '0'–'8', 'a'–'y' and 'A'–'Z' up one code point, so 'Z' becomes '['. Every other
	 * character becomes '_'.
	 */
	private static char shiftCharUp(char c) {

		if((c > 47 && c < 57) || (c > 96 && c < 122)
				|| (c > 64 && c < 91)) {

			return (char)(c + 1);
		}
		return '_';
	}

	/**
	 * Moves '1'–'9', 'b'–'z' and 'B'–'[' down one code point; every other character becomes '_'.
	 */
	private static char shiftCharDown(char c) {

		if((c > 48 && c < 58) || (c > 97 && c < 123)
				|| (c > 65 && c < 92)) {

			return (char)(c - 1);
		}
		return '_';
	}

	/**
	 * Sums the UTF-16 code units; a very long string can overflow int.
	 */
	public static int getCharValue(String str) {

		int value = 0;

		int length = str.length();

		for(int i = 0; i < length; i++) {

			value += str.charAt(i);
		}

		return value;
	}

	/**
	 * With an "@", returns the part before it followed by the decimal sum of the character codes
	 * after it. For example "x@ab" gives "x195". Without an "@", the input is returned after a
	 * literal replace.
	 */
	public static String convertEmailAddress(String str) {

		String converted;

		if(str.contains("@")) {

			String[] tokens = str.split("@");

			String first = tokens[0];
			int length = tokens[1].length();
			int sum = 0;

			for(int i = 0; i < length; i++) {

				sum += tokens[1].charAt(i);
			}

			converted = first.replace("\\.", "_") + String.valueOf(sum);
		}
		else {

			converted = str.replace("\\.", "_");
		}

		return converted;
	}

	public static String recentConvertEmailAddress(String str) {

		String converted;

		if(str.contains("@")) {

			String[] tokens = str.split("@");
			converted = tokens[0].replace(".", "_");
		}
		else if(str.contains("_at_")) {

			String[] tokens = str.split("_at_");
			converted = tokens[0].replace(".", "_");
		}
		else {

			converted = str.replace(".", "_");
		}

		return converted;
	}

	/**
	 * Returns the part before "@", or the whole string when there is none.
	 */
	public static String altConvertEmailAddress(String str) {

		String converted;

		if(str.contains("@")) {

			String[] tokens = str.split("@");
			converted = tokens[0];
		}
		else {

			converted = str;
		}

		return converted;
	}

	public static String oldConvertEmailAddress(String str) {

		String converted;

		if(str.contains("@")) {

			converted = str.replace("@","_at_").replace(".", "_");
		}
		else {

			converted = str;
		}

		return converted;
	}

	/**
	 * Pads to at least two digits: 7 gives "07" and 123 stays "123".
	 */
	@SuppressLint("DefaultLocale")
	public static String ensureTwoDigits(int digit) {

		return String.format("%02d", digit);
	}

	/**
	 * Pads to the given width, for example (3, 7) gives "007".
	 */
	public static String ensureXDigits(int digits, int digit) {

		return String.format("%0" + digits + "d", digit);
	}

	/**
	 * Encodes only spaces, as "%20".
	 */
	public static String escapeSpaces(String str) {

		return str.replace(" ", "%20");
	}

	/**
	 * Returns {end of sleep, start of sleep} as 12-hour text, with defaults 07:00 and 20:00. For
	 * example "20:00" becomes "8:00pm" and "07:30" becomes "7:30am". Hour 12 is "pm", and hour 0
	 * stays "0:..am".
	 */
	public static String[] getSleepTime(DataStore store) {

		String sleepStart = store.getString("prefsSleepBegin", "20:00");

		if(sleepStart.equals("")) {

			sleepStart = "20:00";
		}

		String sleepEnd = store.getString("prefsSleepEnd", "07:00");

		if(sleepEnd.equals("")) {

			sleepEnd = "07:00";
		}

		int startHour = Convert.toInt(sleepStart.split(":")[0]);
		int startMinute = Convert.toInt(sleepStart.split(":")[1]);

		int endHour = Convert.toInt(sleepEnd.split(":")[0]);
		int endMinute = Convert.toInt(sleepEnd.split(":")[1]);

		String[] timeStrings = new String[2];

		StringBuilder builder = new StringBuilder();

		if(endHour > 12) {

			endHour -= 12;

			builder.append(String.valueOf(endHour));
			builder.append(":");
			builder.append(ensureTwoDigits(endMinute));
			builder.append("pm");
		}
		else if(endHour == 12){

			builder.append(String.valueOf(endHour));
			builder.append(":");
			builder.append(ensureTwoDigits(endMinute));
			builder.append("pm");
		}
		else {

			builder.append(String.valueOf(endHour));
			builder.append(":");
			builder.append(ensureTwoDigits(endMinute));
			builder.append("am");
		}

		timeStrings[0] = builder.toString();
		builder.setLength(0);

		if(startHour > 12) {

			startHour -= 12;

			builder.append(String.valueOf(startHour));
			builder.append(":");
			builder.append(ensureTwoDigits(startMinute));
			builder.append("pm");
		}
		else if(startHour == 12) {

			builder.append(String.valueOf(startHour));
			builder.append(":");
			builder.append(ensureTwoDigits(startMinute));
			builder.append("pm");
		}
		else {

			builder.append(String.valueOf(startHour));
			builder.append(":");
			builder.append(ensureTwoDigits(startMinute));
			builder.append("am");
		}

		timeStrings[1] = builder.toString();

		return timeStrings;
	}

	/**
	 * Removes double quotes, square brackets and hyphens, splits on commas and trims each piece.
	 * For example "[\"a\", \"b-c\"]" gives ["a", "bc"].
	 */
	public static ArrayList<String> parseKeywords(String keywords) {

		ArrayList<String> kwords = new ArrayList<>();

		String cleaned = keywords.replaceAll("\"", "")
				.replaceAll("\\[", "").replaceAll("\\]", "")
				.replaceAll("-", "");

		String[] splitKeywords = cleaned.split(",");

		for(int i = 0; i < splitKeywords.length; i++) {

			kwords.add(splitKeywords[i].trim());
		}

		return kwords;
	}

	/**
	 * True as soon as any entry of REPLACE_WORDS occurs anywhere in the message; the match is
	 * case-sensitive.
	 */
	public static boolean hasReplaceKeywords(String message) {

		for(String c : SBTConstants.REPLACE_WORDS) {

			if(message.contains(c)) {

				return true;
			}
		}

		return false;
	}

	/** Checks to see if provided message contains any keywords. Returns the index of the keyword, or -1. */
	public static int checkForReplaceKeywords(String message) {

		// Entries are tried in array order, so when several occur, the lowest index wins.
		int len = SBTConstants.REPLACE_WORDS.length;

		for(int i = 0; i < len; i++) {

			if(message.contains(SBTConstants.REPLACE_WORDS[i])) {

				return i;
			}
		}

		return -1;
	}

	/** Checks to see if a consumable has been purchased. */
	public static boolean isConsumablePurchased(String sku, Inventory inventory) {

		// Counts as purchased only when a purchase record exists and its state is 0.
		inventory.getSkuDetails(sku);
		Purchase purchase = inventory.getPurchase(sku);

		return (purchase != null && purchase.getPurchaseState() == 0);
	}

	/** Checks to see if a subscription has been purchased. */
	public static int[] checkForPurchase(int[] vals, int i, Inventory inventory) {

		// vals is a three-slot accumulator. [0] is the last matched plan index and [1] that plan's
		// limit, while [2] collects the limits of earlier matches. Calling it for i=1, then i=3,
		// with both bought leaves [0]=3, [1]=LIMITS[3], [2]=LIMITS[1].
		Purchase purchase = inventory.getPurchase(SBTConstants.PURCHASE_IDS[i]);

		if(purchase != null && purchase.getPurchaseState() == 0) {

			vals[0] = i;
			if(vals[1] != 0) {

				vals[2] += vals[1];
			}
			vals[1] = SBTConstants.LIMITS[i];
		}

		return vals;
	}

	/**
	 * Any purchase record counts as active, whatever its state.
	 */
	public static boolean isSubscriptionActive(int i, Inventory inventory) {

		Purchase purchase = inventory.getPurchase(SBTConstants.PURCHASE_IDS[i]);

		return (purchase != null);
	}

	/**
	 * Splits on "," without trimming, so the result of toString below, which joins with ", ",
	 * comes back with a leading space on every element after the first.
	 */
	public static ArrayList<String> toList(String csv) {
		List<String> elems = Arrays.asList(csv.split(COMMA));
		ArrayList<String> strings = new ArrayList<>(elems);

		return strings;
	}

	/**
	 * Joins with ", "; an empty list gives "".
	 */
	public static String toString(ArrayList<String> list) {

		StringBuilder csvBuilder = new StringBuilder();

		int size = list.size();

		for(int i = 0; i < size; i++) {
			csvBuilder.append(list.get(i));

			if(i != size - 1) {
				csvBuilder.append(", ");
			}
		}
		return csvBuilder.toString();
	}

	/**
	 * True only when the external storage state is "mounted"; a NullPointerException from the
	 * query gives false.
	 */
	public static boolean isStorageAvailable() {

		try {
			return "mounted".equals(Environment.getExternalStorageState());
		}
		catch(NullPointerException npe) {

			return false;
		}
	}

	/** Check to see if receiver is built in response */
	public static boolean isBuiltInResponse(Resources resources, String response) {

		// Case-insensitive match against the standard titles resource array.
		String[] standardTitles = resources.getStringArray(R.array.standard_titles);
		boolean yes = false;

		for(String title:standardTitles) {

			if(response.equalsIgnoreCase(title)) {

				yes = true;
				break;
			}
		}

		return yes;
	}

	/** Check to see if receiver is core */
	public static boolean isCoreResponder(String response) {

		// Exact, case-sensitive match against the four fixed names.
		return (response.equals("All Contacts")
				|| response.equals("New Contacts")
				|| response.equals("Second Response")
				|| response.equals("Third Response")
		);
	}

	/** Returns the core responder type of the receiver, or -1 if it is not one. */
	public static int getCoreType(String response) {

		// "New Contacts" counts as core in isCoreResponder, but it is not listed here, so it gets
		// -1.
		if(response.equals("All Contacts")) {

			return 1;
		}
		else if(response.equals("Second Response")) {

			return 2;
		}
		else if(response.equals("Third Response")) {

			return 3;
		}
		else {
			return -1;
		}
	}

	/** Copies everything from the input stream to the output stream */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {

		// Leaves both streams open; the caller closes them.
		byte[] buffer = new byte[1024];
		int read;

		while((read = in.read(buffer)) != -1){

			out.write(buffer, 0, read);
		}
	}

	/**
	 * Any NameNotFoundException means the package is not installed.
	 */
	public static boolean isPackageInstalled(PackageManager packageManager, String packagename) {

		try {

			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		return false;
	}

	/**
	 * Tries the telephony device id, then the secure ANDROID_ID setting, then the same key in
	 * system settings. A null value, an empty one, or one that starts with eleven zeros counts as
	 * missing at each step. The permission is never requested here.
	 */
	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = getTelephoneyInstanceWithoutAskingPermission(context);

		String deviceId = null;

		if(telephonyManager!= null) {
			deviceId = telephonyManager.getDeviceId();
		}

		if(deviceId == null || deviceId.length() == 0 || deviceId.startsWith("00000000000")) {

			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			if(deviceId == null || deviceId.length() == 0 || deviceId.startsWith("00000000000")) {

				deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}

		return deviceId;
	}

	/**
	 * Upper-cased ISO code of the SIM's country. It returns "US" when there is no SIM country,
	 * when the permission is missing, or when the lookup throws.
	 */
	public static String getCountryCode(Context context) {

		try {
			TelephonyManager telephonyManager = getTelephoneyInstanceWithoutAskingPermission(context);

			if (telephonyManager != null) {
				String isoCode = telephonyManager.getSimCountryIso();

				if (isoCode != null && isoCode.length() > 0) {

					return isoCode.toUpperCase();
				} else {

					return "US";
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return "US";
	}

	/**
	 * Reads the region from myNumber when it starts with "+", and from inputNumber otherwise, then
	 * looks up the price in the bundled rates properties asset, using defaultPrice when the region
	 * is absent. Any failure returns 0, including a null region, because Properties rejects null
	 * keys.
	 */
	public static double getTwilioTextPrice(Context context, String inputNumber, String myNumber, String defaultPrice) {
		String countryCode;

		try {
			if (myNumber.startsWith("+")) {
				countryCode = getPhoneNumberCountryCode(myNumber, "US");
			} else {
				countryCode = getPhoneNumberCountryCode(inputNumber, "US");

			}

			Properties countries = new Properties();
			AssetManager am = context.getAssets();
			InputStream inputStream = am.open("simple-twilio-rates.csv");
			countries.load(inputStream);
			inputStream.close();

			return Double.parseDouble(countries.getProperty(countryCode, defaultPrice));

		} catch (Exception e) {
			e.printStackTrace();

			return 0;
		}
	}

	/**
	 * Parses with the default region first. If that is not a valid number, it retries with a "+"
	 * prefix and no region. Returns the region code of the first valid parse, or null.
	 */
	public static String getPhoneNumberCountryCode(String inputNumber, String countryCode) {
		String resultCode = null;
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumber = util.parseAndKeepRawInput(inputNumber, countryCode);
			if(util.isValidNumber(phoneNumber)) {
				resultCode = util.getRegionCodeForNumber(phoneNumber);
			}
			else {
				phoneNumber = util.parseAndKeepRawInput("+" + inputNumber, null);
				if(util.isValidNumber(phoneNumber)) {
					resultCode = util.getRegionCodeForNumber(phoneNumber);
				}
			}
		} catch (Exception e) {
			//just catch the exception here and return null
		}

		return resultCode;
	}

	/**
	 * Maps the SIM's ISO code to a dial code from the country properties asset; when the code is
	 * absent or the lookup fails, oldDialCode is returned.
	 */
	public static String getOptCountryDialCode(Context context, String oldDialCode) {

		try {
			String isoCode = getCountryCode(context).toUpperCase();
			Properties countries = new Properties();
			AssetManager am = context.getAssets();
			InputStream inputStream = am.open("country.properties");
			countries.load(inputStream);
			inputStream.close();

			return countries.getProperty(isoCode, oldDialCode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return oldDialCode;
	}

	/**
	 * Falls back to "+1" when no dial code is found.
	 */
	public static String getCountryDialCode(Context context) {
		return getOptCountryDialCode(context, "+1");
	}

	/**
	 * Returns null when decoding fails, for example on a malformed "%" escape.
	 */
	public static String decodeUTF8(String message) {
		try {
			return URLDecoder.decode(message, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the new keywords that already appear in any existing auto reply, compared after
	 * trimming and ignoring case. The added value is the lower-cased piece as split, before
	 * trimming, and empty existing keywords never match.
	 */
	public static HashSet<String> keywordAlreadyExists(ArrayList<AutoReply> autoReplies, String message) {
		String[] newKeywords = message.trim().toLowerCase().split(",");
		String[] existingKeywords;
		HashSet<String> duplicates = new HashSet<>();

		for(String nkw:newKeywords) {
			for(AutoReply reply:autoReplies) {
				existingKeywords = Util.toString(reply.getKeywords()).trim().toLowerCase().split(",");

				for(String ekw:existingKeywords) {
					if(ekw.trim().equalsIgnoreCase(nkw.trim()) && !ekw.trim().equals("")) {
						duplicates.add(nkw);
					}
				}
			}
		}

		return duplicates;
	}

	/**
	 * Compares every pair of comma-separated keywords after trimming and lower-casing, and returns
	 * each value that appears more than once. For example "a, b, A" gives {"a"}.
	 */
	public static HashSet<String> findDuplicates(String keywords) {

		String[] eles = keywords.trim().toLowerCase().split(",");
		HashSet<String> duplicates = new HashSet<>();

		String temp1;
		String temp2;
		for(int i=0; i<eles.length; i++) {
			for(int j=i+1; j<eles.length; j++) {
				temp1 = eles[i].trim();
				temp2 = eles[j].trim();
				if(temp1.equalsIgnoreCase(temp2)) {
					duplicates.add(temp1);
				}
			}
		}

		return duplicates;
	}

	/**
	 * Maps the monthly text limit to an hourly send cap; a limit not listed in the switch gives
	 * -1.
	 */
	public static int getMaxPerHour(CoreService context) {
		int MAX_PER_HOUR = -1;

		long monthlyLimit = context.GetCounts().getMonthlyLimit();
		switch ((int) monthlyLimit) {
			case -127:
				MAX_PER_HOUR = 3600;
				break;
			case 0:
				MAX_PER_HOUR = 350;
				break;
			case 1000:
				MAX_PER_HOUR = 350;
				break;
			case 2000:
				MAX_PER_HOUR = 450;
				break;
			case 4000:
				MAX_PER_HOUR = 750;
				break;
			case 6000:
				MAX_PER_HOUR = 1000;
				break;
			case 9000:
				MAX_PER_HOUR = 750;
				break;
			case 12000:
				MAX_PER_HOUR = 1500;
				break;
			case 18000:
				MAX_PER_HOUR = 2000;
				break;
			case 20000:
				MAX_PER_HOUR = 2500;
				break;
			case 25000:
				MAX_PER_HOUR = 3600;
				break;
			case 40000:
				MAX_PER_HOUR = 3600;
				break;
		}

		return MAX_PER_HOUR;
	}

	/**
	 * Converts a per-message delay in milliseconds into messages per hour and returns the index of
	 * that exact rate in SEND_RATES, or -1. For example 1000 ms gives 3600. sendDelay must not be
	 * 0.
	 */
	public static int getMaxPerHourIndex(int sendDelay) {
		int hrSend = (60 * 60 * 1000) / sendDelay;

		for(int i=0; i<SBTConstants.SEND_RATES.length; i++){

			if(SBTConstants.SEND_RATES[i] == hrSend) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Texting is possible when the SMS capability flag is set, the twilio option is enabled, or a
	 * non-null service is in debug mode.
	 */
	public static boolean canText(CoreService coreService, Prefs prefs, Activity activity) {
		return (prefs.GetBoolean("HasSMSCapability") ||
				prefs.GetBoolean(activity.getString(R.string.key_phone_opts_twilio), false) || (
						coreService != null && coreService.isInDebug()));
	}

	/**
	 * Returns the TelephonyManager when the permission is held. Otherwise it asks for the
	 * permission and returns null; if context is not an Activity, the cast fails inside the try
	 * and only the stack trace is printed.
	 */
	public static TelephonyManager getTelephoneyInstance(Context context) {

		if(permissionHelperMethods.checkPermissionArray(context, new String[]{permissionHelperMethods.PERMISSIONS[0]})) {

			return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		else {

			try {
				permissionHelperMethods.requestPermission((Activity) context, new String[]{permissionHelperMethods.PERMISSIONS[0]}, 0);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Same as getTelephoneyInstance, but it never asks for the permission.
	 */
	public static TelephonyManager getTelephoneyInstanceWithoutAskingPermission(Context context) {

		if(permissionHelperMethods.checkPermissionArray(context, new String[]{permissionHelperMethods.PERMISSIONS[0]})) {
			return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		return null;
	}

	/**
	 * True only when the permission is held and the SIM state is not ABSENT.
	 */
	public static boolean hasTelephonySMSSupport(Context context) {
		TelephonyManager telephonyManager = getTelephoneyInstanceWithoutAskingPermission(context);

		if(telephonyManager != null) {
			return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
		}

		return false;
	}

	/**
	 * Exact string match against the fixed list, so the number must already be in the same form as
	 * the list entries.
	 */
	public static boolean isInInternalBlackList(String phoneNumber) {
		for(String number:SBTConstants.INTERNAL_BLACKLIST) {
			if(number.equals(phoneNumber)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * From API 23 the service start goes through StartCoreService's work queue. On older versions
	 * CoreService is started directly, and a null component is logged.
	 */
	public static void scheduleJob(Context context) {

		if (Build.VERSION.SDK_INT >= 23) {

			StartCoreService.enqueueWork(context, new Intent());
		}
		else {

			ComponentName serviceComponent = new ComponentName(context.getPackageName(), CoreService.class.getName());
			ComponentName tmp = context.startService(new Intent().setComponent(serviceComponent));

			if (tmp == null) {
				Log.e("SmallBizTextSvcManager", "Could not start service " + serviceComponent.toString());
			}
		}
	}


	public static boolean isGooglePlayServicesAvailable(final Context context) {

		// Google Play Services is missing or update is required
		// return code could be
		// SUCCESS,
		// SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
		// SERVICE_DISABLED, SERVICE_INVALID.

		final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		// context must be an Activity whenever the error is user-resolvable, because the error
		// dialog is shown on it; any non-success result returns false.
		final int resultCode = availability.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {

			if (availability.isUserResolvableError(resultCode)) {

				availability.getErrorDialog((Activity) context, resultCode, 2404).show();
			}

			return false;
		}

		return true;
	}

	/**
	 * Above API 19 it uses GoogleApiAvailability, otherwise the older GooglePlayServicesUtil. On
	 * the older path an unrecoverable error shows a toast. Both paths cast context to Activity.
	 */
	public static boolean checkPlayServices(final Context context) {

		if(Build.VERSION.SDK_INT > 19) {

			final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
			final int resultCode = availability.isGooglePlayServicesAvailable((Activity) context);

			if (resultCode != ConnectionResult.SUCCESS) {

				if (availability.isUserResolvableError(resultCode)) {

					availability.getErrorDialog((Activity) context, resultCode, 9000).show();
				}

				return false;
			}

			return true;
		}

		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable((Activity)context);

		if (resultCode != ConnectionResult.SUCCESS) {

			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context, 9000).show();
			}
			else {

				Toast.makeText((Activity)context, "This device is not supported.", Toast.LENGTH_LONG).show();
			}
		}
		else {

			return true;
		}

		return false;
	}
}
