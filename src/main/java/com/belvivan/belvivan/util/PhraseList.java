package com.belvivan.belvivan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.telrara.intellisys.blogic.MatchString;
import com.belvivan.framework.Convert;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Hierarchy of phrases for minimum message comparison
 */
public class PhraseList {
	/**
	 * One static map is shared by every caller. The searches, add and clear all act on it.
	 * ConcurrentHashMap rejects null keys, so a null category throws here and in putNewEntry.
	 */
	static final Map<String, Set<String>> phrases = new ConcurrentHashMap<String, Set<String>>();
	private static Map<String, Set<String>> newPhrases = new ConcurrentHashMap<String, Set<String>>();
	private static Context context;
	private static MatchString matchObj = new MatchString();
	/**
	 * Matches greater than this are considered correct.
	 */
	private static final float MIN_SCORE = 0.15f;
	/**
	 * To avoid comparing floating point, just compare floating point within
	 * this value.
	 */
	private static final float TOLERANCE = 0.0125f;
	public static final PhraseList phraseObj = new PhraseList();
	private static String categoryFound = null;
	private static String categ = null;
	/**
	 * This is reset at the start of the public checkMessage and set by the private one. Once true,
	 * it stays true for the rest of that check.
	 */
	static boolean foundMatch = false;

	private PhraseList() {
	}
	
	public static PhraseList getPhraseObj() {
		return phraseObj;
	}
	
	/**
	 * This must be called before any check, load or save, since they all read this static context.
	 */
	public static void setContext(Context cntx)
	{
		context=cntx;
	}

	/**
	 * Add a new response phrase for input of category type
	 * 
	 * @param category
	 *            The category for which this phrase is associated
	 * @param phrase
	 *            The phrase of interest
	 */
	public void add(String category, String phrase) {
		// An empty phrase would be contained in every message, so it would match any input under
		// the containment method.
		if (Util.isEmpty(phrase)) {
			return;
		}
		putNewEntry(phrases, category, phrase);
	}

	public void addNew(String category, String phrase) {
		if (Util.isEmpty(phrase)) {
			return;
		}
		// NewPhrases.rsp is rewritten in full after every single addition, keeping the file in
		// step with newPhrases.
		putNewEntry(newPhrases, category, phrase);
		saveNewPhrases();
	}

	/**
	 * Clear this PhraseList.
	 */
	public void clear() {
		phrases.clear();
	}

	/**
	 * @return the list of keys available in this PhraseList
	 */
	public Set<String> getKeySet() {
		// This is a live view; later adds and clear show through it.
		return phrases.keySet();
	}

	/**
	 * @param category
	 *            The category for which associated phrases are to be returned
	 * @return the set of all associated phrases for the input category
	 */
	public Set<String> getPhrases(String category) {
		return phrases.get(category);
	}

	/**
	 * @return size of this PhraseList.
	 */
	public int size() {
		return phrases.size();
	}

