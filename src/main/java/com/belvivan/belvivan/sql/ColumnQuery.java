/*
 * Builds a single-column "SELECT column FROM table" statement, passing both names through SqlDb
 * checks; with no WHERE clause it has no selection arguments.
 */
package com.belvivan.belvivan.sql;

public class ColumnQuery extends BaseQuery{
	private String table;
	private String column;

	public ColumnQuery select(String column){
		this.column = column;
		return this;
	}
	public ColumnQuery from(String table){
		this.table = table;
		return this;
	}

	@Override
	public String getStatement() {
		return new StringBuilder().append("SELECT ")
				.append(SqlDb.checkColumnName(column)).append(" FROM ")
				.append(SqlDb.checkTableName(table)).toString();
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}
}
