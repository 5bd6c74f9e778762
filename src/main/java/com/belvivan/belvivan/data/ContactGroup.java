/*
 * Maps one row of the Contact_Groups table to an object. The Cursor constructor reads a row, and
 * setters queue a column update through addDataUpdate when a value changes. update() writes the
 * queued columns by _id and clears them, while insert and insertWithId write the full row from
 * getCreateValues. optOuts is held only in memory and no method here writes it to a column.
 * equals(ContactGroup) and hashCode both use name, the two counts, scrub info and the user-created
 * flag.
 */
package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;

public class ContactGroup extends DBObject
{
    private String		name = "", scrubInfo = "";
    /**
     * replyGroupId starts at -1 for groups not read from a cursor, and getCreateValues always
     * writes it.
     */
    private long 		sentCount, contactCount, replyGroupId =-1, optOuts;
    private boolean 	userCreated;

    public ContactGroup(){}

    public ContactGroup(Cursor c)
    {
        name = getCString(c, "Name");
        sentCount = getCLong(c, "Sent_Count");
        contactCount = getCLong(c, "Contact_Count");
        replyGroupId = getCLong(c, "Reply_Group_Id");
        // userCreated is true only for a stored 1.
        userCreated = getCInt(c, "User_Created_Group") == 1;
        scrubInfo = safeGetCString(c, "Scrub_Info");
        setId(getCLong(c, "_id"));
    }

    /**
     * Copies name, both counts, the user-created flag and scrub info. The id, replyGroupId and
     * optOuts keep their defaults, so the copy is not tied to the source's row.
     */
    public ContactGroup(ContactGroup g){
        this.name = g.getName();
        this.sentCount = g.getSentCount();
        this.contactCount = g.getContactCount();
        this.userCreated = g.isUserCreated();
        this.scrubInfo = g.getScrubInfo();

    }

    /**
     * The parameter type is ContactGroup, so this overloads rather than overrides Object.equals
     * and applies only when the argument's static type is ContactGroup. A null scrubInfo on both
     * sides counts as equal.
     */
    public boolean equals(ContactGroup g) {
        return g.getName().equals(this.name) && g.getSentCount() == this.sentCount &&
                g.getContactCount() == this.contactCount
                && (g.getScrubInfo() == null ? this.scrubInfo == null : g.getScrubInfo().equals(this.scrubInfo))
                && g.isUserCreated() == this.userCreated;
    }

    @Override
    public int hashCode() {
        // Each long count is cast to int, keeping only its low 32 bits; a null name or scrubInfo
        // hashes as the empty string.
        int result = (name == null ? "" : name).hashCode();

        result = 37 * result + (int)sentCount;
        result = 37 * result + (int)contactCount;
        result = 37 * result + (scrubInfo == null ? "" : scrubInfo).hashCode();
        result = 37 * result + (userCreated ? 1:0);

        return result;
    }

    public String getScrubInfo() {
        return scrubInfo;
    }

    public void setScrubInfo(String scrubInfo) {
        // null is stored as the empty string, so this setter never leaves a null for
        // getCreateValues or equals.
        if(scrubInfo == null)
            scrubInfo = "";

        if(!scrubInfo.equals(this.scrubInfo)) {
            addDataUpdate("Scrub_Info", scrubInfo);
        }

        this.scrubInfo = scrubInfo;
    }

    public boolean isUserCreated() {
        return userCreated;
    }

    public long getOptOuts() {
        return optOuts;
    }

    public void setOptOuts(long optOuts) {
        // No update is queued here, so update() never persists a change to optOuts.
        this.optOuts = optOuts;
    }

    public void setUserCreated(boolean userCreated) {
        if(this.userCreated != userCreated)
            addDataUpdate("User_Created_Group", bool(userCreated));
        this.userCreated = userCreated;
    }

    public long getReplyGroupId() { return this.replyGroupId; }

    public void setReplyGroupId(long newVal)
    {
        if (this.replyGroupId != newVal) {
            addDataUpdate("Reply_Group_Id", v(newVal));
        }

        this.replyGroupId = newVal;
    }

    public String getName() 				{ return this.name; }

    public void setName(String newVal)
    {
        if (!this.name.equals(newVal)) {
            addDataUpdate("Name", newVal);
        }

        this.name = newVal;
    }

    public long getSentCount() { return this.sentCount; }

    public void setSentCount(long newVal)
    {
        if (this.sentCount != newVal) {
            addDataUpdate("Sent_Count", v(newVal));
        }

        this.sentCount = newVal;
    }

    public long getContactCount() { return this.contactCount; }

    public void setContactCount(long newVal)
    {
        if (this.contactCount != newVal) {
            addDataUpdate("Contact_Count", v(newVal));
        }

        this.contactCount = newVal;
    }

    @Override
    public ContentValues getCreateValues() {
        ContentValues values = new ContentValues();
        values.put("Sent_Count", sentCount);
        values.put("Contact_Count", contactCount);
        values.put("Name", name);
        values.put("Reply_Group_Id", replyGroupId);
        // The flag is stored as the text 1 or 0, which the Cursor constructor reads back with its
        // == 1 test.
        values.put("User_Created_Group", isUserCreated() ? "1":"0");
        values.put("Scrub_Info", scrubInfo);
        return values;
    }

    @Override
    public void update(SqlDb db) {
        if( hasUpdates() ) {
            db.update("Contact_Groups", getUpdatedValues(), "_id=?", new String[]{v(getId())});
            clearUpdates();
        }
    }

    @Override
    public long insert(SqlDb db) {
        setId(db.insert("Contact_Groups", getCreateValues()));
        clearUpdates();
        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        // Carries the current id into the row; the id is not reassigned from the result and
        // pending updates stay queued.
        ContentValues cv = getCreateValues();
        cv.put("_id", getId());
        db.insert("Contact_Groups", cv);
    }
}
