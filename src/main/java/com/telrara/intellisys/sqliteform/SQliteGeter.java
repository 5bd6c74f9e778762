/*
 * Public field holder for one table row, filled by SQLiteHandler.retrieveData; it has no behaviour
 * of its own.
 */
package com.telrara.intellisys.sqliteform;

public class SQliteGeter {
	public String userID;
	public String sample_value;
	public String responseMsg;
	public int Score;
	public String indu;
	public String Stage;
	public String SyncDate;
	public String catg_lab;
	public String criteria;

	public String incommingMessage;

	public String phonenumber;
}
