/*
 * Reads and changes rows of the Scheduled_Messages table, and the campaign references kept in
 * Contacts, through one shared SchedUtil instance. Each read builds a Query, runs it while holding
 * db.getLock(), turns the cursor rows into ScheduledCampaign objects or a single column value, and
 * closes the cursor before returning. Deleting a campaign first strips its id from the Contacts
 * lists and then removes its row. The sent counter is changed in place by SQL rather than through
 * a loaded object.
 */
package com.belvivan.belvivan.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;

import java.util.ArrayList;

public class SchedUtil {
    private static SchedUtil util;

    private SchedUtil(){}
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static SchedUtil getInstance(){
        if(util == null)util = new SchedUtil();
        return util;
    }

    /**
     * Returns every campaign, highest _id first. The list is empty, not null, when the table has
     * no rows or the query gives no cursor.
     */
    public ArrayList<ScheduledCampaign> getScheduledCampaigns(SqlDb db){
        ArrayList<ScheduledCampaign> msgs = new ArrayList<ScheduledCampaign>();
        Query q = new Query().select().from("Scheduled_Messages").descendingOrder("_id");
        // Unlike the other reads here, this one opens the database itself when it is closed,
        // before taking the lock.
        if(!db.isOpen())db.initialize();
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ScheduledCampaign msg = new ScheduledCampaign(c);
                        msgs.add(msg);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return msgs;
    }

    /**
     * Matches Name exactly as given, with no trimming, and returns the first matching row, or null
     * when none matches.
     */
    public ScheduledCampaign getScheduledCampaign(SqlDb db, String name){
        ScheduledCampaign msg = null;
        Query q = new Query().select().from("Scheduled_Messages").where("Name").equalTo(name);
        synchronized (db.getLock()){
            Cursor c = q.executeQuery(db);
            if(c != null){
                if(c.moveToFirst()){
                    msg = new ScheduledCampaign(c);
                }
                c.close();
            }
        }
        return msg;
    }

    public ScheduledCampaign getScheduledCampaign(SqlDb db, long id){
        ScheduledCampaign msg = null;
        Query q = new Query().select().from("Scheduled_Messages").where("_id").equalTo(id);
        synchronized (db.getLock()){
            Cursor c = q.executeQuery(db);
            if(c != null){
                if(c.moveToFirst()){
                    msg = new ScheduledCampaign(c);
                }
                c.close();
            }
        }
        return msg;
    }

    public void deleteScheduledCampaign(SqlDb db, long id){
        // The Contacts references are cleared first, then the campaign row is deleted with the id
        // bound as the _id argument.
        deleteScheduledCampaignFromContacts(db, id);
        db.delete("Scheduled_Messages", "_id=?", new String[]{String.valueOf(id)});
    }

    public void deleteScheduledCampaignFromContacts(SqlDb db, long id){
        String _id = DBUtil.addQuotes(id);
        // Contacts.Scheduled_Messages holds comma-separated quoted ids. This statement removes an
        // entry preceded by a comma: for id 7, "3","7","9" becomes "3","9". A list holding only
        // "7", i.e. ["7"], has no comma beside it, so a third statement makes it [].
        String q1 = "UPDATE Contacts SET Scheduled_Messages=REPLACE(Scheduled_Messages, ',\""+id+"\"', '') WHERE Scheduled_Messages LIKE '%,"+_id+"%';";
        db.getSQLiteDb().execSQL(q1);
        // This second statement removes an entry followed by a comma, which covers the first item
        // of a longer list: for id 7, ["7","9"] fails the first LIKE and becomes ["9"] here.
        String q2 = "UPDATE Contacts SET Scheduled_Messages=REPLACE(Scheduled_Messages, '\""+id+"\",', '') WHERE Scheduled_Messages LIKE '%"+_id+",%';";
        db.getSQLiteDb().execSQL(q2);
        String q3 = "UPDATE Contacts SET Scheduled_Messages='[]' WHERE Scheduled_Messages='[\""+id+"\"]';";
        db.getSQLiteDb().execSQL(q3);
    }

    public void increaseSentCount(SqlDb db, long id){
        // The increment is done in SQL, so the row is never read first; an unknown id simply
        // updates nothing.
        SQLiteStatement s = db.getSQLiteDb().compileStatement("UPDATE Scheduled_Messages SET Sent_Count = Sent_Count + 1 WHERE _id="+id+";");
        synchronized (db.getLock()){
            s.executeUpdateDelete();
            s.close();
        }
    }

    public void decreaseSentCount(SqlDb db, long id){
        // No lower bound is applied, so a Sent_Count of 0 becomes -1.
        SQLiteStatement s = db.getSQLiteDb().compileStatement("UPDATE Scheduled_Messages SET Sent_Count = Sent_Count - 1 WHERE _id="+id+";");
        synchronized (db.getLock()){
            s.executeUpdateDelete();
            s.close();
        }
    }

    public boolean campaignExists(SqlDb db, String name){
        // The name is trimmed before matching, so it must not be null, and " Promo " finds a row
        // named "Promo".
        Query q = new Query().selectCount().from("Scheduled_Messages").where("Name").equalTo(name.trim());
        synchronized (db.getLock()){
            Cursor c = q.executeQuery(db);
            if(c != null){
                if(c.moveToFirst()){
                    // Any count above zero means at least one row has this name; the cursor is
                    // closed on both paths.
                    if(c.getInt(0) > 0){
                        c.close();
                        return true;
                    }
                }
                c.close();
            }
        }
        return false;
    }

    public String getScheduledName(SqlDb db, long id){
        String name = null;
        // Reads only the Name column, and returns null when no row has this id.
        Query q = new Query().select("Name").from("Scheduled_Messages").where("_id").equalTo(id);
        synchronized (db.getLock()){
            Cursor c = q.executeQuery(db);
            if(c != null){
                if(c.moveToFirst()){
                    name = c.getString(0);
                }
                c.close();
            }
        }
        return name;
    }
}
