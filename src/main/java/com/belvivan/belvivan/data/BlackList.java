/*
 * Represents one blocked phone number as a row of the BlackList table. insert and update write the
 * create values or the queued changes. replace builds and runs its own REPLACE INTO statement,
 * listing the phone column only when the number is non-empty. The Cursor constructor reads the
 * number and id directly, so nothing is queued.
 */
package com.belvivan.belvivan.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvivan.belvivan.sql.DBObject;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.util.Util;

public class BlackList extends DBObject {

	private String phone = "";

	public BlackList() {

	}

	public BlackList(Cursor cursor) {
		setManual(true);

		phone = getCString(cursor, "Phone_Number");
		setId(getCLong(cursor, "_id"));
	}

	/**
	 * Appends one placeholder per data column, so dataCols 1 yields " VALUES (?);". It returns the
	 * whole builder text, which the caller rewraps.
	 */
	private static String getVals(int dataCols, StringBuilder sb) {
		// add vals
		sb.append(" VALUES (");
		for (int i = 0; i < dataCols ; i++) {
			if (i != dataCols - 1) {
				sb.append("?,");
			} else {
				sb.append("?");
			}
		}
		sb.append(");");

		return sb.toString();
	}

	/**
	 * Counts exactly the columns getCols emits, keeping placeholders and column names in step: 1
	 * for a non-empty phone, otherwise 0.
	 */
	private static int dataCols(BlackList group) {
		int dataCols = 0;

		if (!Util.isEmpty(group.phone)) {
			dataCols += 1;
		}

		return dataCols;
	}

	private static String getCols(BlackList group, StringBuilder sb) {
		sb.append("(");

		if (!Util.isEmpty(group.phone)) {
			sb.append("Phone_Number");
		}

		sb.append(") ");

		return sb.toString();
	}

	/**
	 * With a non-empty phone, the statement becomes REPLACE INTO BlackList(Phone_Number)  VALUES
	 * (?); and the number is bound at index 1, since SQLite bind indexes start at 1. executeInsert
	 * returns the row id, and the finally block closes the compiled statement even when execution
	 * throws.
	 */
	public long replace(SqlDb db) {
		StringBuilder sb = new StringBuilder();

		// add columns
		sb.append("REPLACE INTO ");
		sb.append("BlackList");
		sb = new StringBuilder(getCols(this, sb));

		sb = new StringBuilder(getVals(dataCols(this), sb));

		// prepare insert statement
		SQLiteStatement state = db.getSQLiteDb().compileStatement(sb.toString());
		state.clearBindings();

		int bindCount = 1;

		if (!Util.isEmpty(phone)) {
			state.bindString(bindCount++, phone);
		}
		clearUpdates();

		try {
			return state.executeInsert();
		} finally {
			state.close();
		}
	}

	public void setPhone(String val) {
		if (!phone.equals(val)) {
			addDataUpdate("Phone_Number", val);
		}
		phone = val;
	}

	@Override
	public long insert(SqlDb db) {
		setId(db.insert("BlackList", getCreateValues()));
		clearUpdates();

		return getId();
	}

	@Override
	public void insertWithId(SqlDb db) {

	}

	@Override
	public void update(SqlDb db) {
		if (hasUpdates()) {
			db.update("BlackList", getUpdatedValues(),
					"_id" + "=?", new String [] {v(getId())});

			clearUpdates();
		}
	}

	@Override
	public ContentValues getCreateValues() {
		ContentValues values = new ContentValues();

		values.put("Phone_Number", phone);

		return values;
	}

	@Override
	public int hashCode() {
		String init = "47";
		// this keeps only the phone's own hash, or 0 when there is no phone
		int hash = phone == null ? 0 : phone.hashCode();

		return hash;
	}
}
