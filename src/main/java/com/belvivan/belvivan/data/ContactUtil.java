package com.belvivan.belvivan.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belvivan.belvivan.sms.SMSThread;
import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;

/**
 * Stateless singleton for Contacts and BlackList lookups by phone number. Numbers are matched
 * exactly as given. Reads hold the database lock and close their cursors.
 */
public class ContactUtil {
    private static ContactUtil util;

    private ContactUtil() {
    }

    public static ContactUtil getInstance() {
        if (util == null) util = new ContactUtil();
        return util;
    }

    /**
     * The device's contact names for the thread's recipients (numbers separated by spaces), joined
     * with ", ". A number without a device contact stands for itself.
     */
    public static String getContactNameFromDevice(Context context, SMSThread thread) {
        StringBuilder names = new StringBuilder();
        for (String number : thread.getRecipients().trim().split(" ")) {
            String name = number;
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                }
                c.close();
            }
            if (names.length() > 0) names.append(", ");
            names.append(name);
        }
        return names.toString();
    }

    /**
     * Null when no contact has this number.
     */
    public Contact getContact(SqlDb db, String number) {
        return firstContact(db, new Query().select().from("Contacts").where("Phone_Number").equalTo(number));
    }

    private static Contact firstContact(SqlDb db, Query q) {
        Contact contact = null;
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) contact = new Contact(c);
                c.close();
            }
        }
        return contact;
    }

    /**
     * The contact with this number if it is in the group, otherwise null.
     */
    public Contact CheckContactByGroupId(SqlDb db, String number, long groupId) {
        return firstContact(db, new Query().select().from("Contacts").where("Phone_Number").equalTo(number)
                .and("C_Groups").like(DBUtil.addQuotes(groupId)));
    }

    public BlackList getBlackListContact(SqlDb db, String number) {
        BlackList entry = null;
        Query q = new Query().select().from("BlackList").where("Phone_Number").equalTo(number);
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) entry = new BlackList(c);
                c.close();
            }
        }
        return entry;
    }

    /**
     * The contact's _id, or -1 when no contact has this number.
     */
    public long getContactId(SqlDb db, String number) {
        long id = -1;
        Query q = new Query().select("_id").from("Contacts").where("Phone_Number").equalTo(number);
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) id = c.getLong(0);
                c.close();
            }
        }
        return id;
    }

    /**
     * Deletes the contact's row, by _id, or by phone number when it was never stored.
     */
    public void deleteContact(SqlDb db, Contact contact) {
        if (contact.getId() != -1) {
            db.delete("Contacts", "_id=?", new String[]{String.valueOf(contact.getId())});
        } else {
            db.delete("Contacts", "Phone_Number=?", new String[]{contact.getPhone()});
        }
    }
}
