/*
 * Maps one row of the Contacts table to an object and back. A row is read through the Cursor
 * constructor. Setters and most add/remove methods queue a column update through addDataUpdate
 * when a value changes, and update() writes those pending columns by _id and then clears them. New
 * rows are written either through ContentValues (insert, insertWithId) or through a compiled SQL
 * statement (replace, insertWithCreateStatement). For the compiled statement, getCols, dataCols
 * and the bind blocks must list columns by the same tests in the same order. importUpdate changes
 * names and group membership directly in SQL, matching rows by phone number.
 */
package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.DBUtil;
import com.belvivan.belvivan.util.Util;

import java.util.HashSet;
import java.util.Set;

public class Contact extends DBObject
{
    /**
     * These start as empty strings rather than null, so the setters' this.x.equals(newVal)
     * comparisons work on a freshly built object.
     */
    private String phone = "", fName = "", lName = "";
    private int verified = 0;
    /**
     * A zero createDate, firstText or contactId counts as unset, and the statement-built inserts
     * leave that column out. lastCheck is -1 when the cursor had no Last_Check column.
     */
    private long createDate, firstText, contactId, lastCheck;
    /**
     * starred reaches the database only through update() after setStarred, because no insert path
     * includes it. toKill is never written to any column in this class.
     */
    private boolean starred = false, toKill;
    /**
     * Set-valued columns are held as sets and serialized again in full on each change. An empty
     * set is left out of the statement-built inserts.
     */
    private Set<Long> groups = new HashSet<Long>(), scheduled_msgs = new HashSet<Long>();
    private Set<String> timedFups = new HashSet<String>(), daily_specials = new HashSet<String>();

    public Contact(){}

    public Contact(Cursor c) {

        setManual(true);

        phone = getCString(c, "Phone_Number");

        String temp;
        if(!Util.isEmpty(temp = getCString(c, "First_Name")))
            this.fName = temp;

        if(!Util.isEmpty(temp = getCString(c, "Last_Name")))
            this.lName = temp;

        createDate = getCLong(c, "Creation_Date");
        firstText = getCLong(c, "First_Text_Date");

        // A row with no C_Groups value is placed in the all-contacts group, so a contact loaded
        // here never has an empty group set.
        if(Util.isEmpty(temp = getCString(c, "C_Groups")))
            groups.add(DBConst.ALL_CONTACTS_GROUP_ID);
        else
            groups = toSetL(temp);

        if(!Util.isEmpty(temp = getCString(c, "Scheduled_Messages")))
            scheduled_msgs = toSetL(temp);
        if(!Util.isEmpty(temp = getCString(c, "Timed_Followups")))
            timedFups = toSet(temp);
        if(!Util.isEmpty(temp = getCString(c, "Daily_Specials")))
            daily_specials = toSet(temp);

        verified = safeGetCInt(c, "Verified");
        contactId = getCLong(c, "Contact_Id");

        // check If contact has the last check column
        if(c.getColumnIndex("Last_Check") != -1){
            lastCheck = getCLong(c, "Last_Check");
        } else {
            // getColumnIndex returned -1, meaning the query did not select Last_Check. -1 keeps
            // that case apart from a stored 0.
            lastCheck = -1;
        }

        // starred is true only for a stored 1; any other value reads as false.
        starred = safeGetCInt(c, "starred") == 1;
        setId(getCLong(c, "_id"));

        setManual(false);
    }

    /**
     * groups stays empty here, so until a group is added the statement-built inserts omit
     * C_Groups, while getCreateValues still writes it.
     */
    public Contact(String fName, String phone){
        this.fName = fName;
        this.phone = phone;
    }

    /**
     * phone stays empty, so getCols leaves Phone_Number out and hashCode is that of the empty
     * string.
     */
    public Contact(String fName, String lName, long groupId){
        this.fName = fName;
        this.lName = lName;
        groups.add(groupId);
    }

    public boolean isToKill() {
        return toKill;
    }

    public void setToKill(boolean toKill) {
        Log.e("setToKill", toKill + " ");
        this.toKill = toKill;
    }

