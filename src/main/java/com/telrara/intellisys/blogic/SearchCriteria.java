/*
 * Holds the three search criterion names as one shared list, in the order exact, containment,
 * slider; they are the same strings SequentialSearch compares its criterion argument against.
 */
package com.telrara.intellisys.blogic;

import java.util.ArrayList;

public class SearchCriteria extends ArrayList<String> {
    private final static SearchCriteria INSTANCE = new SearchCriteria();

    private String criteriaOne = "EXACT_MATCH";
    private String criteriaTwo = "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE";
    private String criteriaFour = "SLIDER";

    // Private constructor prevents instantiation from other classes
    private SearchCriteria() {
        this.add(criteriaOne);
        this.add(criteriaTwo);
        this.add(criteriaFour);
    }

    public static SearchCriteria getInstance() {
        return INSTANCE;
    }
}
