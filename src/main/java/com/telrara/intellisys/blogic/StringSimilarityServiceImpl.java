/*
 * Passes each comparison to the strategy given at construction. scoreAll keeps candidates scoring
 * above 0.85, and findTop sorts those with a comparator and returns the first.
 */
package com.telrara.intellisys.blogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class StringSimilarityServiceImpl implements StringSimilarityService {
    private SimilarityStrategy strategy;

    public StringSimilarityServiceImpl(SimilarityStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public List<SimilarityScore> scoreAll(Set<String> options, String target) {
        List<SimilarityScore> list = new ArrayList<>();
        for (String o : options) {
            double score = strategy.score(o, target);
            // The cut-off is strict, so a score of exactly 0.85 is dropped.
            if (score > 0.85) {
                list.add(new SimilarityScore(o, score));
            }
        }
        return list;
    }

    @Override
    public double score(String a, String b) {
        return strategy.score(a, b);
    }

    @Override
    public SimilarityScore findTop(Set<String> options, String target) {
        return findTop(options, target, new DescendingSimilarityScoreComparator());
    }

    @Override
    public SimilarityScore findTop(Set<String> options, String target, Comparator<SimilarityScore> comparator) {
        // Null comes back both for an empty set and when no option passes the cut-off.
        if (options.size() == 0) {
            return null;
        }

        List<SimilarityScore> scores = scoreAll(options, target);
        if (scores.size() > 0) {
            // Collections.sort is stable, so among equal scores the set's iteration order decides
            // which comes first.
            Collections.sort(scores, comparator);
            return scores.get(0);
        }
        return null;
    }
}