    public int getVerified() { return this.verified; }

    public void setVerified(int newVal)
    {
        // The column update is queued only on a real change, so setting the same value again
        // leaves hasUpdates() unaffected.
        if (this.verified != newVal) {
            addDataUpdate("Verified", Integer.toString(newVal));
        }

        this.verified = newVal;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        if(this.starred != starred)
            addDataUpdate("starred", bool(starred));
        this.starred = starred;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    /** Last_Check is not among the insert columns. */
    public void setLastCheck(long lastCheck) {
        if (this.lastCheck != lastCheck)
            addDataUpdate("Last_Check", Long.toString(lastCheck));
        this.lastCheck = lastCheck;
    }

    public String getPhone()
    {
        return this.phone;
    }

    public void setPhone(String newVal)
    {
        if (!this.phone.equals(newVal))
            addDataUpdate("Phone_Number", newVal);
        this.phone = newVal;
    }

    public String getFirstName() {	return this.fName; }

    public void setFirstName(String newVal)
    {
        if (!this.fName.equals(newVal)) {
            addDataUpdate("First_Name", newVal);
        }

        this.fName = newVal;
    }

    public String getLastName() {	return this.lName; }

    public void setLastName(String newVal)
    {
        if (!this.lName.equals(newVal)) {
            addDataUpdate("Last_Name", newVal);
        }

        this.lName = newVal;
    }

    public long getCreateDate() {	return this.createDate; }

    public void setCreateDate(long newVal)
    {
        if (this.createDate != newVal) {
            addDataUpdate("Creation_Date", v(newVal));
        }

        this.createDate = newVal;
    }

    public long getFirstText() 				{ return this.firstText; }

    public void setFirstText(long newVal)
    {
        if (this.firstText != newVal) {
            addDataUpdate("First_Text_Date", v(newVal));
        }

        this.firstText = newVal;
    }

    public Set<Long> getGroups()
    {
        return groups;
    }

    /**
     * Each change serializes the whole set, so the queued C_Groups value is the full current
     * membership, not a delta.
     */
    public void addGroup(Long group) {
        if (!groups.contains(group))
        {
            groups.add(group);
            addDataUpdate("C_Groups", toStringL(groups));
        }
    }

    public void removeGroup(String group) {
        // Long.valueOf parses the text, so a non-numeric group throws NumberFormatException before
        // the set changes.
        if (groups.remove(Long.valueOf(group))) {
            addDataUpdate("C_Groups", toStringL(groups));
        }
    }

    public void setGroups(Set<Long> pGroups)
    {
        if (!groups.equals(pGroups))
        {
            addDataUpdate("C_Groups", toStringL(pGroups));
        }

        // pGroups itself is kept, not copied, so later changes the caller makes to that set show
        // up here without queuing an update.
        this.groups = pGroups;
    }

    public Set<Long> getScheduledMessages()
    {
        return scheduled_msgs;
    }

    public void addScheduledMsg(long sid) {
        if (!scheduled_msgs.contains(sid)) {
            scheduled_msgs.add(sid);
            addDataUpdate("Scheduled_Messages", toStringL(scheduled_msgs));
        }
    }

    public void removeScheduledMsg(long sid) {
        if (scheduled_msgs.remove(sid)) {
            addDataUpdate("Scheduled_Messages", toStringL(scheduled_msgs));
        }
    }

    public void setScheduledMsgs(Set<Long> pScheduledMsgs)
    {
        if (!scheduled_msgs.equals(pScheduledMsgs)) {
            addDataUpdate("Scheduled_Messages", toStringL(pScheduledMsgs));
        }

        this.scheduled_msgs = pScheduledMsgs;
    }

    public Set<String> getTimedFups()
    {
        return timedFups;
    }

    public void addTimedFUp(String fup) {
        // There is no membership check here: the update is queued even when fup was already
        // present, unlike addScheduledMsg.
        timedFups.add(fup);
        addDataUpdate("Timed_Followups", toString(timedFups));
    }

    public void removeTimedFup(String tfup) {
        if (timedFups.remove(tfup)) {
            addDataUpdate("Timed_Followups", toString(timedFups));
        }
    }

    public void setTimedFups(Set<String> pTimedFups)
    {
        if (!timedFups.equals(pTimedFups)) {
            addDataUpdate("Timed_Followups", toString(pTimedFups));
        }

        this.timedFups = pTimedFups;
    }

    public Set<String> getDailySpecials()
    {
        return daily_specials;
    }

    public void addDailySpecial(String special) {
        // As with addTimedFUp, the update is queued whether or not the special was already in the
        // set.
        daily_specials.add(special);
        addDataUpdate("Daily_Specials", toString(daily_specials));
    }

    public void removeDailySpecial(String special) {
        if (daily_specials.remove(special)) {
            addDataUpdate("Daily_Specials", toString(daily_specials));
        }
    }

    public void setDailySpecials(Set<String> pDailySpecials)
    {
        if (!daily_specials.equals(pDailySpecials))
        {
            addDataUpdate("Daily_Specials", toString(pDailySpecials));
        }

        this.daily_specials = pDailySpecials;
    }

    public long getContactId() 				{ return this.contactId; }

    public void setContactId(long newVal)
    {
        if (this.contactId != newVal) {
            addDataUpdate("Contact_Id", v(newVal));
        }

        this.contactId = newVal;
    }

    /**
     * Builds REPLACE INTO Contacts listing only columns that hold a value, then binds values in
     * the order getCols lists them. Example: with phone and fName set and everything else empty or
     * zero, the columns are (Phone_Number, First_Name) with two placeholders, bound 1=phone and
     * 2=fName. Pending updates are cleared before execution, and the result is the row id from
     * executeInsert.
     */
    public long replace(SqlDb db) {
        StringBuilder temp = new StringBuilder();

        temp.append("REPLACE INTO ");
        temp.append("Contacts");
        temp.append(getCols(this, new StringBuilder()));

        // getVals appends the placeholders to temp and returns the whole text, which is wrapped in
        // a new builder.
        temp = new StringBuilder(getVals(dataCols(this), temp));

        SQLiteStatement statement = db.getSQLiteDb().compileStatement(temp.toString());
        statement.clearBindings();

        // Each test here must match the same test in getCols and dataCols, in the same order. A
        // mismatch shifts values into the wrong columns or leaves a placeholder unbound.
        int offset = 1;
        if(!Util.isEmpty(phone))
            statement.bindString(offset++, phone);
        if(!Util.isEmpty(fName))
            statement.bindString(offset++, fName);
        if(!Util.isEmpty(lName))
            statement.bindString(offset++, lName);
        if(createDate != 0)
            statement.bindLong(offset++, createDate);
        if(firstText != 0)
            statement.bindLong(offset++, firstText);
        if(groups.size() > 0)
            statement.bindString(offset++, toStringL(groups));
        if(scheduled_msgs.size() > 0)
            statement.bindString(offset++, toStringL(scheduled_msgs));
        if(timedFups.size() > 0)
            statement.bindString(offset++, toString(timedFups));
        if(daily_specials.size() > 0)
            statement.bindString(offset++, toString(daily_specials));
        if(contactId != 0)
            statement.bindLong(offset++, contactId);
        // Verified is the last possible column, so offset does not need advancing after it.
        if(verified != 0)
            statement.bindLong(offset, verified);
        clearUpdates();
        try {
            return statement.executeInsert();
        } finally {
            statement.close();
        }

    }

    /**
     * Uses the same column selection and binding as replace, but with plain INSERT, so a row that
     * conflicts with a constraint makes executeInsert fail instead of replacing it. It also opens
     * the database first when it is closed.
     */
    public long insertWithCreateStatement(SqlDb db) {
        StringBuilder temp = new StringBuilder();

        temp.append("INSERT INTO ");
        temp.append("Contacts");
        temp.append(getCols(this, new StringBuilder()));

        temp = new StringBuilder(getVals(dataCols(this), temp));

        if(!db.isOpen())
            db.initialize();

        SQLiteStatement statement = db.getSQLiteDb().compileStatement(temp.toString());
        statement.clearBindings();

        int offset = 1;
        if(!Util.isEmpty(phone))
            statement.bindString(offset++, phone);
        if(!Util.isEmpty(fName))
            statement.bindString(offset++, fName);
        if(!Util.isEmpty(lName))
            statement.bindString(offset++, lName);
        if(createDate != 0)
            statement.bindLong(offset++, createDate);
        if(firstText != 0)
            statement.bindLong(offset++, firstText);
        if(groups.size() > 0)
            statement.bindString(offset++, toStringL(groups));
        if(scheduled_msgs.size() > 0)
            statement.bindString(offset++, toStringL(scheduled_msgs));
        if(timedFups.size() > 0)
            statement.bindString(offset++, toString(timedFups));
        if(daily_specials.size() > 0)
            statement.bindString(offset++, toString(daily_specials));
        if(contactId != 0)
            statement.bindLong(offset++, contactId);
        if(verified != 0)
            statement.bindLong(offset, verified);
        clearUpdates();
        try {
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /**
     * Writes dataCols comma-separated placeholders: 3 gives VALUES (?,?,?); and 0 gives VALUES
     * ();.
     */
    private static String getVals(int dataCols, StringBuilder temp) {
        temp.append(" VALUES (");
        for(int i=0; i<dataCols; ++i) {
            if(i != dataCols -1)
                temp.append("?,");
            else
                temp.append("?");
        }
        temp.append(");");

        return temp.toString();
    }

    /**
     * Counts the columns getCols will list, using the same emptiness and zero tests, so the
     * placeholder count equals the column count.
     */
    private static int dataCols(Contact c) {
        int dataCols = 0;
        if(!Util.isEmpty(c.phone))
            ++dataCols;
        if(!Util.isEmpty(c.fName))
            ++dataCols;
        if(!Util.isEmpty(c.lName))
            ++dataCols;
        if(c.createDate != 0)
            ++dataCols;
        if(c.firstText != 0)
            ++dataCols;
        if(c.groups.size() > 0)
            ++dataCols;
        if(c.scheduled_msgs.size() > 0)
            ++dataCols;
        if(c.timedFups.size() > 0)
            ++dataCols;
        if(c.daily_specials.size() > 0)
            ++dataCols;
        if(c.contactId != 0)
            ++dataCols;
        if(c.verified != 0)
            ++dataCols;
        return dataCols;
    }


    /**
     * Every column except Verified is followed by a comma and a space; when Verified is absent,
     * the trailing separator is cut off below.
     */
    private static String getCols(Contact c, StringBuilder temp) {
        temp.append("(");
        if(!Util.isEmpty(c.phone)) {
            temp.append("Phone_Number");
            temp.append(", ");
        }
        if(!Util.isEmpty(c.fName)){
            temp.append("First_Name");
            temp.append(", ");
        }
        if(!Util.isEmpty(c.lName)) {
            temp.append("Last_Name");
            temp.append(", ");
        }
        if(c.createDate != 0) {
            temp.append("Creation_Date");
            temp.append(", ");
        }
        if(c.firstText != 0) {
            temp.append("First_Text_Date");
            temp.append(", ");
        }
        if(c.groups.size() > 0) {
            Log.e("DBConst", c.groups.size() + " " + c.getGroups());
            temp.append("C_Groups");
            temp.append(", ");
        }
        if(c.scheduled_msgs.size() > 0) {
            temp.append("Scheduled_Messages");
            temp.append(", ");
        }
        if(c.timedFups.size() > 0) {
            temp.append("Timed_Followups");
            temp.append(", ");
        }
        if(c.daily_specials.size() > 0) {
            temp.append("Daily_Specials");
            temp.append(", ");
        }
        if(c.contactId != 0) {
            temp.append("Contact_Id");
            temp.append(", ");
        }
        if(c.verified != 0)
            temp.append("Verified");

        // A final space means the list ended with a separator, so two characters are deleted:
        // "(Phone_Number, " becomes "(Phone_Number". With no columns at all the builder ends in
        // "(" and is left alone, giving "() ".
        if(temp.charAt(temp.length()-1) == ' ')
            temp.delete(temp.length() - 2, temp.length());

        temp.append(") ");
        return temp.toString();
    }

    /**
     * Unlike getCols, this always puts Phone_Number and C_Groups, even when they are empty. Other
     * columns are left out when empty or zero, and Last_Check and starred are never included.
     */
    @Override
    public ContentValues getCreateValues()
    {
        ContentValues values = new ContentValues();

        values.put("Phone_Number", phone);

        if(!Util.isEmpty(fName)){
            values.put("First_Name", fName);
        }

        if(!Util.isEmpty(lName)){
            values.put("Last_Name", lName);
        }

        if(createDate != 0)
            values.put("Creation_Date", createDate);

        if(firstText != 0)
            values.put("First_Text_Date", firstText);

        if(verified != 0)
            values.put("Verified", verified);

        values.put("C_Groups", toStringL(groups));

        if(scheduled_msgs.size() > 0)
            values.put("Scheduled_Messages", toStringL(scheduled_msgs));

        if(timedFups.size() > 0)
            values.put("Timed_Followups", toString(timedFups));

        if(daily_specials.size() > 0)
            values.put("Daily_Specials", toString(daily_specials));

        if(contactId != 0)
            values.put("Contact_Id", contactId);

        return values;
    }

    @Override
    public void update(SqlDb db)
    {
        // Writes only the columns queued since the last insert, replace or update, matched by _id.
        // Nothing is sent when none are pending.
        if( hasUpdates() )
        {
            db.update("Contacts", getUpdatedValues(), "_id=?", new String[]{v(getId())});
            clearUpdates();
        }
    }

    /**
     * Overwrites the in-memory names only for non-empty arguments, and returns when there is
     * neither a name nor a group id. Groups are added with one UPDATE per id, matched by phone and
     * skipping the all-contacts id; names are then written in one UPDATE. The in-memory groups set
     * is not changed and no update is queued.
     */
    public void importUpdate(SqlDb db, long[] groupIds, String pFname, String pLname) {
        boolean changeName = false, changeGroups = false;
        if(!Util.isEmpty(pFname)) {
            fName = pFname;
            changeName = true;
        }
        if(!Util.isEmpty(pLname)){
            lName = pLname;
            changeName = true;
        }
        if(groupIds != null && groupIds.length > 0)
            changeGroups = true;
        if((!changeName) && (!changeGroups))
            return;

        if(changeGroups) {
            for (Long i : groupIds) {
                if(i.longValue() != DBConst.ALL_CONTACTS_GROUP_ID) {
                    // The REPLACE turns the closing ] of the stored C_Groups text into ,"id"],
                    // appending the id as a quoted entry; for id 5 the list gains ,"5" before its
                    // ].
                    String extra = ", ']', ',\"" + i + "\"]') WHERE ";
                    // The NOT LIKE tests skip rows whose C_Groups already contains
                    // DBUtil.addQuotes(i), so running the import twice does not append the id
                    // twice.
                    String update = "UPDATE Contacts SET C_Groups=REPLACE(C_Groups" + extra + "Phone_Number=? AND (C_Groups NOT LIKE '%" + DBUtil.addQuotes(i) + "%' " +
                            "AND C_Groups NOT LIKE '%" + DBUtil.addQuotes(i) + ",%');";
                    SQLiteStatement groupStatement = db.getSQLiteDb().compileStatement(update);
                    // When phone is null the parameter stays unbound, which SQLite treats as NULL,
                    // so Phone_Number=? matches no row.
                    if(phone != null)
                        groupStatement.bindString(1, phone);
                    try {
                        groupStatement.executeUpdateDelete();
                    } finally {
                        groupStatement.close();
                    }
                }
            }
        }
        if(changeName) {
            SQLiteStatement statement = getUpdateStatement(!Util.isEmpty(pFname), !Util.isEmpty(pLname), db);
            try {
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Takes the same steps as the long[] overload, but for boxed ids; a null element throws on
     * i.longValue().
     */
    public void importUpdate(SqlDb db, Long[] groupIds, String pFname, String pLname) {
        boolean changeName = false, changeGroups = false;
        if(!Util.isEmpty(pFname)) {
            fName = pFname;
            changeName = true;
        }
        if(!Util.isEmpty(pLname)){
            lName = pLname;
            changeName = true;
        }
        if(groupIds != null && groupIds.length > 0)
            changeGroups = true;
        if((!changeName) && (!changeGroups))
            return;

        if(changeGroups) {
            for (Long i : groupIds) {
                if(i.longValue() != DBConst.ALL_CONTACTS_GROUP_ID) {
                    String extra = ", ']', ',\"" + i + "\"]') WHERE ";
                    String update = "UPDATE Contacts SET C_Groups=REPLACE(C_Groups" + extra + "Phone_Number=? AND (C_Groups NOT LIKE '%" + DBUtil.addQuotes(i) + "%' " +
                            "AND C_Groups NOT LIKE '%" + DBUtil.addQuotes(i) + ",%');";
                    SQLiteStatement groupStatement = db.getSQLiteDb().compileStatement(update);
                    if(phone != null)
                        groupStatement.bindString(1, phone);
                    try {
                        groupStatement.executeUpdateDelete();
                    } finally {
                        groupStatement.close();
                    }
                }
            }
        }
        if(changeName) {
            SQLiteStatement statement = getUpdateStatement(!Util.isEmpty(pFname), !Util.isEmpty(pLname), db);
            try {
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Placeholder numbers follow getUpdateString. With both names, First_Name=1, Last_Name=2 and
     * phone=3; with only one name, that name is 1 and phone is 2.
     */
    private SQLiteStatement getUpdateStatement(boolean fname, boolean lname, SqlDb db) {
        SQLiteStatement statement;
        statement = db.getSQLiteDb().compileStatement(getUpdateString(fname, lname));

        // Binding the variables that are changing
        if(fname) {
            statement.bindString(1, fName);
            if(lname)
                statement.bindString(2, lName);
        }
        else
            statement.bindString(1, lName);

        // The phone number of the WHERE clause follows the name values
        if(phone != null)
            statement.bindString(fname && lname ? 3 : 2, phone);

        return statement;
    }

    /**
     * Callers pass at least one true flag, because importUpdate calls this only when a name is
     * non-empty. Example: (true, false) builds UPDATE Contacts SET First_Name=? WHERE
     * Phone_Number=?.
     */
    private String getUpdateString(boolean fname, boolean lname) {
        Log.e("ContactGroupEditor", "getUpdateString");
        StringBuilder temp = new StringBuilder();
        temp.append("UPDATE ");
        temp.append("Contacts");
        temp.append(" SET ");
        if(fname) {
            temp.append("First_Name");
            temp.append("=?");
            if(lname)
                temp.append(", ");
        }
        if(lname) {
            temp.append("Last_Name");
            temp.append("=?");
        }
        temp.append(" WHERE ");
        temp.append("Phone_Number");
        temp.append("=?");

        Log.e("ContactGroupEditor", temp.toString() + " ");
        return temp.toString();
    }


    /**
     * The hash comes from phone alone and is 0 when phone is null, so contacts with the same
     * number hash alike whatever their names.
     */
    @Override
    public int hashCode(){
        return phone == null ? 0 : phone.hashCode();
    }

    @Override
    public long insert(SqlDb db) {
        // The row id returned by db.insert becomes this object's id. Pending updates are dropped
        // because the whole row was just written.
        setId(db.insert("Contacts", getCreateValues()));
        clearUpdates();
        return getId();
    }

    @Override
    public void insertWithId(SqlDb db) {
        ContentValues cv = getCreateValues();
        cv.put("_id", getId());
        db.insert("Contacts", cv);
    }

    /**
     * Trims each part before joining, so padding between them collapses. "Ann " and " Lee" give
     * "Ann Lee", where getName gives "Ann   Lee"; with an empty last name both return the trimmed
     * first name.
     */
    public String getNameTrim() {
        return (fName.trim() + " " + lName.trim()).trim();
    }

    public String getName() {
        return (fName + " " + lName).trim();
    }
}
