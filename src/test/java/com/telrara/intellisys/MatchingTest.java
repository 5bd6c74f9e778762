package com.telrara.intellisys;

import android.app.Application;

import com.belvivan.belvivan.util.PhraseList;
import com.telrara.intellisys.blogic.JaroStrategy;
import com.telrara.intellisys.blogic.JaroWinklerStrategy;
import com.telrara.intellisys.blogic.MatchString;
import com.telrara.intellisys.blogic.SequentialSearch;
import com.telrara.intellisys.blogic.SimilarityScore;
import com.telrara.intellisys.blogic.StringSimilarityServiceImpl;
import com.telrara.intellisys.sqliteform.DBEntry;
import com.telrara.intellisys.sqliteform.SQLiteHandler;
import com.telrara.intellisys.sqliteform.SQliteGeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MatchingTest {
    private Application app;
    private final SequentialSearch search = SequentialSearch.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PhraseList.setContext(app);
        PhraseList.getPhraseObj().clear();
        PhraseList.getPhraseObj().add("unsubscribe", "stop texting me");
        PhraseList.getPhraseObj().add("hours", "what time are you open");
    }

    @Test
    public void textMatchedAgainstPhrasesByEachCriterion() {
        assertEquals("EXACT_MATCH", search.performSequentialSearch("STOP, texting me!!", null, 0, app, "unsubscribe", "EXACT_MATCH"));
        assertEquals("stop texting me", app.getSharedPreferences("LHPrefe", 0).getString("SampleKey", null));
        assertEquals("unsubscribe", search.getCategory());
        // Unsubscribe always allows 4 extra characters, whatever the caller passes.
        assertEquals("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE",
                search.performSequentialSearch("stop texting me now", null, 0, app, "unsubscribe", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE"));
        assertEquals("Auto", app.getSharedPreferences("LHPrefe", 0).getString("Stage", null));
        assertEquals("NO_CRITERIA_WORKED",
                search.performSequentialSearch("please stop texting me", null, 20, app, "unsubscribe", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE"));
        // A text inside the phrase matches too.
        assertEquals("MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE",
                search.performSequentialSearch("are you open?", null, 0, app, "hours", "MESSAGE_CONTAINS_KEY_CONTAINS_MESSAGE"));
        // SLIDER: "wat" is the only word not in the phrase, 3 letters.
        assertEquals("SLIDER", search.performSequentialSearch("wat time are you open", null, 3, app, "hours", "SLIDER"));
        assertEquals("hours", search.getCategory());
        assertEquals("NO_CRITERIA_WORKED", search.performSequentialSearch("wat time are you open", null, 2, app, "hours", "SLIDER"));
        assertEquals("NO_CRITERIA_WORKED", search.performSequentialSearch("what time are you open", null, 0, app, "menu", "EXACT_MATCH"));
    }

    /** A phrase taught from a conversation joins its category's phrases instead of replacing them. */
    @Test
    public void taughtPhraseKeepsTheCategorysPhrases() {
        PhraseList.getPhraseObj().addNew("hours", "when do you close");
        assertEquals("EXACT_MATCH", search.performSequentialSearch("what time are you open", null, 0, app, "hours", "EXACT_MATCH"));
        assertEquals("EXACT_MATCH", search.performSequentialSearch("when do you close", null, 0, app, "hours", "EXACT_MATCH"));
    }

    @Test
    public void similarityScoresAndTopMatch() {
        assertEquals(0.944, new JaroStrategy().score("martha", "MARHTA"), 0.001);
        assertEquals(0.961, new JaroWinklerStrategy().score("martha", "marhta"), 0.001);
        assertEquals(0.0, new JaroStrategy().score("abc", "xyz"), 0.0);

        StringSimilarityServiceImpl service = new StringSimilarityServiceImpl(new JaroWinklerStrategy());
        HashSet<String> options = new HashSet<String>(Arrays.asList("menu", "hours", "hour", "horse"));
        SimilarityScore top = service.findTop(options, "hours");
        assertEquals("hours", top.getKey());
        assertEquals(1.0, top.getScore(), 0.0);
        // Only scores above 0.85 count, highest first.
        assertEquals("hour", service.findTop(options, "hourz").getKey());
        assertNull(service.findTop(options, "pizza"));
        assertNull(service.findTop(new HashSet<String>(), "hours"));

        MatchString match = new MatchString();
        assertEquals(0.25, match.compareStrings("night", "Nacht"), 0.0001);
        assertEquals(1.0, match.compareStrings("open today", "OPEN TODAY"), 0.0001);
        assertEquals(0.9, match.scoreMatches(0), 0.0001);
        assertEquals(0.835, match.scoreMatches(16), 0.0001);
    }

    @Test
    public void rankStoredAndReadBack() {
        DBEntry entry = DBEntry.getInstance();
        entry.addEntry(app, "owner", "what time are you open", "We open at 9.", "Auto", "5551234567", "Food", "what time r u open?", "hours", 1, "SLIDER");
        entry.addEntry(app, "owner", "what time are you open", "We open at 9.", "Auto", "5551234568", "Food", "wat time open", "hours", 1, "SLIDER");
        entry.addEntry(app, "owner", "stop texting me", "Bye.", "Auto", "5551234569", "Food", "stop texting me", "unsubscribe", 1, "EXACT_MATCH");

        ArrayList<SQliteGeter> rows = SQLiteHandler.retrieveData("Auto");
        assertEquals(2, rows.size());
        SQliteGeter hours = rows.get(0).catg_lab.equals("hours") ? rows.get(0) : rows.get(1);
        assertEquals(2, hours.Score);
        assertEquals("We open at 9", hours.responseMsg);
        // The row keeps the latest text that matched.
        assertEquals("wat time open", hours.incommingMessage);

        // Points 0 resets the pair's rank, and rows ranked 0 drop out of the stage list.
        entry.addEntry(app, "owner", "what time are you open", "We open at 9.", "Auto", "5551234567", "Food", "x", "hours", 0, "SLIDER");
        rows = SQLiteHandler.retrieveData("Auto");
        assertEquals(1, rows.size());
        assertEquals("unsubscribe", rows.get(0).catg_lab);
        assertEquals(2, SQLiteHandler.retrieveData().size());
        assertEquals(0, SQLiteHandler.retrieveData("Custom").size());
    }
}
