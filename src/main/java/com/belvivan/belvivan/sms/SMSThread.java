/*
 * Models one row of the Threads table. The constructor copies the date, the error, the attachment
 * and read flags, the recipient, contact and bt contact id strings, the type, the name, the
 * message count and the id from a cursor. insertWithId writes the same fields back with REPLACE
 * INTO. Messages and the snippet are not stored in the row; fillMessages and the snippet methods
 * delegate to SMSUtil with this thread's id.
 */
package com.belvivan.belvivan.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.sql.SqlDb;

import java.util.ArrayList;

public class SMSThread {
    private int boxType = 0;
    private long date;
    private int error;
    /**
     * Starts at -1, but the only constructor always overwrites it with the cursor's _id.
     */
    private long id = -1;
    private boolean hasAttachment;
    private boolean read;
    private String recipients;
    private String name = "";
    private ArrayList<Msg> messages;
    private String contactIds;
    private String btContactIds;
    private int messageCount = 0;

    public SMSThread(Cursor cursor) {
        fillData(cursor);
    }

    /**
     * Reads the cursor's current row; has_attachment and read become true only when the stored
     * value is 1.
     */
    private void fillData(Cursor cursor) {
        this.date = cursor.getLong(cursor.getColumnIndex("date"));

        this.error = cursor.getInt(cursor.getColumnIndex("error"));

        this.hasAttachment = cursor.getInt(cursor.getColumnIndex("has_attachment")) == 1;

        this.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;

        this.recipients = cursor.getString(cursor.getColumnIndex("recipient_ids"));

        this.contactIds = cursor.getString(cursor.getColumnIndex("contact_ids"));

        // The column is spelled bt_contacts_ids both here and in insertWithId, so the two must
        // change together.
        this.btContactIds = cursor.getString(cursor.getColumnIndex("bt_contacts_ids"));

        this.boxType = cursor.getInt(cursor.getColumnIndex("type"));

        this.name = cursor.getString(cursor.getColumnIndex("thread_name"));

        this.messageCount = cursor.getInt(cursor.getColumnIndex("message_count"));

        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
    }

    public void insertWithId(SqlDb db) {
        ContentValues values = new ContentValues();
        values.put("date", this.date);
        values.put("error", this.error);
        values.put("has_attachment", this.hasAttachment ? 1 : 0);
        values.put("read", this.read ? 1 : 0);
        values.put("recipient_ids", this.recipients);
        values.put("contact_ids", this.contactIds);
        values.put("bt_contacts_ids", this.btContactIds);
        values.put("type", this.boxType);
        values.put("thread_name", this.name);
        values.put("message_count", this.messageCount);
        values.put("_id", this.id);

        StringBuilder sql = new StringBuilder();
        // With REPLACE, SQLite deletes any existing row that conflicts with the new one on a
        // unique key before inserting, so writing a thread again overwrites it instead of failing.
        sql.append("REPLACE INTO ");
        sql.append("Threads");
        sql.append(" (");
        sql.append("_id");
        sql.append(", ");
        sql.append("date");
        sql.append(", ");
        sql.append("error");
        sql.append(", ");
        sql.append("has_attachment");
        sql.append(", ");
        sql.append("read");
        sql.append(", ");
        sql.append("recipient_ids");
        sql.append(", ");
        sql.append("contact_ids");
        sql.append(", ");
        sql.append("bt_contacts_ids");
        sql.append(", ");
        sql.append("type");
        sql.append(", ");
        sql.append("thread_name");
        sql.append(", ");
        sql.append("message_count");
        // Eleven placeholders, bound below in the same order as the column list.
        sql.append(") VALUES (?,?,?,?,?,?,?,?,?,?,?);");

        SQLiteStatement replace = db.getSQLiteDb()
                .compileStatement(sql.toString());

        // Bind indexes follow the column order above, from 1 for _id to 11 for message_count;
        // reordering one list without the other writes values into the wrong columns.
        replace.bindLong(1, this.id);
        replace.bindLong(2, this.date);
        replace.bindLong(3, this.error);
        replace.bindLong(4, this.hasAttachment ? 1 : 0);
        replace.bindLong(5, this.read ? 1 : 0);
        // bindString rejects null, so recipients, contactIds, btContactIds and name must be
        // non-null when this runs.
        replace.bindString(6, this.recipients);
        replace.bindString(7, this.contactIds);
        replace.bindString(8, this.btContactIds);
        replace.bindLong(9, this.boxType);
        replace.bindString(10, this.name);
        replace.bindLong(11, this.messageCount);
        replace.execute();
        // Releases the compiled statement after its single execution.
        replace.close();
    }

    public int getMessageCount() {
        return this.messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setMessages(ArrayList<Msg> messages) {
        this.messages = messages;
    }

    public String getBTContactIds() {
        return this.btContactIds;
    }

    public void setBTContactIds(String ids) {
        this.btContactIds = ids;
    }

    public void setContactIds(String ids) {
        this.contactIds = ids;
    }

    public String getContactsIds() {
        return this.contactIds;
    }

    public ArrayList<Msg> fillMessages(CoreService service) {
        this.messages = new ArrayList<Msg>();
        // Loads this thread's messages through SMSUtil by id and keeps them as messages, replacing
        // any earlier list.
        this.messages = SMSUtil.getInstance().getThreadMessages(service, this.id);
        return this.messages;
    }

    public ArrayList<Msg> getMessages() {
        return this.messages;
    }

    public long getDate() {
        return date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    /**
     * Delegates to SMSUtil with the given ordering and this thread's id; the result is not kept on
     * the object.
     */
    public String getSnippet(CoreService service, String orderBy) {
        return SMSUtil.getInstance().getSnippet(service, orderBy, this.id);
    }

    /**
     * Updates the snippet through SMSUtil for this thread's id; none of this object's fields
     * change.
     */
    public void setSnippet(CoreService service, String message, String orderBy) {
        SMSUtil.getInstance().updateSnippet(service, message, this.id, orderBy);
    }


    public int getType() {
        return boxType;
    }

    public void setType(int boxType) {
        this.boxType = boxType;
    }

}