	public boolean checkMessage(String message, String category, String method, int allowance) {
		foundMatch = false;
		boolean fm = false;
		boolean fm2 = false;
		// checks if any message match from the PhraseList and store it in
		// foundMatch
		fm = checkMessage(phrases, message, category, method, allowance);
		fm2 = checkMessage(newPhrases, message, category, method, allowance);
		if (!fm && !fm2) {
			// if no phrase is matched, clear the preferences so as not to
			// display any false phrase in the admin part.
			SharedPreferences prefs = context.getSharedPreferences("LHPrefe", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
		}
		return fm || fm2;
	}

	public int checkMessageForOptOut(String message, String method, int allowance) {
		// searches the opt-out phrases of the main phrase list
		return checkMessageForOptOut(phrases, message, method, allowance);
	}

	/**
	 * Write new phrases set to disk (NewPhrases.rsp)
	 */
	private void saveNewPhrases() {
		try {
			OutputStream csvTo = context.openFileOutput("NewPhrases.rsp",
					Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(csvTo);
			CSVWriter writer = new CSVWriter(osw);
			for (String category : newPhrases.keySet()) {
				for (String phrase : newPhrases.get(category)) {
					String categoryPhrase[] = { category, phrase };
					writer.writeNext(categoryPhrase);
				}
			}
			writer.flush();
			writer.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Load the new phrases file disk (NewPhrases.rsp)
	 */
	public void loadNewPhrases() {
		try {
			InputStream csv = context.openFileInput("NewPhrases.rsp");
			Reader isr = null;
			isr = new InputStreamReader(csv);
			CSVReader reader = new CSVReader(isr);
			String[] categoryphrase;
			// Each row is a category, then a phrase. A row with fewer than two fields throws, and
			// the catch ends loading while keeping the rows already added. Rows are added without
			// rewriting the file being read.
			while ((categoryphrase = reader.readNext()) != null) {
				if (!Util.isEmpty(categoryphrase[1])) {
					putNewEntry(newPhrases, categoryphrase[0], categoryphrase[1]);
				}
			}
			reader.close();
		} catch (Exception exc) {
			System.out.println(exc.toString());
		}
	}

	/**
	 * Handling close process.
	 */
	public void close() {
		if (newPhrases.size() > 0) {
			saveNewPhrases();
		}
	}

	private static int checkMessageForOptOut(Map<String, Set<String>> phraseList, String message, String method, int allowance) {
		int matchCriteria = 0;
		if (phraseList != null) {
			String matchOnCriteria = performOptOutSearch(message, phraseList, allowance, context, method);
			// An exact match ranks as 2, the same as the closer containment band.
			if (matchOnCriteria.equals("EXACT_MATCH")) {
				matchCriteria = 2;
				return matchCriteria;
			} else if (matchOnCriteria.contains("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE")) {
				// the grade is the suffix after the last underscore
				String grade = matchOnCriteria.substring(matchOnCriteria.lastIndexOf("_") + 1);
				if (!Util.isEmpty(grade)) {
					matchCriteria = Convert.toInt(grade);
				} else {
					matchCriteria = 1;
				}
				return matchCriteria;
			}
		}
		// 0 means no opt-out phrase matched, including when there is no "unsubscribe" category.
		return 0;
	}

	private static boolean checkMessage(Map<String, Set<String>> phraseList, String message, String category, String method, int allowance) {
		if (phraseList != null) {
			String matchOnCriteria = performSequentialSearch(message, phraseList, allowance, context, category, method);
			if (matchOnCriteria.equals("EXACT_MATCH")) {
				foundMatch = true;
				return foundMatch;
			} else if (matchOnCriteria.equals("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE")) {
				foundMatch = true;
				return foundMatch;
			} else if (matchOnCriteria.equals("SLIDER")) {
				foundMatch = true;
				return foundMatch;
			}
		}
		return foundMatch;
	}

	/**
	 * Add the phrase to the map of phrases.
	 * 
	 * @param categories
	 *            The phrases hierarchy based upon category.
	 * @param category
	 *            The name of the phrase category.
	 * @param phrase
	 *            The phrase to add.
	 */
	private static void putNewEntry(Map<String, Set<String>> categories, String category, String phrase) {
		// When categories is newPhrases, the phrase is also added to phrases; the set object is
		// shared only when phrases has no set for that category yet.
		Set<String> set = categories.get(category);
		if (set == null) {
			set = new HashSet<String>();
		}
		set.add(phrase);
		Set<String> main = phrases.get(category);
		if (main == null || main == set) {
			phrases.put(category, set);
		} else {
			main.add(phrase);
		}
		categories.put(category, set);
	}

	/**
	 * @return the phrases
	 */
	public static Map<String, Set<String>> getPhrases() {
		return phrases;
	}

	/**
	 * @return the newPhrases
	 */
	public static Map<String, Set<String>> getNewPhrases() {
		return newPhrases;
	}

	/**
	 * @return the categoryFound
	 */
	public static String getCategoryFound() {
		return categoryFound;
	}

	/**
	 * @param categoryFound
	 *            the categoryFound to set
	 */
	public static void setCategoryFound(String categoryFound) {
		PhraseList.categoryFound = categoryFound;
	}

	// Searches the phrases of the category by exact match or by containment
	// within the allowed extra length; the match is recorded in the preferences.
	public static String performSequentialSearch(String message, Map<String, Set<String>> phraseList, int allowance, Context context, String category, String method) {
		SharedPreferences prefs = context.getSharedPreferences("LHPrefe", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Set<String> setValue = phraseList.get(category);
		if (setValue != null) {
			// HashSet order decides the result: the first matching key in iteration order wins,
			// not the longest or closest one.
			for (String key : setValue) {
				if (method.contains("EXACT_MATCH")) {
					if (message.equals(key)) {
						categ=category;

						// Clearing wipes all of LHPrefe. After a match, only SampleKey and
						// matchOnCriteria for that match remain.
						editor.clear();
						editor.commit();

						editor.putString("SampleKey", key);
						editor.putString("matchOnCriteria", "EXACT_MATCH");
						editor.commit();

						return "EXACT_MATCH";

					}
				} else if (method.contains("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE")) {
					if (message.contains(key)) {

							int keyLength = key.length();
							int messageLength = message.length();
							// Example: with a 10-char key and allowance 5, a containing message of
							// 10 to 15 chars matches. The lower bound always holds once contains
							// is true.
							if (messageLength >= keyLength && messageLength <= (keyLength + allowance))
							{
								categ=category;
								editor.clear();
								editor.commit();

								editor.putString("SampleKey", key);
								editor.putString("matchOnCriteria", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE");
								editor.commit();

								Log.e("PhraseList","phrase matched: "+key);
								return "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE";

						}
					}
				}
			}
		}

		// This is also returned when the category has no set, or when method names neither
		// criterion.
		return "NO_CRITERIA_WORKED";
	}

	// Searches the "unsubscribe" phrases by exact match or by containment
	public static String performOptOutSearch(String message, Map<String, Set<String>> phraseList, int allowance, Context context, String method) {
		SharedPreferences prefs = context.getSharedPreferences("LHPrefe", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Only the "unsubscribe" category is searched, whatever category the message belongs to.
		Set<String> setValue = phraseList.get("unsubscribe");
		if (setValue != null) {
			for (String key : setValue) {
				if (method.contains("EXACT_MATCH")) {
					if (message.equals(key)) {
						categ = "unsubscribe";

						editor.clear();
						editor.commit();

						editor.putString("SampleKey", key);
						editor.putString("matchOnCriteria", "EXACT_MATCH");
						editor.commit();

						return "EXACT_MATCH";

					}
				} else if (method.contains("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE")) {
					if (message.contains(key)) {
						// A 0 from optOutMatch falls through, and the next key is tried.
						switch (optOutMatch(allowance, message, key)) {
						case 1:
							/*
							 * message length is within one and a half times
							 * the allowance over the phrase length
							 */
							editor.clear();
							editor.commit();
							editor.putString("SampleKey", key);

							editor.putString("matchOnCriteria", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE_1");
							editor.commit();

							return "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE_1";
						case 2:
							editor.clear();
							editor.commit();

							editor.putString("SampleKey", key);
							editor.putString("matchOnCriteria", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE_2");
							editor.commit();

							return "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE_2";
						}
					}
				}

			}
		}
		return "NO_CRITERIA_WORKED";
	}

	private static int optOutMatch(int allowance, String message, String key) {
		int messageLength = message.length();
		int keyLength = key.length();

		// Example: key "stop" (4 chars) with allowance 10 gives 2 for lengths 4-14, 1 for 15-19 (4
		// + 15), and 0 beyond. The product is a double, so with allowance 5 the second band ends
		// at 11.5, which means 11.
		if (messageLength >= keyLength && messageLength <= (keyLength + allowance)) {
			return 2;
		} else if ((messageLength >= keyLength && messageLength <= (keyLength + (allowance * 1.5)))) {
			return 1;
		}

		// 0 is also returned for a message shorter than the key, which a message containing the
		// key never is.
		return 0;
	}

}
