package com.belvivan.belvivan.sms;

import android.content.ContentValues;
import android.database.Cursor;

import com.belvivan.belvivan.sql.SqlDb;

import java.util.HashSet;
import java.util.Set;

/**
 * A multimedia message of the MMS table. Its attachments are rows of the Media table, listed in
 * media_ids as comma-separated ids.
 */
public class MMS extends Msg {
    private String subject = "";
    private String mediaIds = "";
    private Set<Media> media = new HashSet<Media>();

    public MMS(String address, String msg) {
        setAddress(address);
        setMessage(msg);
        setMmsCode(1);
    }

    /**
     * Reads the current row; the attachments stay in the Media table, referred to by media_ids.
     */
    public MMS(Cursor cursor) {
        setAddress(cursor.getString(cursor.getColumnIndex("address")));
        setMessage(cursor.getString(cursor.getColumnIndex("body")));
        setContactId(cursor.getLong(cursor.getColumnIndex("person")));
        setBTContactId(cursor.getLong(cursor.getColumnIndex("bt_contact_id")));
        setDateReceived(cursor.getLong(cursor.getColumnIndex("date")));
        setDateSent(cursor.getLong(cursor.getColumnIndex("date_sent")));
        setError_code(cursor.getInt(cursor.getColumnIndex("error_code")));
        setBTType(cursor.getInt(cursor.getColumnIndex("bt_type")));
        setLocked(cursor.getInt(cursor.getColumnIndex("locked")) == 1);
        setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1);
        setSeen(cursor.getInt(cursor.getColumnIndex("seen")) == 1);
        setStarred(cursor.getInt(cursor.getColumnIndex("starred")) == 1);
        setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        setThreadId(cursor.getLong(cursor.getColumnIndex("thread_id")));
        setType(cursor.getInt(cursor.getColumnIndex("type")));
        setBTData(cursor.getString(cursor.getColumnIndex("bt_data")));
        setOneTimeThreadId(cursor.getLong(cursor.getColumnIndex("onetime_thread_id")));
        subject = cursor.getString(cursor.getColumnIndex("subject"));
        mediaIds = cursor.getString(cursor.getColumnIndex("media_ids"));
        setMmsCode(1);
        setId(cursor.getLong(cursor.getColumnIndex("_id")));
    }

    /**
     * Attachments to store with the next insert. Null means none.
     */
    public void setMedia(Set<Media> media) {
        this.media = media == null ? new HashSet<Media>() : media;
    }

    /**
     * Stores the attachments in the Media table first, then the message with their ids.
     */
    @Override
    public long insert(SqlDb db) {
        StringBuilder ids = new StringBuilder();
        for (Media m : media) {
            ContentValues mv = new ContentValues();
            mv.put("media_type", m.getType());
            mv.put("media_path", m.getPath());
            if (ids.length() > 0) ids.append(',');
            ids.append(db.insert("Media", mv));
        }
        mediaIds = ids.toString();
        setId(db.insert("MMS", getValues()));
        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        ContentValues values = getValues();
        values.put("_id", getId());
        db.insert("MMS", values);
    }

    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("address", getAddress());
        values.put("body", getMessage());
        values.put("date", getDateReceived());
        values.put("date_sent", getDateSent());
        values.put("error_code", getError_code());
        values.put("locked", isLocked() ? 1 : 0);
        values.put("person", getContactId());
        values.put("bt_contact_id", getBTContactId());
        values.put("read", isRead() ? 1 : 0);
        values.put("seen", isSeen() ? 1 : 0);
        values.put("starred", isStarred() ? 1 : 0);
        values.put("status", getStatus());
        values.put("subject", subject);
        values.put("thread_id", getThreadId());
        values.put("media_ids", mediaIds);
        values.put("type", getType());
        values.put("bt_type", getBTType());
        values.put("bt_data", getBTData());
        values.put("onetime_thread_id", getOneTimeThreadId());
        values.put("mms_code", 1);
        return values;
    }
}
