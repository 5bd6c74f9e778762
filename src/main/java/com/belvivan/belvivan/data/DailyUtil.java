package com.belvivan.belvivan.data;

import android.database.Cursor;

import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.SBTConstants;

/**
 * Stateless singleton for Daily_Specials queries. Reads hold the database lock and close their
 * cursors.
 */
public class DailyUtil {
    private static DailyUtil util;

    private DailyUtil() {
    }

    public static DailyUtil getInstance() {
        if (util == null) util = new DailyUtil();
        return util;
    }

    /**
     * One special per entry of SBTConstants.DAYS, in _id order, so index 0 is Monday. Missing
     * specials are first stored, inactive and named after their day.
     */
    public DailySpecial[] getDailySpecials(SqlDb db) {
        DailySpecial[] specials = new DailySpecial[SBTConstants.DAYS.length];
        Query q = new Query().select().from("Daily_Specials").AscOrder("_id").limit(specials.length);
        if (!db.isOpen()) db.initialize();
        int count = 0;
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                while (c.moveToNext()) {
                    specials[count++] = new DailySpecial(c);
                }
                c.close();
            }
        }
        for (int i = count; i < specials.length; i++) {
            specials[i] = new DailySpecial();
            specials[i].setName(SBTConstants.DAYS[i]);
            specials[i].insert(db);
        }
        return specials;
    }

    /**
     * Null when no special has this exact name.
     */
    public DailySpecial getDailySpecial(SqlDb db, String name) {
        return getOne(db, new Query().select().from("Daily_Specials").where("Name").equalTo(name));
    }

    public DailySpecial getDailySpecial(SqlDb db, long id) {
        return getOne(db, new Query().select().from("Daily_Specials").where("_id").equalTo(id));
    }

    private DailySpecial getOne(SqlDb db, Query q) {
        DailySpecial special = null;
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) {
                    special = new DailySpecial(c);
                }
                c.close();
            }
        }
        return special;
    }

    /**
     * Writes the pending changes of each special.
     */
    public void updateSpecials(SqlDb db, DailySpecial[] specials) {
        for (DailySpecial special : specials) {
            special.update(db);
        }
    }

    /**
     * Incremented in SQL; a loaded DailySpecial keeps its old count.
     */
    public void increaseSentCount(SqlDb db, long id) {
        synchronized (db.getLock()) {
            db.getSQLiteDb().execSQL("UPDATE Daily_Specials SET Sent_Count = Sent_Count + 1 WHERE _id=?", new Object[]{id});
        }
    }
}
