/*
 * Scores string similarity as a Dice coefficient over adjacent letter pairs within words, with
 * case ignored, and maps a phrase length to a score.
 */
package com.telrara.intellisys.blogic;

import java.util.ArrayList;

public class MatchString {
    private static String[] letterPairs(String str) {
        // an empty word has no pairs
        int numPairs = Math.max(0, str.length() - 1);
        String[] pairs = new String[numPairs];
        for (int i = 0; i < numPairs; i++) {
            pairs[i] = str.substring(i, i + 2);
        }
        return pairs;
    }

    private static ArrayList wordLetterPairs(String str) {
        ArrayList allPairs = new ArrayList();
        // Consecutive whitespace yields empty words, which add no pairs.
        String[] words = str.split("\\s");
        for (int w = 0; w < words.length; w++) {
            String[] pairsInWord = letterPairs(words[w]);
            for (int p = 0; p < pairsInWord.length; p++) {
                allPairs.add(pairsInWord[p]);
            }
        }
        return allPairs;
    }

    public double compareStrings(String str1, String str2) {
        ArrayList pairs1 = wordLetterPairs(str1.toUpperCase());
        ArrayList pairs2 = wordLetterPairs(str2.toUpperCase());
        int intersection = 0;
        int union = pairs1.size() + pairs2.size();
        for (int i = 0; i < pairs1.size(); i++) {
            Object pair1 = pairs1.get(i);
            for (int j = 0; j < pairs2.size(); j++) {
                Object pair2 = pairs2.get(j);
                if (pair1.equals(pair2)) {
                    intersection++;
                    // Removing each matched pair stops one pair in str2 from matching several in
                    // str1.
                    pairs2.remove(j);
                    break;
                }
            }
        }
        // Example: "night" and "nacht" share only HT, so 2 × 1 / 8 = 0.25; if neither string has
        // any pair the result is NaN.
        return (2.0 * intersection) / union;
    }

    public double scoreMatches(int keyPhraseLength) {
        // Integer division steps the base down every 8 characters: length 16 gives 18 × 0.0325 +
        // 0.25, about 0.835.
        int base = 20 - (keyPhraseLength / 8);
        float score = base * 0.0325f + 0.25f;
        return score;
    }
}
