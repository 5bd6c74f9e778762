/*
 * Holds one row of a one-time thread query: the name, the message count, the date, the body column
 * and the id are copied from a Cursor when the object is built. The message list stays null until
 * setMessages is called or until fillMessages asks SMSUtil for this thread's messages and keeps
 * the result.
 */
package com.belvivan.belvivan.sms;

import android.database.Cursor;

import com.belvivan.belvivan.CoreService;

import java.util.ArrayList;

public class OneTimeThread {
    private long id;
    private String name;
    private long messageCount;
    private long date;
    private String messageSent;

    private ArrayList<SMS> messages;

    public OneTimeThread(Cursor cursor) {
        fillData(cursor);
    }

    /**
     * Reads the cursor's current row, so the caller must position it first; the projection must
     * include thread_name, message_count, date, body and _id.
     */
    private void fillData(Cursor cursor){
        this.name = cursor.getString(cursor.getColumnIndex("thread_name"));
        this.messageCount = cursor.getLong(cursor.getColumnIndex("message_count"));
        this.date = cursor.getLong(cursor.getColumnIndex("date"));
        this.messageSent = cursor.getString(cursor.getColumnIndex("body"));
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
    }

    public void setMessages(ArrayList<SMS> messages) {
        this.messages = messages;
    }

    public ArrayList<SMS> getMessages() {
        return this.messages;
    }

    /**
     * Passes this whole object, not just its id, to SMSUtil and replaces any previously set list
     * with the result.
     */
    public ArrayList<SMS> fillMessages(CoreService service) {
        this.messages = SMSUtil.getInstance().getOneTimeThreadMessages(service, this);
        return this.messages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessageSent() {
        return messageSent;
    }

    public void setMessageSent(String messageSent) {
        this.messageSent = messageSent;
    }
}
