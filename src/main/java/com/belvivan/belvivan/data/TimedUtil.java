package com.belvivan.belvivan.data;

import android.database.Cursor;

import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;

import java.util.ArrayList;

/**
 * Stateless singleton for Timed_Followups queries. Reads hold the database lock and close their
 * cursors.
 */
public class TimedUtil {
    /**
     * Names of the eight legacy timed follow-ups, in the order of ConvertTo32.TIMED_MSGS. Each is
     * what getTimedName gives for its number of days.
     */
    public static final String[] F_NAMES = {
        "1 Day", "3 Days", "10 Days", "30 Days", "60 Days", "90 Days", "120 Days", "180 Days"
    };

    private static TimedUtil util;

    private TimedUtil() {
    }

    public static TimedUtil getInstance() {
        if (util == null) util = new TimedUtil();
        return util;
    }

    /**
     * Names a follow-up by its delay, leaving out zero parts: (2, 3, 0) gives "2 Days 3 Hours",
     * (1, 0, 0) gives "1 Day" and (0, 0, 0) gives "0 Minutes".
     */
    public static String getTimedName(int days, int hours, int mins) {
        StringBuilder name = new StringBuilder();
        appendPart(name, days, "Day");
        appendPart(name, hours, "Hour");
        appendPart(name, mins, "Minute");
        return name.length() == 0 ? "0 Minutes" : name.toString();
    }

    private static void appendPart(StringBuilder name, int amount, String unit) {
        if (amount != 0) {
            if (name.length() > 0) name.append(' ');
            name.append(amount).append(' ').append(unit);
            if (amount != 1) name.append('s');
        }
    }

    /**
     * All follow-ups in _id order; an empty array when there are none.
     */
    public TimedFollowup[] getTimedFollowups(SqlDb db) {
        ArrayList<TimedFollowup> fups = new ArrayList<TimedFollowup>();
        Query q = new Query().select().from("Timed_Followups").AscOrder("_id");
        if (!db.isOpen()) db.initialize();
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                while (c.moveToNext()) {
                    fups.add(new TimedFollowup(c));
                }
                c.close();
            }
        }
        return fups.toArray(new TimedFollowup[fups.size()]);
    }

    /**
     * Null when no follow-up has this exact name.
     */
    public TimedFollowup getTimedFollowup(SqlDb db, String name) {
        return getOne(db, new Query().select().from("Timed_Followups").where("Name").equalTo(name));
    }

    public TimedFollowup getTimedFollowup(SqlDb db, long id) {
        return getOne(db, new Query().select().from("Timed_Followups").where("_id").equalTo(id));
    }

    private TimedFollowup getOne(SqlDb db, Query q) {
        TimedFollowup fup = null;
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) {
                    fup = new TimedFollowup(c);
                }
                c.close();
            }
        }
        return fup;
    }

    public boolean timedExists(SqlDb db, String name) {
        return getTimedFollowup(db, name) != null;
    }

    public void deleteTimedFollowup(SqlDb db, long id) {
        db.delete("Timed_Followups", "_id=?", new String[]{String.valueOf(id)});
    }
}
