/*
 * Sorts SimilarityScore objects highest score first, so index 0 of a sorted list holds the best
 * match.
 */
package com.telrara.intellisys.blogic;

import java.util.Comparator;

public class DescendingSimilarityScoreComparator implements Comparator<SimilarityScore> {

    @Override
    public int compare(SimilarityScore s1, SimilarityScore s2) {
        double s1Score = s1.getScore();
        double s2Score = s2.getScore();
        if (s1Score == s2Score) {
            return 0;
        } else if (s1Score < s2Score) {
            return 1;
        } else {
            return -1;
        }
    }
}
