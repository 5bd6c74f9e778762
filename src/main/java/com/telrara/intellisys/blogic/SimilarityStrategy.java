/*
 * Common contract for the Jaro scorers: a higher result means the strings are more alike.
 */
package com.telrara.intellisys.blogic;

public interface SimilarityStrategy {
    double score(String source, String target);
}
