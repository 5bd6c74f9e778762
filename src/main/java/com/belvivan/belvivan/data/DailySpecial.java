package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;

/**
 * One row of Daily_Specials: the message sent on one weekday, to a contact group
 * (Send_Group_Id) or a single contact. The specials are kept in weekday order, Monday first.
 */
public class DailySpecial extends DBObject {
    private String name = "";
    private String message = "";
    private String contactNumber = "";
    private String contactName = "";
    private long sentCount;
    private long sendGroupId = -1;
    private boolean active;

    public DailySpecial() {
    }

    public DailySpecial(Cursor c) {
        setManual(true);
        name = getCString(c, "Name");
        message = getCString(c, "Message");
        sentCount = getCLong(c, "Sent_Count");
        active = (getCInt(c, "Active") == 1);
        sendGroupId = getCLong(c, "Send_Group_Id");
        contactNumber = getCString(c, "Contact_Number");
        contactName = getCString(c, "Contact_Name");
        setId(getCLong(c, "_id"));
        setManual(false);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!this.name.equals(name)) {
            addDataUpdate("Name", name);
        }
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        if (!this.message.equals(message)) {
            addDataUpdate("Message", message);
        }
        this.message = message;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        if (!this.contactNumber.equals(contactNumber)) {
            addDataUpdate("Contact_Number", contactNumber);
        }
        this.contactNumber = contactNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        if (!this.contactName.equals(contactName)) {
            addDataUpdate("Contact_Name", contactName);
        }
        this.contactName = contactName;
    }

    public long getSentCount() {
        return sentCount;
    }

    public void setSentCount(long sentCount) {
        if (this.sentCount != sentCount) {
            addDataUpdate("Sent_Count", v(sentCount));
        }
        this.sentCount = sentCount;
    }

    public long getSendGroupId() {
        return sendGroupId;
    }

    public void setSendGroupId(long sendGroupId) {
        if (this.sendGroupId != sendGroupId) {
            addDataUpdate("Send_Group_Id", v(sendGroupId));
        }
        this.sendGroupId = sendGroupId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            addDataUpdate("Active", bool(active));
        }
        this.active = active;
    }

    @Override
    public ContentValues getCreateValues() {
        ContentValues cv = new ContentValues();
        cv.put("Name", name);
        cv.put("Message", message);
        cv.put("Sent_Count", sentCount);
        cv.put("Active", bool(active));
        cv.put("Send_Group_Id", sendGroupId);
        cv.put("Contact_Number", contactNumber);
        cv.put("Contact_Name", contactName);
        return cv;
    }

    @Override
    public void update(SqlDb db) {
        if (hasUpdates()) {
            db.update("Daily_Specials", getUpdatedValues(), "_id=?", new String[]{v(getId())});
            clearUpdates();
        }
    }

    @Override
    public long insert(SqlDb db) {
        setId(db.insert("Daily_Specials", getCreateValues()));
        clearUpdates();
        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        ContentValues cv = getCreateValues();
        cv.put("_id", getId());
        db.insert("Daily_Specials", cv);
    }

    /**
     * Without an id, every special with the same name is deleted.
     */
    public boolean delete(SqlDb db) {
        if (getId() != -1) {
            return db.delete("Daily_Specials", "_id=?", new String[]{v(getId())}) > 0;
        }
        return db.delete("Daily_Specials", "Name=?", new String[]{name}) > 0;
    }
}
