/*
 * Represents a text message in the SMS table: the body is kept in this class, while the address,
 * dates, flags and ids come from Msg. An instance is built either from an address and a text or
 * from a cursor row. It is written back with insert, which leaves the id to the database, or with
 * insertWithId, which keeps the current id. The columns written and the columns read from a cursor
 * are the same set, so adding or renaming one means changing both the insert methods and
 * getSMSFromCursor.
 */
package com.belvivan.belvivan.sms;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.sql.SqlDb;

public class SMS extends Msg {

    /**
     * Backs the overridden getMessage and setMessage, so the text is kept here rather than through
     * Msg's own versions.
     */
    private String body;


    public SMS(String address, String msg) {
        super();
        this.setAddress(address);
        this.setMessage(msg);
    }

    @Override
    public String getMessage() {
        return this.body;
    }

    @Override
    public void setMessage(String msg) {
        this.body = msg;
    }


    public SMS(Cursor cursor) {
        super();
        getSMSFromCursor(cursor);
    }

    @Override
    public long insert(SqlDb db) {
        ContentValues values = new ContentValues();
        values.put("address", getAddress());
        values.put("body", getMessage());
        values.put("date", getDateReceived());
        values.put("date_sent", getDateSent());
        values.put("error_code", getError_code());
        values.put("locked", isLocked() == true ? 1 : 0);
        values.put("person", getContactId());
        values.put("bt_contact_id", getBTContactId());
        values.put("read", isRead() == true ? 1 : 0);
        values.put("seen", isSeen() == true ? 1 : 0);
        values.put("starred", isStarred() == true ? 1 : 0);
        values.put("status", getStatus());
        values.put("thread_id", getThreadId());
        values.put("type", getType());
        values.put("bt_type", getBTType());
        values.put("bt_data", getBTData());
        values.put("onetime_thread_id", getOneTimeThreadId());
        setId(db.insert("SMS", values));

        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        ContentValues values = new ContentValues();
        values.put("address", getAddress());
        values.put("body", getMessage());
        values.put("date", getDateReceived());
        values.put("date_sent", getDateSent());
        values.put("error_code", getError_code());
        values.put("locked", isLocked() == true ? 1 : 0);
        values.put("person", getContactId());
        values.put("bt_contact_id", getBTContactId());
        values.put("read", isRead() == true ? 1 : 0);
        values.put("seen", isSeen() == true ? 1 : 0);
        values.put("starred", isStarred() == true ? 1 : 0);
        values.put("status", getStatus());
        values.put("thread_id", getThreadId());
        values.put("type", getType());
        values.put("bt_type", getBTType());
        values.put("bt_data", getBTData());
        values.put("onetime_thread_id", getOneTimeThreadId());
        values.put("_id", getId());
        db.insert("SMS", values);
    }

    /**
     * Reads the cursor's current row. Any value other than 1 in locked, read, seen or starred,
     * including 0, gives false, and the MMS code is reset to 0 for every row read here.
     */
    public void getSMSFromCursor(Cursor cursor) {
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        this.setAddress(address);
        this.setMessage(body);
        this.setContactId(cursor.getLong(cursor.getColumnIndex("person")));
        this.setBTContactId(cursor.getLong(cursor.getColumnIndex("bt_contact_id")));
        this.setDateReceived(cursor.getLong(cursor.getColumnIndex("date")));
        this.setDateSent(cursor.getLong(cursor.getColumnIndex("date_sent")));
        this.setError_code(cursor.getInt(cursor.getColumnIndex("error_code")));
        this.setBTType(cursor.getInt(cursor.getColumnIndex("bt_type")));
        this.setLocked(cursor.getInt(cursor.getColumnIndex("locked")) == 1 ? true : false);
        this.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1 ? true : false);
        this.setSeen(cursor.getInt(cursor.getColumnIndex("seen")) == 1 ? true : false);
        this.setStarred(cursor.getInt(cursor.getColumnIndex("starred")) == 1 ? true : false);
        this.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        this.setThreadId(cursor.getLong(cursor.getColumnIndex("thread_id")));
        this.setType(cursor.getInt(cursor.getColumnIndex("type")));
        this.setBTData(cursor.getString(cursor.getColumnIndex("bt_data")));
        this.setOneTimeThreadId(cursor.getLong(cursor.getColumnIndex("onetime_thread_id")));
        this.setMmsCode(0);
        setId(cursor.getLong(cursor.getColumnIndex("_id")));
    }
}
