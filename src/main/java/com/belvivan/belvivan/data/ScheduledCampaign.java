/*
 * Holds one Scheduled_Messages row in memory and tracks which columns changed since the row was
 * loaded or saved. The cursor constructor fills every field between setManual(true) and
 * setManual(false). Each setter records its column through addDataUpdate only when the value
 * differs, and update() writes just the recorded columns before clearing them. Changing date or
 * time while the other is nonzero rebuilds sendTime from the two. insert() writes every column at
 * once.
 */
package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;

import java.util.Calendar;

public class ScheduledCampaign extends DBObject{
    private String name = "";
    //name as it was loaded from the database
    private String oldName = "";
    private String message = "";
    private String contactNumber = "";
    private String contactName = "";
    private boolean active;
    private int sentCount;
    private long sendTime;
    private long date;
    private long time;
    private long sendGroupId;
    private boolean completed;

    public ScheduledCampaign(){
    }

    public ScheduledCampaign(Cursor c){
        setManual(true);
        name = getCString(c, "Name");
        // oldName is set only here, so it keeps the loaded name after setName changes name.
        oldName = name;
        message = getCString(c, "Message");
        contactNumber = getCString(c, "Contact_Number");
        contactName = getCString(c, "Contact_Name");
        // Only a stored 1 counts as active; 0 or any other number reads as false.
        active = (getCInt(c, "Active") == 1);
        sentCount = getCInt(c,"Sent_Count");
        sendTime = getCLong(c, "Send_Time");
        date = getCLong(c, "Date");
        time = getCLong(c, "Time");
        sendGroupId = getCLong(c, "Send_Group_Id");
        completed = (getCInt(c,"Completed") == 1);
        setId(getCLong(c, "_id"));
        setManual(false);
    }

    public String getName() {
        return name;
    }

    public String getOldName(){
        return oldName;
    }

    public void setName(String name) {
        // The compare runs before the assignment, so setting the same text again records nothing
        // and update() leaves that column alone.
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

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        if(!this.contactNumber.equals(contactNumber)){
            addDataUpdate("Contact_Number", contactNumber);
        }
        this.contactNumber = contactNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        if(!this.contactName.equals(contactName)){
            addDataUpdate("Contact_Name", contactName);
        }
        this.contactName = contactName;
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

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        if(this.sentCount != sentCount){
            addDataUpdate("Sent_Count", v(sentCount));
        }
        this.sentCount = sentCount;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        if(this.sendTime != sendTime){
            addDataUpdate("Send_Time", v(sendTime));
        }
        this.sendTime = sendTime;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        if(this.date != date){
            addDataUpdate("Date", v(date));
        }
        this.date = date;
        // Once both date and time are nonzero, changing either one recomputes sendTime; while time
        // is still 0, only Date is recorded.
        if(time != 0)calcSendTime();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        if(this.time != time){
            addDataUpdate("Time", v(time));
        }
        this.time = time;
        if(date != 0)calcSendTime();
    }

    /**
     * Starts from the current clock, takes day, month and year from date and hour and minute from
     * time, and leaves seconds and milliseconds at their current values. For a date on 5 March
     * with a time at hour 14, minute 30, sendTime becomes 5 March 14:30 in the default time zone,
     * recorded through setSendTime.
     */
    private void calcSendTime(){
        Calendar sendCal = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);
        sendCal.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH));
        sendCal.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
        sendCal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTimeInMillis(time);
        sendCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        sendCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        setSendTime(sendCal.getTimeInMillis());
    }

    public long getSendGroupId() {
        return sendGroupId;
    }

    public void setSendGroupId(long sendGroupId) {
        if(this.sendGroupId != sendGroupId){
            addDataUpdate("Send_Group_Id", v(sendGroupId));
        }
        this.sendGroupId = sendGroupId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        if(this.completed != completed){
            addDataUpdate("Completed", bool(completed));
        }
        this.completed = completed;
    }

    public void increaseSentCount(){
        // Unlike setSentCount, this records Sent_Count without a comparison, since the value
        // always changes; the row is untouched until update().
        ++sentCount;
        addDataUpdate("Sent_Count", v(sentCount));
    }

    public void decreaseSentCount(){
        --sentCount;
        addDataUpdate("Sent_Count", v(sentCount));
    }

    @Override
    public ContentValues getCreateValues() {
        // Puts every column, including defaults such as empty strings and zeros; _id is left for
        // the database to assign.
        ContentValues cv = new ContentValues();
        cv.put("Name", name);
        cv.put("Message", message);
        cv.put("Contact_Number", contactNumber);
        cv.put("Contact_Name", contactName);
        cv.put("Active", bool(active));
        cv.put("Sent_Count", sentCount);
        cv.put("Send_Time", sendTime);
        cv.put("Date", date);
        cv.put("Time", time);
        cv.put("Send_Group_Id", sendGroupId);
        cv.put("Completed", bool(completed));
        return cv;
    }

    @Override
    public void update(SqlDb db) {
        // Nothing is written when no column changed; after a write the record is cleared, so a
        // second call does nothing.
        if(hasUpdates()){
            db.update("Scheduled_Messages", getUpdatedValues(), "_id=?", new String[]{v(getId())});
            clearUpdates();
        }
    }

    @Override
    public long insert(SqlDb db) {
        // The returned row id becomes this object's id, and pending updates are cleared because
        // the insert already wrote every column.
        setId(db.insert("Scheduled_Messages", getCreateValues()));
        clearUpdates();
        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        ContentValues cv = getCreateValues();
        // Reuses the current id as _id; unlike insert(), this leaves recorded updates in place.
        cv.put("_id", getId());
        db.insert("Scheduled_Messages", cv);
    }

    public boolean delete(SqlDb db) {
        // With an id other than -1, only that row is removed; otherwise every row with the same
        // Message text goes. Returns true when at least one row was deleted.
        if(getId() != -1){
            return db.delete("Scheduled_Messages", "_id=?", new String[]{String.valueOf(getId())}) > 0;
        }
        return db.delete("Scheduled_Messages", "Message=?", new String[]{message}) > 0;
    }
}
