/*
 * Scores a target against candidate strings and picks the best candidate, either by default or by
 * a caller-supplied ordering.
 */
package com.telrara.intellisys.blogic;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public interface StringSimilarityService {
    public List<SimilarityScore> scoreAll(Set<String> options, String target);

    public double score(String a, String b);

    public SimilarityScore findTop(Set<String> options, String target);

    public SimilarityScore findTop(Set<String> options, String target, Comparator<SimilarityScore> comparator);
}
