/*
 * Stores one scored message record. addEntry cleans the text fields and passes them, keyed by
 * column name, with a point count to SQLiteHandler.insertOrUpdateRank on SmartHashTABLE, then
 * closes the database.
 */
package com.telrara.intellisys.sqliteform;

import android.content.Context;

import java.util.HashMap;

public class DBEntry {
	
	/**
	 * Created eagerly, so every caller of getInstance shares this one object.
	 */
	public static DBEntry obj=new DBEntry();
	
	
	
	
	public static DBEntry getInstance()
	{   	
		return obj;
		
	}
	
	
	
	public void addEntry(Context context,String UserID, String sampleValue, 
			String responseMsg,String Stage,String Inbound,
			String industry, String inmsg, String catlab,
			int points, String criteria) 
	{
		SQLiteHandler.setContext(context);
		SQLiteHandler	sqhHandle=SQLiteHandler.getSqliteeObj();
	
						
		HashMap<String, Object> list=new HashMap<String, Object>();
		list.put("UserID",UserID);
		list.put("SampleValue",""+trim(sampleValue));
		list.put("ResponseMsg",""+trim(responseMsg));
		// ""+ turns a null Inbound into the text null, while a null in any trimmed field throws
		// NullPointerException inside trim.
		list.put("InBoundNumber",""+Inbound);
		list.put("Industry",""+trim(industry));
		list.put("Stage",""+trim(Stage));
		list.put("IncomeMessage",""+trim(inmsg));
		list.put("CatagoryLabel",""+trim(catlab));
		list.put("Criteria",""+trim(criteria));
		SQLiteHandler.insertOrUpdateRank("SmartHashTABLE",list,points);
	
	
		if(sqhHandle != null)
		{
			SQLiteHandler.closeDB();
		}
		
	}
	/**
	 * Removes commas, line breaks, quotes, brackets and dots and turns tabs into spaces, e.g. Hi,
	 * (Bob). gives Hi Bob.
	 */
	public String trim(String value)
	{
		value=value.replace(",","");
		value=value.replace("\n","");
		value=value.replace("\r","");
		value=value.replace("\t"," ");
		value=value.replace("'","");
		value=value.replace(")","");
		value=value.replace("(","");
		value=value.replace(".","");
		return value;
	}
	
	
	
	
}
