/*
 * Computes a case-insensitive Jaro similarity from 0.0 to 1.0. It collects the characters each
 * string shares with the other inside a window, then averages two match ratios and a transposition
 * term.
 */
package com.telrara.intellisys.blogic;

public class JaroStrategy implements SimilarityStrategy {

    @Override
    public double score(String source, String target) {
        String s1, s2;
        // s1 is the longer string, and target on a tie; null input fails here.
        if (source.length() > target.length()) {
            s1 = source.toLowerCase();
            s2 = target.toLowerCase();
        } else {
            s1 = target.toLowerCase();
            s2 = source.toLowerCase();
        }

        int halfLength = s2.length() / 2 + 1;
        String match1 = getSetOfMatchingCharacterWithin(s2, s1, halfLength);
        String match2 = getSetOfMatchingCharacterWithin(s1, s2, halfLength);

        if ((match1.length() == 0) || (match2.length() == 0)) {
            return 0.0;
        } else if (match1.length() != match2.length()) {
            return 0.0;
        } else {
            int transpositions = transpositions(match1, match2);
            // Example: "abc" against "abc" gives three matches and no transpositions, so (1 + 1 +
            // 1) / 3 = 1.0.
            double dist = (match1.length() / ((double) s2.length()) +
                    match2.length() / ((double) s1.length()) +
                    (match1.length() - transpositions) / ((double) match1.length())) / 3.0;
            return dist;
        }
    }

    private String getSetOfMatchingCharacterWithin(String s1, String s2, int limit) {
        StringBuilder common = new StringBuilder();
        StringBuilder copy = new StringBuilder(s2);
        for (int i = 0; i < s1.length(); i++) {
            char ch = s1.charAt(i);
            boolean found = false;

            for (int j = Math.max(0, i - limit);
                 !found && j < Math.min(i + limit, s2.length()); j++) {
                if (copy.charAt(j) == ch) {
                    found = true;
                    common.append(ch);
                    // Marking the used character stops it from being matched twice.
                    copy.setCharAt(j, '*');
                }
            }
        }
        return common.toString();
    }

    private int transpositions(String s1, String s2) {
        int score = 0;
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                score++;
            }
        }
        // Each swapped pair counts two mismatched positions, so "ab" against "ba" gives 2 / 2 = 1.
        return score / 2;
    }
}
