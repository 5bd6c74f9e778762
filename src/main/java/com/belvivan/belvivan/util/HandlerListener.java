/*
 * Contract a host object implements so other code can reach shared services: the main database and
 * storage, feature and mode flags, text sending with an ExtMessageSendResult listener, day and
 * month rollover checks, and updates to contacts, follow-ups, opt-out lists and customer counters.
 * Only signatures are defined here, so ordering and threading depend on the implementation.
 */
package com.belvivan.belvivan.util;

import com.belvivan.belvivan.sms.SendResult;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.view.BizProgressDialog;

public interface HandlerListener {
	public abstract SqlDb getMainDB();
	public abstract DataStore getStorage();
	public abstract boolean isDomesticUS();
	public abstract String stripStringResource(int resId);
	public abstract boolean isDebug();
	public abstract boolean isPro();
	public abstract boolean isRunningWeeklySpecial();
	public abstract boolean isOneTimeEngaged();
	public abstract boolean inRemovedDatabase(String customerNumber);
	public abstract void sendLabelText(String label);
	public abstract void sendSendText(String text);
	public abstract void runOnSvc(Runnable act);
	public abstract void processRegistration(String register);
	
	public abstract void log(String error);
	public abstract void manualLog(String message);
	public abstract void checkForUnProcessedMessages();
	/**
	 * Hands back a SendResult and also takes a listener, whose onMessageSent reports a part count
	 * for the number sent to.
	 */
	public abstract SendResult sendText(String frmPhone, String frmName, String phone, int count, long timeStamp, ExtMessageSendResult listener);

	public abstract void sendLimitReached();
	public abstract void ForceFullUpdate(BizProgressDialog m_ProgressDialog);
	public abstract void setTurnOverTime(long nextTurnoverTime);
	public abstract boolean hasDayRolledOver();
	public abstract boolean hasMonthRolledOver();

	/**
	 * Getter and setter for one flag, distinguished only by overload.
	 */
	public abstract boolean BigOperation();
	public abstract void BigOperation(boolean val);
	public abstract void setQuietMode(boolean value);
	public abstract void addContactToMainDB(com.belvivan.belvivan.data.Contact conDat, boolean add);
	public abstract void addToFollowupDB(String query, Long system);
	public abstract void addToDontAddList(String number);
	public abstract void UnsubscribeCustomer(String number,
			String GroupName, long internalDate, boolean updateServer);
	public abstract void RemoveFromOptOut(String number);
	public abstract void increaseRegCustCount(boolean newCust);
	public abstract void increaseNewCustCount();
	public abstract void increaseLoyalCustCount(boolean rare);
}
