/*
 * Holds one scheduled follow-up message and its target, either a group or a single contact, and
 * serializes itself with a hand-written form. The send time is derived: setting Date or Time
 * recomputes sendTime once both are nonzero, taking the calendar day from date and the hour and
 * minute from time. writeObject and readObject must keep the same field order, and readObject
 * accepts older streams that end before the contact or group-name fields.
 */
package com.belvivan.belvivan.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public class FollowUpStore implements Serializable {
	private static final long serialVersionUID = -2972320083075374580L;
	private String name = "", message = "";
	private boolean active, completed;
	private int sendGroup;
	private String sendGroupName = "";
	private String contact = "", contactName = "";
	private long time;
	private long date;
	private long sendTime;
	private int sentCount;
	
	public String Name() { return name; }
	public void Name(String val) { name = val; }
	
	public String FollowUpMessage() { return message; }
	
	public long Date() { return date; }
	
	public void Completed(boolean val) { completed = val; }
	
	public boolean Completed() { return completed; }
	
	public void Date(long d) {
		date = d;
		if (time != 0)
			calcSendTime();
	}

	public long Time() {
		return time;
	}

	public void Time(long t) { 
		time = t; 
		if (date != 0)
			calcSendTime();
	}
	
	/**
	 * Starts from the current time, so sendTime keeps the current seconds and milliseconds rather
	 * than zero; e.g. a date on some day and a time of 14:30 give that day at 14:30 plus the
	 * current seconds.
	 */
	private void calcSendTime()
	{
		Calendar cl = Calendar.getInstance();
		Calendar dt = Calendar.getInstance();
		dt.setTimeInMillis(date);
		cl.set(Calendar.DATE, dt.get(Calendar.DATE));
		cl.set(Calendar.MONTH, dt.get(Calendar.MONTH));
		cl.set(Calendar.YEAR, dt.get(Calendar.YEAR));
		Calendar tm = Calendar.getInstance();
		tm.setTimeInMillis(time);
		cl.set(Calendar.HOUR_OF_DAY, tm.get(Calendar.HOUR_OF_DAY));
		cl.set(Calendar.MINUTE, tm.get(Calendar.MINUTE));
		sendTime = cl.getTimeInMillis();
	}
	
	/**
	 * Any non-empty contact switches the target to single-contact mode; setting an empty or null
	 * contact leaves sendGroup unchanged.
	 */
	public void Contact(String cont) { 
		contact = cont; 
		if (cont != null && !cont.equals(""))
		{
			// -2 marks a follow-up sent to a single contact
			sendGroup = -2;
		}
	}
	public String Contact() { return contact; }
	
	public void ContactName(String cont) { contactName = cont; }
	public String ContactName() { return contactName; }
	
	public void FollowUpMessage(String val) { message = val; }
	
	public void Activated(boolean val) { active = val; }
	public boolean Activated() { return active; }
	
	public int getSentCount() {
		return sentCount;
	}
	
	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}
	
	public void increaseSentCount()
	{
		this.sentCount += 1;
	}
	
	public void Group(int val) { sendGroup = val; }
	public int Group() { return sendGroup; }
	
	public void GroupName(String val) { sendGroupName = val; }
	public String GroupName() { return sendGroupName; }
	
	public void SendTime(long val) { sendTime = val; };
	public long SendTime() { return sendTime; };
	
					
	/**
	 * contact and contactName are normalized to empty strings before writing, since writeUTF does
	 * not accept null; this also changes the live object.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(name);
		oos.writeUTF(message);
		oos.writeBoolean(active);
		oos.writeInt(sendGroup);
		oos.writeInt(sentCount);
		oos.writeLong(sendTime);
		oos.writeLong(date);
		oos.writeLong(time);
		oos.writeBoolean(completed);
		
		if (contact == null)
			contact = "";
		if (contactName == null)
			contactName = "";
		
		oos.writeUTF(contact);
		oos.writeUTF(contactName);
		oos.writeUTF(sendGroupName);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		name = ois.readUTF();
		message = ois.readUTF();
		active = ois.readBoolean();
		sendGroup = ois.readInt();
		sentCount = ois.readInt();
		sendTime = ois.readLong();
		date = ois.readLong();
		time = ois.readLong();
		completed = ois.readBoolean();
		// A stream written before the contact fields existed ends here, and the EOFException is
		// taken to mean no contact data.
		try
		{
			contact = ois.readUTF();	
			contactName = ois.readUTF();
		}
		catch(EOFException ex)
		{
			contact = "";
			contactName = "";
		}
		// A stream ending before the group name is read as an older record, whose sendGroup values
		// above 2 fall back to 0.
		try
		{
			sendGroupName = ois.readUTF();
		}
		catch (EOFException ex)
		{
			sendGroupName = "";
			if (sendGroup > 2)
			{
				sendGroup = 0;
			}
		}
		// Only sendGroup -2 or lower keeps contact data; any other value is a group target, so
		// leftover contact fields are cleared, e.g. sendGroup 0 empties them.
		if (sendGroup > -2)
		{
			contact = "";
			contactName = "";
		}
	}
}
