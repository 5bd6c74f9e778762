/*
 * Holds one Templates row: its message text, a use count and a creation time. It follows the same
 * change tracking as the other stored objects. A setter records a column through addDataUpdate
 * only when it changes the value, and update() writes those columns by _id.
 */
package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;

public class Template extends DBObject {
    private String message = "";
    private long dateCreated;
    private int timesUsed;

    public Template(){
        // A new template is stamped with the current time; the cursor constructor instead takes
        // Creation_Date from the row.
        dateCreated = System.currentTimeMillis();
    }

    public Template(Cursor c){
        setManual(true);
        message = getCString(c, "Message");
        timesUsed = getCInt(c, "Times_Used");
        dateCreated = getCLong(c, "Creation_Date");
        setId(getCLong(c, "_id"));
        setManual(false);
    }

    public String getMessage() {
        return message;
    }

    public long getCreationDate(){
        return dateCreated;
    }

    public void setCreationDate(long date){
        if(this.dateCreated != date){
            addDataUpdate("Creation_Date", v(date));
        }
        this.dateCreated = date;
    }

    public void setMessage(String message) {
        if(!this.message.equals(message)){
            addDataUpdate("Message", message);
        }
        this.message = message;
    }

    public int getTimesUsed() {
        return timesUsed;
    }

    public void setTimesUsed(int timesUsed) {
        if(this.timesUsed != timesUsed){
            addDataUpdate("Times_Used", v(timesUsed));
        }
        this.timesUsed = timesUsed;
    }

    public boolean delete(SqlDb db) {
        // With an id other than -1, only that row is removed; otherwise every template with
        // identical Message text is removed.
        if(getId() != -1){
            return db.delete("Templates", "_id=?", new String[]{String.valueOf(getId())}) > 0;
        }
        return db.delete("Templates", "Message=?", new String[]{message}) > 0;
    }

    @Override
    public ContentValues getCreateValues() {
        ContentValues cv = new ContentValues();
        cv.put("Message", message);
        cv.put("Times_Used", timesUsed);
        cv.put("Creation_Date", dateCreated);
        return cv;
    }

    @Override
    public void update(SqlDb db) {
        if(hasUpdates()){
            db.update("Templates", getUpdatedValues(), "_id=?", new String[]{v(getId())});
            clearUpdates();
        }
    }

    @Override
    public long insert(SqlDb db) {
        // The new row id is stored and pending updates are cleared, so a following update() sends
        // nothing unless a setter runs again.
        setId(db.insert("Templates", getCreateValues()));
        clearUpdates();
        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        ContentValues cv = getCreateValues();
        // Keeps the current id as _id; recorded updates are not cleared here.
        cv.put("_id", getId());
        db.insert("Templates", cv);
    }
}
