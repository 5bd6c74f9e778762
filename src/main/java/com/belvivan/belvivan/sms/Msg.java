package com.belvivan.belvivan.sms;

import com.belvivan.belvivan.sql.SqlDb;

/**
 * Fields shared by SMS and MMS rows of the message store. type and status take the values of
 * Android's SMS provider (SMSUtil.SMS_TYPE_*, SMS_STATUS_*); btType is one of SMSUtil.TYPE_* and
 * btData the group or reply name. An id of -1 means the message was never stored.
 */
public abstract class Msg {
    private long id = -1;
    private String address;
    private String message;
    private long threadId;
    private long oneTimeThreadId;
    private long contactId;
    private long btContactId;
    private long dateReceived;
    private long dateSent;
    private int type;
    private int status;
    private int error_code;
    private int btType;
    private String btData = "";
    private int mmsCode;
    private boolean locked;
    private boolean read;
    private boolean seen;
    private boolean starred;
    private boolean starredContact;

    public abstract long insert(SqlDb db);

    /**
     * Writes the message with its own _id, e.g. into the archive database.
     */
    public abstract void insertWithId(SqlDb db);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getOneTimeThreadId() {
        return oneTimeThreadId;
    }

    public void setOneTimeThreadId(long oneTimeThreadId) {
        this.oneTimeThreadId = oneTimeThreadId;
    }

    /**
     * The device's contact id ("person").
     */
    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * The _id of the app's own contact.
     */
    public long getBTContactId() {
        return btContactId;
    }

    public void setBTContactId(long btContactId) {
        this.btContactId = btContactId;
    }

    public long getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(long dateReceived) {
        this.dateReceived = dateReceived;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Received messages have the inbox type.
     */
    public boolean isIncomingMessage() {
        return type == SMSUtil.SMS_TYPE_INBOX;
    }

    /**
     * The time this message came in, or went out when it is not an incoming one.
     */
    public long getDate() {
        return isIncomingMessage() ? dateReceived : dateSent;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public int getBTType() {
        return btType;
    }

    public void setBTType(int btType) {
        this.btType = btType;
    }

    public String getBTData() {
        return btData;
    }

    public void setBTData(String btData) {
        this.btData = btData;
    }

    /**
     * 1 marks an MMS, as in the mms_code column.
     */
    public void setMmsCode(int mmsCode) {
        this.mmsCode = mmsCode;
    }

    public boolean isMMS() {
        return mmsCode == 1;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    /**
     * True for an entry of the starred list that stands for a starred contact rather than a
     * starred message; its address is the contact's number.
     */
    public boolean isStarredContact() {
        return starredContact;
    }
}
