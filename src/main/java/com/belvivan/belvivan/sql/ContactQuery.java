/*
 * A query whose statement and selection arguments are both null.
 */
package com.belvivan.belvivan.sql;

public class ContactQuery extends BaseQuery {
	@Override
	public String getStatement() {
		return null;
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}
}
