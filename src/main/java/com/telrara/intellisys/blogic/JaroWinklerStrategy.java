/*
 * Adds a Winkler bonus to the Jaro score for up to four shared leading characters, with case
 * ignored.
 */
package com.telrara.intellisys.blogic;

public class JaroWinklerStrategy extends JaroStrategy implements SimilarityStrategy {
    final double DEFAULT_SCALING_FACTOR = 0.1;
    private double scalingFactor = DEFAULT_SCALING_FACTOR;

    public JaroWinklerStrategy() {
        super();
    }

    public JaroWinklerStrategy(double sf) {
        super();
        // With this cap and the four-character prefix limit, the boost never exceeds 1 - score, so
        // results stay at or below 1.0.
        scalingFactor = sf > 0.25 ? 0.25 : sf;
    }

    @Override
    public double score(String source, String target) {
        double score = super.score(source, target);
        int cl = commonPrefixLength(source, target);
        // Example: Jaro 0.9 with prefix 3 and factor 0.1 gives 0.9 + 0.03 = 0.93; a Jaro score of
        // 0.0 with a 2-character prefix becomes 0.2.
        score += scalingFactor * cl * (1.0 - score);
        return score;
    }

    private int commonPrefixLength(String string1, String string2) {
        String s1, s2;
        if (string1.length() > string2.length()) {
            s1 = string1.toLowerCase();
            s2 = string2.toLowerCase();
        } else {
            s1 = string2.toLowerCase();
            s2 = string1.toLowerCase();
        }

        int result = 0;
        for (int i = 0; i < s2.length() && s2.charAt(i) == s1.charAt(i); i++) {
            result++;
        }
        return result > 4 ? 4 : result;
    }
}
