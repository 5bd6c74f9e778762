package com.telrara.intellisys.blogic;

/**
 * A candidate string with its similarity score against a target.
 */
public class SimilarityScore {
    private final String key;
    private final double score;

    public SimilarityScore(String key, double score) {
        this.key = key;
        this.score = score;
    }

    public String getKey() {
        return key;
    }

    public double getScore() {
        return score;
    }
}
