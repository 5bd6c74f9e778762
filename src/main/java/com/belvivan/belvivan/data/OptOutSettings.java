package com.belvivan.belvivan.data;

import android.database.Cursor;

import com.belvivan.belvivan.sql.Query;
import com.belvivan.belvivan.sql.SqlDb;

import java.util.ArrayList;

/**
 * The opt-out settings, kept in two Groups rows of type AutoReply.OPT_OUT: "Opt-Out" holds the
 * reply to an opt-out, its keywords, the forwarding choice and the sensitivity (0 to 100, stored
 * as the match length); "Opt-Out Confirmation" holds the confirmation message. Missing rows are
 * created when the settings are loaded. Changes are written by update().
 */
public class OptOutSettings {
    public static final String NAME = "Opt-Out";
    public static final String CONFIRM_NAME = "Opt-Out Confirmation";

    private final AutoReply optOut;
    private final AutoReply confirm;

    public OptOutSettings(SqlDb db) {
        optOut = load(db, NAME);
        confirm = load(db, CONFIRM_NAME);
    }

    private static AutoReply load(SqlDb db, String name) {
        AutoReply reply = null;
        Query q = new Query().select().from("Groups").where("Name").equalTo(name).and("Type").equalTo(AutoReply.OPT_OUT);
        synchronized (db.getLock()) {
            Cursor c = q.executeQuery(db);
            if (c != null) {
                if (c.moveToFirst()) reply = new AutoReply(c);
                c.close();
            }
        }
        if (reply == null) {
            reply = new AutoReply();
            reply.setName(name);
            reply.setType(AutoReply.OPT_OUT);
            reply.insert(db);
        }
        return reply;
    }

    public String getMessage() {
        return optOut.getMessage();
    }

    public void setMessage(String message) {
        optOut.setMessage(message);
    }

    public String getConfirmMessage() {
        return confirm.getMessage();
    }

    public void setConfirmMessage(String message) {
        confirm.setMessage(message);
    }

    public ArrayList<String> getKeywords() {
        return optOut.getKeywords();
    }

    public void setKeywords(ArrayList<String> keywords) {
        optOut.setKeywords(keywords);
    }

    public boolean isForwarding() {
        return optOut.isForwarding();
    }

    public void setForwarding(boolean forwarding) {
        optOut.setForwarding(forwarding);
    }

    public String getForwardAddress() {
        return optOut.getForwardAddress();
    }

    public void setForwardAddress(String address) {
        optOut.setForwardAddress(address);
    }

    public int getSensitivity() {
        return optOut.getMatchLength();
    }

    public void setSensitivity(int sensitivity) {
        optOut.setMatchLength(sensitivity);
    }

    public void update(SqlDb db) {
        optOut.update(db);
        confirm.update(db);
    }
}
