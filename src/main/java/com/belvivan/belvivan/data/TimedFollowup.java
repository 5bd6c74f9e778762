/*
 * Holds one Timed_Followups row: a named message with a day, hour and minute offset, a sent
 * counter, an active flag and a target group id. Setters record changed columns through
 * addDataUpdate. update() writes those columns by _id and clears them, and insert() writes every
 * column and adopts the generated id. getDayHourTrigger folds the three offset fields into one
 * count of minutes.
 */
package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;

public class TimedFollowup extends DBObject {
    private String name = "";
    private String message = "";
    private int date = 0;
    private int hour = 0;
    private int min = 0;
    private int sentCount;
    /**
     * Stays -1 until a group is set or loaded from Send_Group_Id.
     */
    private long groupId = -1;
    private boolean active;

    public TimedFollowup(){
    }

    public TimedFollowup(Cursor c){
        setManual(true);
        name = getCString(c, "Name");
        message = getCString(c, "Message");
        sentCount = getCInt(c, "Sent_Count");
        date = getCInt(c, "Date");
        hour = getCInt(c, "Hour");
        min = getCInt(c, "Min");
        // Only a stored 1 counts as active.
        active = (getCInt(c, "Active") == 1);
        groupId = getCLong(c, "Send_Group_Id");
        setId(getCLong(c, "_id"));
        setManual(false);
    }

    /**
     * Converts the offset to minutes, counting date in days of 1440 minutes and hour in 60. For
     * date 2, hour 3 and min 15, the result is 2880 + 180 + 15 = 3075. No range is enforced, so
     * hour 25 simply adds 1500 minutes.
     */
    public int getDayHourTrigger(){
        return (date * 24 * 60) + (hour * 60) + min;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        if(this.groupId != groupId){
            addDataUpdate("Send_Group_Id", v(groupId));
        }
        this.groupId = groupId;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        if(this.date != date){
            addDataUpdate("Date", v(date));
        }
        this.date = date;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        if(this.min != min){
            addDataUpdate("Min", v(min));
        }
        this.min = min;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        if(this.hour != hour){
            addDataUpdate("Hour", v(hour));
        }
        this.hour = hour;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if(!this.name.equals(name)){
            addDataUpdate("Name", name);
        }
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        if(!this.message.equals(message)){
            addDataUpdate("Message", message);
        }
        this.message = message;
    }

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        if(this.sentCount != sentCount){
            addDataUpdate("Sent_Count", v(sentCount));
        }
        this.sentCount = sentCount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        if(this.active != active){
            addDataUpdate("Active", bool(active));
        }
        this.active = active;
    }

    public void increaseSentCount(){
        // Records Sent_Count every time, as the value always changes; the row is untouched until
        // update().
        ++sentCount;
        addDataUpdate("Sent_Count", v(sentCount));
    }

    public void decreaseSentCount(){
        // No lower bound is applied, so 0 becomes -1.
        --sentCount;
        addDataUpdate("Sent_Count", v(sentCount));
    }

    @Override
    public ContentValues getCreateValues() {
        ContentValues cv = new ContentValues();
        cv.put("Name", name);
        cv.put("Message", message);
        cv.put("Sent_Count", sentCount);
        cv.put("Date", date);
        cv.put("Hour", hour);
        cv.put("Min", min);
        cv.put("Active", bool(active));
        cv.put("Send_Group_Id", groupId);
        return cv;
    }

    @Override
    public void update(SqlDb db) {
        if(hasUpdates()){
            db.update("Timed_Followups", getUpdatedValues(), "_id=?", new String[]{v(getId())});
            clearUpdates();
        }
    }

    @Override
    public long insert(SqlDb db) {
        // The generated row id becomes this object's id, and pending updates are cleared since
        // every column was just written.
        setId(db.insert("Timed_Followups", getCreateValues()));
        clearUpdates();
        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        ContentValues cv = getCreateValues();
        cv.put("_id", getId());
        db.insert("Timed_Followups", cv);
    }

    public boolean delete(SqlDb db) {
        // An id other than -1 deletes that row; otherwise every follow-up with identical Message
        // text is deleted, and true is returned if any row went.
        if(getId() != -1){
            return db.delete("Timed_Followups", "_id=?", new String[]{String.valueOf(getId())}) > 0;
        }
        return db.delete("Timed_Followups", "Message=?", new String[]{message}) > 0;
    }
}
