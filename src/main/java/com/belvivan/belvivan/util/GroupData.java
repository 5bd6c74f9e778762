/*
 * Holds a group's name, sent count and contact count, serialized by hand in that order and read
 * back with a fallback for older two-field streams.
 */
package com.belvivan.belvivan.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GroupData implements Serializable {
	private static final long serialVersionUID = 4054065851670185798L;
	private String groupName;
	private int sentCount;
	private int contactCount;
	
	public void Name(String value) { groupName = value; }
	public String Name() { return groupName; }
	
	public void SentCount(int val) { sentCount = val; }
	public int SentCount() { return sentCount; } 
	
	public void Count(int val) { contactCount = val; }
	public int Count() { return contactCount; }
	
	public void increaseSentCount()
	{
		sentCount += 1;
	}
	
	public void decreaseSentCount()
	{
		sentCount -= 1;
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// groupName must be set before serializing, since writeUTF does not accept null.
		oos.writeUTF(groupName);
		oos.writeInt(sentCount);
		oos.writeInt(contactCount);
	}

	/**
	 * An older stream ends after the second field; that int is then treated as the contact count
	 * and sentCount restarts at 0, e.g. a stored 25 reads as 25 contacts and 0 sent.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		groupName = ois.readUTF();
		sentCount = ois.readInt();
		try
		{
			contactCount = ois.readInt();
		}
		catch(EOFException ex)
		{
			contactCount = new Integer(sentCount);
			sentCount = 0;
		}	
	}
}
