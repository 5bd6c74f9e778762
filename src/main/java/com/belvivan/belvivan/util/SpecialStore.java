/*
 * Holds one serializable record: special text, a group number and name, a contact and contact
 * name, an activation flag and a sent counter. writeObject and readObject define the stream format
 * in a fixed order. groupName and the contact pair are read in guarded steps that fall back to
 * defaults when a stream ends early.
 */
package com.belvivan.belvivan.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SpecialStore implements Serializable
{

	private static final long serialVersionUID = -619910809607593029L;

	private String specialText;
	private String groupName;
	private String contact;
	private String contactName;

	private boolean activated;
	private int group;
	private int sentCount;




	/**
	 * Strings start as "" because writeUTF cannot write null. sentCount is left at its default of
	 * 0.
	 */
	public SpecialStore()
	{
		this.specialText = "";
		this.groupName = "";
		this.contact = "";
		this.contactName = "";
		this.activated = false;
		this.group = 0;
	}




	public void Activated(boolean newVal)
	{
		this.activated = newVal;
	}

	public void SentCount(int newVal)
	{
		this.sentCount = newVal;
	}






	public String getContact() {
		return contact;
	}




	public void setContact(String contact) {
		this.contact = contact;
	}




	public String getContactName() {
		return contactName;
	}




	public void setContactName(String contactName) {
		this.contactName = contactName;
	}




	public int SentCount()
	{
		return this.sentCount;
	}

	public void increaseSentCount()
	{
		this.sentCount++;
	}

	public boolean Activated()
	{
		return this.activated;
	}

	public void Group(int newGroup)
	{
		this.group = newGroup;
	}

	public int Group()
	{
		return this.group;
	}

	public void GroupName(String newGroup)
	{
		this.groupName = newGroup;
	}

	public String GroupName()
	{
		return this.groupName;
	}

	public void SpecialText(String newSpecial)
	{
		this.specialText = newSpecial;
	}

	public String SpecialText()
	{
		return this.specialText;
	}



	/**
	 * Order here is the stored format, and readObject mirrors it. New fields belong after
	 * contactName.
	 */
	private void writeObject(ObjectOutputStream out)
			throws IOException
	{
		out.writeBoolean(activated);
		out.writeInt(group);
		out.writeUTF(specialText);
		out.writeInt(sentCount);
		out.writeUTF(groupName);
		out.writeUTF(contact);
		out.writeUTF(contactName);
	}


	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		activated = in.readBoolean();
		group = in.readInt();
		specialText = in.readUTF();
		sentCount = in.readInt();


		// Older stored versions may end before these fields
		try
		{
			groupName = in.readUTF();
		}
		catch(EOFException ex)
		{
			groupName = "";
			// This applies only when the stream ends before groupName: group values above 2 become
			// 0, while values 0 to 2 are kept.
			if(group > 2)
			{
				group = 0;
			}
		}


		try
		{
			// contact and contactName fall back together, so a stream holding only contact yields
			// two empty strings.
			contact = in.readUTF();
			contactName = in.readUTF();
		}
		catch(EOFException ex)
		{
			contact = "";
			contactName = "";
		}
	}

}
