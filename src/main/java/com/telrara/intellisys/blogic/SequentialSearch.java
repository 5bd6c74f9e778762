/*
 * Matches a normalised incoming message against one category's stock phrases under a named
 * criterion (exact, containment or word slider), stopping at the first phrase that qualifies in
 * the set's iteration order. A match records the category for getCategory and rewrites the
 * "LHPrefe" shared preferences with the matched phrase.
 */
package com.telrara.intellisys.blogic;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvivan.belvivan.util.PhraseList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SequentialSearch {

    private final static SequentialSearch INSTANCE = new SequentialSearch();
    private final static SearchCriteria searchCriteria = SearchCriteria.getInstance();
    /**
     * Filled from PhraseList once, when the class initialises, and keyed by category name.
     */
    private static final Map<String, Set<String>> searchMap = PhraseList.getPhrases();
    /**
     * Null until the first match and left unchanged by a search that finds nothing, so it can
     * still hold an earlier category.
     */
    private String categ = null;

    // Private constructor prevents instantiation from other classes
    private SequentialSearch() {
    }

    public static SequentialSearch getInstance() {
        return INSTANCE;
    }

    public void flush() {
    }

    /**
     * The String parameter searchCriteria shadows the static field, so the criterion comparisons
     * below test this argument, and any other value matches nothing. SMS and category must be
     * non-null.
     */
    public String performSequentialSearch(String SMS, HashMap<String, Set<String>> searchMap, int tolerance,
                                          Context context, String category, String searchCriteria) {

        SharedPreferences prefs = context.getSharedPreferences("LHPrefe", 0);

        SMS = this.removeNonSearchCharacters(SMS);
        String tempDefSentence = "";


        int promptMessageLength = SMS.length();

        if (category.equals("unsubscribe")) {
            tolerance = 4;
        }

        // phrases come from the shared phrase list, not from the passed map
        Set<String> category_msg = SequentialSearch.searchMap.get(category);

        String[] text_input = null;
        String[] defMsgArray = null;

        // An unknown category leaves this null, and the method returns NO_CRITERIA_WORKED.
        if (category_msg != null) {

            Iterator<String> sentences = category_msg.iterator();

            while (sentences.hasNext()) {
                String defaultSentence = sentences.next();

                defaultSentence = removeNonSearchCharacters(defaultSentence);
                tempDefSentence = defaultSentence;

                int defMsgLength = 0;

                defMsgLength = tempDefSentence.length();


                if (searchCriteria.equals("EXACT_MATCH")) {
                    if (SMS.equals(defaultSentence)) {

                        this.categ = category;

                        // Clearing wipes every key in the file, so an exact match also drops any
                        // Stage value left by an earlier containment or slider match.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.clear();
                        editor.commit();

                        editor.putString("SampleKey", defaultSentence);
                        editor.commit();


                        return "EXACT_MATCH";

                    }


                } // Search Criteria One Completed

                else if (searchCriteria.equals("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE")) {


                    if (SMS.contains(defaultSentence)) {


                        // The message may be longer than the phrase by at most tolerance
                        // characters: for phrase "stop" and tolerance 3, "stop it" (7) matches but
                        // "stop now" (8) does not.
                        if (promptMessageLength >= defMsgLength &&
                                promptMessageLength <= (defMsgLength + tolerance)) {

                            this.categ = category;

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.clear();
                            editor.commit();

                            editor.putString("Stage", "Auto");


                            editor.putString("SampleKey", defaultSentence);
                            editor.commit();

                            return "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE";
                        }

                    } else if (defaultSentence.contains(SMS)) {


                        // A phrase containing the message is never shorter than it, so with a
                        // non-negative tolerance any message found inside a phrase matches here,
                        // an empty one included.
                        if (promptMessageLength <= defMsgLength &&
                                promptMessageLength <= (defMsgLength + tolerance)) {

                            this.categ = category;

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.clear();
                            editor.commit();

                            editor.putString("Stage", "Auto");


                            editor.putString("SampleKey", defaultSentence);
                            editor.commit();

                            return "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE";
                        }

                    }

                }  // Search Criteria two completed

                else if (searchCriteria.equals("SLIDER")) {
                    int lettersNotFoundCount = 0;
                    // Words are compared position by position only up to the shorter word count,
                    // so extra trailing message words are ignored.
                    text_input = SMS.split(" ");
                    defMsgArray = defaultSentence.split(" ");
                    for (int i = 0; i < defMsgArray.length && i < text_input.length; i++) {

                        String word = text_input[i].toLowerCase();

                        defaultSentence = defaultSentence.toLowerCase();

                        // This is a substring test on the whole phrase, so "to" counts as found
                        // inside "stop".
                        if (!defaultSentence.contains(word)) {

                            // count the letters of words that are missing
                            lettersNotFoundCount += word.length();
                        }

                    } // end look around words

                    if (lettersNotFoundCount <= tolerance) {
                        // With a tolerance below 2 the slider never matches, even when every word
                        // is found.
                        if (tolerance > 1) {

                            this.categ = category;

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.clear();
                            editor.commit();

                            editor.putString("Stage", "Auto");


                            editor.putString("SampleKey", defaultSentence);
                            editor.commit();

                            return "SLIDER";
                        }
                    }

                }

            } // end while statement walking sets

        } // endif retrieving the correct set


        return "NO_CRITERIA_WORKED";
    }


    public String removeNonSearchCharacters(String text) {

        String returnText = null;

        // replace everything except letters and digits with spaces
        if (text != null) {

            // Each run of characters that are not letters or decimal digits becomes one space, so
            // "Stop!! Now?" becomes "stop now"; null input returns null.
            text = text.replaceAll("[^\\p{L}\\p{Nd}]+", " ");

            text = text.toLowerCase();

            text = text.trim();
            returnText = text;
        }

        return returnText;

    }


    public String getCategory() {
        return this.categ;
    }


}
