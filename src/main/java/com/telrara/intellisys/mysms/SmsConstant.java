/*
 * Holds SMS content provider URIs, message column names and the PDU extra key of SMS broadcasts.
 */
package com.telrara.intellisys.mysms;

public class SmsConstant 
{
	public static final String SMS_URI = "content://sms/";
	public static final String SMS_SENT_URI = "content://sms/sent";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_BODY = "body";
	public static final String PDUS = "pdus";
}
