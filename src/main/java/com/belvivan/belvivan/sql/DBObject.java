package com.belvivan.belvivan.sql;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the row objects. Setters queue changed columns through addDataUpdate and update() writes
 * them; while manual is set (loading from a cursor) nothing is queued. An id of -1 means the row
 * was never stored. Sets and lists are stored as JSON arrays of strings, e.g. ["1","5"].
 */
public abstract class DBObject {
    private long id = -1;
    private boolean manual;
    private final LinkedHashMap<String, String> updates = new LinkedHashMap<String, String>();
    private int originalPriority;
    private boolean priorityChanged;

    public abstract long insert(SqlDb db);

    public abstract void insertWithId(SqlDb db);

    public abstract void update(SqlDb db);

    public abstract ContentValues getCreateValues();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    protected void setManual(boolean manual) {
        this.manual = manual;
    }

    protected void addDataUpdate(String column, String value) {
        if (!manual) {
            updates.put(column, value);
        }
    }

    public boolean hasUpdates() {
        return !updates.isEmpty();
    }

    public ContentValues getUpdatedValues() {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> update : updates.entrySet()) {
            values.put(update.getKey(), update.getValue());
        }
        return values;
    }

    /**
     * Also forgets the original priority, so the next change starts from the stored one.
     */
    public void clearUpdates() {
        updates.clear();
        priorityChanged = false;
    }

    /**
     * True until a priority change is recorded after the last clearUpdates.
     */
    protected boolean isOriginalPriority() {
        return !priorityChanged;
    }

    protected int getOriginalPriority() {
        return originalPriority;
    }

    /**
     * Only the first call after clearUpdates counts, so moving 5 to 6 and then to 7 keeps 5 as
     * the original.
     */
    protected void setOriginalPriority(int priority) {
        if (!priorityChanged) {
            originalPriority = priority;
            priorityChanged = true;
        }
    }

    protected static String v(long value) {
        return String.valueOf(value);
    }

    /**
     * "1" or "0", read back with getCInt(...) == 1.
     */
    protected static String bool(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * A NULL value reads as "".
     */
    protected static String getCString(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    protected static int getCInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    protected static long getCLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    /**
     * A missing column reads as "".
     */
    protected static String safeGetCString(Cursor c, String column) {
        return c.getColumnIndex(column) == -1 ? "" : getCString(c, column);
    }

    /**
     * A missing column reads as 0.
     */
    protected static int safeGetCInt(Cursor c, String column) {
        return c.getColumnIndex(column) == -1 ? 0 : getCInt(c, column);
    }

    protected static String toString(Set<String> set) {
        return new JSONArray(set).toString();
    }

    protected static String toStringL(Set<Long> set) {
        JSONArray array = new JSONArray();
        for (Long l : set) {
            array.put(String.valueOf(l));
        }
        return array.toString();
    }

    protected static String toJsonString(ArrayList<String> list) {
        return new JSONArray(list).toString();
    }

    protected static Set<String> toSet(String json) {
        return fromJson(json, new HashSet<String>());
    }

    protected static Set<Long> toSetL(String json) {
        Set<Long> set = new HashSet<Long>();
        for (String s : toSet(json)) {
            set.add(Long.valueOf(s));
        }
        return set;
    }

    protected static ArrayList<String> toList(String json) {
        return fromJson(json, new ArrayList<String>());
    }

    /**
     * Splits a comma-separated text such as "pizza, menu" into trimmed, non-empty entries.
     */
    protected static ArrayList<String> toListFromString(String text) {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : text.split(",")) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /**
     * Empty or malformed JSON gives an empty collection.
     */
    private static <C extends Collection<String>> C fromJson(String json, C into) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                into.add(array.getString(i));
            }
        } catch (JSONException e) {
            into.clear();
        }
        return into;
    }
}
